/*
 * Creates the Gitea pieces that the generic merge request update trigger needs. One piece is a
 * provider whose client uses credentials looked up for the repository and the GITEA connector. The
 * other is a new annotation trigger, which builds its own client later from the scheduling
 * connector.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Merge request update trigger for Gitea pull requests.
 */
public class GiteaMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<GiteaMergeRequestProvider, GiteaPullRequest, MergeRequestBuildJob> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected GiteaMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem, ProjectStorageSystem projectStorageSystem,
																   String repositoryName) throws StorageException, ServiceCallException {
		// The credentials are resolved from the global and project storage by repository name and
		// the GITEA connector type.
		ExternalCredentials credentials = extractCredentials(globalStorageSystem, projectStorageSystem,
				repositoryName, ERepositoryConnector.GITEA);
		GiteaClient client = new GiteaClient(credentials.uri, credentials.username, credentials.password, LOGGER);
		return new GiteaMergeRequestProvider(repositoryName, client);
	}

	@Override
	protected MergeRequestAnnotationTriggerBase<GiteaPullRequest, MergeRequestBuildJob> createMergeRequestAnnotationTrigger() {
		// A new instance is created on each call, so its limit flags and client are never shared
		// between triggers.
		return new GiteaMergeRequestAnnotationTrigger();
	}

}
