package com.melnevo.index.repository.retrievers;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.List;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Retrieves commit messages between two git references of a given repository
 * connector.
 */
public interface ICommitMessagesRetriever {

	/** The maximum number of commit messages to fetch per request. */
	int COMMIT_MESSAGE_AMOUNT = 10;

	/**
	 * Fetches up to {@link #COMMIT_MESSAGE_AMOUNT} commit messages for the
	 * given start and end references by creating a commit log.
	 * 
	 * @param startReference
	 *            the lower end of the commit log range, exclusive
	 * @param includeMergeCommits
	 *            if {@code true} merge commits will also be included, otherwise
	 *            merge commits will be filtered out this leading to less than
	 *            {@link #COMMIT_MESSAGE_AMOUNT} commit messages
	 * @param endReference
	 *            the upper end of the commit log range, inclusive
	 * @param externalAccount
	 *            the external Melnevo account credentials used to authenticate
	 *            against the repository
	 * @param connector
	 *            the connector configuration
	 * @throws RepositoryException
	 *            if the repository is not reachable
	 * @throws ProjectConfigurationException
	 *            if the connector configuration is invalid
	 * @throws ServiceCallException
	 *             if there was a problem with the service call
	 */
	List<String> fetchCommitMessages(String startReference, boolean includeMergeCommits, String endReference,
			ExternalCredentials externalAccount, ConnectorConfiguration connector)
			throws RepositoryException, ProjectConfigurationException, ServiceCallException;
}
