// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.webservices;

/** Security identifiers of the groups every Team Foundation Server has. */
public class GroupWellKnownSIDConstants {

	/** The group of all valid users of the server. */
	public static final String EVERYONE_GROUP_SID = "S-1-9-1551374245-1204400969-2402986413-2179408616-0-0-0-0-3";

	private GroupWellKnownSIDConstants() {
		// constants only
	}
}
