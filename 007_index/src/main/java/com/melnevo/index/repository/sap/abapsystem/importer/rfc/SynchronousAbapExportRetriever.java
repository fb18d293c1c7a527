package com.melnevo.index.repository.sap.abapsystem.importer.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.repository.sap.abapsystem.importer.EUpdateMode;

/**
 * This class retrieves the ABAP export (as a zip archive) in a synchronous way (i.e. we wait for completion of the RFC
 * call).
 */
public class SynchronousAbapExportRetriever extends AbapExportRfcFunctionExecutorBase {

	/**
	 * Name of the RFC export parameter that carries the zip bytes.
	 */
	private static final String EXPORT_PARAMETER_ZIP_CONTENT = "E_ZIP_CONTENT";

	public SynchronousAbapExportRetriever(String configurationId, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String exportHistoryId, EUpdateMode updateMode) {
		super(configurationId, "/CQSE/GET_MELNEVO_EXPORT", abapSystemDescription, globalSapOption, exportHistoryId,
				updateMode);
	}

	/**
	 * Runs the RFC call and blocks until it returns, then reads the export parameter. Each call
	 * runs the function again.
	 */
	public byte[] getZipContent() throws SapSystemCommunicationException {
		executeRfcFunction();
		return getByteArrayExportParameter(EXPORT_PARAMETER_ZIP_CONTENT);
	}
}
