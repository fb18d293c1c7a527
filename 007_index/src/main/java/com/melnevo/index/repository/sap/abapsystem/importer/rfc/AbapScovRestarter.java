/*
 * Calls /CQSE/RESTART_SCOV without any import parameters, then copies its success flag and status
 * message into an immutable response object.
 */
package com.melnevo.index.repository.sap.abapsystem.importer.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

/**
 * Tells the ABAP system to reattach the SCOV aspect in the given client.
 */
public class AbapScovRestarter extends AbapRfcFunctionExecuterBase {

	private static final String RESTART_SUCCESS = "E_RESTART_SUCCESS";
	private static final String STATUS_MESSAGE = "E_STATUS_MESSAGE";

	public AbapScovRestarter(String connectionName, AbapSystemDescription abapSystemDescription,
							 GlobalSapSystemConnectionOption globalSapOption) {
		super(connectionName, "/CQSE/RESTART_SCOV", abapSystemDescription, globalSapOption);
	}

	@Override
	protected void setImportParameters() {
		// nothing to do here
	}

	/**
	 * Export parameters can only be read after executeRfcFunction has looked up and run the
	 * function, so it must come first. A communication failure throws before any response is
	 * built.
	 */
	public ScovRestartResponse restartScov() throws SapSystemCommunicationException {
		executeRfcFunction();
		// The module returns an ABAP character flag, which is mapped to a Java boolean through
		// AbapUtils.toBoolean.
		boolean success = getBooleanExportParameter(RESTART_SUCCESS);
		String statusMessage = getStringExportParameter(STATUS_MESSAGE);
		return new ScovRestartResponse(success, statusMessage);
	}

	public static class ScovRestartResponse {

		public final boolean restartSuccess;
		public final String statusMessage;

		public ScovRestartResponse(boolean restartSuccess, String statusMessage) {
			this.restartSuccess = restartSuccess;
			this.statusMessage = statusMessage;
		}
	}
}
