// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.security.credential;

/**
 * What a key is used for.
 */
public enum UsageType {

	/** Used for encryption. */
	ENCRYPTION,

	/** Used for signing. */
	SIGNING,

	/** Use not specified. */
	UNSPECIFIED
}
