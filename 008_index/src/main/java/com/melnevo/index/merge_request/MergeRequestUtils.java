/*
 * Static helpers that derive merge request data from a merge base and the repository indexes. Most
 * of them first narrow the merge base's relevant commits to those whose log entry carries a
 * code-upload connector identifier. Files, affected code files, linked issues and updated coverage
 * partitions are then derived from that narrowed list. Other helpers wrap remote service calls in
 * interaction logging that turns every failure into a ServiceCallException, and check whether a
 * merge request's head commit is on a live-analysed branch. Connectors are matched by comparing a
 * repository path or identifier, ignoring case, against two connector options.
 */
package com.melnevo.index.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.interaction.InteractionLogMessage;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.findings.calculation.AffectedFilesUtils;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.utils.ExternalUploadUtils;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Utility class providing several standardized ways of processing merge requests. */
public final class MergeRequestUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Prefixes for the interaction log messages: the start message is this plus the reason, and
	 * the failure message also gets ": " and the exception's string form appended.
	 */
	private static final String INFO_LOG_CALL_MESSAGE = "Performing call to ";
	private static final String ERROR_DURING_LOG_CALL_MESSAGE = "Could not perform call to ";

	/**
	 * Determines which concrete files were affected in the given merge request.
	 */
	public static List<RepositoryLogFileEntry> determineRepositoryLogFileEntriesInMergeRequest(
			RepositoryLogIndex repositoryLogIndex, RepositoryLogFileIndex repositoryLogFileIndex,
			MergeBaseInfo mergeBaseInfo) throws StorageException {
		// Files are looked up only for commits that carry a code upload, so commits in the merge
		// request without one contribute no entries.
		List<CommitDescriptor> relevantCommits = determineRelevantCommitsInMergeRequest(repositoryLogIndex,
				mergeBaseInfo);
		return repositoryLogFileIndex.getEntriesByCommits(relevantCommits);
	}

	/**
	 * Determines which commits are relevant to a merge request containing a code upload. We need to scan the entire
	 * list of commits in the merge request, since not all commits may have a code upload.
	 */
	public static @NonNull List<CommitDescriptor> determineRelevantCommitsInMergeRequest(
			RepositoryLogIndex repositoryLogIndex, MergeBaseInfo mergeBaseInfo) throws StorageException {
		List<CommitDescriptor> relevantCommits = mergeBaseInfo.getRelevantCommits();
		// Null entries in the returned list are dropped by the stream below, so such commits are
		// skipped rather than causing a failure; the order of the surviving commits follows the
		// merge base's list.
		List<RepositoryLogEntryAggregate> logEntries = repositoryLogIndex.getEntries(relevantCommits);
		return logEntries.stream().filter(Objects::nonNull)
				.filter(log -> log.containsConnectorIdentifier(ExternalUploadUtils::isCodeCommit))
				.map(CommitAssociatedObjectBase::getCommit).collect(Collectors.toList());
	}

	/**
	 * Calculates which of the given test coverage partitions were last updated at or after the latest relevant commit
	 * of the merge request.
	 */
	public static List<String> getUpdatedTestCoveragePartitions(
			ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex,
			List<CommitDescriptor> relevantCommits, List<String> allTestCoveragePartitions) throws StorageException {
		// Only partitions present in the returned map are examined below, so a requested partition
		// with no recorded last update never appears in the result.
		Map<String, CommitDescriptor> partitionToLastUpdateMap = externalResultsPartitionLastUpdateIndex
				.getPartitionToLastUpdateMap(allTestCoveragePartitions);
		// The latest commit is taken by CommitDescriptor's natural ordering; an empty commit list
		// gives an empty Optional, and then no partition is reported at all.
		Optional<CommitDescriptor> lastMergeRequestCodeCommit = relevantCommits.stream()
				.max(CommitDescriptor::compareTo);
		List<String> updatedPartitions = new ArrayList<>();
		partitionToLastUpdateMap.forEach((partition, lastUpdateCommit) -> {
			// A partition counts as updated when its last update orders at or after the latest
			// code commit; for example, a partition last updated at exactly that commit gives
			// compareTo 0 and is included, while one updated at an earlier-ordering commit is left
			// out.
			if (lastMergeRequestCodeCommit.isPresent() && lastUpdateCommit.compareTo(lastMergeRequestCodeCommit.get()) >= 0) {
				updatedPartitions.add(partition);
			}
		});
		return updatedPartitions;
	}

	/**
	 * Performs the given {@code serviceCallCallback} and logs it with Melnevo's interaction logging. In case of any
	 * exceptions, this re-throws it as a {@link ServiceCallException} (wrapping the original exception if it is not
	 * already one).
	 */
	public static <T> T performServiceCallWithLogging(String reason, String targetUri, String targetId,
			SupplierWithException<T, Exception> serviceCallCallback) throws ServiceCallException {
		// The start is logged before the call, so every attempt appears in the interaction log
		// even when the callback throws.
		LOGGER.info(LoggingUtils.INTERACTION,
				new InteractionLogMessage(INFO_LOG_CALL_MESSAGE + reason, targetUri, targetId));

		try {
			return serviceCallCallback.get();
		} catch (Throwable e) {
			// Catching Throwable means Errors and runtime exceptions are logged with their stack
			// trace too and leave this method as a ServiceCallException.
			LOGGER.error(LoggingUtils.INTERACTION,
					new InteractionLogMessage(ERROR_DURING_LOG_CALL_MESSAGE + reason + ": " + e, targetUri, targetId),
					e);
			throw asServiceCallException(e);
		}
	}

	/**
	 * Performs the given {@code serviceCallCallback} and logs it with Melnevo's interaction logging. In case of any
	 * exceptions, this re-throws it as a {@link ServiceCallException} (wrapping the original exception if it is not
	 * already one).
	 */
	public static void performServiceCallWithLogging(String reason, String targetUri, String targetId,
			RunnableWithException<Exception> serviceCallCallback) throws ServiceCallException {
		LOGGER.info(LoggingUtils.INTERACTION,
				new InteractionLogMessage(INFO_LOG_CALL_MESSAGE + reason, targetUri, targetId));

		try {
			// Same flow as the supplier overload, for callbacks without a result.
			serviceCallCallback.run();
		} catch (Throwable e) {
			LOGGER.error(LoggingUtils.INTERACTION,
					new InteractionLogMessage(ERROR_DURING_LOG_CALL_MESSAGE + reason + ": " + e, targetUri, targetId),
					e);
			throw asServiceCallException(e);
		}
	}

	/**
	 * An existing ServiceCallException is returned as the same instance so it is not wrapped
	 * twice; anything else becomes the cause of a new one.
	 */
	private static ServiceCallException asServiceCallException(Throwable throwable) {
		if (throwable instanceof ServiceCallException serviceCallException) {
			return serviceCallException;
		}
		return new ServiceCallException(throwable);
	}

	/**
	 * Convenience overload for numeric ids: for example, 42 becomes "42" before the call is
	 * delegated to the String-id supplier variant.
	 */
	public static <T> T performServiceCallWithLogging(String reason, String targetUri, long targetId,
			SupplierWithException<T, Exception> serviceCallCallback) throws ServiceCallException {
		return performServiceCallWithLogging(reason, targetUri, Long.toString(targetId), serviceCallCallback);
	}

	/**
	 * Returns the merge request head commit if the corresponding head commit branch of the provided merge request is
	 * live (an empty commit will be returned if this is not the case).
	 */
	public static Optional<CommitDescriptor> retrieveMergeRequestHeadCommitIfLive(MergeRequest mergeRequest,
			RepositoryRevisionIndex repositoryRevisionIndex, BranchAnalysisStateIndex branchAnalysisStateIndex,
			@Nullable CrossRepositoryMergeRequestSourceBranch crossRepositorySourceBranch) throws StorageException {
		// Four checks follow in order, each returning empty on failure: a processed commit exists
		// for the source head, it lies on the expected branch, its branch has an analysis state,
		// and that state is live.
		Optional<CommitDescriptor> commit = repositoryRevisionIndex.getFirstProcessedCommit(mergeRequest.sourceHead);

		if (commit.isEmpty()) {
			LOGGER.debug("No processed commit found for merge request {}. ", mergeRequest.identifier);
			return Optional.empty();
		}

		CommitDescriptor commitDescriptor = commit.get();

		if (!isCommitOnCorrectBranch(mergeRequest, crossRepositorySourceBranch, commitDescriptor)) {
			LOGGER.debug("Commit {} is not on the correct branch for merge request {}", commitDescriptor,
					mergeRequest.identifier);
			return Optional.empty();
		}

		// Unlike the other exits, a missing analysis state is logged at error level, since every
		// earlier check has already passed.
		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(commitDescriptor.getBranchName());
		if (analysisState == null) {
			LogManager.getLogger().error("Analysis state is null for {}. Skipping further processing of merge request: {}.", commit, mergeRequest.getId());
			return Optional.empty();
		}

		// Only LIVE_ANALYSIS qualifies; any other state of the source branch yields an empty
		// result.
		if (analysisState.getState() != EAnalysisState.LIVE_ANALYSIS) {
			LOGGER.debug(
					"Analysis state of source branch {} of merge request {} is not LIVE (is: {}).",
					commitDescriptor.getBranchName(), mergeRequest.identifier, analysisState.getState());
			return Optional.empty();
		}

		return commit;
	}

	/**
	 * When a cross-repository source branch is given, the commit must be on that branch's local
	 * name; otherwise the merge request's own source branch name is checked.
	 */
	private static boolean isCommitOnCorrectBranch(MergeRequest mergeRequest,
			@Nullable CrossRepositoryMergeRequestSourceBranch crossRepositorySourceBranch,
			CommitDescriptor commitDescriptor) {
		if (crossRepositorySourceBranch != null) {
			return commitDescriptor.isOnBranch(crossRepositorySourceBranch.localBranchName());
		} else {
			return commitDescriptor.isOnBranch(mergeRequest.getSourceBranch());
		}
	}

	/**
	 * Returns the IDs of all {@link ConnectorConfiguration}s of the {@link ProjectConfiguration} whose repository path
	 * or connector identifier matches the repository of the given merge request identifier.
	 */
	public static List<String> getMatchingConnectorIdentifiersFromProject(ProjectStorageSystem projectStorageSystem,
			MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		// The repository path of the identifier is compared against both the repository path and
		// the connector identifier option of each connector.
		String mergeRequestRepositoryIdentOrName = mergeRequestIdentifier.repositoryPath();
		return getMatchingConnectorIdentifiersForRepositoryIdOrName(projectStorageSystem,
				mergeRequestRepositoryIdentOrName);
	}

	/** See {@link #getMatchingConnectorIdentifiersFromProject(ProjectStorageSystem, MergeRequestIdentifier)}. */
	private static @NonNull List<String> getMatchingConnectorIdentifiersForRepositoryIdOrName(
			ProjectStorageSystem projectStorageSystem, String mergeRequestRepositoryIdentOrName)
			throws StorageException {
		// A missing project configuration raises a NullPointerException with this message rather
		// than returning an empty list; every matching connector is returned, in the
		// configuration's order, so several ids are possible.
		return Objects.requireNonNull(ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem),
						"Missing project configuration.")
				.getConnectors().stream()
				.filter(connector -> connectorHasRepositoryPathOrId(connector, mergeRequestRepositoryIdentOrName))
				.map(ConnectorConfiguration::getIdentifier).toList();
	}

	/**
	 * Guesses the connector that is suitable for a given repository name.
	 */
	public static Optional<ConnectorConfiguration> guessConnectorFromProject(IndexLayer indexLayer, IProjectId projectId,
			String repositoryName) throws StorageException {
		// With no extra filters, the first source code repository connector that matches the name
		// is chosen.
		return guessConnectorFromProject(indexLayer, projectId, repositoryName, Collections.emptyList());
	}

	/**
	 * Guesses the connector that is suitable for a given repository name or id, additionally filtered by the given
	 * filters.
	 */
	public static Optional<ConnectorConfiguration> guessConnectorFromProject(@NonNull IndexLayer indexLayer, IProjectId projectId,
			String repositoryNameOrId, List<Predicate<ConnectorConfiguration>> additionalFilters)
			throws StorageException {
		try {
			// Opening the global external account index can throw StorageException, which the
			// catch below rethrows with the repository name added.
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(
					null, indexLayer, indexLayer.openGlobalIndex(ExternalAccountIndex.class),
					ConfigurationInitializationContext.EInitializationReason.OTHER);
			ProjectConfiguration projectConfiguration = Objects.requireNonNull(
					ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer),
					"No project configuration exists for project '%s'.".formatted(projectId));

			// Only source code repository connectors are considered. The additional filters are
			// combined with logical AND, starting from an always-true predicate, so an empty list
			// accepts every connector. The first match in list order is returned.
			return ConnectorUtils
					.getSourceCodeRepositoryConnectors(projectConfiguration, context).stream()
					.filter(connector -> connectorHasRepositoryPathOrId(connector, repositoryNameOrId))
					.filter(additionalFilters.stream().reduce(connector -> true, Predicate::and))
					.findFirst();
		} catch (StorageException e) {
			// Only StorageException is rewrapped; the NullPointerException from a missing project
			// configuration propagates unchanged.
			throw new StorageException("Error while opening indexes to get connector for repository name '" + repositoryNameOrId + "'.", e);
		}
	}

	/**
	 * Matching ignores case, so "Backend/API" matches an option value "backend/api";
	 * String.equalsIgnoreCase returns false for a null argument, so a connector lacking an option
	 * cannot match through it.
	 */
	private static boolean connectorHasRepositoryPathOrId(ConnectorConfiguration connector, String repositoryPathOrId) {
		return repositoryPathOrId.equalsIgnoreCase(connector.getOptionValue("Repository Path"))
				|| repositoryPathOrId.equalsIgnoreCase(connector.getOptionValue("Connector Identifier"));
	}

	/** Computes a list of files touched in this merge request . */
	public static List<TokenElementChurnWithOriginInfo> getMergeRequestAffectedCodeFiles(MergeBaseInfo mergeBase,
			RepositoryLogIndex repositoryLogIndex, ProjectStorageSystem projectStorageSystem) throws StorageException {
		List<CommitDescriptor> relevantCommits = determineRelevantCommitsInMergeRequest(repositoryLogIndex, mergeBase);
		// Returning early keeps AffectedFilesUtils from being called with an empty commit list.
		if (relevantCommits.isEmpty()) {
			return Collections.emptyList();
		}
		return AffectedFilesUtils.getAffectedCodeFiles(projectStorageSystem, relevantCommits);
	}

	/**
	 * Determines which issues are linked to the relevant commits in the merge request.
	 */
	public static Set<MelnevoIssueId> getLinkedIssuesForMergeRequest(MergeBaseInfo mergeBase,
			RepositoryLogIndex repositoryLogIndex, RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex) throws StorageException {
		List<CommitDescriptor> relevantCommits = determineRelevantCommitsInMergeRequest(repositoryLogIndex, mergeBase);
		// An empty set is returned at once when the merge request has no code commits, without
		// querying the mapping index.
		if (relevantCommits.isEmpty()) {
			return Collections.emptySet();
		}
		// Each commit maps to a collection of issues; null collections are skipped, and flattening
		// into a set lists an issue linked to several commits only once.
		return repositoryCommitIssueMappingIndex
				.getIssuesForCommits(relevantCommits)
				.stream()
				.filter(Objects::nonNull)
				.flatMap(Collection::stream).collect(Collectors.toSet());
	}

	/**
	 * Throwing here blocks instantiation even through reflection, keeping the class purely static.
	 */
	private MergeRequestUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
