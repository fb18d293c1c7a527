// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** The kind of version control item a query returns. */
public enum ItemType {

	/** Files only. */
	FILE
}
