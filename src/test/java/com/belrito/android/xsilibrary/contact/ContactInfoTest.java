/*
 * Checks, under Robolectric, how a contact chooses the number it shows by default and how its
 * numeric type code maps to its five kind flags. It also checks that two phone numbers with the
 * same digits compare equal.
 */
package com.belrito.android.xsilibrary.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

	@Test
	public void defaultNumberIsNumberThenDeviceNumberThenExtensionThenMobile() {
		ContactInfo c = new ContactInfo();
		assertNull(c.getDefaultNumber());
		c.setMobile("+15559990000");
		assertEquals("+15559990000", c.getDefaultNumber());
		c.setExtension("1001");
		assertEquals("1001", c.getDefaultNumber());
		c.setLocalNumber(new UCPhoneNumber("5551234", 2, null));
		assertEquals("5551234", c.getDefaultNumber());
		// An empty number does not take precedence, so the local number set just before is still
		// returned; only a non-empty number outranks it.
		c.setNumber("");
		assertEquals("5551234", c.getDefaultNumber());
		c.setNumber("+15550001001");
		assertEquals("+15550001001", c.getDefaultNumber());
	}

	@Test
	public void typeCodesAndNumberEquality() {
		ContactInfo c = new ContactInfo();
		// Row type-1 is the flag pattern expected for that type; the diagonal means each code from
		// 1 to 5 sets exactly one flag, in the order of the getters read below.
		boolean[][] expected = { { true, false, false, false, false }, { false, true, false, false, false },
				{ false, false, true, false, false }, { false, false, false, true, false }, { false, false, false, false, true } };
		for (int type = 1; type <= 5; type++) {
			c.setType(type);
			boolean[] got = { c.isDirectory(), c.isLocal(), c.isExchange(), c.isActiveSync(), c.isLDAP() };
			for (int k = 0; k < 5; k++) {
				assertEquals("type " + type, expected[type - 1][k], got[k]);
			}
		}
		// The numbers are equal even though the second constructor argument and the label differ.
		assertTrue(new UCPhoneNumber("5551234", 2, "home").equals(new UCPhoneNumber("5551234", 3, null)));
	}
}
