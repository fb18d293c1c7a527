/*
 * Calls /CQSE/CLEAR_HISTORY_ID_LOCK, passing the connector identifier read from the local
 * repository of the SAP configuration. Parameter setup resolves the repository directory, requires
 * an identifier file there, and then reads or creates the connector identifier. Any failure is
 * thrown as SolmeRioException, which the base class turns into SapSystemCommunicationException
 * before the function executes. After a successful call, getReturnCode reads the integer
 * E_RETURN_CODE.
 */
package com.melnevo.index.repository.sap.abapsystem.importer.rfc;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapRepositoryUtil;

import java.io.File;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Connects to an AS ABAP system and clears a set history id from the connector
 * status object for later block lists.
 */
public class ClearHistoryIdExecuter extends AbapRfcFunctionExecuterBase {

	/**
	 * The prefix gives this executor its own destination name, so "abc" becomes "clearLock_abc".
	 * That keeps it apart from executors keyed by the bare configuration id.
	 */
	private static final String JCO_DESTINATION_PREFIX = "clearLock_";

	private static final String FUNCTION_CLEAR_HISTORY_ID_LOCK = "/CQSE/CLEAR_HISTORY_ID_LOCK";

	private static final String IMPORT_PARAMETER_HISTORY_ID = "I_HISTORY_ID";
	private static final String EXPORT_PARAMTER_RETURN_CODE = "E_RETURN_CODE";

	private String sapConfigurationId;
	private ServerOptionIndex serverOptionIndex;

	public ClearHistoryIdExecuter(String sapConfiguraitonId, AbapSystemDescription abapSystemDescription,
								  ServerOptionIndex serverOptionIndex) throws StorageException {
		super(
				JCO_DESTINATION_PREFIX + sapConfiguraitonId,
				FUNCTION_CLEAR_HISTORY_ID_LOCK,
				abapSystemDescription,
				ServerOptionRegistry.getInstance().getServerOption("sap.abap.global",
						GlobalSapSystemConnectionOption.class, serverOptionIndex));
		// The unprefixed id is kept because the repository lookups below expect the plain
		// configuration id, not the destination name.
		sapConfigurationId = sapConfiguraitonId;
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	protected void setImportParameters() throws SolmeRioException {
		File repositoryLocation;
		try {
			repositoryLocation = AbapRepositoryUtil.buildRepositoryLocation(sapConfigurationId, serverOptionIndex);
		} catch (StorageException e) {
			// Storage errors are wrapped as SolmeRioException, which the base class turns into a
			// SapSystemCommunicationException naming the function.
			throw new SolmeRioException("Unable to determine repository location for " + sapConfigurationId, e);
		}
		// This check runs before getOrCreateConnectorIdentifier, so nothing is created when the
		// repository has no identifier file; the call fails instead.
		if (!AbapRepositoryUtil.repositoryIdentifierExists(repositoryLocation)) {
			throw new SolmeRioException("No repository identifier file found at " + repositoryLocation);
		}

		String connectorIdentifier;

		try {
			connectorIdentifier = AbapRepositoryUtil
					.getOrCreateConnectorIdentifier(repositoryLocation, sapConfigurationId);
		} catch (StorageException e) {
			throw new SolmeRioException("Connector Identifier cannot be read at " + repositoryLocation, e);
		}

		setImportParameter(IMPORT_PARAMETER_HISTORY_ID, connectorIdentifier);
	}

	/**
	 * Valid only after executeRfcFunction has run; it reads the export list of that call.
	 */
	public int getReturnCode() {
		return getIntExportParameter(EXPORT_PARAMTER_RETURN_CODE);
	}
}
