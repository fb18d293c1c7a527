/*
 * Asks /CQSE/GET_ASYNC_TS_EXP_RESULT for the output of one asynchronous export, identified by a
 * unit id. execute runs the call and reports whether a result exists, and getZipContent then reads
 * the archive bytes from that same call.
 */
package com.melnevo.index.repository.sap.abapsystem.importer.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

/**
 * Fetches a single job output when done.
 */
public class AsynchronousAbapExportFetcher extends AbapRfcFunctionExecuterBase {

	private static final String IMPORT_PARAMETER_BGRFC_UNIT_ID = "I_BGRFC_UNIT_ID";

	private static final String EXPORT_PARAMETER_ZIP_CONTENT = "E_ZIP_CONTENT";
	private static final String EXPORT_PARAMETER_HAS_RESULT = "E_HAS_RESULT";

	private final String jobUnitId;

	/**
	 * Constructor.
	 */
	public AsynchronousAbapExportFetcher(String connectionName, AbapSystemDescription abapSystemDescription,
										 GlobalSapSystemConnectionOption globalSapOption, String unitId) {
		super(connectionName, "/CQSE/GET_ASYNC_TS_EXP_RESULT", abapSystemDescription, globalSapOption);
		this.jobUnitId = unitId;
	}

	@Override
	protected void setImportParameters() {
		setImportParameter(IMPORT_PARAMETER_BGRFC_UNIT_ID, this.jobUnitId);
	}

	/**
	 * Each call runs the function again. A false result means there is nothing to read yet, and
	 * the caller can poll again later.
	 */
	public boolean execute() throws SapSystemCommunicationException {
		executeRfcFunction();
		return getBooleanExportParameter(EXPORT_PARAMETER_HAS_RESULT);
	}

	/**
	 * Returns the content of the results ZIP archive in case that the export
	 * execution was successfully.
	 */
	public byte[] getZipContent() {
		// Reads the export of the most recent execute, so it is meaningful only after a call that
		// returned true.
		return getByteArrayExportParameter(EXPORT_PARAMETER_ZIP_CONTENT);
	}
}
