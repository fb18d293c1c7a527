// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.binding.encoding.impl;

import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.saml.common.SAMLObject;

/**
 * Encodes SAML messages for the HTTP-Redirect binding. This stand-in cannot write SAML messages to XML, so encoding
 * fails with a {@link MessageEncodingException}.
 */
public class HTTPRedirectDeflateEncoder {

	/**
	 * Writes the message to XML, deflates it and encodes the result in Base64.
	 */
	protected String deflateAndBase64Encode(SAMLObject message) throws MessageEncodingException {
		throw new MessageEncodingException(
				"Unable to deflate and Base64 encode the SAML message: writing SAML messages to XML is not available");
	}
}
