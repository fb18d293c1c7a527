// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.core.xml.io;

import org.opensaml.core.xml.XMLObject;

/**
 * Provides the marshallers of SAML objects.
 */
public class MarshallerFactory {

	/**
	 * Returns the marshaller for the given object. This stand-in cannot write SAML objects to XML, so the marshaller
	 * fails with a {@link MarshallingException}.
	 */
	public Marshaller getMarshaller(XMLObject xmlObject) {
		return (object, document) -> {
			throw new MarshallingException("Unable to marshall the SAML object: writing SAML objects to XML is not available");
		};
	}
}
