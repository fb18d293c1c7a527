// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.webservices;

/** Options of an identity read. */
public enum ReadIdentityOptions {

	/** No options. */
	NONE
}
