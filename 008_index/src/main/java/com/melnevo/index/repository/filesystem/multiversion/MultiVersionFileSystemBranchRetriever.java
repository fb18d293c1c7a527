/*
 * Reports which branches the revision folders of the configured input directory belong to. Each
 * subdirectory name is parsed into a commit, with the configured default branch passed along, and
 * the distinct branch names of those commits are returned.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A {@link IBranchRetriever} for the MULTI_VERSION_FILE_SYSTEM connector. Scans the input folder for subdirectories
 * representing revisions. Parses all available folder names to return the list of found branches.
 */
public class MultiVersionFileSystemBranchRetriever implements IBranchRetriever {
	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalAccount credentials,
									 ConnectorConfiguration connectorConfiguration)
			throws RepositoryException {
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		String inputDirectory = connectorConfiguration.getOptionValue("Input directory");
		List<String> directoryNames = MultiVersionFileSystemRepositoryConnectorDescriptor
				.getRevisionDirectoryNames(
						new File(inputDirectory));
		// An input directory that is missing, unreadable or has no subdirectories yields an empty
		// set instead of an error.
		if (directoryNames.isEmpty()) {
			return new HashSet<>();
		}

		// A folder name that the commit constructor rejects ends the call with that
		// RepositoryException.
		List<MultiVersionFileSystemCommit> allCommits = CollectionUtils.mapWithException(directoryNames,
				directoryName -> new MultiVersionFileSystemCommit(directoryName, defaultBranchName));
		// Collecting into a set removes duplicates, so three folders on the same branch give one
		// entry.
		return allCommits.stream().map(MultiVersionFileSystemCommit::getBranchName).collect(Collectors.toSet());
	}
}
