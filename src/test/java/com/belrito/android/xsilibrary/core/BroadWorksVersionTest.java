/*
 * Checks how a server version string of the form major.minor.suffix is split into parts and
 * written back out.
 */
package com.belrito.android.xsilibrary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadWorksVersionTest {

	@Test
	public void parsesMajorMinorAndSuffix() {
		BroadWorksVersion v = new BroadWorksVersion("21.0.sp1", null);
		assertEquals(21, v.getMajorVersion());
		assertEquals(0, v.getMinorVersion());
		assertEquals("sp1", v.getSuffix());
		assertEquals("21.0.sp1", v.toString());
		// With no suffix, toString still ends with the separating dot, so "20.0" becomes "20.0.".
		assertEquals("20.0.", new BroadWorksVersion("20.0", null).toString());
	}

	@Test
	public void badMinorIsLoggedAndLeftAtZeroButBadMajorThrows() {
		// "22.sp5" puts "sp5" where the minor number belongs, so minor stays 0 and no third part
		// is left to become the suffix.
		BroadWorksVersion v = new BroadWorksVersion("22.sp5", null);
		assertEquals(22, v.getMajorVersion());
		assertEquals(0, v.getMinorVersion());
		assertEquals("", v.getSuffix());
		try {
			new BroadWorksVersion("R21.0", null);
			fail("a non-numeric major part must throw");
		} catch (NumberFormatException expected) {
		}
	}
}
