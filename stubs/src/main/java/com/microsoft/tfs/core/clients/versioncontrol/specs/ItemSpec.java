// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.versioncontrol.specs;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;

/** Names the items of a query: a path and how deep to descend below it. */
public class ItemSpec {

	private final String item;

	private final RecursionType recursionType;

	/** Creates a spec for the given server or local path and recursion. */
	public ItemSpec(String item, RecursionType recursionType) {
		this.item = item;
		this.recursionType = recursionType;
	}
}
