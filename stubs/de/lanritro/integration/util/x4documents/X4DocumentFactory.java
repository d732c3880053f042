// Stand-in for the integration server's API (the server is the maker's and not to be had here): makes X4Documents.
package de.lanritro.integration.util.x4documents;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class X4DocumentFactory {
	public static X4Document createX4Document(Document document) {
		return new X4Document(document.asXML());
	}
	/** A document that describes the exception. */
	public static X4Document createX4Document(Throwable t) {
		Document document = DocumentHelper.createDocument();
		document.addElement("Exception").addAttribute("class", t.getClass().getName()).setText(String.valueOf(t.getMessage()));
		return createX4Document(document);
	}
	/** A document from text that is already decoded; the encoding and the third parameter are not needed for that. */
	public static X4Document createX4Document(String content, String encoding, Object extra) {
		return new X4Document(content);
	}
}
