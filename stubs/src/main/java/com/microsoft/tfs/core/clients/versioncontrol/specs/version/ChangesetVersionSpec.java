// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/** The version of the repository after the given changeset. */
public class ChangesetVersionSpec extends VersionSpec {

	private final int changeset;

	/** Creates the spec for the given changeset number. */
	public ChangesetVersionSpec(int changeset) {
		this.changeset = changeset;
	}

	/** Returns "C" and the changeset number, e.g. "C42". */
	@Override
	public String toString() {
		return "C" + changeset;
	}
}
