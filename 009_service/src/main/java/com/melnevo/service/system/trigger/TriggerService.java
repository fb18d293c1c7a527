/*
 * Lists, reads, sets and removes the analysis trigger descriptions stored in the project's
 * TriggerIndex over REST. Listing and fetching need project view permission, while setting or
 * removing a trigger needs the global administrative permission. Every method opens the index anew
 * through getIndex and makes a single call on it. Changes made here alter what the trigger graph
 * endpoints compile on their next request.
 */
package com.melnevo.service.system.trigger;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** Utility services to deal with analysis triggers. */
@Path("api/projects/{project}/debug/triggers")
public class TriggerService extends ApiBase {

	/** Returns a list of trigger names. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get triggers", tags = { "Debugging" }, description = "Returns the names of all triggers configured for the project.")
	public List<String> getTriggers() throws StorageException {
		return getIndex().getAllTriggerNames();
	}

	/** Returns the trigger with the given name. */
	@GET
	@Path("{triggerName}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get trigger", tags = { "Debugging" }, description = "Returns the string representation of the given trigger.")
	public TriggerDescription getTrigger(@PathParam("triggerName") String triggerName) throws StorageException {
		return getIndex().getTrigger(triggerName);
	}

	/** Insert the given trigger into the trigger index. */
	@PUT
	@Path("{triggerName}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Set trigger", tags = { "Debugging" }, description = "Sets the value of the trigger.")
	public void updateTrigger(@PathParam("triggerName") String triggerName,
			@RequestBody TriggerDescription triggerValue)
			throws StorageException {
		// The PUT and DELETE handlers share the name updateTrigger; JAX-RS tells them apart by
		// HTTP method and Java by their parameter lists. This one passes the path's trigger name
		// and the request body to setTrigger.
		getIndex().setTrigger(triggerName, triggerValue);
	}

	/** Removes a trigger from a given trigger index. */
	@DELETE
	@Path("{triggerName}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Delete trigger", tags = { "Debugging" }, description = "Removes the trigger from the project.")
	public void updateTrigger(@PathParam("triggerName") String triggerName) throws StorageException {
		// Only the trigger name from the path is used; no request body is read.
		getIndex().removeTrigger(triggerName);
	}

	/** Opens the {@link TriggerIndex}. */
	private TriggerIndex getIndex() throws StorageException {
		// The index is opened on each call rather than kept in a field, so no index handle lives
		// between requests.
		return openProjectIndex(TriggerIndex.class, null);
	}

}
