/*
 * Update trigger that builds an Azure DevOps pull request provider and the matching annotation
 * trigger for MergeRequestUpdateTriggerBase. Unlike the synchronizer step, it gets credentials
 * from the global and project storage systems for a named repository. It gets no account
 * parameter.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDto;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Update trigger for Azure DevOps Git pull requests. */
public class AzureDevOpsGitMergeRequestUpdateTrigger extends
		MergeRequestUpdateTriggerBase<AzureDevOpsGitMergeRequestProvider, AzureDevOpsGitPullRequestDto, MergeRequestBuildJob> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected AzureDevOpsGitMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem, String repositoryName) throws StorageException {
		// Credentials are looked up for this repository under the AZURE_DEVOPS_GIT connector type,
		// so a repository configured under another connector type is not matched here.
		var credentials = extractCredentials(globalStorageSystem, projectStorageSystem, repositoryName,
				ERepositoryConnector.AZURE_DEVOPS_GIT);
		// The logger and the StorageException factory are handed to the client, so its failures
		// fit this method's throws clause.
		var client = new AzureDevOpsGitClient(credentials, repositoryName, StorageException::new, LOGGER);
		return new AzureDevOpsGitMergeRequestProvider(repositoryName, client);
	}

	@Override
	protected MergeRequestAnnotationTriggerBase<AzureDevOpsGitPullRequestDto, MergeRequestBuildJob>
			createMergeRequestAnnotationTrigger() {
		// A new annotation trigger instance is returned on each call.
		return new AzureDevOpsGitMergeRequestAnnotationTrigger();
	}

}
