/*
 * Checks when UCService is started from outside the app: on boot only if SETTINGS_IF_QD is "1",
 * and 10 s after it is destroyed unless shutdown was broadcast first.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixrara.comm.Constant;
import com.ixrara.comm.UCService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BootBroadcastReceiverTest extends AppTestBase {

	private Intent started() {
		// Each call takes the next recorded start, so null means nothing new was started since the
		// last check.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsTheServiceOnlyWhenEnabled() {
		settings.edit().putString(Constant.SETTINGS_IF_QD, "1").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The receiver runs only once the main looper is idled.
		idle();
		assertEquals(UCService.class.getName(), started().getComponent().getClassName());
		settings.edit().putString(Constant.SETTINGS_IF_QD, "0").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(started());
	}

	@Test
	public void killedServiceIsRestartedAfterTenSecondsUnlessShuttingDown() {
		Robolectric.buildService(UCService.class).create().destroy();
		// idleFor moves the looper's clock; at 9 s the restart is still pending, and one more
		// second runs it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertNull(started());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(UCService.class.getName(), started().getComponent().getClassName());

		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		Robolectric.buildService(UCService.class).create().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(started());
	}
}
