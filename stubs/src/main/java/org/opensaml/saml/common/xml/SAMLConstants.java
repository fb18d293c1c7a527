// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.common.xml;

/**
 * SAML namespaces, prefixes and binding URIs.
 */
public final class SAMLConstants {

	/** Namespace of XML signatures. */
	public static final String XMLSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

	/** Prefix of the XML signature namespace. */
	public static final String XMLSIG_PREFIX = "ds";

	/** Namespace of SAML 2.0 assertions. */
	public static final String SAML20_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	/** Prefix of the SAML 2.0 assertion namespace. */
	public static final String SAML20_PREFIX = "saml2";

	/** Namespace of the SAML 2.0 protocol. */
	public static final String SAML20P_NS = "urn:oasis:names:tc:SAML:2.0:protocol";

	/** Prefix of the SAML 2.0 protocol namespace. */
	public static final String SAML20P_PREFIX = "saml2p";

	/** Namespace of SAML 2.0 metadata. */
	public static final String SAML20MD_NS = "urn:oasis:names:tc:SAML:2.0:metadata";

	/** Prefix of the SAML 2.0 metadata namespace. */
	public static final String SAML20MD_PREFIX = "md";

	/** URI of the SAML 2.0 HTTP-POST binding. */
	public static final String SAML2_POST_BINDING_URI = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

	private SAMLConstants() {
		// constants only
	}
}
