// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.core.xml.util;

import java.io.Reader;

import javax.xml.namespace.QName;

import net.shibboleth.shared.xml.ParserPool;
import net.shibboleth.shared.xml.XMLParserException;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.w3c.dom.Element;

/**
 * Helpers for reading SAML objects.
 */
public final class XMLObjectSupport {

	private XMLObjectSupport() {
		// static helpers only
	}

	/**
	 * Parses the XML from the given reader and reads the SAML object of its root element. This stand-in parses the
	 * XML but cannot read SAML objects from it, so well-formed XML fails with an {@link UnmarshallingException}.
	 */
	public static XMLObject unmarshallFromReader(ParserPool parserPool, Reader reader)
			throws XMLParserException, UnmarshallingException {
		Element root = parserPool.parse(reader).getDocumentElement();
		QName elementName = new QName(root.getNamespaceURI(), root.getLocalName());
		throw new UnmarshallingException(
				"Unable to unmarshall " + elementName + ": reading SAML objects from XML is not available");
	}
}
