package com.melnevo.index.repository.git.github.index;

import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An index that stores webhook payloads which include some information about a pull request, check runs, or commit
 * statuses.
 * <p>
 * The data is not purged when data is read from it.
 */
@Index(name = "github-webhook-payloads",
		options = {
				EStorageOption.NO_ROLLBACK,
				EStorageOption.COMPRESSED
		}, valueClasses = { byte[].class })
public class GitHubWebhookPayloadIndex implements IProjectIndex {

	private final ValueIndex<GitHubPullRequest> mergeRequestDelegateIndex;
	private final ValueIndex<HashSet<CheckRun>> checkRunDelegateIndex;
	private final ValueIndex<HashSet<GitHubCommitStatus>> commitStatusDelegateIndex;

	private static final String MERGE_REQUESTS_PREFIX = "mr";
	private static final String CHECK_RUNS_PREFIX = "cr";
	private static final String COMMIT_STATUS_PREFIX = "cs";

	/**
	 * Creates 3 different {@link ValueIndex} instances for different data types:
	 * <ul>
	 *     <li>pull request payloads</li>
	 *     <li>check run payloads</li>
	 *     <li>commit status payloads</li>
	 * </ul>
	 * Each of them is stored in its own partition of the store, prefixed with {@code mr}, {@code cr} and {@code cs}
	 * respectively.
	 */
	public GitHubWebhookPayloadIndex(IStore store) {
		// Each delegate writes into its own prefixed partition of the same store, so equal keys in
		// different delegates cannot collide.
		mergeRequestDelegateIndex = ValueIndex.forSerializable(
				new DelegatingPartitionStore(store, MERGE_REQUESTS_PREFIX));
		checkRunDelegateIndex = ValueIndex.forSerializable(
				new DelegatingPartitionStore(store, CHECK_RUNS_PREFIX));
		commitStatusDelegateIndex = ValueIndex.forSerializable(
				new DelegatingPartitionStore(store, COMMIT_STATUS_PREFIX));
	}

	/**
	 * Adds a {@link GitHubPullRequest} payload to the index.
	 */
	public void addPullRequestFromPayload(MergeRequestIdentifier identifier, GitHubPullRequest pullRequest)
			throws StorageException {
		mergeRequestDelegateIndex.setValue(createMergeRequestKey(identifier), pullRequest);
	}

	/**
	 * Adds a list of {@link GitHubPullRequest} payloads to the index.
	 */
	public void addPullRequestsFromPayload(String repositoryName, List<GitHubPullRequest> pullRequests)
			throws StorageException {
		// Bulk write of all pull requests; a later pull request with the same number replaces an
		// earlier one under the same key.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		PairList<String, GitHubPullRequest> values = pullRequests.stream()
				.collect(PairList.toPairList(pr -> createMergeRequestKey(
						new MergeRequestIdentifier(repositoryName, pr.number())), Function.identity()));
		mergeRequestDelegateIndex.setValues(values);
	}

	/**
	 * Adds a {@link CheckRun} payload to the {@link #checkRunDelegateIndex}.
	 */
	public void addCheckRunFromPayload(String headCommitSha, CheckRun checkRun) throws StorageException {
		addCheckRunsToDelegateIndex(headCommitSha, List.of(checkRun));
	}

	/**
	 * Adds a list of {@link CheckRun} payloads to the {@link #checkRunDelegateIndex}.
	 */
	public void addCheckRunsFromPayload(String headCommitSha, List<CheckRun> checkRuns) throws StorageException {
		addCheckRunsToDelegateIndex(headCommitSha, checkRuns);
	}

	/**
	 * @see #addItemsToDelegateIndex
	 */
	private void addCheckRunsToDelegateIndex(String headCommitSha, List<CheckRun> items) throws StorageException {
		addItemsToDelegateIndex(headCommitSha, items, checkRunDelegateIndex,
				GitHubWebhookPayloadIndex::createCheckRunKey);
	}

	private static int createCheckRunKey(CheckRun checkRun) {
		// A check run is identified by name and head commit; a newer payload with the same pair
		// replaces the older one. Distinct runs whose hashes collide would also replace each
		// other.
		return Objects.hash(checkRun.name(), checkRun.headSha());
	}

	/**
	 * Adds a {@link GitHubCommitStatus} payload to the {@link #commitStatusDelegateIndex}.
	 */
	public void addCommitStatusFromPayload(String headCommitSha, GitHubCommitStatus commitStatus)
			throws StorageException {
		addCommitStatusesToDelegateIndex(headCommitSha, List.of(commitStatus));
	}

	/**
	 * Adds a list of {@link GitHubCommitStatus} payloads to the {@link #commitStatusDelegateIndex}.
	 */
	public void addCommitStatusesFromPayload(String headCommitSha, List<GitHubCommitStatus> commitStatus)
			throws StorageException {
		addCommitStatusesToDelegateIndex(headCommitSha, commitStatus);
	}

	/**
	 * @see #addItemsToDelegateIndex
	 */
	private void addCommitStatusesToDelegateIndex(String headCommitSha, List<GitHubCommitStatus> items)
			throws StorageException {
		addItemsToDelegateIndex(headCommitSha, items, commitStatusDelegateIndex,
				GitHubWebhookPayloadIndex::createCommitStatusKey);
	}

	private static int createCommitStatusKey(GitHubCommitStatus commitStatus) {
		// Commit statuses are unique per context only, so a later status for the same context
		// overwrites the earlier one.
		return Objects.hash(commitStatus.context());
	}

	/**
	 * Adds a list of items to the given delegate index. The list is seen as a set of unique items, so potentially
	 * existing entries in the delegate index will be overwritten or added if no entry with the same ID already exists.
	 */
	private static <T> void addItemsToDelegateIndex(String headCommitSha, List<T> items,
	                                                ValueIndex<HashSet<T>> delegateIndex,
	                                                Function<T, Integer> keyGenerator)
			throws StorageException {
		// Collect into a map keyed by the generated key, so that new items replace existing ones with the same key,
		// and store the values as a HashSet at the end.
		Set<T> existingValues = delegateIndex.getValue(headCommitSha);
		// A missing value is treated as an empty set so the merge below works for the first write
		// of a commit.
		if (existingValues == null) {
			existingValues = Collections.emptySet();
		}
		// toMap throws on duplicate keys; stored sets are built from map values, so they never
		// hold two items with the same key.
		Map<Integer, T> updatedValues = existingValues.stream().collect(Collectors.toMap(keyGenerator, Function.identity()));
		// New items are applied after existing ones, so they win; within the list, the last item
		// with a given key wins.
		items.forEach(item -> updatedValues.put(keyGenerator.apply(item), item));
		// Read, merge and write are not atomic; two concurrent writers for the same commit can
		// drop each other's items.
		delegateIndex.setValue(headCommitSha, new HashSet<>(updatedValues.values()));
	}

	/**
	 * Returns the {@link GitHubPullRequest} payload for the given identifier or null if none exists.
	 */
	public @Nullable GitHubPullRequest getPullRequest(MergeRequestIdentifier identifier) throws StorageException {
		return mergeRequestDelegateIndex.getValue(createMergeRequestKey(identifier));
	}

	/**
	 * Returns all {@link CheckRun} payloads for the given commit hash or an empty set if none exists.
	 */
	public @NonNull Set<CheckRun> getCheckRuns(String headCommitSha) throws StorageException {
		HashSet<CheckRun> checkRuns = checkRunDelegateIndex.getValue(headCommitSha);
		if (checkRuns == null) {
			return Collections.emptySet();
		}
		// A copy is returned so callers cannot change the deserialized value.
		return new HashSet<>(checkRuns);
	}

	/**
	 * Returns all {@link GitHubCommitStatus} payloads for the given commit hash or an empty set if none exists.
	 */
	public @NonNull Set<GitHubCommitStatus> getCommitStatuses(String headCommitSha) throws StorageException {
		HashSet<GitHubCommitStatus> commitStatuses = commitStatusDelegateIndex.getValue(headCommitSha);
		if (commitStatuses == null) {
			return Collections.emptySet();
		}
		return new HashSet<>(commitStatuses);
	}

	/**
	 * Creates the key for the merge request
	 */
	private static String createMergeRequestKey(MergeRequestIdentifier identifier) {
		// Repository path is sanitized before joining with "#" and the merge request number, e.g.
		// "repo#42".
		return MergeRequestIndex.sanitizeRepositoryName(identifier.repositoryPath()) + "#" + identifier.id();
	}

}
