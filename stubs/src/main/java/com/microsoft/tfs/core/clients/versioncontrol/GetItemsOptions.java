// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.versioncontrol;

/** Options for {@link VersionControlClient#getItems}. */
public enum GetItemsOptions {

	/** No options. */
	NONE
}
