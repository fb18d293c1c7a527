package com.melnevo.core.authenticate.saml;

/**
 * Result of a processed SAML response: The resolved Melnevo user and the relevant details of the response.
 */
public record SamlAuthenticationResult(SamlUser user, SamlResponseDetails responseDetails) {
}
