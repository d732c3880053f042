// Stand-in for the integration server's API (the server is the maker's and not to be had here): helpers for dom4j elements.
package de.lanritro.integration.util.dom4j;

import java.util.List;

import org.dom4j.Element;

public class DOM4jUtils {
	/** The text of the child of that name, or null where there is none. */
	public static String getText(Element parent, String name) {
		Element child = parent.element(name);
		return child == null ? null : child.getText();
	}
	public static List<Element> elements(Element parent, String name) {
		return parent.elements(name);
	}
	/** The element's text, never null. */
	public static String getSafeText(Element element) {
		return element == null ? "" : element.getText();
	}
}
