package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void launcherStartsLoginActivityWithItsLayout() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertTrue(activity.findViewById(R.id.button_login_submit) != null);
	}

	@Test
	public void codeLoginStoresNumberAndOpensHome() throws Exception {
		login();
		assertEquals(MOBILE, settings.getString("mobile", ""));
		assertTrue(current() instanceof HomeFragment);
	}
}
