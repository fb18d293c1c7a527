package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

/**
 * Executes the synchronous ABAP RFC function "/CQSE/GET_MELNEVO_EXPORT", which executes a code export and returns a
 * ZIP archive with the code.
 */
public class SynchronousAbapExportRetriever extends AbapExportRfcFunctionExecutorBase {

	/** Export parameter that contains the ZIP byte content. */
	private static final String EXPORT_PARAMETER_ZIP_CONTENT = "E_ZIP_CONTENT";

	public SynchronousAbapExportRetriever(String configurationId, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String exportHistoryId, EUpdateMode updateMode) {
		// The function runs synchronously, so the ZIP is the function's export parameter and there
		// is no polling.
		super(configurationId, "/CQSE/GET_MELNEVO_EXPORT", abapSystemDescription, globalSapOption, exportHistoryId,
				updateMode);
	}

	/** Executes the export and returns the ZIP content as bytes. */
	public byte[] getZipContent() throws SapSystemCommunicationException {
		// Every call runs the export again on the SAP side; keep the result if it is needed twice.
		executeRfcFunction();
		return getByteArrayExportParameter(EXPORT_PARAMETER_ZIP_CONTENT);
	}

}
