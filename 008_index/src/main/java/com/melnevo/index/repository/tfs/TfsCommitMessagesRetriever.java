/*
 * Fetches recent commit messages for one branch. The branch path is built by joining the "Path
 * suffix" option with the branch name. The changesets are then read through a TFS connection that
 * is opened for the call and closed when it ends.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.tfs.ITfsConnection;
import com.melnevo.core.tfs.TfsConnectionFactory;
import com.melnevo.index.repository.retrievers.ICommitMessagesRetriever;

import java.util.List;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;

/** Retrieves recently committed messages from the repository connected by the given configuration */
public class TfsCommitMessagesRetriever implements ICommitMessagesRetriever {

	@Override
	public List<String> fetchCommitMessages(String branchName, boolean projectExists, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration) throws RepositoryException {
		// For example, a path suffix "$/Project" and branch "main" give the branch path under
		// which changesets are searched.
		String branchUri = UniformPathUtils.concatenate(
				connectorConfiguration.getOptionValue("Path suffix"), branchName);
		// The connection is closed by try-with-resources even when the query throws.
		try (ITfsConnection connection = TfsConnectionFactory.createWithExternalAccount(credentials)) {
			// The limit of 10 caps the number of changesets whose comments are returned.
			return connection.versionControl().getLatestChangeSetsWithNonEmptyComment(branchUri, 10);
		}
	}
}
