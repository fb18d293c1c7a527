package com.melnevo.index.commit_alert;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * A {@link CommitAlert} together with the commit it was raised for.
 *
 * @param commit the commit the alert was raised for.
 * @param alert  the alert.
 */
public record CommitAlertWithCommit(@JsonProperty("commit") CommitDescriptor commit,
		@JsonProperty("alert") CommitAlert alert) {
}
