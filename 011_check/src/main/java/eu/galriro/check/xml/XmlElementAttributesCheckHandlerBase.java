package eu.galriro.check.xml;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * SAX handler to iterate over the attributes of a specific XML element.
 * <p>
 * When extending this class, the sub-class only needs to implement {@link #checkAttributes(Attributes)} to check every
 * specified element's attributes for all occurrences of the specified elements.
 */
public abstract class XmlElementAttributesCheckHandlerBase extends XmlElementCheckHandlerBase {

	/**
	 * See {@link #XmlElementAttributesCheckHandlerBase(String, Set)}
	 * <p>
	 * Assumes that no parent tag restriction should apply.
	 */
	public XmlElementAttributesCheckHandlerBase(Set<String> xmlElementNames) {
		// A null parent name means every listed element is checked wherever it appears.
		this(null, xmlElementNames);
	}

	/**
	 * See {@link #XmlElementAttributesCheckHandlerBase(String, Set)}
	 * <p>
	 * Assumes that no parent tag restriction should apply and only a single child element should be checked for.
	 */
	public XmlElementAttributesCheckHandlerBase(String xmlElementName) {
		// The singleton is copied into a HashSet, giving a mutable set.
		this(null, new HashSet<>(Collections.singleton(xmlElementName)));
	}

	/**
	 * Creates a new XML processor to run a check on the attributes of each specified element.
	 * 
	 * @param parentXmlElementName an optional parent tag that should be restricted to
	 * @param xmlElementNames restricts the check to a specified set of child elements of the specified parent. If a
	 *            parent is specified and none of the children should be checked, pass an empty set.
	 */
	public XmlElementAttributesCheckHandlerBase(String parentXmlElementName, Set<String> xmlElementNames) {
		super(parentXmlElementName, xmlElementNames);
	}

	/** Element values are not checked by this handler. */
	@Override
	final protected void checkValue(String value) {
	}
}
