package eu.galriro.check.xml;

import java.util.Collections;

import org.xml.sax.Attributes;

/**
 * SAX handler to iterate over the values of a specific XML element. When extending this class, the sub-class only
 * needs to implement {@link #checkValue(String)} to check every specified element value for all occurrences of the
 * specified elements.
 */
public abstract class XmlElementValueCheckHandlerBase extends XmlElementCheckHandlerBase {

	/** Creates a handler that iterates over the value of all occurrences of the specified element. */
	public XmlElementValueCheckHandlerBase(String xmlElementName) {
		// No ancestor restriction is applied; every occurrence of the element is checked.
		super(null, Collections.singleton(xmlElementName));
	}

	/** Element attributes are not checked by this handler. */
	@Override
	final protected void checkAttributes(Attributes attributes) {
	}
}
