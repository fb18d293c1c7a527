/*
 * Lists every connector descriptor that ConfigRegistry creates, wrapped as transport objects and
 * sorted by name ignoring case. Only users allowed to configure projects may call it.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@Path("api/connector-descriptors")
public class ConnectorDescriptorService extends ApiBase {

	/**
	 * Returns a list of all connector descriptors (connector types) and information about their configuration.
	 */
	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Operation(summary = "Get connector descriptors",
			description = "Retrieves connector descriptors available in the system.",
			tags = "Project")
	public List<ConnectorDescriptorTransport> getConnectorDescriptors() {
		List<ConnectorDescriptorTransport> descriptors = new ArrayList<>();
		for (ConnectorDescriptorBase descriptor : ConfigRegistry.getInstance().createAllDescriptors()) {
			// Each descriptor is wrapped for the response instead of being returned directly.
			descriptors.add(new ConnectorDescriptorTransport(descriptor));
		}

		// Sorting on the lowercased name puts "azure" before "Git", where a plain comparison would
		// put "Git" first.
		descriptors.sort(Comparator.comparing(descriptor -> descriptor.getName().toLowerCase()));
		return descriptors;
	}

}
