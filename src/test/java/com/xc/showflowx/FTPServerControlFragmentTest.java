/*
 * Runs the embedded FTP server end to end. A temporary folder serves as its root and a shadow
 * Wi-Fi connection has the address 127.0.0.1. The test saves an account, presses start, builds the
 * service from the captured start intent, and talks to it with a real commons-net FTPClient. It
 * checks login, upload and listing against the files on disk, then presses the button again to
 * stop, destroys the service, and expects the link text to be reset and the port closed. A second
 * test removes Wi-Fi and expects a toast and no service start.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import com.xc.showflowx.ftp.FTPServerService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

public class FTPServerControlFragmentTest extends AppTestBase {
	/**
	 * A fresh folder for each test, deleted afterwards, serves as the server's root directory.
	 */
	@Rule
	public TemporaryFolder chroot = new TemporaryFolder();

	@Test
	public void startButtonServesStoredUserAndStopButtonEndsIt() throws Exception {
		// The folder is stored under chrootDir before the service is started, so the server serves
		// it.
		settings.edit().putString("chrootDir", chroot.getRoot().getPath()).commit();
		// A file that is already present shows that the listing includes what was in the root
		// before the upload.
		chroot.newFile("seen.txt");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// The screen builds the link it shows after start from this shadow Wi-Fi address.
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		login();
		click(R.id.imageView_top_more);
		click(R.id.textView_more_item_link);
		// no user yet: the configure page comes first, and saving returns here
		assertEquals(app.getString(R.string.must_config), ShadowToast.getTextOfLatestToast());
		((EditText) view(R.id.config_username)).setText("ftpuser");
		((EditText) view(R.id.config_password)).setText("secret1");
		click(R.id.button_link_instal_save);
		assertTrue(current() instanceof FTPServerControlFragment);

		// Clearing earlier starts makes getNextStartedService return the start caused by this
		// click.
		shadowOf(app).clearStartedServices();
		click(R.id.button_link_connect);
		Intent start = shadowOf(app).getNextStartedService();
		// Robolectric only records a started service, so the test builds and starts this one by
		// hand from the captured intent.
		ServiceController<FTPServerService> service = Robolectric.buildService(FTPServerService.class, start).create()
				.startCommand(0, 1);
		// idle runs queued main-thread work, such as the screen updating its link.
		idle();
		assertEquals("ftp://127.0.0.1:2121/", ((TextView) view(R.id.link_ip_address)).getText().toString());

		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", 2121);
		// The wrong password must fail before the right one succeeds on the same connection.
		assertFalse(ftp.login("ftpuser", "wrong"));
		assertTrue(ftp.login("ftpuser", "secret1"));
		// Passive mode makes the client open the data connections that storeFile and listNames
		// use.
		ftp.enterLocalPassiveMode();
		assertTrue(ftp.storeFile("up.txt", new ByteArrayInputStream("hello".getBytes())));
		assertTrue(Arrays.asList(ftp.listNames()).containsAll(Arrays.asList("seen.txt", "up.txt")));
		ftp.disconnect();
		assertEquals("hello", new String(Files.readAllBytes(new File(chroot.getRoot(), "up.txt").toPath())));

		// A second click on the same button stops the server.
		click(R.id.button_link_connect);
		assertEquals(FTPServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Stopping is only recorded, so destroy has to run the service's teardown to close the
		// listening socket.
		service.destroy();
		idle();
		assertEquals(app.getString(R.string.no_url_yet), ((TextView) view(R.id.link_ip_address)).getText().toString());
		// A refused connection shows that nothing is bound to port 2121 any more.
		try {
			new FTPClient().connect("127.0.0.1", 2121);
			fail("server still listening");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void startIsRefusedWithoutWifi() throws Exception {
		settings.edit().putString("username", "ftpuser").putString("password", "secret1").commit();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null network info for TYPE_WIFI makes the device appear to have no Wi-Fi.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		login();
		click(R.id.imageView_top_more);
		click(R.id.textView_more_item_link);
		shadowOf(app).clearStartedServices();
		click(R.id.button_link_connect);
		assertEquals("亲！功能仅限于wifi网络中使用呢！！", ShadowToast.getTextOfLatestToast());
		// The refusal happens before any service intent is sent.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
