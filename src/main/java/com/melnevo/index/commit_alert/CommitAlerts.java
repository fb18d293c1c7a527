package com.melnevo.index.commit_alert;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitAssociatedObjectBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The alerts raised for one commit, together with the names of the alert checks that already ran on it (so that a
 * rerun of a check adds no duplicate alerts).
 */
@IndexValueClass(containedInBackup = true)
public class CommitAlerts extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	private static final String ALERTS_PROPERTY = "alerts";
	private static final String EXECUTED_CHECKS_PROPERTY = "executedChecks";

	/** The alerts of the commit. */
	@JsonProperty(ALERTS_PROPERTY)
	private final List<CommitAlert> alerts;

	/** The names of the checks that ran on the commit. */
	@JsonProperty(EXECUTED_CHECKS_PROPERTY)
	private final Set<String> executedChecks;

	/** Creates the (empty) alerts of the given commit, on which no check ran yet. */
	public CommitAlerts(CommitDescriptor commit) {
		this(commit, new ArrayList<>(), new HashSet<>());
	}

	@JsonCreator
	private CommitAlerts(@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit,
			@JsonProperty(ALERTS_PROPERTY) List<CommitAlert> alerts,
			@JsonProperty(EXECUTED_CHECKS_PROPERTY) Set<String> executedChecks) {
		super(commit);
		this.alerts = new ArrayList<>(alerts);
		this.executedChecks = new HashSet<>(executedChecks);
	}

	/** Returns the alerts of the commit. */
	public UnmodifiableList<CommitAlert> getCommitAlerts() {
		return CollectionUtils.asUnmodifiable(alerts);
	}

	/** Returns the number of alerts of the commit. */
	public int getAlertCount() {
		return alerts.size();
	}

	/** Adds an alert. */
	public void addAlert(CommitAlert alert) {
		alerts.add(alert);
	}

	/** Returns whether the check with the given name already ran on the commit. */
	public boolean hasBeenExecuted(String checkName) {
		return executedChecks.contains(checkName);
	}

	/** Records that the check with the given name ran on the commit. */
	public void setExecuted(String checkName) {
		executedChecks.add(checkName);
	}
}
