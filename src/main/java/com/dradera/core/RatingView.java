/*
 * Draws five stars in a row, filling the first ones up to the rating in blue and the rest grey,
 * and lets the user set the rating by touching or dragging along the row. The star bitmap and both
 * paints are static, built by the first instance and reused by all later ones. A gesture saves the
 * starting rating on down, picks a star on down and move, notifies the listener on up only if the
 * rating changed, and restores the start on cancel.
 */
package com.dradera.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RatingView extends View
{
	public static interface OnRatingChangeListener
	{
		void onRatingChanged(View view, int newRating);
	}

	private static Bitmap	star;
	private static Paint	selected_paint;
	private static Paint	unselected_paint;

	private int				rating	= 0;
	private OnRatingChangeListener	listener	= null;
	private Matrix			matrix	= new Matrix();

	/**
	 * Rating at the start of the current gesture, compared on ACTION_UP and restored on
	 * ACTION_CANCEL.
	 */
	private int prev_rating;

	public RatingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		if (star == null)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// ALPHA_8 keeps only the star's shape, so the SRC_IN colour filter on each paint
			// supplies its colour.
			options.inPreferredConfig = Bitmap.Config.ALPHA_8;

			star = BitmapFactory.decodeResource(getResources(),
					R.drawable.rating_star, options);

			selected_paint = new Paint();
			selected_paint.setFilterBitmap(true);
			selected_paint.setColorFilter(new PorterDuffColorFilter(Color.rgb(
					122, 190, 225), PorterDuff.Mode.SRC_IN));
			unselected_paint = new Paint();
			unselected_paint.setFilterBitmap(true);
			unselected_paint.setColorFilter(new PorterDuffColorFilter(Color.rgb(
					147, 147, 147), PorterDuff.Mode.SRC_IN));
		}
	}

	public int getRating()
	{
		return rating;
	}

	/**
	 * Redraws only when the value changes and never calls the listener, so changes made from code
	 * are not reported.
	 */
	public void setRating(int rating)
	{
		if (rating != this.rating)
		{
			this.rating = rating;
			postInvalidate();
		}
	}

	public void setOnRatingChangeListener(OnRatingChangeListener listener)
	{
		this.listener = listener;
	}

	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int viewWidth = getWidth();
		int viewHeight = getHeight();

		int child_count = 5;
		float view_width = (float) viewWidth;
		float view_height = (float) viewHeight;
		float image_spacing = 0.0f;
		float left, top, right, bottom;

		// Each star is a square that fits both a fifth of the width and the full height, and the
		// leftover width becomes four equal gaps, so the row spans edge to edge. Example: 500x60
		// gives dim 60 and spacing (500-300)/4 = 50, with stars at left 0, 110, 220, 330 and 440.
		float dim = Math.min(view_width / (float) child_count, view_height);
		float width = view_width;
		image_spacing = (width - (float) child_count * dim)
				/ (float) (child_count - 1);

		RectF src = new RectF(0, 0, star.getWidth(), star.getHeight());

		top = (view_height / 2) - (dim / 2);
		bottom = top + dim;
		for (int i = 0; i < child_count; ++i)
		{
			left = i * (dim + image_spacing);
			right = left + dim;
			RectF dst = new RectF(left, top, right, bottom);

			matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
			// A rating of 0 leaves all stars grey; 5 or more fills them all.
			if (rating >= (i + 1))
				canvas.drawBitmap(star, matrix, selected_paint);
			else
				canvas.drawBitmap(star, matrix, unselected_paint);
		}
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_CANCEL:
			{
				// A cancelled gesture, such as a scroll a parent takes over, goes back to the
				// rating it started from, and nothing is reported.
				rating = prev_rating;
				postInvalidate();
				break;
			}
			case MotionEvent.ACTION_DOWN:
			{
				prev_rating = rating;
			}
			// falls through to pick the touched star
			case MotionEvent.ACTION_MOVE:
			{
				int viewWidth = getWidth();
				int viewHeight = getHeight();
	
				float image_spacing = 0;
	
				int width = viewWidth;
				// The stars' side, as onDraw sizes them
				float dim = Math.min(width / 5.0f, viewHeight);
				image_spacing = (width - 5 * dim) / 4.0f;
	
				float x = event.getX();
				for (int i = 0; i < 5; ++i)
				{
					float center = i * (dim + image_spacing);
					// Each star's hit zone reaches half a gap past both of its edges, so the zones
					// touch with no dead space; in the 500-wide example the second star spans 85
					// to 195. On a shared edge the later star wins, and an x outside every zone
					// keeps the rating.
					float left = center - image_spacing / 2;
					float right = center + dim + image_spacing / 2;
					if (x >= left && x <= right)
					{
						rating = (i + 1);
						postInvalidate();
					}
				}
				// Returning true keeps the rest of the gesture, including UP, coming to this view.
				return true;
			}
			case MotionEvent.ACTION_UP:
			{
				if (rating != prev_rating && listener != null)
					listener.onRatingChanged(this, rating);
				break;
			}
		}
		return false;
	}
}
