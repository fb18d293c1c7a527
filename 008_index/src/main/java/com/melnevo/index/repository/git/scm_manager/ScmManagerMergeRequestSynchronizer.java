/*
 * Analysis step that synchronizes SCM-Manager pull requests for one repository. The framework
 * fills the two step parameters, and createMergeRequestProvider turns them into a provider backed
 * by a new ScmManagerClient.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

@AnalysisStep
public class ScmManagerMergeRequestSynchronizer
        extends MergeRequestSynchronizerBase<ScmManagerMergeRequestProvider, ScmManagerPullRequests.PullRequest> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Filled from the step parameter "repository-path"; used both for the provider and by
     * getRepositoryPath.
     */
    @StepParameter("repository-path")
    private String repositoryPath;

    @StepParameter("account-identifier")
    private String accountIdentifier;

    @Override
    protected ScmManagerMergeRequestProvider createMergeRequestProvider() throws StorageException {
        // The account named by the "account-identifier" parameter supplies the credentials the
        // client is built from.
        ExternalAccount credentials = getExternalAccount(accountIdentifier);
        ScmManagerClient client = new ScmManagerClient(credentials, LOGGER);
        return new ScmManagerMergeRequestProvider(repositoryPath, client);
    }

    @Override
    protected String getRepositoryPath() {
        return repositoryPath;
    }

    @Override
    protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
        // Changes for this repository are fetched by ScmManagerChangeRetriever.
        return ScmManagerChangeRetriever.class;
    }
}
