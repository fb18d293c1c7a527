/*
 * Debug endpoints for the Bitbucket Server connectors of a project. One endpoint reads the project
 * configuration from the meta index and keeps connectors whose descriptor is a Bitbucket Server
 * descriptor. For each of these, it resolves the connector's account credentials from the global
 * credentials index and asks the server for its version. The other endpoint returns the webhook
 * event index as its toString text.
 */
package com.melnevo.service.debug;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerWebhookEventIndex;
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

@Path("api/projects/{project}/debug/bitbucket-server")
public class DebugBitbucketServerConnectorService extends ApiBase {
	/**
	 * @return the version information of all the Bitbucket Server instances connected to the project.
	 */
	@GET
	@Path("version")
	@Operation(summary = "Get the version information of all the Bitbucket Server instances connected to the project.",
			tags = {
					"Debugging", "Voting Connectors"
			})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Set<String> getServerVersions() throws StorageException, ServiceCallException {
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		List<ConnectorConfiguration> allProjectConnectors = projectConfiguration.getConnectors();
		// Connectors whose descriptor cannot be created yield an empty Optional and are dropped,
		// as are descriptors of any other type.
		List<ConnectorConfiguration> bitbucketServerConnectors = CollectionUtils.filter(allProjectConnectors,
				connector -> ConnectorUtils.tryCreateConnectorDescriptor(connector)
						.filter(descriptor -> descriptor instanceof BitbucketServerRepositoryConnectorDescriptor)
						.isPresent());
		ExternalCredentialsIndex credentialsIndex =
				getGlobalStorageSystem().openGlobalIndex(ExternalCredentialsIndex.class);
		HashSet<String> result = new HashSet<>();
		for (ConnectorConfiguration bitbucketServerConnector : bitbucketServerConnectors) {
			// The connector names its credentials through the Account option. A connector without
			// the option, or whose account has no stored credentials, is silently skipped and adds
			// nothing to the result.
			String accountName = bitbucketServerConnector.getOptionValue("Account");
			if (accountName == null) {
				continue;
			}
			ExternalCredentials credentials = credentialsIndex.getExternalCredentials(accountName);
			if (credentials == null) {
				continue;
			}

			// A new client is built per connector from the stored URI, user name and password. A
			// ServiceCallException from any server ends the whole request, discarding versions
			// already collected.
			BitbucketServerClient bitbucketServerClient =
					new BitbucketServerClient(credentials.uri, credentials.username, credentials.password, null);
			// Collected in a set, so several connectors on servers reporting the same version
			// yield one entry.
			result.add(bitbucketServerClient.getServerVersion());
		}

		return result;
	}

	/**
	 * @return the content of the Bitbucket Server webhook event index for the given project.
	 */
	@GET
	@Path("webhook-index")
	@Operation(summary = "Get the Bitbucket Server webhook event index content, showing all the events received by " +
			"Melnevo for the project.", tags = {
			"Debugging", "Voting Connectors"
	})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getWebhookIndexContent() throws StorageException {
		BitbucketServerWebhookEventIndex webhookEventIndex =
				openProjectIndex(BitbucketServerWebhookEventIndex.class, null);
		// The result is the map's toString rendering, not structured JSON.
		return webhookEventIndex.getAllRepositoriesToWebhookEvents().toString();
	}
}
