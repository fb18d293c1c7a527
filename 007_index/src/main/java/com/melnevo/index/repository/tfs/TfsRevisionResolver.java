/*
 * Resolves a TFVC changeset number to a CommitDescriptor holding a branch name and the changeset's
 * timestamp. Each call builds a new HTTP connection and REST client from the stored credentials
 * and fetches the changeset. With branch analysis on, it lists the known branches and matches
 * every changed item's path against them. No match, or matches to two different branches, falls
 * back to the connector's default branch, and repository or service failures are logged and yield
 * an empty result.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.index.repository.IRevisionResolver;
import com.melnevo.index.repository.tfs.client.IAzureDevOpsTfvcRestApi;
import com.melnevo.index.repository.tfs.client.TfsHttpConnection;
import com.melnevo.index.repository.tfs.client.model.TfvcChangeDto;
import com.melnevo.index.repository.tfs.client.model.TfvcChangesetDto;
import com.melnevo.index.repository.tfs.client.model.TfvcItemDto;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Implementation of {@link IRevisionResolver} supporting Microsoft TFS
 */
public class TfsRevisionResolver implements IRevisionResolver {

	/** {@link Logger}. */
	private static final Logger LOGGER = LogManager.getLogger();

	private final ExternalCredentials credentials;
	private final TfsRepositoryConnectorDescriptor tfsConnectorDescriptor;
	/**
	 * When false, no branch listing or change query is made and every resolved commit gets the
	 * default branch name.
	 */
	private final boolean enableBranchAnalysis;
	/**
	 * Server path prefix, which is stripped from item paths before they are compared with branch
	 * names.
	 */
	private final String pathSuffix;
	private final List<String> branchLookupPaths;

	public TfsRevisionResolver(ExternalCredentials credentials, TfsRepositoryConnectorDescriptor tfsConnectorDescriptor,
							   boolean enableBranchAnalysis, String pathSuffix, List<String> branchLookupPaths) {
		this.credentials = credentials;
		this.tfsConnectorDescriptor = tfsConnectorDescriptor;
		this.enableBranchAnalysis = enableBranchAnalysis;
		this.pathSuffix = pathSuffix;
		this.branchLookupPaths = branchLookupPaths;
	}

	@Override
	public Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) {
		try {
			TfsHttpConnection tfsHttpConnection = new TfsHttpConnection(credentials,
					HttpRequestRetryPolicy.SYSTEM_DEFAULT,
					LOGGER);
			IAzureDevOpsTfvcRestApi tfvcVersionControlClient = tfsHttpConnection.createAzureDevOpsTfvcRestClient();

			// The revision must be a decimal changeset number, because Integer.parseInt throws on
			// anything else; 0 is sent as maxChangeCount.
			TfvcChangesetDto tfsCommit = tfvcVersionControlClient.getChangeset(Integer.parseInt(revision), 0);
			if (tfsCommit == null) {
				return Optional.empty();
			}

			return Optional.of(new CommitDescriptor(
					determineBranchName(tfvcVersionControlClient, tfsCommit),
					tfsCommit.getDate().getTime()));
		} catch (RepositoryException | ServiceCallException e) {
			// Failures are turned into an empty Optional, so callers cannot tell a failed lookup
			// from a missing changeset.
			LOGGER.warn("Could not resolve revision: {}", revision, e);
			return Optional.empty();
		}
	}

	private String determineBranchName(IAzureDevOpsTfvcRestApi tfvcVersionControlClient,
									   TfvcChangesetDto tfsCommit) throws RepositoryException, ServiceCallException {
		if (!enableBranchAnalysis) {
			return tfsConnectorDescriptor.getDefaultBranchName();
		}

		// The branch lookup paths are filtered before the lookup, and a fresh
		// IncludeExcludeRegexSupport is passed along with false.
		Set<String> branches = TfsRepositoryUtils.listBranchesForPaths(tfvcVersionControlClient, pathSuffix, TfsRepositoryUtils.filterCommentedPaths(branchLookupPaths), new IncludeExcludeRegexSupport(), false);

		String branchName = null;
		List<TfvcChangeDto> changesForChangeset = tfvcVersionControlClient
				.getChangesForChangeset(tfsCommit.getChangesetId(), IAzureDevOpsTfvcRestApi.MAX_CHANGES_PER_QUERY)
				.getChanges();

		// The first matching item fixes the branch; items that match no branch are skipped and do
		// not cause a conflict.
		for (TfvcChangeDto change : changesForChangeset) {
			Optional<String> optionalBranchNameFromItem = getBranchNameFromItem(branches, change.getItem());
			if (optionalBranchNameFromItem.isEmpty()) {
				continue;
			}

			String branchNameFromItem = optionalBranchNameFromItem.get();
			if (StringUtils.isEmpty(branchName)) {
				branchName = branchNameFromItem;
			} else if (!branchName.equals(branchNameFromItem)) {
				// TODO perhaps we should add a warning somewhere here, because we might now have data in two
				// branches and can't determine the right one
				LOGGER.warn(
						"This TFS change-set has multiple branch names: " + branchName + " and " + branchNameFromItem
								+ ". " + "Change-Set ID: " + tfsCommit.getChangesetId() + ". Using default branch");
				// As soon as a second, different branch is found, the remaining changes are not
				// checked.
				return tfsConnectorDescriptor.getDefaultBranchName();
			}
		}

		// Reached when no changed item matched any branch, including when the changeset has no
		// changes.
		if (StringUtils.isEmpty(branchName)) {
			return tfsConnectorDescriptor.getDefaultBranchName();
		}
		return branchName;
	}

	private Optional<String> getBranchNameFromItem(Set<String> branches, TfvcItemDto item) {
		// For example, with pathSuffix "$/P" and item path "$/P/dev/a.cs", the remainder is
		// "dev/a.cs".
		String itemParentFolderPath = StringUtils.stripPrefix(item.getPath(),
				pathSuffix + UniformPathUtils.SEPARATOR);

		for (String branch : branches) {
			// A plain prefix test, so with overlapping names the first branch in the set's
			// iteration order wins, and "dev" also matches "devX/a.cs".
			if (itemParentFolderPath.startsWith(branch)) {
				return Optional.of(branch);
			}
		}
		return Optional.empty();
	}
}
