/*
 * Resets the history ID lock flag in an SAP system for one stored connection configuration, for
 * callers with administrative access. It reads the connection description from the server options
 * and hands the reset to AbapRepositoryUtil. An unknown configuration id becomes a 404, and any
 * return code other than the success constant becomes a 500.
 */
package com.melnevo.service.admin.sap;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryUtil;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.rfc.SapSystemCommunicationException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides helper functions for dealing with SAP ABAP Systems regarding the history ID.
 */
@Path("api/sap-history-id-lock")
public class SapHistoryIdLockService extends ApiBase {

	/** Clears the history ID lock in the data dictionary of the given SAP ABAP System */
	@DELETE
	@Path("{sapConfigurationId}")
	@Operation(summary = "Clear history ID",
			description = "Clears the history ID lock flag for the given SAP configuration. "
					+ "The lock flag is set in table /CQSE/ABAPEXP in the SAP system when a Melnevo export is active "
					+ "as only one instance of Melnevo should access the same history. In rare cases, e.g. the export "
					+ "job did not finish properly, the lock flag remains set. This prevents further fetching of ABAP "
					+ "changes. In this case, this service can be called to reset the flag.",
			tags = "SAP",
			responses = @ApiResponse(responseCode = "404", description = "No SAP connection configuration found for given ID.")
	)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearHistoryIdLock(

			@Parameter(description = "Identifier of the SAP connection configuration in the Admin perspective.", required = true)
			@PathParam("sapConfigurationId") String sapConfigurationId)

			throws StorageException, SapSystemCommunicationException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		AbapSystemDescription abapSystemDescription = AbapSystemDescription
				.getInstanceFromOptionIndex(sapConfigurationId, serverOptionIndex);
		// A null description means no connection is stored under this id. Failing here means no
		// call to the SAP system is attempted without connection data.
		if (abapSystemDescription == null) {
			throw new NotFoundException("No SAP connection configuration found for ID '" + sapConfigurationId + "'.");

		}
		// The helper receives both the option index and the resolved description and reports the
		// outcome as a numeric return code. Communication failures surface as
		// SapSystemCommunicationException instead of a code.
		int returnCode = AbapRepositoryUtil.clearAbapHistoryIdLock(sapConfigurationId, serverOptionIndex,
				abapSystemDescription);

		// Any code other than the success constant is put verbatim into the 500 message, so the
		// SAP-side result of the UPDATE can be looked up.
		if (returnCode != AbapRepositoryUtil.CLEAR_LOCK_SUCCESS_RETURN_CODE) {
			throw new InternalServerErrorException(
					"Could not clear lock flag, sy-subrc of UPDATE was " + returnCode + ".");
		}
	}
}
