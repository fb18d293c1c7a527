// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.webservices;

/** Which scope of identity properties a read returns. */
public enum IdentityPropertyScope {

	/** No properties. */
	NONE
}
