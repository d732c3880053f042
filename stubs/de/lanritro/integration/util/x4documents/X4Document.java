// Stand-in for the integration server's API (the server is the maker's and not to be had here): the document that goes into an adapter operation and comes out of it.
package de.lanritro.integration.util.x4documents;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class X4Document {
	private final String content;

	X4Document(String content) {
		this.content = content;
	}
	/** The content as text: not every document is XML. */
	public String getAsString() {
		return content;
	}
	public Document getAsDocument() throws DocumentException {
		return DocumentHelper.parseText(content);
	}
}
