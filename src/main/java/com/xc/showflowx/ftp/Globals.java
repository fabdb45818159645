/*
 * Holds static, unsynchronized state shared by FTPServerService and the FTP pages: the context
 * getWifiIp needs, the connector set while network use is accepted, and the last startup error
 * text.
 */
package com.xc.showflowx.ftp;

import android.content.Context;

/**
 * State shared between the FTP service and its pages: the application context, the proxy
 * connector and the last error.
 */
public class Globals {

	private static Context context;
	private static ProxyConnector proxyConnector;
	/**
	 * Set when a start fails and not cleared by a later successful start.
	 */
	private static String lastError;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		Globals.context = context;
	}

	public static ProxyConnector getProxyConnector() {
		return proxyConnector;
	}

	public static void setProxyConnector(ProxyConnector proxyConnector) {
		Globals.proxyConnector = proxyConnector;
	}

	public static String getLastError() {
		return lastError;
	}

	public static void setLastError(String lastError) {
		Globals.lastError = lastError;
	}
}
