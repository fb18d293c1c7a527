/*
 * Maps a TFS changeset number to a commit descriptor holding a branch name and a timestamp. It
 * fetches the changeset over the TFVC REST API. When branch analysis is enabled, it derives the
 * branch from the paths of the changed items. When branch analysis is disabled, no item matches,
 * or the changed items span several branches, the descriptor's default branch name is used. Lookup
 * failures are logged and reported as an empty result.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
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

public class TfsRevisionResolver implements IRevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * All settings are fixed at construction. pathSuffix is used both to list branches and as the
	 * prefix stripped from item paths.
	 */
	private final ExternalAccount credentials;
	private final TfsRepositoryConnectorDescriptor tfsConnectorDescriptor;
	private final boolean enableBranchAnalysis;
	private final String pathSuffix;
	private final List<String> branchLookupPaths;

	public TfsRevisionResolver(ExternalAccount credentials, TfsRepositoryConnectorDescriptor tfsConnectorDescriptor,
			boolean enableBranchAnalysis, String pathSuffix, List<String> branchLookupPaths) {
		this.credentials = credentials;
		this.tfsConnectorDescriptor = tfsConnectorDescriptor;
		this.enableBranchAnalysis = enableBranchAnalysis;
		this.pathSuffix = pathSuffix;
		this.branchLookupPaths = branchLookupPaths;
	}

	/**
	 * The revision is parsed as an integer changeset id. The timestamp is the changeset date in
	 * epoch milliseconds.
	 */
	@Override
	public Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) {
		try {
			TfsHttpConnection tfsHttpConnection = new TfsHttpConnection(credentials,
					HttpRequestRetryPolicy.SYSTEM_DEFAULT, LOGGER);
			IAzureDevOpsTfvcRestApi tfvcVersionControlClient = tfsHttpConnection.createAzureDevOpsTfvcRestClient();
			TfvcChangesetDto tfsCommit = tfvcVersionControlClient.getChangeset(Integer.parseInt(revision), 0);
			// A changeset the API returns as null gives an empty result.
			if (tfsCommit == null) {
				return Optional.empty();
			}
			return Optional.of(
					new CommitDescriptor(determineBranchName(tfvcVersionControlClient, tfsCommit),
							tfsCommit.getDate().getTime()));
		} catch (RepositoryException | ServiceCallException e) {
			LOGGER.warn("Could not resolve revision: {}", revision, e);
			return Optional.empty();
		}
	}

	/**
	 * Branches are listed under the path suffix, using lookup paths with commented lines filtered
	 * out. Each changed item is then matched to a branch. For example, items under "main" and
	 * "dev" in one changeset give the default branch, and items only under "dev" give "dev".
	 */
	private String determineBranchName(IAzureDevOpsTfvcRestApi tfvcVersionControlClient, TfvcChangesetDto tfsCommit)
			throws RepositoryException, ServiceCallException {
		if (!enableBranchAnalysis) {
			return tfsConnectorDescriptor.getDefaultBranchName();
		}
		Set<String> branches = TfsRepositoryUtils.listBranchesForPaths(tfvcVersionControlClient, pathSuffix,
				TfsRepositoryUtils.filterCommentedPaths(branchLookupPaths), new IncludeExcludeRegexSupport(), false);

		String branchName = null;
		List<TfvcChangeDto> changesForChangeset = tfvcVersionControlClient.getChangesForChangeset(
				tfsCommit.getChangesetId(), Integer.MAX_VALUE - 1).getChanges();
		for (TfvcChangeDto change : changesForChangeset) {
			Optional<String> optionalBranchNameFromItem = getBranchNameFromItem(branches, change.getItem());
			// Items outside every known branch are ignored and do not count as a conflict.
			if (optionalBranchNameFromItem.isEmpty()) {
				continue;
			}
			String branchNameFromItem = optionalBranchNameFromItem.get();

			if (StringUtils.isEmpty(branchName)) {
				branchName = branchNameFromItem;
			} else if (!branchName.equals(branchNameFromItem)) {
				LOGGER.warn(
						"This TFS change-set has multiple branch names: " + branchName + " and " + branchNameFromItem +
								". Change-Set ID: " + tfsCommit.getChangesetId() + ". Using default branch");
				return tfsConnectorDescriptor.getDefaultBranchName();
			}
		}
		// No item matched any branch, for instance when the changeset only touched paths outside
		// the branch folders.
		if (StringUtils.isEmpty(branchName)) {
			return tfsConnectorDescriptor.getDefaultBranchName();
		}
		return branchName;
	}

	/**
	 * Strips the path suffix plus separator from the item path, then returns the first branch in
	 * the set's iteration order that the remainder starts with. For example, with suffix "$/P",
	 * "$/P/main/a.cs" becomes "main/a.cs", which matches the branch "main".
	 */
	private Optional<String> getBranchNameFromItem(Set<String> branches, TfvcItemDto item) {
		String itemParentFolderPath = StringUtils.stripPrefix(item.getPath(), pathSuffix + UniformPathUtils.SEPARATOR);
		for (String branch : branches) {
			if (itemParentFolderPath.startsWith(branch)) {
				return Optional.of(branch);
			}
		}

		return Optional.empty();
	}
}
