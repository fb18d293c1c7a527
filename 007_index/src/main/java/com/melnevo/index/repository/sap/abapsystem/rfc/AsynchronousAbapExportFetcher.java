package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

/** Fetches the result of an asynchronous export from the ABAP system. */
public class AsynchronousAbapExportFetcher extends AbapRfcFunctionExecuterBase {

	/** The import parameter for the job id. */
	private static final String IMPORT_PARAMETER_BGRFC_UNIT_ID = "I_BGRFC_UNIT_ID";
	/**
	 * Read only after execute reports a result.
	 */
	private static final String EXPORT_PARAMETER_ZIP_CONTENT = "E_ZIP_CONTENT";
	/**
	 * Unit id returned from scheduling, identifying which background result to fetch.
	 */
	private final String jobUnitId;
	private static final String EXPORT_PARAMETER_HAS_RESULT = "E_HAS_RESULT";

	public AsynchronousAbapExportFetcher(String connectionName, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String unitId) {
		super(connectionName, "/CQSE/GET_ASYNC_TS_EXP_RESULT", abapSystemDescription, globalSapOption);
		this.jobUnitId = unitId;
	}

	@Override
	protected void setImportParameters() {
		setImportParameter(IMPORT_PARAMETER_BGRFC_UNIT_ID, jobUnitId);
	}

	/**
	 * Fetches the result of the batch job. Returns <code>true</code> if the result is
	 * ready, <code>false</code> otherwise.
	 */
	public boolean execute() throws SapSystemCommunicationException {
		// Polling call: false means the job has not finished yet and the caller should retry
		// later.
		executeRfcFunction();
		return getBooleanExportParameter(EXPORT_PARAMETER_HAS_RESULT);
	}

	/** Returns the zipped data extracted from the ABAP system. */
	public byte[] getZipContent() {
		// Meaningful only after execute returned true.
		return getByteArrayExportParameter(EXPORT_PARAMETER_ZIP_CONTENT);
	}

}
