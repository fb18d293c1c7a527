/*
 * Lists the branches of a multi-version file system repository, where each subdirectory of the
 * input directory is one source snapshot. Each revision directory name is parsed into a
 * MultiVersionFileSystemCommit, and the result is the set of distinct branch names of those
 * commits.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.IBranchRetriever;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Retrieves branches of a file system repository as its content might contain multiple branches. With each branch
 * representing a different source snapshot directory.
 */
public class MultiVersionFileSystemBranchRetriever implements IBranchRetriever {

    @Override
    public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
            ConnectorConfiguration connectorConfiguration) throws RepositoryException {

        // These option labels must match the names the connector descriptor exposes, or the values
        // come back as whatever getOptionValue returns for unknown options.
        String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
        String inputDirectory = connectorConfiguration.getOptionValue("Input directory");

        List<String> directoryNames = MultiVersionFileSystemRepositoryConnectorDescriptor
                .getRevisionDirectoryNames(new File(inputDirectory));
        // With no revision directories the result is empty rather than holding the default branch.
        if (directoryNames.isEmpty()) {
            return new HashSet<>();
        }

        // A name that doesn't match the revision pattern makes the constructor throw, which aborts
        // the whole fetch; a name without branch prefix takes the default, e.g. "release_5" and
        // "7" with default "main" give "release" and "main".
        List<MultiVersionFileSystemCommit> allCommits = CollectionUtils.mapWithException(directoryNames,
                directoryName -> new MultiVersionFileSystemCommit(directoryName, defaultBranchName));

        // Only each commit's own branch is collected; branches that appear only as merge parents
        // are not added.
        return allCommits.stream().map(MultiVersionFileSystemCommit::getBranchName).collect(Collectors.toSet());
    }
}
