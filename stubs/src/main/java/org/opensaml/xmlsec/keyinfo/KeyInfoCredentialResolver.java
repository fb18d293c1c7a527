// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.xmlsec.keyinfo;

/**
 * Finds the credentials that fit key information.
 */
public interface KeyInfoCredentialResolver {
}
