/*
 * Describes the SCM-Manager repository connector. It checks the configured repository path, asks
 * the server for the clone URI, derives commit link templates from that URI, sets up the hook by
 * registering the instance base URL with the repository, and names the analysis step classes for
 * this connector. The clone URI, the link templates and the hook setup each build a fresh
 * ScmManagerClient from the resolved external account, so every call to them contacts the server.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;

import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Descriptor for the {@link ScmManagerClient} repository connector.
 */
@ConnectorDescriptor
public class ScmManagerRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String SCM_MANAGER_HOOK_END_POINT = "api/scm-manager/web-hook";

    /**
     * Constructor for initializing the descriptor.
     */
    public ScmManagerRepositoryConnectorDescriptor() {
        super(ERepositoryConnector.SCM_MANAGER, LOGGER);
        // Hides the "Findings badge position" option for this connector before autoExpose runs.
        hideOption("Findings badge position");
        autoExpose();
    }

    /**
     * @return an initialized {@link ScmManagerClient instance}
     */
    private ScmManagerClient getClient() throws ConnectorValidationException {
        ExternalAccount credentials = resolveExternalAccount();
        // Uses super.getRepositoryUri for the server address because this class's own
        // getRepositoryUri calls getClient; calling the override here would recurse without end.
        return new ScmManagerClient(super.getRepositoryUri().toString(), credentials.username, credentials.password,
                LOGGER);
    }

    @Override
    public void validate() throws ConnectorValidationException {
        // A repository path that cannot be split raises a ConnectorValidationException here,
        // before the base checks run.
        GitRepositoryManagementConnectorDescriptorBase.splitRepositoryPath(repositoryPath,
                ConnectorValidationException::new);
        super.validate();
    }

    @Override
    protected String getCommitLinkTemplate() throws ConnectorValidationException {
        // Builds the template from the clone URI followed by code/changeset/{commitId}, where
        // {commitId} stays a placeholder. Getting the URI needs a server call.
        return concatenateNonEmptyWithSlash(getRepositoryUri().toString(), "code/changeset/{commitId}");
    }

    @Override
    protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
        // Commits inside a merge request link to the same changeset page as any other commit.
        return getCommitLinkTemplate();
    }

    @Override
    public URI getRepositoryUri() throws ConnectorValidationException {
        // The clone URI comes from the server, not from configuration. An empty answer becomes a
        // validation error naming the repository path, and a failed service call is wrapped as a
        // validation error too.
        try {
            return getClient()
                    .getRepositoryHttpCloneUri(PlatformRepositoryIdentifier.fromRepositoryPath(getRepositoryPath()))
                    .orElseThrow(() -> new ConnectorValidationException(
                            "Could not retrieve clone URL for repository: " + repositoryPath));
        } catch (ServiceCallException e) {
            throw new ConnectorValidationException(e);
        }
    }

    @Override
    protected void ensureHookIsConfigured(ServerOptionIndex serverOptionIndex)
            throws StorageException, ServiceCallException, ConnectorValidationException {
        // The hook is set up by registering the Melnevo base URL with the repository on the
        // server side, not by creating a web hook here.
        getClient().putMelnevoInstanceUrl(
                PlatformRepositoryIdentifier
                        .fromRepositoryPath(getRepositoryPath()),
                BaseUrlOption.getBaseUrl(serverOptionIndex));
    }

    @Override
    public Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
        // The cast through raw Class lets the compiler accept the synchronizer class under this
        // return type.
        return (Class<? extends AnalysisStepBase>) (Class) ScmManagerMergeRequestSynchronizer.class;
    }

    @Override
    public Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
        return ScmManagerChangeRetriever.class;
    }

    @Override
    protected Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName() {
        return ScmManagerChangePersister.class;
    }

    @Override
    public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
        // ScmManagerMergeRequestUpdateTrigger returns this same annotation trigger class.
        return ScmManagerMergeRequestAnnotationTrigger.class;
    }

    @Override
    protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName() {
        // Cast through raw Class, as in getPullRequestSynchronizerClass, so the content updater
        // class fits the declared return type.
        return (Class<? extends ChangeProcessorAnalysisStep>) (Class) ScmManagerContentUpdater.class;
    }
}
