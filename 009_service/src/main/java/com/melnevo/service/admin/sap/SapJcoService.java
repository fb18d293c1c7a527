package com.melnevo.service.admin.sap;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.abap.jco.JcoReflectionUtils;

/** Provides several APIs for SAP Java Connector (JCo) */
@Path("api/sap-jco-loaded")
public class SapJcoService extends ApiBase {

	/** Checks whether the SAP JCo library is loaded */
	@GET
	@Operation(summary = "Get loading state of SAP JCo library.",
			description = "Allows to determine whether the SAP JCo library has been loaded or not.")
	@RequiresNoPermission(description = "No permissions needed, as this service will not provide any critical information")
	public boolean getSapJcoLibraryIsLoaded() {

		// This reports only whether the library is loaded, without contacting any SAP system,
		// which is why no permission is required.
		return JcoReflectionUtils.isJCoLibraryLoaded();
	}
}
