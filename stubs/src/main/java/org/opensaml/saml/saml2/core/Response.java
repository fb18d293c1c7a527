// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import java.util.List;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.xmlsec.signature.SignableXMLObject;

/**
 * A SAML response.
 */
public interface Response extends SAMLObject, SignableXMLObject {

	/**
	 * Returns the issuer, or null.
	 */
	Issuer getIssuer();

	/**
	 * Returns the URL the response is sent to, or null.
	 */
	String getDestination();

	/**
	 * Returns the status.
	 */
	Status getStatus();

	/**
	 * Returns the plain assertions.
	 */
	List<Assertion> getAssertions();

	/**
	 * Returns the encrypted assertions.
	 */
	List<EncryptedAssertion> getEncryptedAssertions();
}
