package eu.galriro.check.cloud_smells.config;

import eu.galriro.check.xml.XmlCheckHandlerBase;

import org.xml.sax.Attributes;

/**
 * Base class for {@link XmlCheckHandlerBase} instances that apply a check to
 * any attribute of any element of the file.
 */
public abstract class XmlAnyElementAttributeCheckHandlerBase extends XmlCheckHandlerBase {

    /**
     * Holds the element currently being opened. It stays null until the first start tag.
     */
    private String currentElementName = null;

    /**
     * The element name is recorded before the attributes are checked, so subclasses that read
     * getCurrentElementName during the check see this element.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Only the local name is recorded. Elements that share a local name under different
        // namespaces cannot be told apart.
        currentElementName = localName;
        checkAttributes(attributes);
    }

    /**
     * Gets the current element name.
     *
     * @return name of the current element in use
     */
    protected String getCurrentElementName() {
        return currentElementName;
    }

    /**
     * Checks the current element attributes.
     */
    private void checkElementAttributes(Attributes attributes) {
        // Attributes are visited in the order the parser reports them, and each one is checked on
        // its own.
        for (int i = 0; i < attributes.getLength(); i++) {
            checkAttributeValue(attributes.getLocalName(i), attributes.getValue(i));
        }
    }

	/**
	 * Logic to apply in the attribute values.
	 *
	 * @param localAttributeName name without the namespace
	 * @param attributeValue     value of the attribute name
	 */
	protected abstract void checkAttributeValue(String localAttributeName, String attributeValue);

    /**
     * The checks look only at attribute values, so element text is never examined.
     */
    @Override
    protected void checkAttributes(Attributes attributes) {
        checkElementAttributes(attributes);
    }

    /**
     * Left empty because element text content is not part of these checks.
     */
    @Override
	protected void checkValue(String value) {
		// Not applicable
	}

}
