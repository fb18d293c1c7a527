/*
 * Writes one connection's status (error, healthy, init or warning) into a
 * ProjectConnectorStatusIndex, keyed by the connection id given at construction. It can also work
 * out the status from the error and warning log events gathered by MelnevoLogAppender. Every store
 * call goes straight to the index and passes any StorageException to the caller.
 */
package com.melnevo.index.repository.status;

import java.util.List;
import java.util.Optional;

import com.melnevo.index.repository.status.ProjectConnectorStatus.EConnectorStatus;
import org.apache.logging.log4j.core.LogEvent;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Default Implementation of {@link IProjectConnectorStatusUpdater}. */
public class DefaultProjectConnectorStatusUpdater implements IProjectConnectorStatusUpdater {

	private final ProjectConnectorStatusIndex connectorStatusIndex;
	private final String connectionId;

	public DefaultProjectConnectorStatusUpdater(ProjectConnectorStatusIndex connectorStatusIndex, String connectionId) {
		this.connectorStatusIndex = connectorStatusIndex;
		this.connectionId = connectionId;
	}

	/**
	 * Stores the message unchanged. The Throwable overload instead adds an "Error fetching new
	 * revisions: " prefix.
	 */
	private void storeConnectorErrorStatus(String message) throws StorageException {
		connectorStatusIndex.storeConnectorStatus(connectionId, EConnectorStatus.ERROR, message);
	}

	@Override
	public void storeConnectorErrorStatus(Throwable t) throws StorageException {
		connectorStatusIndex.storeConnectorStatus(connectionId, EConnectorStatus.ERROR,
				"Error fetching new revisions: " + t.getMessage());
	}

	@Override
	public void storeConnectorHealthyStatus() throws StorageException {
		// A healthy status carries no message, so null is stored.
		connectorStatusIndex.storeConnectorStatus(connectionId, EConnectorStatus.HEALTHY, null);
	}

	@Override
	public void storeConnectorInitStatus() throws StorageException {
		connectorStatusIndex.storeConnectorStatus(connectionId, EConnectorStatus.INIT, "Analysis not finished.");
	}

	@Override
	public void storeConnectorWarningStatus(String message) throws StorageException {
		connectorStatusIndex.storeConnectorStatus(connectionId, EConnectorStatus.WARNING, message);
	}

	@Override
	public void setConnectorStatusFromLogs() throws StorageException {
		// No logged errors or warnings means the connector is recorded as healthy.
		List<LogEvent> errorsAndWarnings = MelnevoLogAppender.getErrorsAndWarnings();
		if (errorsAndWarnings.isEmpty()) {
			storeConnectorHealthyStatus();
			return;
		}
		// The null check skips events without a marker. The first event marked
		// ERROR_CONNECTOR_STATUS decides the error message.
		Optional<LogEvent> connectorErrorLog = CollectionUtils.filter(errorsAndWarnings,
				log -> log.getMarker() != null && log.getMarker().equals(LoggingUtils.ERROR_CONNECTOR_STATUS))
				.stream().findFirst();
		if (connectorErrorLog.isPresent()) {
			storeConnectorErrorStatus(connectorErrorLog.get().getMessage().getFormattedMessage());
			return;
		}
		// Without such a marked event, the first collected event becomes a warning, even when that
		// event was logged as an error.
		storeConnectorWarningStatus(errorsAndWarnings.get(0).getMessage().getFormattedMessage());
	}
}
