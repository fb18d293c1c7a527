// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.common;

import org.opensaml.core.xml.XMLObject;

/**
 * A SAML element.
 */
public interface SAMLObject extends XMLObject {
}
