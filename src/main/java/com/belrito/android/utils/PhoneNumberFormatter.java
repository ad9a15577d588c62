package com.belrito.android.utils;

public class PhoneNumberFormatter {

	/**
	 * Display form of a number as XSI gives it: a "tel:", "sip:" or "sips:" prefix and an
	 * "@domain" part are dropped, so "sip:+15551234@example.com" shows as "+15551234".
	 */
	public static String formatNumber(String number) {
		if (number == null) {
			return null;
		}
		String s = number.trim();
		// Prefixes match in any case, so "SIP:" or "Tel:" also go, while the rest keeps its case.
		String lower = s.toLowerCase();
		if (lower.startsWith("tel:") || lower.startsWith("sip:")) {
			s = s.substring(4);
		} else if (lower.startsWith("sips:")) {
			s = s.substring(5);
		}
		int at = s.indexOf('@');
		if (at >= 0) {
			s = s.substring(0, at);
		}
		return s;
	}
}
