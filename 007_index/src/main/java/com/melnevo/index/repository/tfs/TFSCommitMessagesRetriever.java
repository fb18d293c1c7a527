/*
 * Returns the comments of recent changesets on one branch of a TFVC repository. It joins the
 * connector's "Path suffix" option with the branch name, opens a TfsConnection with the given
 * credentials, asks TfsRepositoryUtils for the latest changesets with a non-empty comment on that
 * path, and returns their comments in the order the utility returns them.
 */
package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.tfs.TfsConnection;
import com.melnevo.index.repository.ICommitMessagesRetriever;

import java.util.List;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;

/** Retrieves commit messages for TFVC repositories */

public class TFSCommitMessagesRetriever implements ICommitMessagesRetriever {

	@Override
	public List<String> fetchCommitMessages(String branchName, boolean projectExists, String username,
			ExternalCredentials externalCredentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException {
		// The lookup path is the configured "Path suffix" joined with the branch name through
		// UniformPathUtils.concatenate.
		String branchUri = UniformPathUtils.concatenate(
				connectorConfiguration.getOptionValue("Path suffix"),
				branchName);

		// Try-with-resources closes the connection once the comments are collected, including when
		// the lookup throws.
		try (TfsConnection tfsHTTPConnection = new TfsConnection(externalCredentials)) {

			var versionControlClient = tfsHTTPConnection.getVersionControlClient();

			// The count argument passed here is 10.
			var changeSets = TfsRepositoryUtils.getLatestChangeSetsWithNonEmptyComment(
					versionControlClient,
					branchUri,
					10);

			// Maps each changeset to its comment; Stream.toList gives an unmodifiable list.
			return changeSets.stream().map(Changeset::getComment).toList();
		}
	}
}
