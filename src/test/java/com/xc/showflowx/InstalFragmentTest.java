/*
 * Tests the settings screen reached through the top bar and the settings list. Switch taps store 0
 * or 1 and redraw the knob on the other side. The alert type and value are saved only for positive
 * whole numbers and come back when the screen is reopened. The monitor switch starts and stops the
 * floating speed service, and the test finds that service's window through the shadow window
 * manager.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixrara.comm.FloatingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class InstalFragmentTest extends AppTestBase {

	private void openInstal() throws Exception {
		login();
		click(R.id.imageView_top_more);
		click(R.id.textView_more_instal);
	}

	/** The colours at the middle of the switch's left and right halves, at the size the layout gives. */
	private int[] halves(int id) {
		View toggle = view(id);
		Bitmap drawn = Bitmap.createBitmap(toggle.getWidth(), toggle.getHeight(), Bitmap.Config.ARGB_8888);
		toggle.draw(new Canvas(drawn));
		// The quarter points fall in the left and right halves, clear of the edges. The knob
		// covers one half, and the background colour shows in the other.
		int y = drawn.getHeight() / 2;
		return new int[] { drawn.getPixel(drawn.getWidth() / 4, y), drawn.getPixel(drawn.getWidth() * 3 / 4, y) };
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void switchTapsStoreTheirSettingsAndMoveTheKnob() throws Exception {
		openInstal();
		int knob = ControlsTest.colour(R.drawable.slide_toggle_btn);
		// Boot start begins switched on, with the open background on the left and the knob on the
		// right.
		assertArrayEquals(new int[] { ControlsTest.colour(R.drawable.slide_toggle_open_bg), knob }, halves(R.id.slideToggle_instal_boot));
		click(R.id.slideToggle_instal_boot);
		assertArrayEquals(new int[] { knob, ControlsTest.colour(R.drawable.slide_toggle_close_bg) }, halves(R.id.slideToggle_instal_boot));
		// One tap turns it off and stores 0 under if_qd, and the next tap turns it back to 1.
		assertEquals("0", settings.getString("if_qd", null));
		assertEquals("开机启动开关已经关闭", ShadowToast.getTextOfLatestToast());
		click(R.id.slideToggle_instal_boot);
		assertEquals("1", settings.getString("if_qd", null));
		click(R.id.slideToggle_instal_acceptpush);
		assertEquals("0", settings.getString("pushset", null));
	}

	@Test
	public void alertTypeAndValueAreSavedAndNonPositiveOrTextRefused() throws Exception {
		openInstal();
		click(R.id.RadioButton_instal_weekAlert);
		EditText value = (EditText) view(R.id.editText_instal_TrafficAlert);
		value.setText("20");
		click(R.id.button_instal_TrafficAlert);
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals("2", settings.getString("warm", null));
		assertEquals("20", settings.getString("warmFlowValue", null));
		// Zero and non-numeric text get the same refusal, and the last saved value of 20 stays.
		for (String bad : new String[] { "0", "abc" }) {
			value.setText(bad);
			click(R.id.button_instal_TrafficAlert);
			assertEquals("请输入整数", ShadowToast.getTextOfLatestToast());
			assertEquals("20", settings.getString("warmFlowValue", null));
		}
		// Going back and reopening the screen shows that the entries are read again from settings.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		click(R.id.textView_more_instal);
		assertEquals("20", ((EditText) view(R.id.editText_instal_TrafficAlert)).getText().toString());
		assertTrue(((RadioButton) view(R.id.RadioButton_instal_weekAlert)).isChecked());
	}

	private TextView speed() {
		// Shadow.extract reaches Robolectric's window manager, which keeps the views added as
		// windows. The floating window is the one that holds the flowspeed text.
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews())
			if (v.findViewById(R.id.flowspeed) != null)
				return (TextView) v.findViewById(R.id.flowspeed);
		// null means no window holds the speed text, as is the case once the service is destroyed.
		return null;
	}

	@Test
	public void monitorSwitchPutsUpSpeedWindowAndTakesItDown() throws Exception {
		openInstal();
		shadowOf(app).clearStartedServices();
		click(R.id.slideToggle_instal_monitor);
		assertEquals("1", settings.getString("if_xf", null));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(FloatingService.class.getName(), start.getComponent().getClassName());
		// The service is built from the captured intent, and create alone is enough to put up the
		// window.
		ServiceController<FloatingService> service = Robolectric.buildService(FloatingService.class, start).create();
		// The speed text is a rate per second.
		assertTrue(speed().getText().toString().endsWith("/s"));
		click(R.id.slideToggle_instal_monitor);
		assertEquals("0", settings.getString("if_xf", null));
		assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// destroy runs the service's teardown, which takes the window down.
		service.destroy();
		assertNull(speed());
	}
}
