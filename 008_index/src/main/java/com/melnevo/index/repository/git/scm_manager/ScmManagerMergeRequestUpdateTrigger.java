/*
 * Supplies SCM-Manager pull request providers to the base update trigger and returns
 * ScmManagerMergeRequestAnnotationTrigger as its annotation trigger class. Each provider gets its
 * own client, built from the credentials stored for the given repository path under the
 * SCM-Manager connector.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Merge request update trigger for SCM-Manager repositories.
 */
public class ScmManagerMergeRequestUpdateTrigger
        extends MergeRequestUpdateTriggerBase<ScmManagerMergeRequestProvider, ScmManagerPullRequests.PullRequest, MergeRequestBuildJob> {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    protected ScmManagerMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
            ProjectStorageSystem projectStorageSystem, String repositoryPath) throws StorageException {
        // Credentials are looked up by repository path and connector type in the global and
        // project storage.
        ExternalAccount credentials = extractCredentials(globalStorageSystem, projectStorageSystem, repositoryPath,
                ERepositoryConnector.SCM_MANAGER);
        ScmManagerClient client = new ScmManagerClient(credentials, LOGGER);
        return new ScmManagerMergeRequestProvider(repositoryPath, client);
    }

    /**
     * The same class the connector descriptor returns from getMergeRequestAnnotationTriggerClass.
     */
    @Override
    protected Class<ScmManagerMergeRequestAnnotationTrigger> getMergeRequestAnnotationTriggerClass() {
        return ScmManagerMergeRequestAnnotationTrigger.class;
    }
}
