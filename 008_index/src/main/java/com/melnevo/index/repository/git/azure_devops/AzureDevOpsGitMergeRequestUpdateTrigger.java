/*
 * Periodic step that builds an Azure DevOps provider for each repository path the base hands it.
 * It names AzureDevOpsGitMergeRequestAnnotationTrigger as the class for the jobs it schedules.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDto;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Scheduled analysis step that periodically polls Azure DevOps pull requests and
 * schedules jobs to continuously update them.
 */
public class AzureDevOpsGitMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<AzureDevOpsGitMergeRequestProvider, AzureDevOpsGitPullRequestDto, MergeRequestBuildJob> {

	/**
	 * Handed to each client created here.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Credentials are looked up in global and project storage by repository path and the Azure
     * DevOps connector type. The annotation trigger differs, reading them from a connector
     * configuration. The client and provider share the same path.
     */
    @Override
    protected AzureDevOpsGitMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
                                                                            ProjectStorageSystem projectStorageSystem, String repositoryPath) throws StorageException {
        ExternalAccount account = extractCredentials(globalStorageSystem, projectStorageSystem, repositoryPath,
                ERepositoryConnector.AZURE_DEVOPS_GIT);
        AzureDevOpsGitClient client = new AzureDevOpsGitClient(account, repositoryPath, StorageException::new, LOGGER);
        return new AzureDevOpsGitMergeRequestProvider(repositoryPath, client);
    }

    /**
     * Ties polling to annotation: the returned class is the Azure DevOps annotation trigger in
     * this package.
     */
    @Override
    protected Class<AzureDevOpsGitMergeRequestAnnotationTrigger> getMergeRequestAnnotationTriggerClass() {
        return AzureDevOpsGitMergeRequestAnnotationTrigger.class;
    }

}
