// Stand-in for ViewPagerIndicator's CirclePageIndicator on androidx's ViewPager: a dot per page,
// the current one filled.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View implements PageIndicator {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager pager;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setViewPager(ViewPager view) {
		pager = view;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				invalidate();
			}
		});
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pager == null || pager.getAdapter() == null)
			return;
		int count = pager.getAdapter().getCount();
		float radius = getHeight() / 3f;
		float step = radius * 3;
		float x = (getWidth() - step * (count - 1)) / 2;
		for (int i = 0; i < count; i++, x += step) {
			paint.setColor(i == pager.getCurrentItem() ? Color.DKGRAY : Color.LTGRAY);
			canvas.drawCircle(x, getHeight() / 2f, radius, paint);
		}
	}
}
