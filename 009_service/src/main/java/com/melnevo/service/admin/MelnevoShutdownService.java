/*
 * Serves an HTML form at api/shutdown and, on a form POST, logs the requested exit code and hands
 * it to the ShutdownManager singleton. Both endpoints require the administrative-services global
 * permission. The GET page comes from the inherited buildHttpFormPage, which renders a velocity
 * template named after this class and adds the current CSRF token.
 */
package com.melnevo.service.admin;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.shutdown.ShutdownManager;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides an UI to issue a Melnevo shutdown request.
 */
@Path("api/shutdown")
public class MelnevoShutdownService extends ServerRenderedPageServiceBase {

	/**
	 * With no argument, log4j names the logger after the calling class, so shutdown requests are
	 * logged under this service.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Opens a page to issue a shutdown request. */
	@GET
	@Operation(
			summary = "Shutdown Melnevo",
			description = "Provides an UI to issue a Melnevo shutdown request.",
			tags = { "System" }
	)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getMelnevoShutdownPage() {
		// Renders the template whose path is this class's slash-separated name plus "Page.vm",
		// passing the request's CSRF token as "csrfToken".
		return buildHttpFormPage();
	}

	/** Allows to shut down a running Melnevo instance */
	@POST
	@Operation(
			summary = "Shutdown Melnevo",
			description = "Allows to shut down a running Melnevo instance",
			tags = { "System" }
	)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void shutdown(@Parameter(
			description = "The exit code of the process. By convention, a nonzero status code indicates abnormal termination."
	)
	@FormParam("exitCode")
	@DefaultValue("0") int exitCode) {
		// When the form omits the exitCode field, the value here is 0 because of the
		// @DefaultValue.
		LOGGER.warn("User requested shutdown of instance with exit code " + exitCode);
		// The code is passed on unchanged; nothing here restricts its range.
		ShutdownManager.getInstance().shutdown(exitCode);
	}
}
