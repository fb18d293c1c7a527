// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** A file or folder in the version control repository. */
public class Item {

	private final String serverItem;

	/** Creates an item with the given server path. */
	public Item(String serverItem) {
		this.serverItem = serverItem;
	}

	/** Returns the server path of the item, e.g. "$/Project/src/A.java". */
	public String getServerItem() {
		return serverItem;
	}
}
