// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import java.util.List;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.xmlsec.signature.SignableXMLObject;

/**
 * A SAML assertion.
 */
public interface Assertion extends SAMLObject, SignableXMLObject {

	/**
	 * Returns the ID of the assertion.
	 */
	String getID();

	/**
	 * Returns the issuer, or null.
	 */
	Issuer getIssuer();

	/**
	 * Returns the subject, or null.
	 */
	Subject getSubject();

	/**
	 * Returns the conditions, or null.
	 */
	Conditions getConditions();

	/**
	 * Returns the authentication statements.
	 */
	List<AuthnStatement> getAuthnStatements();

	/**
	 * Returns the attribute statements.
	 */
	List<AttributeStatement> getAttributeStatements();
}
