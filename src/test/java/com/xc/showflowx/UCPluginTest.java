/*
 * Calls UCPlugin methods directly, with no screen, and checks the JSON text each one returns.
 * autologin succeeds only for the test's registered number with its IMSI, login by user name and
 * password is refused, readNotify returns a notice, and a recharge code can be taken only once.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrara.comm.UCApplication;
import com.ixrara.comm.UCPlugin;

import org.json.JSONObject;
import org.junit.Test;

/** The UCPlugin calls no screen makes, against the stand-in server. */
public class UCPluginTest extends AppTestBase {

	private UCPlugin plugin() {
		return ((UCApplication) app).getUCPlugin();
	}

	@Test
	public void autologinNeedsARegisteredNumberWithItsImsi() throws Exception {
		assertTrue(new JSONObject(plugin().autologin(IMSI, MOBILE, "", "")).getBoolean("success"));
		// A number and IMSI that have not registered are refused.
		assertFalse(new JSONObject(plugin().autologin("460001234567891", "15012345678", "", "")).getBoolean("success"));
	}

	@Test
	public void loginByUserNameAndPasswordIsRefused() throws Exception {
		JSONObject reply = new JSONObject(plugin().login(MOBILE, "123456", "", ""));
		assertFalse(reply.getBoolean("success"));
		assertEquals("不支持用户名密码登录，请使用手机号和短信验证码登录", reply.getString("msg"));
	}

	@Test
	public void readNotifyGivesTheNotice() throws Exception {
		JSONObject notify = new JSONObject(plugin().readNotify(1, MOBILE)).getJSONObject("notify");
		assertEquals("流量查询服务升级公告", notify.getString("title"));
	}

	@Test
	public void prepaidTakesAnUnusedCodeOnce() throws Exception {
		// The first code is refused as already used. The second succeeds, and its reply names the
		// package it added.
		JSONObject used = new JSONObject(plugin().prepaid(MOBILE, "2016051800000001"));
		assertFalse(used.getBoolean("success"));
		assertEquals("该充值码已被使用", used.getString("msg"));
		JSONObject fresh = new JSONObject(plugin().prepaid(MOBILE, "2016051800000002"));
		assertTrue(fresh.getBoolean("success"));
		assertEquals("充值成功，已为您开通“20元300MB加油包”", fresh.getString("msg"));
	}
}
