// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.core.xml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

/**
 * The registered builders of SAML objects, by element name.
 */
public class XMLObjectBuilderFactory {

	private final Map<QName, XMLObjectBuilder<?>> builders = new ConcurrentHashMap<>();

	/**
	 * Returns the builder registered for the given element, or null if there is none.
	 */
	@SuppressWarnings("unchecked")
	public <T extends XMLObject> XMLObjectBuilder<T> getBuilder(QName elementName) {
		return (XMLObjectBuilder<T>) builders.get(elementName);
	}

	/**
	 * Registers the builder for the given element.
	 */
	public void registerBuilder(QName elementName, XMLObjectBuilder<?> builder) {
		builders.put(elementName, builder);
	}
}
