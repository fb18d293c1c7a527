// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.core.xml.config;

import net.shibboleth.shared.xml.ParserPool;

import org.jspecify.annotations.Nullable;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.io.MarshallerFactory;

/**
 * Access to the globally registered builders, marshallers and XML parser pool.
 */
public final class XMLObjectProviderRegistrySupport {

	private static final XMLObjectBuilderFactory BUILDER_FACTORY = new XMLObjectBuilderFactory();

	private static final MarshallerFactory MARSHALLER_FACTORY = new MarshallerFactory();

	private static volatile @Nullable ParserPool parserPool;

	private XMLObjectProviderRegistrySupport() {
		// static access only
	}

	/**
	 * Returns the factory of the registered object builders.
	 */
	public static XMLObjectBuilderFactory getBuilderFactory() {
		return BUILDER_FACTORY;
	}

	/**
	 * Returns the factory of the marshallers.
	 */
	public static MarshallerFactory getMarshallerFactory() {
		return MARSHALLER_FACTORY;
	}

	/**
	 * Returns the registered XML parser pool, or null before the library is initialized.
	 */
	public static @Nullable ParserPool getParserPool() {
		return parserPool;
	}

	/**
	 * Registers the XML parser pool.
	 */
	public static void setParserPool(ParserPool newParserPool) {
		parserPool = newParserPool;
	}
}
