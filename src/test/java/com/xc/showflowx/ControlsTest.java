/*
 * Draws the two custom gauge views onto a 390 by 390 bitmap with native graphics and checks pixel
 * colours at fixed points. One test sets MyGlassView's rate and expects the colour of the ring's
 * arc to follow it. The other sets GlassView's progress on both sides of two thresholds. It
 * expects the bar's filled bottom to take a band colour while its top keeps the empty background.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.ixrara.android.ui.GlassView;
import com.ixrara.android.ui.MyGlassView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes drawing on a Canvas produce real pixels, which the colour checks
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {

	private static Bitmap draw(View view) {
		// The view needs a layout before it draws, because that layout gives it the 390 by 390
		// size the bitmap matches.
		view.layout(0, 0, 390, 390);
		Bitmap bitmap = Bitmap.createBitmap(390, 390, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void ringColourFollowsRate() {
		MyGlassView ring = new MyGlassView(RuntimeEnvironment.getApplication());
		// Each rate is paired with the colour the arc should have: 80 gives cyan, 50 gives blue
		// and 10 gives red.
		int[] rates = { 80, 50, 10 };
		int[] colours = { R.color.color_cyan, R.color.color_blue, R.color.color_red };
		for (int i = 0; i < rates.length; i++) {
			ring.setRate(rates[i]);
			// the arc is centred on the bottom of the ring, inside its 15-pixel inset
			assertEquals(ring.getResources().getColor(colours[i]), draw(ring).getPixel(195, 370));
		}
		// nothing left draws no arc over the inner circle
		ring.setRate(0);
		assertEquals(ring.getResources().getColor(R.color.color_circle), draw(ring).getPixel(195, 370));
	}

	/** The colour at the middle of a drawable, as decoded for the screen. */
	static int colour(int drawable) {
		Bitmap bitmap = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
		// The centre pixel is taken to stand for the whole drawable, so this only works for a
		// drawable that is one plain colour there.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void glassFillsWithTheBandColourAboveTheBar() {
		GlassView glass = new GlassView(RuntimeEnvironment.getApplication());
		// 70 and 69 sit on either side of one band edge, and 30 and 29 on either side of another.
		// So 70 expects the green band, 69 and 30 the middle band, and 29 the red band.
		int[] percents = { 70, 69, 30, 29 };
		int[] bands = { R.drawable.timebar_bg_g, R.drawable.timebar_h, R.drawable.timebar_h, R.drawable.timebar_bg_r };
		for (int i = 0; i < percents.length; i++) {
			glass.setProgress(percents[i]);
			Bitmap drawn = draw(glass);
			// the bar is centred at the top; the filled part rises from its bottom
			assertEquals(colour(bands[i]), drawn.getPixel(195, 385));
			// y = 5 lies in the top of the bar, which stays unfilled even at 70 percent, so it
			// keeps the plain background at every step.
			assertEquals(colour(R.drawable.timebar_bg), drawn.getPixel(195, 5));
		}
	}
}
