// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.core.config;

import java.io.IOException;
import java.io.Reader;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.shibboleth.shared.xml.XMLParserException;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.NameIDFormat;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.X509Data;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Initializes the SAML library.
 */
public final class InitializationService {

	private InitializationService() {
		// static access only
	}

	/**
	 * Registers the XML parser pool and the builders of the SAML objects that can be created.
	 */
	public static void initialize() throws InitializationException {
		XMLObjectProviderRegistrySupport.setParserPool(InitializationService::parse);
		XMLObjectBuilderFactory builderFactory = XMLObjectProviderRegistrySupport.getBuilderFactory();
		// This stub registers builders for just these ten element names, each building a proxy
		// that only stores property values, whereas OpenSAML's own initialize runs every
		// Initializer found through ServiceLoader, which registers builders, marshallers and
		// unmarshallers for its whole object model.
		register(builderFactory, AuthnRequest.DEFAULT_ELEMENT_NAME, AuthnRequest.class);
		register(builderFactory, Issuer.DEFAULT_ELEMENT_NAME, Issuer.class);
		register(builderFactory, EntityDescriptor.DEFAULT_ELEMENT_NAME, EntityDescriptor.class);
		register(builderFactory, SPSSODescriptor.DEFAULT_ELEMENT_NAME, SPSSODescriptor.class);
		register(builderFactory, NameIDFormat.DEFAULT_ELEMENT_NAME, NameIDFormat.class);
		register(builderFactory, AssertionConsumerService.DEFAULT_ELEMENT_NAME, AssertionConsumerService.class);
		register(builderFactory, KeyDescriptor.DEFAULT_ELEMENT_NAME, KeyDescriptor.class);
		register(builderFactory, KeyInfo.DEFAULT_ELEMENT_NAME, KeyInfo.class);
		register(builderFactory, X509Data.DEFAULT_ELEMENT_NAME, X509Data.class);
		register(builderFactory, X509Certificate.DEFAULT_ELEMENT_NAME, X509Certificate.class);
	}

	private static <T extends XMLObject> void register(XMLObjectBuilderFactory builderFactory, QName elementName,
			Class<T> type) {
		builderFactory.registerBuilder(elementName, new ValueHolderBuilder<>(type));
	}

	/** Parses namespace aware, refusing DOCTYPE declarations. */
	private static Document parse(Reader input) throws XMLParserException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Parse errors are thrown, not printed.
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(input));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new XMLParserException("Unable to parse XML: " + e.getMessage(), e);
		}
	}
}
