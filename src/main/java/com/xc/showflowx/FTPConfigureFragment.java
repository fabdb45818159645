/*
 * Edits the FTP login kept in the preferences file named by Defaults. On first display, if either
 * login entry is missing, it seeds a fixed username and a random password, then fills the two
 * boxes from the stored values. Save validates and writes through saveUserParams and leaves the
 * screen only on success. Cancel leaves without writing; both hide the keyboard and go back
 * through the activity's back-key handling.
 */
package com.xc.showflowx;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.xc.showflowx.ftp.Defaults;

import java.io.File;
import java.security.SecureRandom;

public class FTPConfigureFragment extends BaseFragment {

	private static final String TAG = FTPConfigureFragment.class.getSimpleName();
	/**
	 * Preference keys for every entry that saveUserParams writes.
	 */
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String PORTNUM = "portNum";
	public static final String CHROOTDIR = "chrootDir";
	public static final String ACCEPT_WIFI = "allowWifi";
	public static final String ACCEPT_NET = "allowNet";
	public static final String STAY_AWAKE = "stayAwake";
	/**
	 * Opened in onActivityCreated; saveUserParams and requiredSettingsDefined read it and need
	 * that to have happened first.
	 */
	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.link_instal, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		if (!isInit) {
			isInit = true;
		}

		final EditText usernameBox = (EditText) mView.findViewById(R.id.config_username);
		final EditText passwordBox = (EditText) mView.findViewById(R.id.config_password);
		this.settings = mView.getContext().getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());
		if (!requiredSettingsDefined()) {
			// The seeded values pass validation, since "123" and the generated password are both
			// alphanumeric, so this write happens before the boxes are filled.
			saveUserParams("123", generatePassword(12));
		}
		String username = this.settings.getString(USERNAME, "");
		String password = this.settings.getString(PASSWORD, "");
		usernameBox.setText(username);
		passwordBox.setText(password);
		Button saveButton = (Button) mView.findViewById(R.id.button_link_instal_save);
		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String username = usernameBox.getText().toString();
				String password = passwordBox.getText().toString();
				// A refused entry keeps the screen open, with its error shown.
				if (saveUserParams(username, password) && mainActivity != null) {
					InputMethodManager imm = (InputMethodManager) mView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard opened by the boxes before leaving the screen.
					imm.hideSoftInputFromWindow(usernameBox.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					mainActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
				}
			}
		});

		Button cancelButton = (Button) mView.findViewById(R.id.button_link_instal_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mainActivity != null) {
					InputMethodManager imm = (InputMethodManager) mView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(usernameBox.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					mainActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
				}
			}
		});
	}

	/**
	 * SecureRandom draws each character independently from the 62 letters and digits, so the
	 * result always passes the password check in saveUserParams.
	 */
	private static String generatePassword(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/**
	 * Nothing is written unless both fields pass validation. Port, chroot and network flags are
	 * rewritten on every save. Returns whether the fields were saved.
	 */
	private boolean saveUserParams(String username, String password) {
		String errString = null;
		int portNum = 0;
		// The port is fixed here rather than read from a field; 2121 parses and passes the range
		// check.
		String portNumberString = "2121";
		// The stored chroot is kept only while it is a readable directory; otherwise "/" is
		// written, so a deleted folder resets to "/".
		String chrootDir = this.settings.getString(CHROOTDIR, "/");
		File chrootTest = new File(chrootDir);
		if (!chrootTest.isDirectory() || !chrootTest.canRead()) {
			chrootDir = "/";
		}
		// These flags are written unchanged on every save, overwriting any other stored values.
		boolean acceptWifi = true;
		boolean acceptNet = true;
		boolean stayAwake = false;
		// The pattern needs at least one letter or digit, so an empty box fails. Username is
		// checked first, and only the first error is shown.
		if (!username.matches("[a-zA-Z0-9]+")) {
			// This is Fragment.getString(int), the resource lookup, not BaseFragment's String
			// overload.
			errString = getString(R.string.username_validation_error);
		} else if (!password.matches("[a-zA-Z0-9]+")) {
			errString = getString(R.string.password_validation_error);
		} else {
			try {
				portNum = Integer.parseInt(portNumberString);
			} catch (Exception e) {
			}
			if (portNum <= 0 || portNum > 65535) {
				errString = getString(R.string.port_validation_error);
			}
		}

		if (errString == null) {
			SharedPreferences.Editor editor = this.settings.edit();
			editor.putString(USERNAME, username);
			editor.putString(PASSWORD, password);
			editor.putInt(PORTNUM, portNum);
			editor.putString(CHROOTDIR, chrootDir);
			editor.putBoolean(ACCEPT_WIFI, acceptWifi);
			editor.putBoolean(ACCEPT_NET, acceptNet);
			editor.putBoolean(STAY_AWAKE, stayAwake);
			// commit writes synchronously, before the caller navigates away.
			editor.commit();
		} else {
			Toast.makeText(mView.getContext(), errString, Toast.LENGTH_SHORT).show();
		}
		return errString == null;
	}

	/**
	 * Checks that required settings have been defined: 1. Username 2. Password
	 * 
	 * @return true if required settings defined
	 */
	boolean requiredSettingsDefined() {
		String username = this.settings.getString(USERNAME, null);
		String password = this.settings.getString(PASSWORD, null);
		return (username != null && password != null);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
