/*
 * Checks the home page after login against the test server's package of 1624 MB. The title ends
 * with the number, and the used, daily, remaining and percent figures match the stored byte
 * counts. Each link opens its page and back returns home. The share icon sends a chooser with the
 * text and, when the media store accepts it, the launcher icon.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.Callable;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class HomeFragmentTest extends AppTestBase {
	/**
	 * 1624 MB in bytes is 1624 × 1048576 = 1702887424.
	 */
	static final long MB = 1024 * 1024, TOTAL = 1624 * MB;

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void greetsNumberAndShowsServerFigures() throws Exception {
		login();
		assertTrue(text(R.id.textView_nav_top_title).endsWith("," + MOBILE));
		// The figures arrive from the server after login, so the test waits for the total before
		// reading the stored values.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(R.id.textView_home_user_pk_total).equals("1624M");
			}
		});
		long month = settings.getLong("pk_month", 0), surplus = settings.getLong("surplus", 0);
		assertTrue(month > 0);
		assertEquals(TOTAL, month + surplus);
		assertEquals(month / MB + "M", text(R.id.textView_home_user_pk_month));
		// The daily figure divides the used bytes by today's day of the month, so 300 MB used on
		// the 10th shows as 30M.
		assertEquals(month / Calendar.getInstance().get(Calendar.DAY_OF_MONTH) / MB + "M",
				text(R.id.textView_home_user_pk_daily));
		assertEquals(surplus / MB + "M", text(R.id.textView_home_user_pk_surplus));
		// The percent is rounded to the nearest whole number: 1200 MB left of 1624 is 73.89
		// percent, shown as 74.
		int rate = (int) Math.round(surplus * 100.0 / TOTAL);
		assertEquals(rate + "", text(R.id.textView_home_user_pk_surplus_rate));
		// The ring view keeps the same value in its rate field, which is read here by reflection.
		assertEquals(rate, (int) ReflectionHelpers.<Integer>getField(view(R.id.mycover), "rate"));
		assertTrue(text(R.id.textView_home_user_pk_tips).startsWith("按本月日均用量"));
	}

	@Test
	public void eachLinkOpensItsPage() throws Exception {
		login();
		int[] links = { R.id.textView_home_meal, R.id.linearLayout_home_meal_detail, R.id.textView_home_activity,
				R.id.textView_home_tips, R.id.textView_home_application, R.id.textView_home_guide };
		Class<?>[] pages = { MealFragment.class, MealDetailFragment.class, ActivityFragment.class,
				TipsFragment.class, ApplicationFragment.class, FlowguideFragment.class };
		for (int i = 0; i < links.length; i++) {
			click(links[i]);
			assertEquals(pages[i], current().getClass());
			// Back from each linked page returns home, so every link is clicked from the same
			// starting page.
			main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			assertTrue(current() instanceof HomeFragment);
		}
	}

	@Test
	public void topBarSharesAndOpensSettings() throws Exception {
		login();
		// the device's media store takes the launcher icon that is shared
		Uri image = Uri.parse("content://media/external/images/media/1");
		// Registering an output stream for this uri gives the share somewhere to write the icon.
		// The next test leaves it unregistered.
		shadowOf(app.getContentResolver()).registerOutputStream(image, new ByteArrayOutputStream());
		click(R.id.imageView_top_share);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(app.getString(R.string.share_content_url), send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(image, send.getParcelableExtra(Intent.EXTRA_STREAM));
		click(R.id.imageView_top_more);
		assertTrue(current() instanceof SettingsFragment);
	}

	@Test
	public void shareGoesWithoutTheIconWhenTheMediaStoreTakesNone() throws Exception {
		login();
		click(R.id.imageView_top_share);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.share_content_url), send.getStringExtra(Intent.EXTRA_TEXT));
		// With no stream to write to, the share still sends its text but no image.
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
