// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/** The latest version of the repository ("tip"). */
public final class LatestVersionSpec extends VersionSpec {

	/** The only instance. */
	public static final LatestVersionSpec INSTANCE = new LatestVersionSpec();

	private LatestVersionSpec() {
		// only INSTANCE
	}

	/** Returns "T", the server's notation for the latest version. */
	@Override
	public String toString() {
		return "T";
	}
}
