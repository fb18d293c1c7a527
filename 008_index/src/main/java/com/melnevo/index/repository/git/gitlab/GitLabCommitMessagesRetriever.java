/*
 * Fetches a branch's commit messages from the GitLab REST API rather than through git. The
 * git-based base class still gets its clone URI from the GitLab project lookup.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.GitCommitMessagesRetriever;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommit;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Retrieves the commit messages of a given branch. */
public class GitLabCommitMessagesRetriever extends GitCommitMessagesRetriever {

	public GitLabCommitMessagesRetriever(GlobalStorageSystem globalStorageSystem, Logger interactionLogger)
			throws StorageException {
		super(globalStorageSystem, interactionLogger);
	}

	/**
	 * Returns at most 10 messages: the first ten commits in the order the API lists them for the
	 * branch. A branch with fewer commits yields fewer. A failed API call propagates as
	 * ServiceCallException, not RepositoryException.
	 */
	@Override
	public List<String> fetchCommitMessages(String branchName, boolean projectExists, String username,
			ExternalAccount credentials, ConnectorConfiguration connectorConfiguration)
			throws ServiceCallException {
		// only the messages of the first 10 commits
		return GitLabGitUtils.getCommits(branchName, credentials, connectorConfiguration, interactionLogger).stream()
				.limit(10).map(GitLabCommit::message).collect(Collectors.toList());
	}

	@Override
	protected URI getRepositoryUri(ExternalAccount credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		// An API lookup of the configured repository path yields the clone URI. If that lookup
		// fails, the error arrives wrapped in RepositoryException.
		return GitLabGitUtils.getRepositoryUri(connectorConfiguration, credentials, interactionLogger);
	}
}
