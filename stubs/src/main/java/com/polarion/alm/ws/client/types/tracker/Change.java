// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.types.tracker;

import java.util.Calendar;

/** One change in the history of a work item. */
public class Change {

	private String revision;

	private Calendar date;

	private String user;

	private FieldDiff[] diffs;

	private boolean creation;

	/** Creates an empty bean, filled through its setters. */
	public Change() {
		// filled through the setters
	}

	/** Returns the revision of the change. */
	public String getRevision() {
		return revision;
	}

	/** Sets the revision of the change. */
	public void setRevision(String revision) {
		this.revision = revision;
	}

	/** Returns the time of the change. */
	public Calendar getDate() {
		return date;
	}

	/** Sets the time of the change. */
	public void setDate(Calendar date) {
		this.date = date;
	}

	/** Returns the ID of the user who made the change. */
	public String getUser() {
		return user;
	}

	/** Sets the ID of the user who made the change. */
	public void setUser(String user) {
		this.user = user;
	}

	/** Returns the changed fields. */
	public FieldDiff[] getDiffs() {
		return diffs;
	}

	/** Sets the changed fields. */
	public void setDiffs(FieldDiff[] diffs) {
		this.diffs = diffs;
	}

	/** Returns whether this change created the work item. */
	public boolean isCreation() {
		return creation;
	}

	/** Sets whether this change created the work item. */
	public void setCreation(boolean creation) {
		this.creation = creation;
	}
}
