package com.xc.showflowx;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixrara.android.ui.GlassView;
import com.ixrara.android.ui.MyGlassView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {

	private static Bitmap draw(View view) {
		view.layout(0, 0, 390, 390);
		Bitmap bitmap = Bitmap.createBitmap(390, 390, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void ringColourFollowsRate() {
		MyGlassView ring = new MyGlassView(RuntimeEnvironment.getApplication());
		int[] rates = { 80, 50, 10 };
		int[] colours = { R.color.color_cyan, R.color.color_blue, R.color.color_red };
		for (int i = 0; i < rates.length; i++) {
			ring.setRate(rates[i]);
			// the arc is centred on the bottom of the ring, inside its 15-pixel inset
			assertEquals(ring.getResources().getColor(colours[i]), draw(ring).getPixel(195, 370));
		}
	}

	@Test
	public void glassDrawsAtEachLevel() {
		GlassView glass = new GlassView(RuntimeEnvironment.getApplication());
		for (int percent : new int[] { 80, 50, 10 }) {
			glass.setProgress(percent);
			draw(glass);
		}
	}
}
