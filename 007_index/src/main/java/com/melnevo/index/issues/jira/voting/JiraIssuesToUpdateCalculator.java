package com.melnevo.index.issues.jira.voting;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.configuration.model.option.EJiraIssueUpdateCategory;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.FindingIssuesMappingIndex;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;

/**
 * Calculates which Jira issues should be updated for a given commit, for resolved findings or for a debug service
 * job. This is used by {@link JiraIssueUpdatePostAnalysisTrigger}.
 */
final class JiraIssuesToUpdateCalculator {

	private final CommitDescriptor schedulingCommit;
	private final ProjectStorageSystem projectStorageSystem;

	/**
	 * Returns the {@link MelnevoIssueId melnevo ids} of the Jira issues that should be updated, from the {@link
	 * JobDescriptor}.
	 */
	public static Set<MelnevoIssueId> forDebugService(JobDescriptor jobDescriptor) {
		String concatenatedIssueIds = jobDescriptor.getParameter();
		// The parameter must be non-null and holds internal issue ids separated by commas, for
		// example "a,b" gives two ids. Duplicate ids collapse into one in the returned set.
		List<String> issueIds = List.of(Objects.requireNonNull(concatenatedIssueIds).split(","));
		return CollectionUtils.mapToSet(issueIds, MelnevoIssueId::fromInternalId);
	}

	/**
	 * Returns the {@link MelnevoIssueId melnevo ids} of the Jira issues that should be updated for this commit and
	 * calculation categories. Used by the {@link JiraIssueUpdatePostAnalysisTrigger}.
	 */
	public static Set<MelnevoIssueId> forCommit(CommitDescriptor schedulingCommit,
												  Set<EJiraIssueUpdateCategory> updateCategories, ProjectStorageSystem projectStorageSystem) throws StorageException {
		return new JiraIssuesToUpdateCalculator(schedulingCommit, projectStorageSystem).getIssuesToUpdate(updateCategories);
	}

	/**
	 * Returns the {@link MelnevoIssueId melnevo ids} of the Jira issues that should be updated for resolved findings.
	 * Used by the {@link JiraIssueUpdatePostAnalysisTrigger}.
	 */
	public static Set<MelnevoIssueId> forResolvedFindings(ProjectStorageSystem projectStorageSystem,
															 Collection<JiraVotingInput> jiraVotingInput) throws StorageException {
		// Voting inputs without a finding churn list contribute no removed findings.
		List<FindingChurnList> findingChurns = jiraVotingInput.stream()
				.map(JiraVotingInput::findingChurnList).flatMap(Optional::stream).toList();

		// Removed finding ids are collected into a set, so a finding removed under several issues
		// is looked up only once.
		Set<String> removedFindingIds =
				findingChurns.stream()
						.map(FindingChurnList::getRemovedFindings)
						.flatMap(Collection::stream)
						.map(TrackedFinding::getId)
						.collect(Collectors.toSet());

		// The returned issues can include issues already present in the input. The caller's putAll
		// then replaces their voting input with a newly computed one.
		return projectStorageSystem.openProjectIndex(FindingIssuesMappingIndex.class, null)
				.getIssuesForFindingIds(new ArrayList<>(removedFindingIds));
	}

	/** Private constructor to use the static methods instead. */
	private JiraIssuesToUpdateCalculator(@NonNull CommitDescriptor schedulingCommit, @NonNull ProjectStorageSystem projectStorageSystem) {
		this.schedulingCommit = schedulingCommit;
		this.projectStorageSystem = projectStorageSystem;
	}

	/**
	 * Fetches all issues that are related to the data of the scheduling commit for the given categories.
	 */
	private Set<MelnevoIssueId> getIssuesToUpdate(Set<EJiraIssueUpdateCategory> categories) throws StorageException {
		RepositoryLogEntryAggregate logEntry =
				projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null).getEntry(schedulingCommit);

		// A commit with no log entry or no commit types yields no issues rather than an error.
		if (logEntry == null || logEntry.getCommitTypes() == null) {
			return Collections.emptySet();
		}

		Set<MelnevoIssueId> issuesToUpdate = new HashSet<>();
		Set<ECommitType> commitTypes = logEntry.getCommitTypes();

		// A coverage upload is stored as an external analysis commit. It only counts when the
		// connector has the TGA coverage category enabled.
		if (commitTypes.contains(ECommitType.EXTERNAL_ANALYSIS)
				&& categories.contains(EJiraIssueUpdateCategory.TGA_COVERAGE)) {
			// partition commit
			issuesToUpdate.addAll(getIssuesAffectedByCoverageUpload());
		}

		// One commit can carry several commit types. Each matching type adds its issues to the
		// same set, so an issue found by two types is kept once.
		if (commitTypes.contains(ECommitType.CODE_COMMIT)) {
			issuesToUpdate.addAll(getIssuesForCodeCommit());
		}

		if (commitTypes.contains(ECommitType.BLACKLIST_COMMIT)) {
			issuesToUpdate.addAll(getIssuesAffectedByBlacklistingEvent());
		}

		return issuesToUpdate;
	}

	private List<MelnevoIssueId> getIssuesForCodeCommit() throws StorageException {
		List<MelnevoIssueId> issuesForCommit =
				projectStorageSystem.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null).getIssuesForCommit(schedulingCommit);
		// A commit with no issue mapping gives an empty list.
		return CollectionUtils.emptyIfNull(issuesForCommit);
	}

	/**
	 * Computes the issues related to the blacklisted findings.
	 */
	private Set<MelnevoIssueId> getIssuesAffectedByBlacklistingEvent() throws StorageException {
		Set<String> findingIds =
				projectStorageSystem.openProjectIndex(FindingBlacklistStagingIndex.class, null).valueRetriever(projectStorageSystem.openProjectIndex(
						CommitTreeIndex.class, FindingBlacklistChangeRetriever.COMMIT_TREE_INDEX_NAME, null))
						.getForAnalysisCommit(schedulingCommit).map(FindingBlacklistCommit::getBlacklistEvents)
						.stream().flatMap(Collection::stream)
						.map(FindingBlacklistEvent::getFindingId).collect(Collectors.toSet());

		// This avoids an index lookup when there is nothing to map.
		if (findingIds.isEmpty()) {
			return CollectionUtils.emptySet();
		}

		return projectStorageSystem.openProjectIndex(FindingIssuesMappingIndex.class, null)
				.getIssuesForFindingIds(new ArrayList<>(findingIds));
	}

	/**
	 * Computes the issues related to the coverage upload.
	 */
	private Set<MelnevoIssueId> getIssuesAffectedByCoverageUpload() throws StorageException {
		// All coverage partitions visible at the commit's timestamp are taken into account, not
		// only the partition of this upload.
		List<String> partitionNames = projectStorageSystem.openProjectIndex(LineCoverageIndex.class, getSchedulingCommitHistoryAccessOption(schedulingCommit)).getPartitions();

		Set<MethodLocation> newlyCoveredMethods = projectStorageSystem.openProjectIndex(NewlyCoveredMethodsIndex.class, null)
				.getNewlyCoveredMethodLocations(schedulingCommit, partitionNames,
						NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED_AFTER_CHANGE);
		getSchedulingCommitHistoryAccessOption(schedulingCommit);

		return projectStorageSystem
				.openProjectIndex(MethodIssueIndex.class, getSchedulingCommitHistoryAccessOption(schedulingCommit))
				.getIssuesFromPathBasedMappings(Lists.newArrayList(newlyCoveredMethods));
	}

	/**
	 * Returns the {@link HistoryAccessOption} that reads at the timestamp of the scheduling commit on its branch.
	 */
	private static @NonNull HistoryAccessOption getSchedulingCommitHistoryAccessOption(CommitDescriptor schedulingCommit) {
		return HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(),
				schedulingCommit.getTimestamp());
	}
}
