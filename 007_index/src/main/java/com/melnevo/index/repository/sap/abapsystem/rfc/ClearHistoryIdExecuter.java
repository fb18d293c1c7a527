/*
 * Passes the repository identifier of one SAP configuration to the ABAP function that clears its
 * history-id lock. The constructor names the JCo destination after the configuration id and looks
 * up the global SAP connection option from the server option index. The overridden
 * setImportParameters hook resolves the repository location, requires an existing identifier file
 * and sends its identifier. getReturnCode reads the integer the function writes to its return-code
 * export parameter.
 */
package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryUtil;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import java.io.File;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Executes the ABAP RFC function "/CQSE/CLEAR_HISTORY_ID_LOCK" that erases the lock for a given Melnevo instance and SAP system configuration.
 */
public class ClearHistoryIdExecuter extends AbapRfcFunctionExecuterBase {

	/**
	 * Prefixed to the configuration id to form the destination name, so configuration "abc"
	 * becomes "clearLock_abc" and each configuration gets its own destination.
	 */
	private static final String JCO_DESTINATION_PREFIX = "clearLock_";

	private static final String FUNCTION_CLEAR_HISTORY_ID_LOCK = "/CQSE/CLEAR_HISTORY_ID_LOCK";

	private static final String IMPORT_PARAMETER_HISTORY_ID = "I_HISTORY_ID";

	private static final String EXPORT_PARAMTER_RETURN_CODE = "E_RETURN_CODE";

	private String sapConfigurationId;
	private ServerOptionIndex serverOptionIndex;

	/**
	 * @param serverOptionIndex An index of Melnevo server options.
	 */
	public ClearHistoryIdExecuter(String sapConfiguraitonId, AbapSystemDescription abapSystemDescription,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// The global connection option is fetched under the key "sap.abap.global" before the
		// fields are assigned, because the super call must come first.
		super(JCO_DESTINATION_PREFIX + sapConfiguraitonId, FUNCTION_CLEAR_HISTORY_ID_LOCK, abapSystemDescription,
				ServerOptionRegistry.getInstance().getServerOption(
						"sap.abap.global",
						GlobalSapSystemConnectionOption.class, serverOptionIndex));
		this.sapConfigurationId = sapConfiguraitonId;
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	protected void setImportParameters() throws SolmeRioException {
		File repositoryLocation;
		try {
			// A StorageException is wrapped in SolmeRioException to match the hook's declared
			// exception.
			repositoryLocation = AbapRepositoryUtil.buildRepositoryLocation(sapConfigurationId, serverOptionIndex);
		} catch (StorageException e) {
			throw new SolmeRioException("Unable to determine repository location for " + sapConfigurationId, e);
		}
		// Fails early when no identifier file exists, so only an identifier already on disk
		// reaches the call below.
		if (!AbapRepositoryUtil.repositoryIdentifierExists(repositoryLocation)) {
			throw new SolmeRioException("No repository identifier file found at " + repositoryLocation);

		}
		String repositoryIdentifier;
		try {
			repositoryIdentifier = AbapRepositoryUtil.getOrCreateRepositoryIdentifier(repositoryLocation,
					sapConfigurationId);
		} catch (StorageException e) {
			throw new SolmeRioException("Repository identifier cannot be read at " + repositoryLocation, e);
		}
		// The identifier is sent as I_HISTORY_ID, the lock key the function clears.
		setImportParameter(IMPORT_PARAMETER_HISTORY_ID, repositoryIdentifier);
	}

	/** Returns the return code export parameter set by this executer. */
	public int getReturnCode() {
		return getIntExportParameter(EXPORT_PARAMTER_RETURN_CODE);
	}
}
