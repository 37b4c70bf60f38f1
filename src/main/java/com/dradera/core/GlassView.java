/*
 * Draws a drink glass picture stretched over the whole view, optionally filled with a beer colour,
 * and up to four corner badges named by comma-separated tags. The first view constructed fills
 * static tables from drawable resources: glass outlines by name, fill masks for the beer glasses
 * only, badges, and an ascending SRM-to-RGB table, and all later instances share them. setGlass
 * picks the outline and mask, turns the SRM number into a multiply colour filter on the instance's
 * mask paint, stores the tags and requests a redraw. onDraw then paints the mask, the outline and
 * the badges, in that order.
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
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class GlassView extends View {

	/**
	 * Badge bitmaps by tag. onDraw also adds entries at run time when a tag matches a drawable
	 * resource name, so it keeps growing for every instance.
	 */
	private static HashMap<String,Bitmap> badge_map;
	
	/**
	 * Outline bitmaps by glass name; alpha_map holds the fill masks under the same keys.
	 */
	private static HashMap<String,Bitmap> bitmap_map;
	private static HashMap<String,Bitmap> alpha_map;
	/**
	 * Must stay sorted by ascending srm, because setGlass takes the first entry whose srm is at or
	 * above the requested value.
	 */
	private static ArrayList<SRMColor> colors;
	
	/**
	 * Shared by every instance for outlines and badges; only the mask paint differs per view.
	 */
	private static Paint bitmap_paint;

	private Bitmap bitmap;
	private Bitmap alpha;
	private String tags;
	private String glass;
	/**
	 * Starts at 0, and setGlass recomputes the colour whenever srm is 0, so a first call with 0
	 * still sets a filter.
	 */
	private int srm = 0;
	private Matrix matrix = new Matrix();
	/**
	 * Per instance because each view carries its own SRM colour filter.
	 */
	private Paint alpha_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private class SRMColor {
    	public SRMColor(int srm,int r,int g,int b) {
    		this.srm = srm;
    		color = Color.rgb(r, g, b);
    	}
    	
    	public int srm;
    	public int color;
    }
    
	public GlassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A null bitmap_map marks the tables as unbuilt; everything static is created in this one
		// block, so it runs only while bitmap_map is still null.
		if(bitmap_map==null) {
			bitmap_map = new HashMap<String,Bitmap>();
			alpha_map = new HashMap<String,Bitmap>();
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			BitmapFactory.Options alpha_options = new BitmapFactory.Options();
			// Despite the names, alpha_options (ARGB_8888) is used for outlines and badges,
			// keeping colour and transparency. options (ALPHA_8) is used for the masks, which hold
			// coverage only and are coloured by the paint at draw time.
			alpha_options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inPreferredConfig = Bitmap.Config.ALPHA_8;
			bitmap_map.put("Weizen", BitmapFactory.decodeResource(getResources(),R.drawable.weizen,alpha_options));
			alpha_map.put("Weizen", BitmapFactory.decodeResource(getResources(),R.drawable.weizen_mask,options));

			bitmap_map.put("apint", BitmapFactory.decodeResource(getResources(),R.drawable.american_pint,alpha_options));
			alpha_map.put("apint", BitmapFactory.decodeResource(getResources(),R.drawable.american_pint_mask,options));

			bitmap_map.put("pint", BitmapFactory.decodeResource(getResources(),R.drawable.british_pint,alpha_options));
			alpha_map.put("pint", BitmapFactory.decodeResource(getResources(),R.drawable.british_pint_mask,options));

			// bpint shares the very same Bitmap objects as pint rather than decoding a second
			// copy.
			bitmap_map.put("bpint", bitmap_map.get("pint"));
			alpha_map.put("bpint", alpha_map.get("pint"));
			
			bitmap_map.put("mug", BitmapFactory.decodeResource(getResources(),R.drawable.mug,alpha_options));
			alpha_map.put("mug", BitmapFactory.decodeResource(getResources(),R.drawable.mug_mask,options));

			bitmap_map.put("goblet", BitmapFactory.decodeResource(getResources(),R.drawable.goblet,alpha_options));
			alpha_map.put("goblet", BitmapFactory.decodeResource(getResources(),R.drawable.goblet_mask,options));

			bitmap_map.put("stange", BitmapFactory.decodeResource(getResources(),R.drawable.stange,alpha_options));
			alpha_map.put("stange", BitmapFactory.decodeResource(getResources(),R.drawable.stange_mask,options));

			bitmap_map.put("pilsner", BitmapFactory.decodeResource(getResources(),R.drawable.pilsner,alpha_options));
			alpha_map.put("pilsner", BitmapFactory.decodeResource(getResources(),R.drawable.pilsner_mask,options));

			// From here on the glasses have no mask entry, so alpha_map.get returns null for them
			// and onDraw paints only the outline.
			bitmap_map.put("vodka", BitmapFactory.decodeResource(getResources(),R.drawable.vodka,alpha_options));
			
			bitmap_map.put("absinthe", BitmapFactory.decodeResource(getResources(),R.drawable.absinthe,alpha_options));

			bitmap_map.put("cordial", BitmapFactory.decodeResource(getResources(),R.drawable.cordial,alpha_options));
			bitmap_map.put("grappa", BitmapFactory.decodeResource(getResources(),R.drawable.grappa,alpha_options));
			bitmap_map.put("shot", BitmapFactory.decodeResource(getResources(),R.drawable.shot,alpha_options));
			bitmap_map.put("snifter", BitmapFactory.decodeResource(getResources(),R.drawable.snifter,alpha_options));
			bitmap_map.put("whiskey", BitmapFactory.decodeResource(getResources(),R.drawable.whiskey,alpha_options));

			bitmap_map.put("cocktail", BitmapFactory.decodeResource(getResources(),R.drawable.cocktail,alpha_options));

			bitmap_map.put("bordeux", BitmapFactory.decodeResource(getResources(),R.drawable.bordeux,alpha_options));
			bitmap_map.put("burgundy", BitmapFactory.decodeResource(getResources(),R.drawable.burgundy,alpha_options));
			bitmap_map.put("chardonnay", BitmapFactory.decodeResource(getResources(),R.drawable.chardonnay,alpha_options));
			bitmap_map.put("pinog", BitmapFactory.decodeResource(getResources(),R.drawable.pinog,alpha_options));
			bitmap_map.put("rose", BitmapFactory.decodeResource(getResources(),R.drawable.rose,alpha_options));
			bitmap_map.put("sparkling", BitmapFactory.decodeResource(getResources(),R.drawable.sparkling,alpha_options));
			
			badge_map = new HashMap<String,Bitmap>();
			badge_map.put("cask", BitmapFactory.decodeResource(getResources(),R.drawable.cask,alpha_options));
			badge_map.put("new", BitmapFactory.decodeResource(getResources(),R.drawable.badge_new,alpha_options));
			// Each put decodes a separate Bitmap even when the drawable is the same, as with cask
			// here.
			badge_map.put("real_ale", BitmapFactory.decodeResource(getResources(),R.drawable.cask,alpha_options));
			badge_map.put("real_ale_tent", BitmapFactory.decodeResource(getResources(),R.drawable.cask,alpha_options));
			badge_map.put("firkin", BitmapFactory.decodeResource(getResources(),R.drawable.cask,alpha_options));
			badge_map.put("gluten_free", BitmapFactory.decodeResource(getResources(),R.drawable.gluten_free,alpha_options));
			badge_map.put("non_alcoholic", BitmapFactory.decodeResource(getResources(),R.drawable.non_alcoholic,alpha_options));
			badge_map.put("alcohol free", BitmapFactory.decodeResource(getResources(),R.drawable.non_alcoholic,alpha_options));
			badge_map.put("na", BitmapFactory.decodeResource(getResources(),R.drawable.non_alcoholic,alpha_options));

			// Thresholds rise from 2 to 70. A request of 5 matches the 6 entry, rgb(215,194,0),
			// and 0 or 1 match the 2 entry.
			colors = new ArrayList<SRMColor>();
			colors.add(new SRMColor(2,245,255,53));
			colors.add(new SRMColor(3,243,255,0));
			colors.add(new SRMColor(4,234,240,0));
			colors.add(new SRMColor(6,215,194,0));
			colors.add(new SRMColor(8,196,148,44));
			colors.add(new SRMColor(10,199,128,45));
			colors.add(new SRMColor(13,198,98,40));
			colors.add(new SRMColor(17,149,71,45));
			colors.add(new SRMColor(20,98,50,20));
			colors.add(new SRMColor(24,39,21,21));
			colors.add(new SRMColor(29,14,9,8));
			colors.add(new SRMColor(35,6,5,5));
			colors.add(new SRMColor(40,1,2,1));
			colors.add(new SRMColor(70,0,0,0));
			
			bitmap_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			bitmap_paint.setFilterBitmap(true);
		
		}
		// Set outside the static block because every instance has its own alpha_paint.
		alpha_paint.setFilterBitmap(true);
	}
	
	/**
	 * Same as the three-argument form with no badges.
	 */
	public void setGlass(String glass,int srm) {
		setGlass(glass,srm,null);
	}

	public void setGlass(String glass,int srm,String tags) {
		// Compares references, so the lookup is redone for any different String object, and a null
		// glass always clears both bitmaps.
		if(this.glass != glass || glass==null) {
			this.glass = glass;
			if(glass!=null) {
				bitmap = bitmap_map.get(glass);
				// A negative srm means no fill: the mask is dropped and the colour step below is
				// skipped.
				alpha = srm>=0 ? alpha_map.get(glass) : null;
			} else {
				bitmap = alpha = null;
			}
		}
		// Worked case: srm 15 walks past 2 to 13 and stops at 17, giving rgb(149,71,45). Above 70
		// no entry matches and the black default is kept.
		if(srm!=this.srm || srm==0) {
			this.srm = srm;
			if(srm>=0) {
				int color = Color.rgb(0,0,0);
				for(int i=0;i<colors.size();i++) {
					SRMColor this_color = colors.get(i);
					if(this_color.srm>=srm) {
						color = this_color.color;
						break;
					}
				}
				// MULTIPLY tints the mask with the chosen colour when it is drawn in onDraw.
				alpha_paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY ));
			}
		}
		this.tags = tags;
		// postInvalidate schedules the redraw and can be called from any thread.
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if(bitmap!=null) {
			// X and Y are scaled independently, so the picture is stretched to the view. A 100x200
			// bitmap in a 200x200 view gets scalex 2 and scaley 1.
			float scalex = (float)width/(float)bitmap.getWidth();
			float scaley = (float)height/(float)bitmap.getHeight();
			matrix.setScale(scalex,scaley);
			// The mask goes first so the outline is painted over the coloured fill.
			if(alpha!=null) {
				canvas.drawBitmap(alpha,matrix,alpha_paint);
			}
			canvas.drawBitmap(bitmap,matrix,bitmap_paint);
		}
		if(tags!=null) {
			// Badge width is the view width divided by 2.25. For width 225, badge_size is 100; a
			// 50x40 badge gives bmap_scale 0.5 and badge_height 80, so the aspect ratio is kept.
			float badge_size = (float)width/2.25f;
			String[] tag_list = tags.split(",");
			int k = 0;
			for(String tag:tag_list) {
				Bitmap bitmap = badge_map.get(tag);
				// Unknown tags fall back to a drawable of the same name. An id of 0 means none
				// exists; nothing is cached then, so the lookup is repeated on every draw.
				if(bitmap==null) {
					Context context = getContext();
					int id = getResources().getIdentifier(tag,"drawable",context.getApplicationInfo().packageName);
				    if(id!=0) {
				    	BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				    	badge_map.put(tag,BitmapFactory.decodeResource(getResources(),id,options));
						bitmap = badge_map.get(tag);
					}
				}
				if(bitmap!=null) {
					int bitmap_width = bitmap.getWidth();
					int bitmap_height = bitmap.getHeight();
					float bmap_scale = (float)bitmap_width/badge_size;
					float badge_height = (float)bitmap_height/bmap_scale;
					Rect src = new Rect(0,0,bitmap_width,bitmap_height);
					float left=0.0f,top=0.0f,right=0.0f,bottom=0.0f;
					// The corners are filled clockwise from top right: top right, bottom right,
					// bottom left, top left, each inset by 2 px.
					if(k==0) {
						left = width-badge_size-2.0f;
						right = left+badge_size;
						top = 2.0f;
						bottom = badge_height+top;
					} else if(k==1) {
						left = width-badge_size-2.0f;
						right = left+badge_size;
						top = height-badge_height-2.0f;
						bottom = badge_height+top;
					} else if(k==2) {
						left = 2.0f;
						right = left+badge_size;
						top = height-badge_height-2.0f;
						bottom = badge_height+top;
					} else if(k==3) {
						left = 2.0f;
						right = left+badge_size;
						top = 2.0f;
						bottom = badge_height+top;
					} else {
						right = left+badge_size;
						bottom = badge_height+top;
					}
					RectF dest = new RectF(left,top,right,bottom);
					canvas.drawBitmap(bitmap,src,dest,bitmap_paint);
					// k advances only for badges actually drawn, so a skipped tag does not leave a
					// corner empty.
					k++;
				}
			}
		}
	}
	
}
