/*
 * Reports the distinct version strings of the Bitbucket Server instances behind a project's
 * connectors. It reads the project's connector configurations from the meta index and keeps those
 * whose descriptor is a BitbucketServerRepositoryConnectorDescriptor. For each one, it resolves
 * the "Account" option to stored external credentials and asks a new client for the server
 * version. Connectors with no account or unknown credentials are skipped without any message.
 */
package com.melnevo.service.bitbucket_server.debug;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for debugging Bitbucket Server connectors.
 */
@Path("api/projects/{project}/bitbucket-server/debug")
public class DebugBitbucketServerConnectorService extends ApiBase {

	/** Returns the version information of all the Bitbucket Server instances connected to this project. */
	@GET
	@Path("version")
	@Operation(summary = "Get the version information of all the Bitbucket Server instances connected to the project.",
			tags = {"Debugging", "Voting Connectors"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Set<String> getServerVersions() throws StorageException, ServiceCallException {
		List<ConnectorConfiguration> allProjectConnectors =
				openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class).getConnectors();

		// Connectors for which no descriptor can be created fail the filter as well, so they are
		// dropped along with those of other kinds.
		List<ConnectorConfiguration> bitbucketServerConnectors =
				CollectionUtils.filter(allProjectConnectors,
						configuration -> ConnectorUtils.tryCreateConnectorDescriptor(configuration)
								.filter(descriptor -> descriptor instanceof BitbucketServerRepositoryConnectorDescriptor)
								.isPresent());

		ExternalCredentialsIndex credentialsIndex =
				getGlobalStorageSystem().openGlobalIndex(ExternalCredentialsIndex.class);

		// A set, so connectors pointing at servers with the same version add one entry. For
		// example, three connectors all reporting the same version give a one-element result, and
		// the result has no defined order.
		HashSet<String> result = new HashSet<>();
		for (ConnectorConfiguration connector : bitbucketServerConnectors) {
			String accountName = connector.getOptionValue("Account");
			if (accountName == null) {
				continue;
			}
			ExternalCredentials credentials =
					credentialsIndex.getExternalCredentials(accountName);
			if (credentials == null) {
				continue;
			}
			// One client is built per connector, so two connectors sharing an account query the
			// same server twice. Nothing in the loop catches ServiceCallException, so one failing
			// server ends the whole request without partial results.
			BitbucketServerClient bitbucketServerClient =
					new BitbucketServerClient(credentials.uri, credentials.username, credentials.password, null);
			result.add(bitbucketServerClient.getServerVersion());
		}
		return result;
	}
}
