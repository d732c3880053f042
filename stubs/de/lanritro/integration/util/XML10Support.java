// Stand-in for the integration server's API (the server is the maker's and not to be had here): keeps text within what XML 1.0 allows.
package de.lanritro.integration.util;

public class XML10Support {
	/** Drops every character that XML 1.0 does not allow. */
	public static String filterToValidXmlString(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		text.codePoints().filter(c -> c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
				|| (c >= 0xE000 && c <= 0xFFFD) || c >= 0x10000).forEach(sb::appendCodePoint);
		return sb.toString();
	}
}
