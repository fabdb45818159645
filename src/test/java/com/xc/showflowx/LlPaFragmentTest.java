/*
 * Opens the second footer tab after login and checks that its web view loaded the address held in
 * the baseUrl string resource.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

public class LlPaFragmentTest extends AppTestBase {

	@Test
	public void secondTabShowsTheSitePage() throws Exception {
		login();
		main.findViewById(R.id.radioButton_footer_pk).performClick();
		assertTrue(current() instanceof LlPaFragment);
		WebView web = (WebView) view(R.id.webView_view);
		// The shadow records the last URL passed to loadUrl, without any network access.
		assertEquals(app.getString(R.string.baseUrl), shadowOf(web).getLastLoadedUrl());
	}
}
