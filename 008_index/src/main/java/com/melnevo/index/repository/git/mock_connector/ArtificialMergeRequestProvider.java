/*
 * Turns configured pairs of source and target branch names into open merge requests for an
 * existing local Git repository, so merge request analysis can run without a hosting platform. The
 * position of a pair in the list is the id of its merge request. getAllOpenPlatformMergeRequests
 * walks every position, while getPlatformMergeRequest rebuilds one. Both go through
 * createArtificialMergeRequest, which resolves the source branch to its head commit and fills in
 * the fixed author, assignees, reviewers, timestamps and URL. Pairs whose source ref cannot be
 * read, does not exist or is not a branch are dropped without error. The nested records adapt
 * merge requests and build jobs to the interfaces the base class consumes.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.EMergeRequestBuildStatus;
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

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.GitRefUtils;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Provider for creating artificial merge requests from branch specifications. Intended for testing and simulation
 * scenarios where merge requests need to be created without an actual code hosting platform provider. Creates merge
 * requests by resolving branch names to commit references and setting appropriate metadata including dummy author,
 * assignees, and reviewers.
 */
public class ArtificialMergeRequestProvider
		extends MergeRequestProvider<MergeRequest, MergeRequestBuildJob> {

	/**
	 * Opened once in the constructor and queried on every build, so each call sees the current
	 * head of each source branch.
	 */
	private final Repository repository;
	/**
	 * A pair's index is the id of the merge request built from it, so reordering or inserting
	 * pairs changes which merge request an id refers to.
	 */
	private final PairList<String, String> branchNamesForMergeRequests;
	private final String repositoryPath;
	/**
	 * Used as both the created and the updated timestamp of every artificial merge request.
	 */
	private static final Long CREATED_AT = Instant.parse("2002-02-02T02:02:02Z").toEpochMilli();
	/**
	 * Author set on every artificial merge request this provider builds.
	 */
	public static final MergeRequestUser AUTHOR = new MergeRequestUser("alice.mock@example.com", "alice-mock",
			"Alice Mock");
	/**
	 * The same assignee list is shared by every artificial merge request.
	 */
	private static final List<MergeRequestUser> ASSIGNEES = List.of(
			new MergeRequestUser("bob.tester@example.com", "bob-tester", "Bob Tester")
	);
	/**
	 * The same two reviewers are shared by every artificial merge request.
	 */
	private static final List<MergeRequestUser> REVIEWERS = List.of(
			new MergeRequestUser("carol.sample@example.com", "carol-sample", "Carol Sample"),
			new MergeRequestUser("dan.example@example.com", "dan-example", "Dan Example")
	);

	/** Constructor. */
	public ArtificialMergeRequestProvider(String repositoryPath, String repositoryUri,
										  PairList<String, String> branchNamesForMergeRequests, List<String> buildJobsForMergeRequests,
										  IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport)
			throws URISyntaxException, RepositoryException, IOException {
		// Build jobs come from an ArtificialMergeRequestBuildJobHandler built from the configured
		// job names and the build include/exclude patterns.
		super(null, new ArtificialMergeRequestBuildJobHandler(buildIncludeExcludeRegexSupport, buildJobsForMergeRequests));
		this.repositoryPath = repositoryPath;
		// A bad URI or a missing repository makes construction fail, so an existing provider
		// always has an open repository.
		this.repository = GitUtils.getExistingLocalRepository(UrlUtils.parseUri(repositoryUri));
		this.branchNamesForMergeRequests = new PairList<>(branchNamesForMergeRequests);
	}

	private List<MergeRequest> createArtificialMergeRequests() throws IOException {
		List<MergeRequest> mergeRequests = new ArrayList<>();
		// Each index yields at most one merge request with that index as id, so skipped pairs
		// leave gaps: with three pairs where pair 1 names an unknown branch, the result holds ids
		// 0 and 2.
		for (int i = 0; i < branchNamesForMergeRequests.size(); i++) {
			createMergeRequestForListItem(i).ifPresent(mergeRequests::add);
		}
		return mergeRequests;
	}

	private Optional<MergeRequest> createMergeRequestForListItem(int i) {
		// Both names are trimmed before lookup, so a configured " main " resolves the same as
		// "main".
		return createArtificialMergeRequest(i, branchNamesForMergeRequests.getFirst(i).trim(), branchNamesForMergeRequests.getSecond(i).trim());
	}

	@Override
	public @Nullable MergeRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		// With two pairs, id 2 or higher has no pair and returns null; an id whose pair does not
		// resolve also ends as null through orElse.
		if (id >= branchNamesForMergeRequests.size()) {
			return null;
		}
		return createMergeRequestForListItem((int) id).orElse(null);
	}

	/**
	 * Exposes a build job's name and status to the base class.
	 */
	private record ArtificialMergeRequestBuildJobAdapter(
			MergeRequestBuildJob buildJob) implements IMergeRequestBuildJobAdapter {

		@Override
		public @NonNull String getName() {
			return buildJob.name();
		}

		@Override
		public EMergeRequestBuildStatus getStatus() {
			return buildJob.status();
		}

	}

	@Override
	protected IMergeRequestBuildJobAdapter createMergeRequestBuildJobAdapter(MergeRequestBuildJob buildJob) {
		return new ArtificialMergeRequestBuildJobAdapter(buildJob);
	}

	@Override
	protected List<MergeRequest> getAllOpenPlatformMergeRequests() throws ServiceCallException {
		try {
			return createArtificialMergeRequests();
		} catch (IOException e) {
			// Wraps any IOException in ServiceCallException, the checked exception the base class
			// declares.
			throw new ServiceCallException("Error creating artificial merge requests", e);
		}
	}

	private Optional<MergeRequest> createArtificialMergeRequest(long id, String sourceBranch, String targetBranch) {
		Ref branchRef;
		try {
			// JGit's findRef also tries the standard ref prefixes, so a short name such as main
			// can match refs/heads/main.
			branchRef = repository.findRef(sourceBranch);
		} catch (IOException e) {
			// A read failure is treated like a missing branch, so one broken pair does not stop
			// the others from being built.
			return Optional.empty();
		}
		if (branchRef == null)  {
			return Optional.empty();
		}
		// Only refs from which GitRefUtils extracts a branch name are kept; any other ref drops
		// the pair.
		String sourceBranchName = GitRefUtils.getBranchNameFromRef(branchRef.getName()).orElse(null);
		if (sourceBranchName == null) {
			return Optional.empty();
		}

		MergeRequestIdentifier identifier = new MergeRequestIdentifier(repositoryPath, id);
		// The commit is the hex id of the source ref's object. The target branch is taken as
		// written and not looked up, so it need not exist in the repository.
		return Optional.of(new MergeRequest(identifier, EMergeRequestStatus.OPEN,
				"Request to merge " + sourceBranchName + " into " + targetBranch, sourceBranchName,
				branchRef.getObjectId().getName(), targetBranch, "https://merge-requests.example", CREATED_AT, CREATED_AT,
				AUTHOR, ASSIGNEES, REVIEWERS,
				MergeRequestBuildPipelineInfo.empty()));
	}

	/**
	 * Maps MergeRequest fields one to one onto the adapter interface; getCommit returns
	 * sourceHead.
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

		@Override
		public MergeRequestUser getAuthor() {
			return mergeRequest.author;
		}

		@Override
		public List<MergeRequestUser> getReviewers() {
			return mergeRequest.reviewers;
		}

		@Override
		public List<MergeRequestUser> getAssignees() {
			return mergeRequest.assignees;
		}

	}

	@Override
	protected IMergeRequestAdapter createMergeRequestAdapter(MergeRequest mergeRequest) {
		return new ArtificialMergeRequestAdapter(mergeRequest);
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(@NonNull MergeRequest mergeRequest) {
		// Every artificial merge request comes from the single configured repository.
		return false;
	}

	@Override
	public String getRepositoryPath() {
		return repositoryPath;
	}

}
