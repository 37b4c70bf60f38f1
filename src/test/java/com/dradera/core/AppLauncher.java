package com.dradera.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the README says (the test suite leaves it out): the data server stand-in with
 * the sample festival, then EventListActivity under Robolectric. It waits for the festival list,
 * saves the screen as target/festival-list.png and prints the rows shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends FestivalTestCase {

	@Test
	public void start() throws Exception {
		EventListActivity activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.event_list);
		// The list fills only after the festival data has loaded in the background.
		waitFor(() -> list.getAdapter().getCount() > 0);
		View screen = activity.getWindow().getDecorView();
		// The fixed 720×1280 size matches the bitmap below, so every run saves a picture of the
		// same size.
		screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 720, 1280);
		// Let the logos the image loader fetches arrive before the picture is taken.
		Thread.sleep(1000);
		idle();

		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/festival-list.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Only rows laid out on screen are children, so the printout matches the picture rather
		// than the whole adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView separator = row.findViewById(R.id.separator);
			if (separator.getVisibility() == View.VISIBLE)
				System.out.println("-- " + separator.getText() + " --");
			System.out.println(((TextView) row.findViewById(R.id.name)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.venue)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.time)).getText());
		}
		System.out.println("Screen saved as " + png);
	}
}
