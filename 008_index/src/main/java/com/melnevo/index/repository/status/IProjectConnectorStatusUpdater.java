/*
 * Declares how a project's connector status is recorded as error, healthy, initializing or
 * warning, or derived from logged problems; each call may throw StorageException.
 */
package com.melnevo.index.repository.status;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface for updating the connector status of a project.
 */
public interface IProjectConnectorStatusUpdater {
	void storeConnectorErrorStatus(Throwable throwable) throws StorageException;

	void storeConnectorHealthyStatus() throws StorageException;

	void storeConnectorInitStatus() throws StorageException;

	void storeConnectorWarningStatus(String message) throws StorageException;

	void setConnectorStatusFromLogs() throws StorageException;
}
