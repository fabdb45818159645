/*
 * Pins MD5Util.sign to one known digest, so changing pair order, how a null value is written or
 * where timeline and key go makes it fail.
 */
package com.ixrara.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5UtilTest {

	/** The text signed is "code=3&mobile=13800138000&imei=1700000000000key": pairs in order, then timeline, then key. */
	@Test
	public void signIsLowerHexMd5OfPairsTimelineAndKey() {
		assertEquals("b7346bbee0046a48b2a6fdb71e085b33", MD5Util.sign(new String[] { "code", "mobile", "imei" },
				new String[] { "3", "13800138000", null }, "key", 1700000000000L));
	}
}
