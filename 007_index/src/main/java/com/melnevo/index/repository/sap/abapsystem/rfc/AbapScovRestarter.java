/*
 * Calls a function module that takes no inputs and returns a success flag and a status message,
 * wrapping both in an immutable response.
 */
package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

/** RFC function for restarting SCOV via /CQSE/RESTART_SCOV. */
public class AbapScovRestarter extends AbapRfcFunctionExecuterBase {
	private static final String RESTART_SUCCESS = "E_RESTART_SUCCESS";
	private static final String STATUS_MESSAGE = "E_STATUS_MESSAGE";

	public AbapScovRestarter(String connectionName, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption) {
		super(connectionName, "/CQSE/RESTART_SCOV", abapSystemDescription, globalSapOption);

	}

	@Override
	protected void setImportParameters() {
		// no parameters needed
	}

	/**
	 * If the RFC call fails, executeRfcFunction throws first, so the export parameters are read
	 * only after a successful call.
	 */
	public ScovRestartResponse restartScov() throws SapSystemCommunicationException {
		executeRfcFunction();

		// The success flag arrives as an ABAP character and is turned into a Java boolean.
		boolean success = getBooleanExportParameter(RESTART_SUCCESS);
		String statusMessage = getStringExportParameter(STATUS_MESSAGE);

		return new ScovRestartResponse(success, statusMessage);
	}

	public static class ScovRestartResponse {
		public final boolean	restartSuccess;
		public final String		statusMessage;

		public ScovRestartResponse(boolean restartSuccess, String statusMessage) {
			this.restartSuccess = restartSuccess;
			this.statusMessage = statusMessage;
		}
	}

}
