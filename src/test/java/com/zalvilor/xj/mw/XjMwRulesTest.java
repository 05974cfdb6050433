/*
 * Robolectric unit tests that pin the middleware rules: the return codes of the three input
 * checks, terminal-id expiry measured against UUID_LIFETIME_MS, and the parse of update.xml.
 * Robolectric supplies the Android classes the code under test calls, such as the XML pull parser
 * and the application context.
 */
package com.zalvilor.xj.mw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XjMwRulesTest {
	/** Rule: XjInputCheck codes for phone, verify code and password. */
	@Test
	public void inputChecks() {
		assertEquals(1, XjInputCheck.isPhoneNumberValid("13800001111"));
		// Null, empty, 10 digits, 12 digits and a letter all fail the digit-and-length check
		// first, so each gives -1, never -2.
		for (String s : new String[] { null, "", "1380000111", "138000011112", "1380000111a" })
			assertEquals(-1, XjInputCheck.isPhoneNumberValid(s));
		// Eleven digits with a leading 2 pass the length check and reach the first-digit check.
		assertEquals(-2, XjInputCheck.isPhoneNumberValid("23800001111"));
		assertEquals(1, XjInputCheck.isVerifyCodeValid("0123"));
		for (String s : new String[] { "123", "12345", "12a4" })
			assertEquals(-1, XjInputCheck.isVerifyCodeValid(s));
		assertEquals(1, XjInputCheck.isPwdValid("123456"));
		// Both ends of the 6 to 10 range are accepted.
		assertEquals(1, XjInputCheck.isPwdValid("1234567890"));
		for (String s : new String[] { "12345", "12345678901", "12345a" })
			assertEquals(-1, XjInputCheck.isPwdValid(s));
	}

	/** Rule: a terminal id expires after UUID_LIFETIME_MS or when its time part is missing. */
	@Test
	public void uuidExpiry() {
		assertFalse(XjUtility.isUuidExpired(XjUtility.getUuid(RuntimeEnvironment.getApplication())));
		// old is the exact expiry boundary; one minute inside stays valid and one minute outside
		// expires, leaving slack for the test's own run time.
		long old = System.currentTimeMillis() - XjUtility.UUID_LIFETIME_MS;
		assertFalse(XjUtility.isUuidExpired("a_" + (old + 60000)));
		assertTrue(XjUtility.isUuidExpired("a_" + (old - 60000)));
		// "a" has no underscore, "a_" an empty time part and "a_b" one that does not parse.
		for (String s : new String[] { null, "a", "a_", "a_b" })
			assertTrue(XjUtility.isUuidExpired(s));
	}

	/** Rule: update.xml gives its version and url; a null stream throws. */
	@Test
	public void updateXml() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><info><version>2.0_1</version><url>http://h/xj.apk</url></info>";
		XjAppUpdate.XjAppUpdateInfo info = XjAppUpdate.getUpdataInfo(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals("2.0_1", info.getVersion());
		assertEquals("http://h/xj.apk", info.getUrl());
		// The null check throws IOException before any parser is created.
		assertThrows(Exception.class, () -> XjAppUpdate.getUpdataInfo(null));
	}
}
