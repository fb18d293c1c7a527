/*
 * Static helpers for merge request analysis. They narrow a merge base's relevant commits to those
 * whose log entries pass `ExternalUploadUtils::isCodeCommit`, then resolve those commits to
 * repository log file entries or affected code files. They wrap remote service calls in
 * interaction logging and turn every `Throwable` into a `ServiceCallException`. They decide
 * whether a merge request's source head is a processed commit on the expected branch, and whether
 * that branch is in live analysis. They also match connectors by repository name or identifier,
 * and keep the cross-repository source branches index in step when merge requests are updated,
 * deleted or found no longer open. No mutable state is shared; only the logger is static.
 */
package com.melnevo.index.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.log.interaction.InteractionLogMessage;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.findings.calculation.AffectedFilesUtils;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Various helper methods for merge requests
 */
public class MergeRequestUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Both prefixes are joined with the same `reason`, so the info line written before a call and
	 * any error line written after it end in the same text and can be matched in the interaction
	 * log.
	 */
	private static final String INFO_LOG_CALL_MESSAGE = "Performing call to ";
	private static final String ERROR_DURING_LOG_CALL_MESSAGE = "Could not perform call to ";

	public static List<RepositoryLogFileEntry> determineRepositoryLogFileEntriesInMergeRequest(
			RepositoryLogIndex repositoryLogIndex, RepositoryLogFileIndex repositoryLogFileIndex,
			MergeBaseInfo mergeBaseInfo) throws StorageException {
		// The commit list is passed to the file index even when it is empty; unlike
		// `getMergeRequestAffectedCodeFiles`, nothing short-circuits here.
		List<CommitDescriptor> relevantCommits = determineRelevantCommitsInMergeRequest(repositoryLogIndex,
				mergeBaseInfo);
		return repositoryLogFileIndex.getEntriesByCommits(relevantCommits);
	}

	/** Determines the {@link CommitDescriptor}s that could have affected the merge request. */
	public static @NonNull List<CommitDescriptor> determineRelevantCommitsInMergeRequest(
			RepositoryLogIndex repositoryLogIndex, MergeBaseInfo mergeBaseInfo) throws StorageException {
		// Starts from every commit the merge base calls relevant, then keeps only those backed by
		// a code commit.
		List<CommitDescriptor> relevantCommits = mergeBaseInfo.getRelevantCommits();
		List<RepositoryLogEntryAggregate> logEntries = repositoryLogIndex.getEntries(relevantCommits);
		// Null log entries are skipped, so a commit with no log entry drops out. An entry survives
		// only if one of its repository identifiers passes `isCodeCommit`, and the commit is then
		// taken from the entry itself. For example, with three relevant commits, one lacking a log
		// entry and one whose identifiers all fail `isCodeCommit`, one commit is returned.
		relevantCommits = logEntries.stream().filter(Objects::nonNull)
				.filter(log -> log.containsRepositoryIdentifier(ExternalUploadUtils::isCodeCommit))
				.map(CommitAssociatedObjectBase::getCommit).collect(Collectors.toList());

		return relevantCommits;
	}

	/**
	 * Performs the {@code serviceCallCallback} call, which returns a value, while wrapping the call in an info log
	 * statement with the string "Performing call to " + {@code reason}. If a {@link Throwable} is thrown during the execution of
	 * {@code serviceCallCallback}, this {@link Throwable} is logged and rethrown, wrapped in a
	 * {@link ServiceCallException} if it is not one already.
	 */
	public static <T> T performServiceCallWithLogging(
			String reason, String targetUri, String targetId, SupplierWithException<T, Exception> serviceCallCallback
	) throws ServiceCallException {
		// The info line is written before the callback runs, so it appears even when the call
		// hangs or fails.
		LOGGER.info(LoggingUtils.INTERACTION, new InteractionLogMessage(
				INFO_LOG_CALL_MESSAGE + reason, targetUri, targetId));
		// Catching `Throwable` rather than `Exception` means errors thrown by the callback are
		// also logged and wrapped in a `ServiceCallException`.
		try {
			return serviceCallCallback.get();
		} catch (Throwable e) {
			LOGGER.error(LoggingUtils.INTERACTION,
					new InteractionLogMessage(ERROR_DURING_LOG_CALL_MESSAGE + reason + ": " + e, targetUri,
							targetId), e);
			// The original throwable is attached to the error log and kept in (or is) the thrown
			// exception, so its stack trace is not lost.
			throw asServiceCallException(e);
		}
	}

	/**
	 * Performs the {@code serviceCallCallback} call, wrapping the call in an info log statement with the string
	 * "Performing call to " + {@code reason}. If a {@link Throwable} is thrown during the execution of
	 * {@code serviceCallCallback}, this {@link Throwable} is logged and rethrown, wrapped in a
	 * {@link ServiceCallException} if it is not one already.
	 */
	public static void performServiceCallWithLogging(
			String reason, String targetUri, String targetId, RunnableWithException<Exception> serviceCallCallback
	) throws ServiceCallException {
		// Same logging and wrapping as the value-returning variant, but for callbacks with no
		// result.
		LOGGER.info(LoggingUtils.INTERACTION, new InteractionLogMessage(
				INFO_LOG_CALL_MESSAGE + reason, targetUri, targetId));
		try {
			serviceCallCallback.run();
		} catch (Throwable e) {
			LOGGER.error(LoggingUtils.INTERACTION,
					new InteractionLogMessage(ERROR_DURING_LOG_CALL_MESSAGE + reason + ": " + e, targetUri,
							targetId), e);
			throw asServiceCallException(e);
		}
	}

	/**
	 * An existing `ServiceCallException` is returned as the same instance, so callers never get
	 * one nested inside another; any other throwable becomes the cause of a new one.
	 */
	private static ServiceCallException asServiceCallException(Throwable throwable) {
		if (throwable instanceof ServiceCallException e) {
			return e;
		}
		return new ServiceCallException(throwable);
	}

	/**
	 * Delegates to {@link #performServiceCallWithLogging(String, String, String, SupplierWithException)}
	 */
	public static <T> T performServiceCallWithLogging(
			String reason, String targetUri, long targetId, SupplierWithException<T, Exception> serviceCallCallback
	) throws ServiceCallException {
		// The numeric id is logged in decimal form, e.g. 42 becomes "42", then the string variant
		// does the work.
		return performServiceCallWithLogging(reason, targetUri, Long.toString(targetId), serviceCallCallback);
	}

	/**
	 * Delegates to {@link #performServiceCallWithLogging(String, String, String, RunnableWithException)}
	 */
	public static void performServiceCallWithLogging(
			String reason, String targetUri, long targetId, RunnableWithException<Exception> serviceCallCallback
	) throws ServiceCallException {
		performServiceCallWithLogging(reason, targetUri, Long.toString(targetId), serviceCallCallback);
	}

	/** Retrieves the source commit (head) if the merge request is live. */
	public static Optional<CommitDescriptor> retrieveMergeRequestHeadCommitIfLive(
			MergeRequest mergeRequest, RepositoryRevisionIndex repositoryRevisionIndex,
			BranchAnalysisStateIndex branchAnalysisStateIndex,
			@Nullable CrossRepositoryMergeRequestSourceBranch crossRepositorySourceBranch
	) throws StorageException {
		// Looks up the first processed commit for the merge request's source head; if that head
		// has not been processed yet, the merge request is not treated as live.
		Optional<CommitDescriptor> commit = repositoryRevisionIndex.getFirstProcessedCommit(mergeRequest.sourceHead);
		if (commit.isEmpty()) {
			LOGGER.debug("No processed commit found for merge request {}. ", mergeRequest.identifier);
			return Optional.empty();
		}
		CommitDescriptor commitDescriptor = commit.get();
		// The processed commit must sit on the branch the merge request names, or on its
		// cross-repository local branch; otherwise the head belongs to another branch and is
		// ignored.
		if (!isCommitOnCorrectBranch(mergeRequest, crossRepositorySourceBranch, commitDescriptor)) {
			LOGGER.debug("Commit {} is not on the correct branch for merge request {}", commitDescriptor,
					mergeRequest.identifier);
			return Optional.empty();
		}

		// The analysis state is read for the commit's branch, not for the merge request's
		// `sourceBranch` field; the two are equal here only when no cross-repository branch is
		// given.
		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(commitDescriptor.getBranchName());
		if (analysisState == null) {
			// A missing analysis state is logged as an error, but the result is the same as for a
			// non-live branch: empty.
			LogManager.getLogger().error("Analysis state is null for " + commit + ". Skipping further processing of " +
					"merge request: " + mergeRequest.getId() + ".");
			return Optional.empty();
		}

		// Only `LIVE_ANALYSIS` passes; every other state returns empty.
		if (analysisState.getState() != EAnalysisState.LIVE_ANALYSIS) {
			LOGGER.debug("Analysis state of source branch {} of merge request {} is not LIVE (is: {}).",
					commitDescriptor.getBranchName(), mergeRequest.identifier, analysisState.getState());
			return Optional.empty();
		}
		// The same `Optional` found in the first lookup is returned, so the head commit is only
		// resolved once.
		return commit;
	}

	/**
	 * When a cross-repository source branch is given, the commit's branch is compared with its
	 * local branch name instead of the merge request's `sourceBranch`. Both comparisons are
	 * case-sensitive, unlike connector matching.
	 */
	private static boolean isCommitOnCorrectBranch(
			MergeRequest mergeRequest,
			@Nullable CrossRepositoryMergeRequestSourceBranch crossRepositorySourceBranch,
			CommitDescriptor commitDescriptor
	) {
		if (crossRepositorySourceBranch != null) {
			return commitDescriptor.getBranchName().equals(crossRepositorySourceBranch.localBranchName());
		} else {
			return commitDescriptor.getBranchName().equals(mergeRequest.sourceBranch);
		}
	}


	/** Retrieve matching connector identifiers from the
	 * {@link ProjectConfiguration} identified by {@code projectStorageSystem} */
	public static List<String> getMatchingConnectorIdentifiersFromProject(
			ProjectStorageSystem projectStorageSystem, MergeRequestIdentifier mergeRequestIdentifier
	) throws StorageException {
		// The identifier's `repositoryName` is matched against both the repository name and the
		// repository identifier options of each connector.
		String mergeRequestRepositoryIdentOrName = mergeRequestIdentifier.repositoryName;
		return getMatchingConnectorIdentifiersForRepositoryIdOrName(
				projectStorageSystem, mergeRequestRepositoryIdentOrName
		);
	}

	private static @NonNull List<String> getMatchingConnectorIdentifiersForRepositoryIdOrName(
			ProjectStorageSystem projectStorageSystem, String mergeRequestRepositoryIdentOrName
	) throws StorageException {
		// Returns the identifiers of all matching connectors in configuration order, or an empty
		// list when none match; several connectors may share a repository.
		return ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem, false).getConnectors().stream()
				.filter(connector -> connectorHasRepositoryNameOrId(connector, mergeRequestRepositoryIdentOrName))
				.map(ConnectorConfiguration::getIdentifier)
				.toList();
	}

	public static Optional<ConnectorConfiguration> guessConnectorFromProject(
			ProjectStorageSystem projectStorageSystem, String repositoryName
	) throws StorageException {
		// Same as the three-argument variant with no extra filters, so the first connector
		// matching the repository name or id wins.
		return guessConnectorFromProject(projectStorageSystem, repositoryName, Collections.emptyList());
	}

	public static Optional<ConnectorConfiguration> guessConnectorFromProject(
			ProjectStorageSystem projectStorageSystem, String repositoryNameOrId, List<Predicate<ConnectorConfiguration>> additionalFilters
	) throws StorageException {
		try {
			// The extra filters are folded into one predicate starting from always-true, so an
			// empty filter list accepts every connector that matches the repository. `findFirst`
			// returns the earliest match in configuration order.
			return ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem, false).getConnectors()
					.stream()
					.filter(connector -> connectorHasRepositoryNameOrId(connector, repositoryNameOrId))
					.filter(additionalFilters.stream().reduce(connector -> true, Predicate::and)).findFirst();
		} catch (StorageException e) {
			// The storage failure is rethrown with the repository name added, keeping the original
			// as the cause.
			throw new StorageException(
					"Error while opening indexes to get connector for repository name '" + repositoryNameOrId + "'.", e
			);
		}
	}

	private static boolean connectorHasRepositoryNameOrId(ConnectorConfiguration connector, String repositoryNameOrId) {
		// Both comparisons ignore case, e.g. "MyRepo" matches an option value "myrepo". A
		// connector lacking an option cannot match through it, because `equalsIgnoreCase` returns
		// false for null.
		return repositoryNameOrId.equalsIgnoreCase(connector.getOptionValue("Repository name"))
				|| repositoryNameOrId.equalsIgnoreCase(connector.getOptionValue("Repository identifier"));
	}

	/**
	 * Tries to delete the given merge request from both the MergeRequestIndex and the CrossRepositoryMergeRequestSourceBranchesIndex.
	 */
	static <PROVIDER extends MergeRequestProvider<PLATFORM_SPECIFIC_MERGE_REQUEST, ?>,
			PLATFORM_SPECIFIC_MERGE_REQUEST> void deleteMergeRequest(
			@NonNull MergeRequestIdentifier mergeRequestIdentifier,
			@Nullable PLATFORM_SPECIFIC_MERGE_REQUEST platformMergeRequest, @NonNull PROVIDER provider,
			@NonNull MergeRequestIndex mergeRequestIndex,
			@NonNull CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryMergeRequestSourceBranchesIndex
	) throws StorageException {
		// The merge request is removed from its index first; its cross-repository source branch,
		// if the provider reports one for `platformMergeRequest` (passed on unchanged, even when
		// null), is then marked inactive rather than deleted.
		mergeRequestIndex.removeMergeRequest(mergeRequestIdentifier);
		Optional<CrossRepositoryMergeRequestSourceBranch> crossRepositorySourceBranch =
				provider.getCrossRepositorySourceBranch(platformMergeRequest);
		if (crossRepositorySourceBranch.isPresent()) {
			crossRepositoryMergeRequestSourceBranchesIndex.storeInactive(crossRepositorySourceBranch.get());
		}

	}

	/**
	 * Replaces the existing merge request with the updated version and updates the CrossRepositoryMergeRequestSourceBranchesIndex.
	 */
	static <PROVIDER extends MergeRequestProvider<PLATFORM_SPECIFIC_MERGE_REQUEST, ?>, PLATFORM_SPECIFIC_MERGE_REQUEST> @NonNull UpdateMergeRequestResult updateMergeRequest(
			@NonNull MergeRequest mergeRequest,
			@Nullable PLATFORM_SPECIFIC_MERGE_REQUEST platformMergeRequest,
			@NonNull PROVIDER provider,
			@NonNull MergeRequestIndex mergeRequestIndex,
			CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryMergeRequestSourceBranchesIndex
	) throws StorageException {
		// The index's answer to re-association becomes the `mergeRequestNeedsUpdate` flag of the
		// result.
		boolean mergeRequestNeedsUpdate = mergeRequestIndex.reAssociateMergeRequest(mergeRequest);
		boolean crossRepositorySourceBranchWasUpdated = false;
		Optional<CrossRepositoryMergeRequestSourceBranch> sourceBranch =
				provider.getCrossRepositorySourceBranch(platformMergeRequest);
		if (sourceBranch.isPresent()) {
			// An open merge request keeps its cross-repository branch active, and only then can
			// the second flag become true. Any other status stores the branch as inactive and
			// leaves the flag false.
			if (mergeRequest.status == EMergeRequestStatus.OPEN) {
				crossRepositorySourceBranchWasUpdated =
						crossRepositoryMergeRequestSourceBranchesIndex.updateActive(sourceBranch.get());
			} else {
				crossRepositoryMergeRequestSourceBranchesIndex.storeInactive(sourceBranch.get());
			}
		}
		// Returning both flags lets the caller tell a changed merge request apart from a changed
		// cross-repository source branch.
		return new UpdateMergeRequestResult(mergeRequestNeedsUpdate, crossRepositorySourceBranchWasUpdated);
	}

	/**
	 * Updates the CrossRepositoryMergeRequestSourceBranchesIndex to reflect the merge requests from platformMergeRequests, i.e. the ones that are open on the forge
	 */
	static <PROVIDER extends MergeRequestProvider<PLATFORM_SPECIFIC_MERGE_REQUEST, ?>,
			PLATFORM_SPECIFIC_MERGE_REQUEST> void updateCrossRepositorySourceBranchesForInactiveMergeRequests(
			@NonNull CrossRepositoryMergeRequestSourceBranchesIndex index,
			@NonNull PROVIDER provider,
			@NonNull List<PLATFORM_SPECIFIC_MERGE_REQUEST> platformMergeRequests
	) throws StorageException, ServiceCallException {
		// Collect all currently active source branches
		List<CrossRepositoryMergeRequestSourceBranch> oldActiveBranches = index.readAllActiveBranches();

		// Used to determine the newly created cross repository source branches
		List<PLATFORM_SPECIFIC_MERGE_REQUEST> openPlatformMergeRequests =
				IStreamWithException.wrap(platformMergeRequests.stream(), ServiceCallException.class)
						.filter(mr -> provider.convertToMergeRequest(mr).status == EMergeRequestStatus.OPEN)
						.collect(Collectors.toList());

		// Only merge requests whose converted status is `OPEN` contribute, and conversion may
		// throw `ServiceCallException`, which is why the wrapped stream is used. Merge requests
		// without a cross-repository source branch drop out through `Optional::stream`.
		List<CrossRepositoryMergeRequestSourceBranch> newActiveBranches =
				CollectionUtils.mapWithException(openPlatformMergeRequests, provider::getCrossRepositorySourceBranch)
						.stream()
						.flatMap(Optional::stream).toList();
		// The old branches are inactive, the new ones are active
		List<CrossRepositoryMergeRequestSourceBranch> inactiveBranches =
				CollectionUtils.differenceSet(oldActiveBranches, newActiveBranches).stream()
						.toList();
		// Branches that were active before but belong to no open merge request in
		// `platformMergeRequests` are stored as inactive. Newly seen branches are not stored as
		// active here.
		index.storeInactive(inactiveBranches);
	}

	/** Computes a list of files touched in this merge request . */
	public static List<TokenElementChurnWithOriginInfo> getMergeRequestAffectedCodeFiles(MergeBaseInfo mergeBase,
			RepositoryLogIndex repositoryLogIndex, ProjectStorageSystem projectStorageSystem) throws StorageException {
		// With no relevant code commits the result is an empty list, and `AffectedFilesUtils` is
		// not called.
		List<CommitDescriptor> relevantCommits = determineRelevantCommitsInMergeRequest(repositoryLogIndex, mergeBase);
		if (relevantCommits.isEmpty()) {
			return Collections.emptyList();
		}
		return AffectedFilesUtils.getAffectedCodeFiles(projectStorageSystem, relevantCommits);
	}

	/**
	 * Result of `updateMergeRequest`: whether the merge request index reported a change, and
	 * whether an active cross-repository source branch was updated.
	 */
	record UpdateMergeRequestResult(
			boolean mergeRequestNeedsUpdate, boolean crossRepositorySourceBranchWasUpdated
	) {
	}
}
