/*
 * Describes and validates a Scm-Manager repository connection. It also names the Scm-Manager
 * classes used for syncing, change retrieval, content updates and pull request annotation. The
 * repository URI comes from the Scm-Manager API: getClient builds a client from the base class URI
 * and the resolved credentials, and getRepositoryUri asks that client for the HTTP clone URL.
 * Commit links and hook setup build on this lookup, so each of them makes API calls.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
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
 * Connector descriptor for Scm-Manager repositories.
 */

@ConnectorDescriptor
public class ScmManagerRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Path of the web hook endpoint, kept without a leading slash.
	 */
	public static final String SCM_MANAGER_HOOK_END_POINT = "api/scm-manager/web-hook";

	public ScmManagerRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.SCM_MANAGER, LOGGER);

		hideOption("Findings badge position");

		autoExpose();
	}

	/**
	 * Provides access to Scm-Manager API.
	 */
	private ScmManagerClient getClient() throws ConnectorValidationException {
		ExternalCredentials credentials  = resolveExternalCredentials();
		// Calls super.getRepositoryUri, the base URI, because the override below itself calls
		// getClient and calling it here would recurse without end.
		return new ScmManagerClient(super.getRepositoryUri().toString(), credentials.username, credentials.password, LOGGER);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Force correct repository name format
		GitRepositoryManagementConnectorDescriptorBase.splitRepositoryName(repositoryName,
				ConnectorValidationException::new);

		// The name format check runs first, so a malformed name fails with its own message before
		// any base check runs.
		super.validate();
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// Built from the clone URL returned by getRepositoryUri: for a clone URL C, the template
		// is C/code/changeset/{commitId}. This costs an API call each time it is built.
		return concatenateNonEmptyWithSlash(
				getRepositoryUri().toString(), "code/changeset/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		// Commits inside pull requests use the same changeset link as plain commits.
		return getCommitLinkTemplate();
	}

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		try {
			// A missing clone URL and an API failure both end up as a
			// ConnectorValidationException, so callers only handle one exception type.
			return getClient().getRepositoryHttpCloneUri(
							PlatformRepositoryIdentifier.fromRepositoryName(getRepositoryName()))
					.orElseThrow(() -> new ConnectorValidationException(
							"Could not retrieve clone URL for repository: " + repositoryName));
		} catch (ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}
	}

	public String getName() {
		return ERepositoryConnector.SCM_MANAGER.getReadableName();
	}

	@Override
	protected void ensureHookIsConfigured(ServerOptionIndex serverOptionIndex)
			throws StorageException, ServiceCallException, ConnectorValidationException {
		// The Melnevo base URL is stored in the repository settings, and the server uses it to
		// reach the web hook endpoint.
		getClient().putMelnevoInstanceUrl(
				PlatformRepositoryIdentifier.fromRepositoryName(getRepositoryName()),
				BaseUrlOption.getBaseUrl(serverOptionIndex));
	}

	/**
	 * Gives class which synchronizes connected Scm-Manager repository.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		// The double cast through the raw Class type turns the class literal into the declared
		// return type without a compile-time check, which is why the unchecked warning is
		// suppressed.
		return (Class<? extends AnalysisStepBase>) (Class) ScmManagerMergeRequestSynchronizer.class;
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
		return ScmManagerChangeRetriever.class;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return ScmManagerMergeRequestAnnotationTrigger.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
		return ScmManagerContentUpdater.class;
	}
}
