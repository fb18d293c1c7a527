/*
 * Update trigger for Scm-Manager pull requests. It builds the provider that
 * MergeRequestUpdateTriggerBase queries and returns the annotation trigger that posts results.
 * Here the credentials are found by repository name and connector type in the global and project
 * storage. The returned annotation trigger instead builds its own client from the scheduling
 * parameters it receives later.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class ScmManagerMergeRequestUpdateTrigger extends
		MergeRequestUpdateTriggerBase<ScmManagerMergeRequestProvider, ScmManagerPullRequests.PullRequest, MergeRequestBuildJob> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected ScmManagerMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
														 ProjectStorageSystem projectStorageSystem,
														 String repositoryName)
			throws StorageException {
		ExternalCredentials credentials = extractCredentials(globalStorageSystem, projectStorageSystem, repositoryName,
				ERepositoryConnector.SCM_MANAGER);
		ScmManagerClient client = new ScmManagerClient(credentials, LOGGER);
		return new ScmManagerMergeRequestProvider(repositoryName, client);
	}

	@Override
	protected MergeRequestAnnotationTriggerBase<ScmManagerPullRequests.PullRequest, MergeRequestBuildJob> createMergeRequestAnnotationTrigger() {
		// A fresh instance on every call. Its client and credential fields stay null until its own
		// createMergeRequestProvider runs.
		return new ScmManagerMergeRequestAnnotationTrigger();
	}
}
