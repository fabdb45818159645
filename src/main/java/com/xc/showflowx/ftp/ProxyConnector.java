/*
 * Answers proxy status queries with fixed values: state 0, zero bytes used and a not-connected
 * message, however often it is asked.
 */
package com.xc.showflowx.ftp;

/**
 * Plain stand-in for the relay through the outside proxy server, which is not rebuilt here. It
 * never connects and always reports that it is not connected.
 */
public class ProxyConnector {

	/** State 0: 未连接. */
	private static final int STATE_NOT_CONNECTED = 0;

	public int getProxyState() {
		return STATE_NOT_CONNECTED;
	}

	/** No data goes through the proxy, so the usage is 0 bytes. */
	public long getProxyUsage() {
		return 0L;
	}

	public String getProxyMessage() {
		return "未连接代理服务器";
	}
}
