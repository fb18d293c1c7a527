package org.solmerio.lib.commons.html;

/**
 * HTML attributes used with the {@link HTMLWriter}.
 */
public enum EHTMLAttribute {

	/** Border width (e.g. of tables). */
	BORDER,

	/** CSS class. */
	CLASS,

	/** Link target. */
	HREF,

	/** Element id. */
	ID;

	/** Returns the attribute name in lower case, e.g. "href". */
	public String getName() {
		return name().toLowerCase();
	}
}
