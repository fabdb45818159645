/*
 * Checks the recharge screen opened from the top bar's more menu. Bad entries raise an alert
 * giving the reason and start nothing; a valid entry starts an SMS to 10001 whose body holds the
 * code, plus the number when another one is typed. openPrepaid clears started activities so that
 * sms() sees only intents started by the submissions.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PrepaidFragmentTest extends AppTestBase {

	private void openPrepaid() throws Exception {
		login();
		click(R.id.imageView_top_more);
		click(R.id.textView_more_item_recharge);
		shadowOf(main).clearNextStartedActivities();
	}

	private void submit(String tel, String code) {
		// A null tel leaves the number field as it is, which the own-number case relies on.
		if (tel != null)
			((EditText) view(R.id.editText_prepaid_tel)).setText(tel);
		((EditText) view(R.id.editText_prepaid_code)).setText(code);
		click(R.id.button_prepaid_submit);
	}

	private String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private String sms() {
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:10001", sms.getDataString());
		return sms.getStringExtra("sms_body");
	}

	@Test
	public void numberAndCodeAreCheckedBeforeComposing() throws Exception {
		openPrepaid();
		submit("", "1");
		assertEquals("请输入手机号码！", alert());
		// Ten digits, and then eleven digits starting with 12, both get the 11-digit message.
		submit("1380013800", "1");
		assertEquals("请输入11位数的手机号码！", alert());
		submit("12800138000", "1");
		assertEquals("请输入11位数的手机号码！", alert());
		submit(MOBILE, "");
		assertEquals("请输入充值码！", alert());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void validEntryComposesRechargeSmsForOwnOrOtherNumber() throws Exception {
		openPrepaid();
		submit(null, "2016051800000002");
		// With the number field untouched the body is CZ*code#. With another number typed it
		// becomes CZ*number*code#.
		assertEquals("CZ*2016051800000002#", sms());
		submit("15012345678", "123");
		assertEquals("CZ*15012345678*123#", sms());
	}
}
