/*
 * Tracks one manual SAP test run as a serializable value: a status field controls a stopwatch
 * built from a list of start/resume timestamps plus accumulated milliseconds. pauseTimer folds the
 * open interval into duration, resumeTimer opens a new one, and setAsEnded pauses before marking
 * the run ended. update copies non-null result, name and message from another instance, and
 * setLogMessagesAfterProcessing marks the run processed.
 */
package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores the information about one manual SAP test.
 */
@IndexValueClass
public class ManualSapTestInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@IndexValueClass
	private enum SapTestStatus {
		RUNNING,
		PAUSED,
		ENDED,
		PROCESSED
	}

	/**
	 * New instances start RUNNING, matching the first timestamp the constructor records.
	 */
	private SapTestStatus status = SapTestStatus.RUNNING;

	private final String executingUser;
	private final int id;
	private final InternalProjectId projectId;

	private ETestExecutionResult result;
	/**
	 * One entry per start or resume; the constructor adds the first, so the first and last lookups
	 * find an entry.
	 */
	private final List<Long> startTimestamps = new ArrayList<>();
	/**
	 * Milliseconds of closed running intervals only; getDuration adds the open interval when
	 * RUNNING.
	 */
	private long duration = 0;
	private String name;
	private String message;
	private String report;
	private String logMessages;

	/**
	 * Creates a new SAP test info with time started set to the current time.
	 */
	public ManualSapTestInfo(int id, String executingUser, InternalProjectId projectId, ETestExecutionResult result,
							 String name, String message) {
		this.id = id;
		// Stored upper-cased whatever the input case; a null user throws NullPointerException.
		this.executingUser = executingUser.toUpperCase();
		this.projectId = projectId;
		this.result = result;
		this.name = name;
		this.message = message;
		this.startTimestamps.add(System.currentTimeMillis());
	}

	public void update(ManualSapTestInfo other) {
		// Null fields in other leave this value unchanged; status, timers and report are never
		// touched.
		Optional.ofNullable(other.result)
				.ifPresent(result -> this.result = result);
		Optional.ofNullable(other.name)
				.ifPresent(name -> this.name = name);
		Optional.ofNullable(other.message)
				.ifPresent(message -> this.message = message);
	}

	public void pauseTimer() {
		// No-op unless RUNNING, so an interval is never added twice.
		if (status != SapTestStatus.RUNNING) {
			return;
		}
		// Example: resumed at 10,000 ms and paused at 13,500 ms adds 3,500 to duration.
		duration = duration + (System.currentTimeMillis() - getLastStartOrResumeTimestamp());
		status = SapTestStatus.PAUSED;
	}

	public void setAsEnded() {
		// Pausing first closes any open interval; ending an already paused test keeps its duration
		// as is.
		pauseTimer();
		status = SapTestStatus.ENDED;
	}

	public void resumeTimer() {
		if (status != SapTestStatus.PAUSED) {
			return;
		}
		startTimestamps.add(System.currentTimeMillis());
		status = SapTestStatus.RUNNING;
	}

	/**
	 * @see TemporarySapTestInfoIndex#makeKey(ManualSapTestInfo)
	 */
	public String makeKey() {
		return TemporarySapTestInfoIndex.makeKey(this);
	}

	public InternalProjectId getProjectId() {
		return projectId;
	}

	public String getExecutingUser() {
		return executingUser;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the duration of this SAP test in seconds.
	 */
	public synchronized double getDuration() {
		if (status == SapTestStatus.RUNNING) {
			// Example: duration 3,500, last resume at 10,000, now 12,000 gives 5.5 seconds.
			return (duration + System.currentTimeMillis() - getLastStartOrResumeTimestamp()) / 1000.0;
		}
		return duration / 1000.0;
	}

	public ETestExecutionResult getResult() {
		return result;
	}

	public String getOutput() {
		return message;
	}

	public boolean isUnfinished() {
		return status == SapTestStatus.RUNNING || status == SapTestStatus.PAUSED;
	}

	public boolean isReadyToBeFetched() {
		return status == SapTestStatus.ENDED;
	}

	/**
	 * Returns true if this SAP test info is old, i.e. it has been processed more than a day ago or it was last
	 * started or resumed more than a week ago.
	 */
	public boolean isOld() {
		// The second clause holds in any status, so a long unfinished run also counts as old.
		return (status == SapTestStatus.PROCESSED && (getLastStartOrResumeTimestamp() + getDuration()
				< System.currentTimeMillis() - 86400000L)) || (
				getLastStartOrResumeTimestamp() < System.currentTimeMillis() - 604800000L);
	}

	public long getStartTimestamp() {
		return startTimestamps.get(0);
	}

	public long getLastStartOrResumeTimestamp() {
		return startTimestamps.get(startTimestamps.size() - 1);
	}

	public String getLogMessages() {
		return logMessages;
	}

	public void setLogMessagesAfterProcessing(String logMessages) {
		this.logMessages = logMessages;
		// Sets PROCESSED from any status without pausing, so a still-running interval is dropped
		// from later getDuration results.
		status = SapTestStatus.PROCESSED;
	}

	public String getReport() {
		return report;
	}

	public void setReport(String report) {
		this.report = report;
	}

	@Override
	public String toString() {
		return "ManualSapTestInfo [makeKey()=" + makeKey() + ", getProjectId()=" + getProjectId()
				+ ", getExecutingUser()=" + getExecutingUser() + ", getId()=" + getId() + ", getName()=" + getName()
				+ ", getDuration()=" + getDuration() + ", getResult()=" + getResult() + ", getOutput()=" + getOutput()
				+ ", isReadyToBeFetched()=" + isReadyToBeFetched() + "]";
	}

}
