/*
 * Lists the Jira projects visible to one stored external credential entry. It loads the entry by
 * name from the global ExternalCredentialsIndex and builds a JiraClient from the entry's URI,
 * username and password. It then asks Jira for its projects keyed by project key and returns plain
 * text: a heading naming the entry, followed by one "key(name)" item per project, joined by
 * commas. An empty name or an unknown entry ends the request with HTTP 400 before any Jira call is
 * made.
 */
package com.melnevo.service.debug;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Endpoint to find all Jira projects that Melnevo can access (for debugging purposes only)
 */
@Path("api/debug/accessible-jira-projects/{credentialsName}")
public class DebugListJiraProjectsService extends ApiBase {

	@GET
	@Operation(summary = "Returns a list of all Jira project names that can be accessed by Melnevo's Jira user", tags = {
			"Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getAllJiraProjects(
			@Parameter(description = "The name of the external credential entry (set in Web UI upon creation)") @PathParam("credentialsName") String credentialsName)
			throws StorageException, BugTrackerException, ServiceCallException {
		// Fails fast with 400 so no storage lookup or remote call happens for an empty name.
		if (StringUtils.isEmpty(credentialsName)) {
			throw new BadRequestException("Please specify the account name");
		}
		ExternalCredentialsIndex credentialsIndex = (ExternalCredentialsIndex) getGlobalStorageSystem()
				.openGlobalIndex(ExternalCredentialsIndex.class);
		ExternalCredentials credentials = credentialsIndex.getExternalCredentials(credentialsName);
		// A missing entry is reported as a client error naming the requested entry, rather than
		// failing later inside the Jira client.
		if (credentials == null) {
			throw new BadRequestException("No credentials found for name " + credentialsName);
		}
		// The client is built per request from the stored credentials and passed an empty list as
		// its fourth argument; the result maps project key to project name.
		Map<String, String> projects = new JiraClient(credentials.uri, credentials.username, credentials.password,
				Collections.emptyList()).getProjectNamesByKey();
		// Each entry becomes "key(name)", for example key "ABC" with name "Alpha" gives
		// "ABC(Alpha)"; the order follows the map's entry iteration.
		List<String> projectRepresentations = CollectionUtils.map(projects.entrySet(),
				entry -> entry.getKey() + "(" + entry.getValue() + ")");

		// Example result: the heading line ending in a newline, then "ABC(Alpha),XYZ(Other)" with
		// no spaces after the commas.
		return "Jira projects accessible by Melnevo's Jira user for account '" + credentialsName + "':\n"
				+ StringUtils.concat(projectRepresentations, ",");
	}
}
