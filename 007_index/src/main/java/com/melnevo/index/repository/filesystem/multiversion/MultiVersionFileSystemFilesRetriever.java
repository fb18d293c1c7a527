/*
 * Picks the directory that file listing reads for a multi-version repository: the revision
 * directory of the newest commit on the default branch, joined to the input directory. It returns
 * empty when there are no revision directories or none of them lies on the default branch.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.filesystem.FileSystemFilesRetriever;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Files retriever for multi-version file system repositories, using the directory of the latest commit on the default
 * branch.
 */
public class MultiVersionFileSystemFilesRetriever extends FileSystemFilesRetriever {

	public MultiVersionFileSystemFilesRetriever(ServerOptionIndex serverOptionIndex) {
		super(serverOptionIndex);
	}

	@Override
	protected Optional<String> getInputDirectory(ConnectorConfiguration connectorConfiguration)
			throws RepositoryException {
		String inputDirectory = connectorConfiguration.getOptionValue("Input directory");
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");

		List<String> directoryNames = MultiVersionFileSystemRepositoryConnectorDescriptor
				.getRevisionDirectoryNames(new File(inputDirectory));
		if (directoryNames.isEmpty()) {
			return Optional.empty();
		}

		List<MultiVersionFileSystemCommit> allCommits = CollectionUtils.mapWithException(directoryNames,
				directoryName -> new MultiVersionFileSystemCommit(directoryName, defaultBranchName));

		// Directory names without a branch prefix were given the default branch name, so they
		// count here.
		List<MultiVersionFileSystemCommit> commitsOnDefaultBranch = CollectionUtils.filter(allCommits,
				commit -> defaultBranchName.equals(commit.getBranchName()));
		if (commitsOnDefaultBranch.isEmpty()) {
			return Optional.empty();
		}

		// compareTo compares timestamps only, e.g. "main_10", "20" and "main_15" with default
		// "main" have timestamps 10, 20 and 15, so "20" is chosen.
		MultiVersionFileSystemCommit latestCommit = Collections.max(commitsOnDefaultBranch);

		// ensureEndsWith adds a separator only when missing, e.g. "/data/in" and "/data/in/" both
		// give "/data/in/20".
		return Optional.of(StringUtils.ensureEndsWith(inputDirectory, "/") + latestCommit.getDirectoryName());
	}
}
