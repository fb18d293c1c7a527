// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

/**
 * The name identifier of a subject.
 */
public interface NameID extends NameIDType {
}
