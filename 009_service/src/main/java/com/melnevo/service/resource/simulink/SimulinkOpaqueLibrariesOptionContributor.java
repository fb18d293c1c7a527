/*
 * Adds the project's Simulink opaque-libraries option, serialized to JSON, to the ETag of model
 * responses. When the option changes, the ETag changes with it and cached model views stop
 * matching.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.simulink.option.SimulinkOpaqueLibrariesOption;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.cache.etag.IETagContributor;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.commons.util.JsonUtils;

public class SimulinkOpaqueLibrariesOptionContributor implements IETagContributor {

	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws Exception {
		// A null history option reads the current options, the same way `getSimulinkModel` reads
		// them.
		ProjectOptionIndex projectOptionIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(
				ProjectOptionIndex.class, null);

		return JsonUtils.serializeToJSON(SimulinkOpaqueLibrariesOption.loadFromIndex(projectOptionIndex));
	}
}
