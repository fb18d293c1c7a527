package org.solmerio.engine.commons.findings.location;

/** A finding location within an issue (work item) of an issue tracker. */
public interface IMelnevoIssueFindingLocation {

	/** Returns the id of the issue the location lies in. */
	String getIssueId();
}
