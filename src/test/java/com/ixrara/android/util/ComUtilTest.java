/*
 * Pins ComUtil's size formatting and whole-number parsing with worked values.
 */
package com.ixrara.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComUtilTest {

	@Test
	public void formatByte2UsesOnlyKOrMAndFormatByteToM2WholeMegabytes() {
		assertEquals("300.0K", ComUtil.formatByte2(300 * 1024));
		assertEquals("1.5M", ComUtil.formatByte2(1536 * 1024));
		// 3 GiB stays in megabytes: 3 × 1024 = 3072.0M, with no larger unit.
		assertEquals("3072.0M", ComUtil.formatByte2(3L * 1024 * 1024 * 1024));
		// 2097151 bytes is just under 2 MiB, and the fraction is dropped to give 1.
		assertEquals(1, ComUtil.formatByteToM2(2 * 1024 * 1024 - 1));
		assertEquals(3072, ComUtil.formatByteToM2(3L * 1024 * 1024 * 1024));
	}

	@Test
	public void getIntIsMinusOneForAnythingButAWholeNumber() {
		assertEquals(50, ComUtil.getInt("50"));
		assertEquals(-1, ComUtil.getInt("1.5"));
		assertEquals(-1, ComUtil.getInt("abc"));
		assertEquals(-1, ComUtil.getInt(""));
	}
}
