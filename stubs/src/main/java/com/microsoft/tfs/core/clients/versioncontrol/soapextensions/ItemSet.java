// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** The items returned for one item spec of a query. */
public class ItemSet {

	private final Item[] items;

	/** Creates a set of the given items. */
	public ItemSet(Item[] items) {
		this.items = items;
	}

	/** Returns the items. */
	public Item[] getItems() {
		return items;
	}
}
