// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.webservices;

/** Security identifiers of the groups every Team Foundation Server has. */
public class GroupWellKnownSIDConstants {

	/**
	 * The group of all valid users of the server. The stand-in reaches no server, so the value only needs to be a
	 * stable key for identity lookups.
	 */
	public static final String EVERYONE_GROUP_SID = "everyone";

	private GroupWellKnownSIDConstants() {
		// constants only
	}
}
