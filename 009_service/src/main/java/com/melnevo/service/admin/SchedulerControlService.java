/*
 * Serves an HTML form at api/scheduler and accepts a form-posted ESchedulerCommand, which it
 * forwards to the scheduler through the ISchedulerCommunicator singleton. Both endpoints require
 * the administrative-services global permission. Only RELOAD is acted on; it sends a reload
 * command over the message broker held by the inherited service info. Every other command is
 * rejected with UnsupportedOperationException.
 */
package com.melnevo.service.admin;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ESchedulerCommand;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;

/** Provides a UI to send a command to the scheduler control. */
@Path("api/scheduler")
public class SchedulerControlService extends ServerRenderedPageServiceBase {

	@GET
	@Operation(
			summary = "Open scheduler control page",
			description = "Provides a UI to send a command to the scheduler control.",
			tags = { "System" }
	)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getSchedulerControlPage() {
		// Renders the class-named "Page.vm" template via the base class, which adds the CSRF token
		// the form needs.
		return buildHttpFormPage();
	}

	@POST
	@Operation(
			summary = "Execute scheduler command",
			description = "Allows to pass a command to the scheduler. The command is appended to the URL and should be one of the values from " +
					"ESchedulerCommand. Note that using this service may harm the stability and data integrity of your instance.",
			tags = { "System" }
	)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void executeSchedulerCommand(@FormParam("command") ESchedulerCommand command)
			throws StorageException {
		// JAX-RS maps the posted "command" text to the enum constant of the same name.
		switch (command) {
			case RELOAD:
				// Uses the message broker from the inherited serviceInfo; the second argument is
				// passed as null.
				ISchedulerCommunicator.getInstance().sendReloadCommand(serviceInfo.getMessageBroker(), null);
				break;
			default:
				// Any constant without its own case ends here, so a new command needs a case
				// before it can be used.
				throw new UnsupportedOperationException("Command " + command.name() + " is not supported.");
		}
	}

}
