/*
 * Tracks a backup's progress as a status, a current message, a start date and a growing list of
 * log events, written under fixed Jackson property names. Changing the message through
 * setStatusMessage or setStatusAndMessage also appends that message to the log, while setStatus
 * alone leaves the log untouched. Subclasses supply the optional single project id.
 */
package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the status of a backup, including its log messages.
 */
@IndexValueClass
public abstract class BackupStatusBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every new status starts as IN_PROGRESS until a setter changes it.
	 */
	@JsonProperty("status")
	private EBackupStatus status = EBackupStatus.IN_PROGRESS;

	@JsonProperty("statusMessage")
	private String statusMessage;

	@JsonProperty("logs")
	private final List<LoggingEventTransport> logs = new ArrayList<>();

	@JsonProperty("startDate")
	private final Date startDate;

	protected BackupStatusBase(String statusMessage) {
		this.statusMessage = statusMessage;
		// The start date is taken once from the current time when the status is built.
		this.startDate = Date.from(DateTimeUtils.now());
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		info(statusMessage);
		this.statusMessage = statusMessage;
	}

	public void setStatusAndMessage(EBackupStatus status, String statusMessage) {
		// FAILURE messages are logged at ERROR level, while SUCCESS and IN_PROGRESS messages are
		// logged at INFO.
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

	public void setStatus(EBackupStatus status) {
		this.status = status;
	}

	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Returns the field itself rather than a copy, so callers that add to the list change this
	 * status's log.
	 */
	public List<LoggingEventTransport> getLogs() {
		return logs;
	}

	public void info(String message) {
		addLoggingEvent(message, ELogLevel.INFO);
	}

	public void error(String message) {
		addLoggingEvent(message, ELogLevel.ERROR);
	}

	private void addLoggingEvent(String message, ELogLevel logLevel) {
		logs.add(new LoggingEventTransport(message, logLevel, DateTimeUtils.millisNow()));
	}

	public abstract Optional<PublicProjectId> getSingleProjectId();
}
