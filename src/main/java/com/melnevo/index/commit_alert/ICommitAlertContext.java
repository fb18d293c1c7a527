package com.melnevo.index.commit_alert;

import java.io.Serializable;

/**
 * The context of a commit alert: the details an alert check records beside the alert's message (e.g. the locations
 * of an inconsistently changed clone). Contexts are stored with the alerts in the commit alert index.
 */
public interface ICommitAlertContext extends Serializable {
	// marker type of the stored alert contexts
}
