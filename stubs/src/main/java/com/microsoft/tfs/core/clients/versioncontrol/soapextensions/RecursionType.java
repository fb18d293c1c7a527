// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** How deep a query descends below the given path. */
public enum RecursionType {

	/** The path and everything below it. */
	FULL
}
