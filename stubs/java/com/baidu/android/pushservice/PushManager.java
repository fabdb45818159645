/*
 * Stand-in for the Baidu push SDK's com.baidu.android.pushservice.PushManager, which no package
 * registry serves. Only the one call the app makes (UCService.onDestroy) exists, and it does
 * nothing: pushed messages reach the app as the com.xc.showflowx.PUSH_ACTION broadcast instead.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	private PushManager() {
	}

	/** Stops the push service; the stand-in has none running. */
	public static void stopWork(Context context) {
	}
}
