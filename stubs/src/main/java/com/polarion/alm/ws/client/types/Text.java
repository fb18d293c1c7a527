// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.types;

/** Rich or plain text, e.g. a description. */
public class Text {

	private String content;

	/** Creates an empty bean, filled through its setters. */
	public Text() {
		// filled through the setters
	}

	/** Returns the text content, e.g. HTML. */
	public String getContent() {
		return content;
	}

	/** Sets the text content, e.g. HTML. */
	public void setContent(String content) {
		this.content = content;
	}
}
