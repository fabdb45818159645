/*
 * Created once per process before any activity. onCreate builds one UCPlugin and one LoginUser,
 * which screens reach by casting getApplication(), as MainActivity does.
 */
package com.ixrara.comm;

import android.app.Application;

import com.ixrara.bean.LoginUser;

/**
 * 应用入口：创建全局唯一的 UCPlugin 和 LoginUser。
 */
public class UCApplication extends Application {

	private UCPlugin ucPlugin;
	private LoginUser loginUser;

	@Override
	public void onCreate() {
		super.onCreate();
		ucPlugin = new UCPlugin(this);
		loginUser = new LoginUser();
	}

	public UCPlugin getUCPlugin() {
		return ucPlugin;
	}

	public LoginUser getLoginUser() {
		return loginUser;
	}
}
