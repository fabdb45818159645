/*
 * Checks the update check that runs after login. When a newer version is served, confirming the
 * offer downloads the APK while a notification shows progress, and a second dialog then offers to
 * install the file. When the served version equals the app's, a manual check from the more menu
 * shows a toast and no dialog. Dialog messages are read through LoginActivityTest.alert.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateCheckTest extends AppTestBase {

	private AlertDialog waitForDialog(final String start) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return LoginActivityTest.alert() != null && LoginActivityTest.alert().startsWith(start);
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionIsDownloadedWithProgressThenOffered() throws Exception {
		login();
		AlertDialog offer = waitForDialog("当前版本:1.0\n新版本:2.0\n版本更新内容:");
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// the main looper one task at a time, to see each state of the download notification
		Set<String> states = new LinkedHashSet<String>();
		long end = System.currentTimeMillis() + 15000;
		// Stops at the finished state, or after 15 s.
		while (!states.contains("下载完成点击安装 100") && System.currentTimeMillis() < end) {
			// Runs one queued main-looper task per pass, or sleeps 10 ms when there is none, so
			// the notification is sampled between updates instead of only after the last one.
			if (!shadowOf(Looper.getMainLooper()).isIdle())
				shadowOf(Looper.getMainLooper()).runOneTask();
			else
				Thread.sleep(10);
			Notification n = shadowOf(nm).getNotification(210300);
			if (n != null) {
				// The notification's custom RemoteViews is inflated into a throwaway FrameLayout
				// so its label and progress bar can be read.
				View v = n.contentView.apply(app, new FrameLayout(app));
				states.add(((TextView) v.findViewById(R.id.textView_down_item)).getText() + " "
						+ ((ProgressBar) v.findViewById(R.id.progressBar_down_item)).getProgress());
			}
		}
		// e.g. [正在下载新版本 0, 正在下载新版本(98%) 98, 正在下载新版本(100%) 100, 下载完成点击安装 100]
		assertTrue(states.toString(), states.toString()
				.matches(".*正在下载新版本\\(\\d\\d?%\\) \\d+, .*正在下载新版本\\(100%\\) 100, 下载完成点击安装 100\\]"));
		File apk = new File(Environment.getExternalStorageDirectory(), ".ucdata/canteen/ShowFlowX-2.0.apk");
		// The file written under external storage must equal the APK in stubs/files byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/ShowFlowX-2.0.apk")), Files.readAllBytes(apk.toPath()));

		AlertDialog install = waitForDialog("新版本下载完成!是否立即更新");
		install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(apk.getPath(), intent.getData().getPath());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void manualCheckOnTheSameVersionSaysItIsLatest() throws Exception {
		// Serves version 1.0, the same current version the offer in the other test shows, so no
		// offer may appear.
		server.setVersion(1, "1.0", 0);
		newerVersionServed = false;
		login();
		click(R.id.imageView_top_more);
		click(R.id.textView_more_checkupate);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "当前已经是最新版本".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// No dialog at all may appear, neither an offer nor an install prompt.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
