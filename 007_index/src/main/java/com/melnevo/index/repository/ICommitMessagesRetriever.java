package com.melnevo.index.repository;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.List;

import org.solmerio.engine.index.shared.RepositoryException;

/** Fetches and returns the latest commit messages for a given branch in a repository */
public interface ICommitMessagesRetriever {

	/**
	 * Number of latest commit messages to fetch per request.
	 */
	int COMMIT_MESSAGE_AMOUNT = 10;

	/**
	 * When isBranchRegex is true, branchRegex is treated as a pattern over branch names rather
	 * than a single branch name.
	 */
	List<String> fetchCommitMessages(String branchRegex, boolean isBranchRegex, String repositoryUrl,
									 ExternalCredentials externalCredentials,
									 ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException;
}
