package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Detailed status information about a running backup operation, used for monitoring its progress. Transferred as
 * JSON.
 */
@IndexValueClass
public abstract class BackupStatusBase implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("status")
	private EBackupStatus status = EBackupStatus.IN_PROGRESS;
	@JsonProperty("statusMessage")
	private String statusMessage;

	/** Logs for the backup (for example of type INFO or ERROR). */
	@JsonProperty("logs")
	private final List<LoggingEventTransport> logs = new CopyOnWriteArrayList<>();

	/** The start date of this backup operation. */
	@JsonProperty("startDate")
	private final Date startDate;

	protected BackupStatusBase(String statusMessage) {
		this.statusMessage = statusMessage;
		// The start time is captured once, at construction, and never changes.
		this.startDate = Date.from(DateTimeUtils.now());
	}

	/** Returns a human readable status message to be shown on the UI. */
	public String getStatusMessage() {
		return statusMessage;
	}

	/** Set a human readable status message to be shown on the UI. */
	public void setStatusMessage(String statusMessage) {
		// Every message change is also kept in the log history, not only shown as the current
		// message.
		info(statusMessage);
		this.statusMessage = statusMessage;
	}

	/**
	 * Set backup's status and status message. Also adds log entry.
	 */
	public void setStatusAndMessage(EBackupStatus status, String statusMessage) {
		// Failure messages go into the log as errors. All other statuses are logged as info.
		if (status == EBackupStatus.FAILURE) {
			error(statusMessage);
		} else {
			info(statusMessage);
		}
		this.status = status;
		this.statusMessage = statusMessage;
	}

	public EBackupStatus getStatus() {
		return status;
	}

	/**
	 * Unlike setStatusAndMessage, this adds no log entry.
	 */
	public void setStatus(EBackupStatus status) {
		this.status = status;
	}

	public Date getStartDate() {
		return startDate;
	}

	public List<LoggingEventTransport> getLogs() {
		return logs;
	}

	/** Adds an INFO log entry. */
	public void info(String message) {
		addLoggingEvent(message, ELogLevel.INFO);
	}

	/** Adds an ERROR log entry. */
	public void error(String message) {
		addLoggingEvent(message, ELogLevel.ERROR);
	}

	/**
	 * Adds a logging event to the log transport.
	 */
	private void addLoggingEvent(String message, ELogLevel logLevel) {
		logs.add(LoggingEventTransport.of(message, logLevel));
	}

	/**
	 * A backup status should be aware of the fact whether it targets a single or multiple or all projects.
	 */
	public abstract Optional<PublicProjectId> getSingleProjectId();
}
