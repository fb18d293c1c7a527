// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Which items a query returns with respect to their deletion. */
public enum DeletedState {

	/** Only items that are not deleted. */
	NON_DELETED
}
