// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.xmlsec.signature;

import org.opensaml.core.xml.XMLObject;

/**
 * An XML signature.
 */
public interface Signature extends XMLObject {
}
