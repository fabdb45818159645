/*
 * Gives FTPServerService the name and private mode for opening the app's shared settings file,
 * UCService.SETTING_PREFS_NAME.
 */
package com.xc.showflowx.ftp;

import android.content.Context;

import com.ixrara.comm.UCService;

/**
 * Where the FTP settings are kept: the app's own settings file, opened in private mode.
 */
public class Defaults {

	public static String getSettingsName() {
		return UCService.SETTING_PREFS_NAME;
	}

	public static int getSettingsMode() {
		return Context.MODE_PRIVATE;
	}
}
