/*
 * Turns a configured list of source and target branch pairs into open merge requests backed by a
 * local Git repository. The position of each pair in the list serves as the merge request id. Each
 * request is rebuilt on demand from the current tip of its source branch, so nothing is cached
 * between calls. The bulk listing and the single lookup both go through the same per-index
 * builder, and the private adapter record exposes the resulting MergeRequest fields to the base
 * class.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestBuildPipelineInfo;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUser;
import com.melnevo.index.repository.git.GitUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/**
 * A provider for artificial merge requests used for testing purposes. It creates one open merge request per
 * configured pair of source and target branch of an existing local Git repository.
 */
public class ArtificialMergeRequestProvider
		extends MergeRequestProvider<MergeRequest, MergeRequestBuildJob> {

	private final Repository repository;

	private final PairList<String, String> branchNamesForMergeRequests;

	private final String repositoryName;

	/**
	 * Fixed instant used as both the creation and the update time, so repeated builds of the same
	 * request carry identical time values.
	 */
	private static final Long CREATED_AT = Instant.parse("2002-02-02T02:02:02Z").toEpochMilli();

	public ArtificialMergeRequestProvider(String repositoryName, String repositoryUri,
										  PairList<String, String> branchNamesForMergeRequests)
			throws URISyntaxException, RepositoryException, IOException {
		super(null, null);
		this.repositoryName = repositoryName;
		// The constructor throws if the URI does not lead to an existing local repository, so a
		// provider never exists without one.
		this.repository = GitUtils.getExistingLocalRepository(UrlUtils.parseUri(repositoryUri));
		this.branchNamesForMergeRequests = new PairList<>(branchNamesForMergeRequests);
	}

	private List<MergeRequest> createArtificialMergeRequests() throws IOException {
		List<MergeRequest> mergeRequests = new ArrayList<>();
		// Pairs whose source branch cannot be resolved are skipped, so the ids in the result can
		// have gaps: with pairs (feature/a, main), (missing, main) and (feature/b, main), the list
		// holds ids 0 and 2.
		for (int i = 0; i < this.branchNamesForMergeRequests.size(); i++) {
			createMergeRequestForListItem(i).ifPresent(mergeRequests::add);
		}
		return mergeRequests;
	}

	private Optional<MergeRequest> createMergeRequestForListItem(int i) {
		// Both names are trimmed, so configured entries with surrounding whitespace still resolve.
		return createArtificialMergeRequest((long) i, this.branchNamesForMergeRequests.getFirst(i).trim(),
				this.branchNamesForMergeRequests.getSecond(i).trim());
	}

	@Override
	public @Nullable MergeRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		// Ids map directly to list positions: with two configured pairs, id 1 returns the second
		// pair's request and id 2 returns null.
		if (id >= this.branchNamesForMergeRequests.size()) {
			return null;
		}
		// A pair whose source branch no longer resolves also yields null rather than an exception.
		return createMergeRequestForListItem((int) id).orElse(null);
	}

	@Override
	protected List<MergeRequest> getPlatformMergeRequests() throws ServiceCallException {
		try {
			return createArtificialMergeRequests();
		} catch (IOException e) {
			throw new ServiceCallException("Error creating artificial merge requests", e);
		}
	}

	private Optional<MergeRequest> createArtificialMergeRequest(long id, String sourceBranch, String targetBranch) {
		Ref branchRef;
		try {
			// findRef resolves a short branch name against the repository's refs; a read error is
			// treated like a missing branch.
			branchRef = this.repository.findRef(sourceBranch);
		} catch (IOException e) {
			return Optional.empty();
		}
		if (branchRef == null) {
			return Optional.empty();
		}
		// Refs that do not map to a branch name produce no merge request.
		String sourceBranchName = GitUtils.getBranchNameFromRef(branchRef).orElse(null);
		if (sourceBranchName == null) {
			return Optional.empty();
		}

		MergeRequestIdentifier identifier = new MergeRequestIdentifier(this.repositoryName, id);
		// The source head is the hex id of the commit the source branch points to now. The target
		// branch is passed on as configured, without checking that it exists.
		return Optional.of(new MergeRequest(identifier, EMergeRequestStatus.OPEN,
				"Request to merge " + sourceBranchName + " into " + targetBranch, sourceBranchName,
				branchRef.getObjectId().getName(), targetBranch, "https://artificial-merge-requests.example", CREATED_AT, CREATED_AT,
				new MergeRequestUser(), CollectionUtils.emptyList(), CollectionUtils.emptyList(),
				new MergeRequestBuildPipelineInfo(false, CollectionUtils.emptyList())));
	}

	@Override
	protected IMergeRequestAdapter createMergeRequestAdapter(MergeRequest mergeRequest) {
		return new ArtificialMergeRequestAdapter(mergeRequest);
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(@NonNull MergeRequest mergeRequest) {
		// cross repository merge requests are not supported
		return false;
	}

	@Override
	public String getRepositoryName() {
		return this.repositoryName;
	}

	/**
	 * Maps the adapter getters onto the MergeRequest fields; the commit it reports is the source
	 * head.
	 */
	private record ArtificialMergeRequestAdapter(MergeRequest mergeRequest) implements IMergeRequestAdapter {

		@Override
		public MergeRequestIdentifier getIdentifier() {
			return mergeRequest.identifier;
		}

		@Override
		public EMergeRequestStatus getStatus() {
			return mergeRequest.status;
		}

		@Override
		public String getTitle() {
			return mergeRequest.title;
		}

		@Override
		public String getSourceBranch() {
			return mergeRequest.sourceBranch;
		}

		@Override
		public String getCommit() {
			return mergeRequest.sourceHead;
		}

		@Override
		public String getTargetBranch() {
			return mergeRequest.targetBranch;
		}

		@Override
		public String getUrl() {
			return mergeRequest.url;
		}

		@Override
		public Long getCreatedAt() {
			return mergeRequest.createdAt;
		}

		@Override
		public Long getUpdatedAt() {
			return mergeRequest.updatedAt;
		}
	}
}
