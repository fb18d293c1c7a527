// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** A changeset: one commit to the version control repository. */
public class Changeset {

	private final int changesetID;

	private final String comment;

	/** Creates a changeset with the given number and comment. */
	public Changeset(int changesetID, String comment) {
		this.changesetID = changesetID;
		this.comment = comment;
	}

	/** Returns the number of the changeset. */
	public int getChangesetID() {
		return changesetID;
	}

	/** Returns the check-in comment, possibly null or empty. */
	public String getComment() {
		return comment;
	}
}
