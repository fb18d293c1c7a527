// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.webservices;

/** How much group membership a read fills in. */
public enum MembershipQuery {

	/** No membership information. */
	NONE,

	/** The groups the identity directly belongs to. */
	DIRECT,

	/** All members, recursively. */
	EXPANDED
}
