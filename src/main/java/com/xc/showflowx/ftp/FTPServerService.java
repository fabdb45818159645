/*
 * Runs an Apache FtpServer for as long as this service lives and publishes its state through
 * static fields. onCreate reads port, user, password, home directory and the network switch from
 * the shared settings, starts the server and only then records server, port and settings;
 * onDestroy stops it and clears them. Both paths end with UiUpdater.updateClients so registered
 * pages redraw. Pages read the state through isRunning, getPort and getSettings without binding,
 * and getWifiIp gives the address to connect to.
 */
package com.xc.showflowx.ftp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.ixrara.comm.Constant;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves FTP with Apache FtpServer while the service lives: started in onCreate on the saved port
 * with the saved user (home chrootDir, writing allowed), stopped in onDestroy.
 */
public class FTPServerService extends Service {

	private static final String TAG = FTPServerService.class.getSimpleName();

	/**
	 * Set only after start() succeeds, so isRunning stays false when startup throws.
	 */
	private static FtpServer server;
	/**
	 * Keeps the port of the last successful start; onDestroy leaves it unchanged.
	 */
	private static int port;
	private static SharedPreferences settings;

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences prefs = getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());
		// 2121 is used when no port has been saved.
		int portNum = prefs.getInt(Constant.PORTNUM, 2121);
		try {
			PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
			// The password is kept as saved, so a login with the saved password matches it.
			userManagerFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
			UserManager userManager = userManagerFactory.createUserManager();

			BaseUser user = new BaseUser();
			user.setName(prefs.getString(Constant.USERNAME, ""));
			user.setPassword(prefs.getString(Constant.PASSWORD, ""));
			user.setHomeDirectory(prefs.getString(Constant.CHROOTDIR, "/"));
			List<Authority> authorities = new ArrayList<Authority>();
			authorities.add(new WritePermission());
			user.setAuthorities(authorities);
			// The user manager holds just this one account; missing settings give an empty name
			// and password and home /.
			userManager.save(user);

			ListenerFactory listenerFactory = new ListenerFactory();
			listenerFactory.setPort(portNum);

			FtpServerFactory serverFactory = new FtpServerFactory();
			serverFactory.addListener("default", listenerFactory.createListener());
			serverFactory.setUserManager(userManager);

			FtpServer ftpServer = serverFactory.createServer();
			// If start() throws, the fields below keep their old values and the catch records the
			// error instead.
			ftpServer.start();
			server = ftpServer;
			port = portNum;
			settings = prefs;
			// The stand-in connector is registered while staying online is allowed.
			if (prefs.getBoolean(Constant.ACCEPT_NET, false)) {
				Globals.setProxyConnector(new ProxyConnector());
			}
		} catch (Exception e) {
			Log.e(TAG, "FTP server failed to start", e);
			Globals.setLastError("FTP服务启动失败：" + e.getMessage());
			// Ends this instance so the next start creates the service again.
			stopSelf();
		}
		// Runs on success and failure alike, so pages always learn the outcome.
		UiUpdater.updateClients();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (server != null) {
			server.stop();
		}
		// Cleared even when server was already null, so after any stop getSettings gives null and
		// no proxy connector stays registered.
		server = null;
		settings = null;
		Globals.setProxyConnector(null);
		UiUpdater.updateClients();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static boolean isRunning() {
		// A server that was created but has since stopped counts as not running.
		return server != null && !server.isStopped();
	}

	public static int getPort() {
		return port;
	}

	/** The settings the running server was started with, or null when it is not running. */
	public static SharedPreferences getSettings() {
		return settings;
	}

	/** The address of the wifi connection, or null when it has none. */
	public static InetAddress getWifiIp() {
		// Globals.setContext must have run first, as the context is used here without a check.
		WifiManager wifiManager = (WifiManager) Globals.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		// An address of 0 means the wifi connection has no address.
		if (info == null || info.getIpAddress() == 0) {
			return null;
		}
		int ip = info.getIpAddress();
		// WifiInfo keeps the address with its first byte lowest.
		byte[] bytes = new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) };
		try {
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
