// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import java.time.Instant;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

/**
 * A SAML authentication request.
 */
public interface AuthnRequest extends SAMLObject {

	/**
	 * The name of the element.
	 */
	QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20P_NS, "AuthnRequest", SAMLConstants.SAML20P_PREFIX);

	/**
	 * Sets the ID of the request.
	 */
	void setID(String id);

	/**
	 * Sets the time the request was issued.
	 */
	void setIssueInstant(Instant issueInstant);

	/**
	 * Sets the binding the response is requested with.
	 */
	void setProtocolBinding(String protocolBinding);

	/**
	 * Sets the URL the response is to be sent to.
	 */
	void setAssertionConsumerServiceURL(String assertionConsumerServiceURL);

	/**
	 * Sets the issuer of the request.
	 */
	void setIssuer(Issuer issuer);
}
