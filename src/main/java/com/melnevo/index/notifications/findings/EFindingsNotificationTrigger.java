package com.melnevo.index.notifications.findings;

/**
 * The conditions of a commit on which a findings notification rule may notify. A rule without triggers notifies on
 * every commit. The mail lists the met conditions by their long description and then one block per condition, headed
 * by its short description, in the order of the constants.
 */
public enum EFindingsNotificationTrigger {

	/** The commit added findings. */
	ADDED_FINDINGS("added findings", "Findings were added"),

	/** The commit changed code that contains findings. */
	FINDINGS_IN_CHANGED_CODE("findings in changed code", "Code containing findings was changed"),

	/** The commit raised commit alerts. */
	COMMIT_ALERTS("commit alerts", "Commit alerts were raised");

	/** Short description, e.g. used as "All added findings: ". */
	private final String shortDescription;

	/** Long description, used in the list of met conditions. */
	private final String longDescription;

	EFindingsNotificationTrigger(String shortDescription, String longDescription) {
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
	}

	/** Returns the short description (lower case, plural), e.g. "added findings". */
	public String getShortDescription() {
		return shortDescription;
	}

	/** Returns the long description, a sentence telling that the condition was met. */
	public String getLongDescription() {
		return longDescription;
	}
}
