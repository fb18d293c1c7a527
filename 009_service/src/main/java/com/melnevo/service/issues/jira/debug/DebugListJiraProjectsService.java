/*
 * Lists the Jira projects that can be reached with a stored external credential entry, as plain
 * text. The account name from the path is resolved through ExternalCredentialsIndex, and a
 * JiraClient is built from that entry's uri, username and password. The client first reports its
 * instance type and is then turned into an instance-aware client, which returns project names
 * keyed by project key. Each pair is rendered as "KEY(Name)" and the pairs are joined with commas.
 */
package com.melnevo.service.issues.jira.debug;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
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
 * Debugging endpoint which allows to list all the Jira projects of a given external account.
 */
@Path("api/jira/debug/accessible-projects/{accountName}")
public class DebugListJiraProjectsService extends ApiBase {

	@Operation(summary = "Returns a list of all Jira project names that can be accessed by Melnevo's Jira user", tags = {
			"Debugging" })
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getAllJiraProjects(
			@Parameter(description = "The name of the external credential entry (set in Web UI upon creation)") @PathParam("accountName") String accountName) throws StorageException, BugTrackerException, ServiceCallException, ConnectorValidationException {

		// An empty name is rejected with HTTP 400 before any storage is opened.
		if (StringUtils.isEmpty(accountName)) {
			throw new BadRequestException("Please specify the account name");
		}

		ExternalCredentialsIndex credentialsIndex = getGlobalStorageSystem().openGlobalIndex(ExternalCredentialsIndex.class);
		ExternalCredentials credentials = credentialsIndex.getExternalCredentials(accountName);

		// An unknown account name also produces HTTP 400, not 404, and the name is echoed in the
		// message.
		if (credentials == null) {
			throw new BadRequestException("No credentials found for name " + accountName);
		}

		JiraClient jiraClient = new JiraClient(credentials.uri, credentials.username, credentials.password,
				Collections.emptyList());

		// The instance type has to be fetched first, because the instance-aware client that lists
		// the projects is derived from it.
		Map<String, String> projects = jiraClient.toInstanceAwareClient(jiraClient.getInstanceType())
				.getProjectNamesByKey();

		// For example, the key "ABC" with the name "Alpha" becomes "ABC(Alpha)".
		List<String> projectRepresentations = CollectionUtils.map(projects.entrySet(),
				entry -> entry.getKey() + "(" + entry.getValue() + ")");

		// The entries are joined with a bare comma, so two projects give a second line like
		// "ABC(Alpha),XYZ(Zeta)".
		return "Jira projects accessible by Melnevo's Jira user for account '" + accountName + "':\n" + StringUtils
				.concat(projectRepresentations, ",");
	}
}
