/*
 * Lets administrators read, change and reset the git debug dumper settings that
 * DebugDumperRegistry holds in static state. GET copies five settings into a map. POST changes
 * only the settings whose query parameters are present. The reset endpoint reloads everything from
 * system properties. Because the registry is static, a change made here is visible to every later
 * GET and to any code reading the registry, until the next POST or reset.
 */
package com.melnevo.service.debug;

import com.melnevo.core.debug.DebugDumperRegistry;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.HashMap;
import java.util.Map;

/**
 * API for controlling the debug git information dumper.
 */
@Path("api/debug/git-debug-dump/configuration")
public class DebugGitInformationDumpConfigurationService extends ApiBase {

	@GET
	@Operation(summary = "Get git debug dumper configuration", description = "Lists the currently set parameters of the git debug dumper.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Map<String, Object> getGitDebugDumperConfiguration() {
		// The map keys match the POST query parameter names, so a read value can be sent back
		// unchanged, e.g. projects=(project1|project2).
		HashMap<String, Object> debugDumpConfiguration = new HashMap<>();
		debugDumpConfiguration.put("enabled", DebugDumperRegistry.isEnabled());
		debugDumpConfiguration.put("anonymize", DebugDumperRegistry.isAnonymizationEnabled());
		debugDumpConfiguration.put("path", DebugDumperRegistry.getPath());
		debugDumpConfiguration.put("projects", DebugDumperRegistry.getProjectsPattern());
		debugDumpConfiguration.put("event", DebugDumperRegistry.getEventsPattern());
		return debugDumpConfiguration;
	}

	@POST
	@Operation(summary = "Configure git debug dumper", description = "Set parameters of the git debug dumper configuration. Minimally, enabled=true and path=/some/path need to be set if the debug dumper should be active. Optionally, projects=(project1|project2) to restrict this further.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void configureGitDebugDumper(
			@Parameter(description = "Whether to enable the git debug dumper") @QueryParam("enabled") Boolean enabled,
			@Parameter(description = "Whether to additionally output an anonymized debug dump (useful when you may not give out data such as names of repository branches or commit messages)") @QueryParam("anonymize") Boolean anonymizationEnabled,
			@Parameter(description = "The server path where the debug dump files should be placed") @QueryParam("path") String path,
			@Parameter(description = "The include regex for project IDs (if not set, all projects are accepted)") @QueryParam("projects") String projectsPattern,
			@Parameter(description = "The include regex for potential dump events (see type EDebugDumpEvent, if not set, all events are accepted)") @QueryParam("event") String eventsPattern) {
		// The parameters are boxed, so an absent query parameter arrives as null and that setting
		// is kept. For example, POST ?enabled=false turns the dumper off but leaves path and both
		// patterns as they were. The patterns are stored here without being checked as regexes.
		if (enabled != null) {
			DebugDumperRegistry.setEnabled(enabled);
		}
		if (anonymizationEnabled != null) {
			DebugDumperRegistry.setAnonymizationEnabled(anonymizationEnabled);
		}
		if (path != null) {
			DebugDumperRegistry.setPath(path);
		}
		if (projectsPattern != null) {
			DebugDumperRegistry.setProjectsPattern(projectsPattern);
		}
		if (eventsPattern != null) {
			DebugDumperRegistry.setEventsPattern(eventsPattern);
		}
	}

	@POST
	@Path("reset")
	@Operation(summary = "Reset git debug dumper configuration", description = "Resets git debug dumper configuration to system properties, i.e. reverts all custom settings that were introduced during runtime", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void resetGitDebugDumperConfiguration() {
		// Discards every value set through POST and restores the ones taken from system
		// properties.
		DebugDumperRegistry.initFromSystemProperties();
	}
}
