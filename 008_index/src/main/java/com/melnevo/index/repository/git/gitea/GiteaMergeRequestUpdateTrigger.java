/*
 * Keeps open Gitea pull requests up to date. For each repository path the base trigger receives a
 * provider whose client uses credentials resolved from global and project storage for the Gitea
 * connector type. The base trigger is also told to annotate with
 * GiteaMergeRequestAnnotationTrigger.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Pull-mode trigger for updating open Gitea pull requests.
 */
public class GiteaMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<GiteaMergeRequestProvider, GiteaPullRequest, MergeRequestBuildJob> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected GiteaMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem, String repositoryPath)
			throws StorageException, ServiceCallException {
		// Credentials are resolved from the repository path together with the Gitea connector
		// type. Their URI, username and password configure the client passed to the provider.
		ExternalAccount credentials = extractCredentials(globalStorageSystem, projectStorageSystem, repositoryPath,
				ERepositoryConnector.GITEA);
		GiteaClient client = new GiteaClient(credentials.uri, credentials.username, credentials.password, LOGGER);
		return new GiteaMergeRequestProvider(repositoryPath, client);
	}

	@Override
	protected Class<GiteaMergeRequestAnnotationTrigger> getMergeRequestAnnotationTriggerClass() {
		// Pairs this update trigger with the Gitea annotation trigger, which posts the reviews,
		// badges, summaries and commit statuses.
		return GiteaMergeRequestAnnotationTrigger.class;
	}
}
