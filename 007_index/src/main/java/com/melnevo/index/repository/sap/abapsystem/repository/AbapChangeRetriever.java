/*
 * Runs change retrieval through the shared base class, but makes the stored connector status
 * mirror the status recorded for the SAP connection. Every status hook the base class calls
 * ignores its arguments and delegates to one sync method. Errors, warnings and successes reported
 * by the base class therefore never reach the status index directly; the SAP connection status
 * index decides what is stored.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex;
import com.melnevo.index.repository.status.ProjectConnectorStatus;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

public class AbapChangeRetriever extends RepositoryChangeRetrieverBase {

	/**
	 * Only read here, never written, in line with its read-only access annotation.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private SapConnectionStatusIndex sapConnectionStatusIndex;

	/**
	 * The connector parameters, as given in the XML config and which will be
	 * forwarded to the repository connection.
	 */
	@StepParameterObject
	private final AbapRepositoryConnector connector = new AbapRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The connection is built by the step parameter object, so the parameters bound from
		// configuration decide which git directory is used.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

	@Override
	protected void storeConnectorDownStatus(Throwable t) throws StorageException {
		// The throwable is ignored; the stored status is taken from the SAP connection status
		// instead.
		syncSapConnectionStatus();
	}

	@Override
	protected void storeConnectorUpStatus() throws StorageException {
		syncSapConnectionStatus();
	}

	@Override
	protected void storeConnectorInitStatus() throws StorageException {
		syncSapConnectionStatus();
	}

	@Override
	protected void storeConnectorDownStatus(String connectionIdentifier, String errorMessage)
			throws StorageException {
		syncSapConnectionStatus();
	}

	@Override
	protected void storeConnectorWarningStatus(Exception e) throws StorageException {
		syncSapConnectionStatus();
	}

	@Override
	protected void storeConnectorWarningStatus(String connectionIdentifier, String warningMessage)
			throws StorageException {
		syncSapConnectionStatus();
	}

	/**
	 * Copies the state and message stored in the
	 * {@link SapConnectionStatusIndex} for the SAP connection into the
	 * connector status of this connector, instead of storing the status reported
	 * by the base class.
	 */
	private void syncSapConnectionStatus() throws StorageException {
		// Looked up by the SAP connection identifier, but stored below under this connector's own
		// connection identifier, so the two keys differ.
		Pair<SapConnectionStatusIndex.ESapConnectionState, @Nullable String> sapConnectionStatus = sapConnectionStatusIndex
				.getStatus(connector.sapConnectionIdentifier);
		if (sapConnectionStatus == null) {
			// No status stored yet for the SAP connection.
			connectorStatusIndex.storeConnectorStatus(connector.getBaseParameters().getConnectionIdentifier(),
				ProjectConnectorStatus.EConnectorStatus.INIT, "");
			return;
		}
		// A null message becomes an empty string, so the stored message is never null.
		String message = StringUtils.emptyIfNull(sapConnectionStatus.getSecond());
		// The SAP state is translated into the connector status enum by its own conversion method.
		connectorStatusIndex.storeConnectorStatus(connector.getBaseParameters().getConnectionIdentifier(),
			sapConnectionStatus.getFirst().convertToProjectConnectorStatus(), message);
	}
}
