package eu.galriro.check.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Allows restricting value or attribute checks to specific XML elements that may be nested in another specified
 * element.
 */
public abstract class XmlElementCheckHandlerBase extends XmlCheckHandlerBase {

	/** Collection of all child tags that should be checked. */
	private final Set<String> xmlElementNames;

	/** Ancestor tag of the XML element we want to check. May be <code>null</code>. */
	private final String requiredAncestorXmlElementName;

	/** Counter for nested tags of the parent tag we need to check for. */
	private int ancestorLevel = 0;

	/** Map to store the attributes of the current element for later comparison or retrieval */
	private Map<String, String> currentAttributes;

	/** Map to store the attributes of the current parent element for later comparison or retrieval */
	private Map<String, String> parentAttributes;

	/** Buffer to collect an element value as it is streamed in */
	private StringBuilder valueBuffer = null;

	/**
	 * Creates a new XML check handler for specific elements that are nested in an optional ancestor element.
	 * 
	 * @param parentXmlElementName an optional parent tag that should be restricted to
	 * @param xmlElementNames restricts the check to a specified set of child elements of the specified parent. If a
	 *            parent is specified and none of the children should be checked, pass an empty set.
	 */
	protected XmlElementCheckHandlerBase(String parentXmlElementName, Set<String> xmlElementNames) {
		requiredAncestorXmlElementName = parentXmlElementName;
		this.xmlElementNames = xmlElementNames;
	}

	/**
	 * Checks the attributes of the current element if it is a child tag of the required parent. Also stores the
	 * attributes of the current element and its parent for later retrieval in the checks. If invoked for the parent -
	 * increases the counter.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Runs for every element, so parentAttributes holds the previously started element's
		// attributes, which is the parent only when no sibling came before.
		updateAttributes(attributes);

		// The ancestor element itself is never checked, even if its name is also in
		// xmlElementNames.
		if (requiredAncestorXmlElementName != null && localName.equals(requiredAncestorXmlElementName)) {
			// A counter rather than a flag keeps nested ancestors with the same name correct until
			// the outermost one closes.
			ancestorLevel += 1;
			return;
		}

		if (isWithinRequiredAncestor() && xmlElementNames.contains(localName)) {
			// Starting a buffer here means text of nested child elements is also collected into
			// this value.
			valueBuffer = new StringBuilder();
			checkAttributes(attributes);
		}
	}

	private void updateAttributes(Attributes attributes) {
		parentAttributes = currentAttributes;
		currentAttributes = new HashMap<>();

		for (int i = 0; i < attributes.getLength(); i++) {
			currentAttributes.put(attributes.getLocalName(i), attributes.getValue(i));
		}
	}

	/** If invoked for the parent - decreases the counter. Also checks the value of a completed element */
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (requiredAncestorXmlElementName != null && localName.equals(requiredAncestorXmlElementName)) {
			ancestorLevel -= 1;
			return;
		}

		if (isWithinRequiredAncestor() && xmlElementNames.contains(localName)) {
			// valueBuffer is set in startElement under the same condition; because the ancestor
			// level is unchanged between the two, a matching start has always run.
			checkValue(valueBuffer.toString());
			valueBuffer = null;
		}
	}

	/** If the valueBuffer is not null - add the current characters to the valueBuffer */
	@Override
	public void characters(char[] ch, int start, int length) {
		if (valueBuffer != null) {
			valueBuffer.append(ch, start, length);
		}
	}

	/**
	 * Returns true if no ancestor is required or the counter is larger than 0, meaning the current parsed element is
	 * nested in the required ancestor element.
	 */
	private boolean isWithinRequiredAncestor() {
		return requiredAncestorXmlElementName == null || ancestorLevel > 0;
	}

	/**
	 * Since all attributes are already stored, they can be directly retrieved.
	 */
	protected String getParentAttributeValue(String name) {
		// Before the second element starts parentAttributes is null, so calling this earlier
		// throws NullPointerException.
		return parentAttributes.get(name);
	}
}
