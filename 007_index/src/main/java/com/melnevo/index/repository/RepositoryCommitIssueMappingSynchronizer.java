package com.melnevo.index.repository;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.issue_reference.CodeToReferenceMappingSynchronizerBase;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Synchronizes the {@link RepositoryCommitIssueMappingIndex}.
 *
 * Searches the log entries for issue ids and adds them to the commit -> issue id mapping. The pattern for issue ids
 * within commit messages can be configured via {@link #ISSUE_IN_COMMIT_PATTERN_PARAMETER} and within the branch names
 * via {@link #ISSUE_IN_BRANCH_PATTERN_PARAMETER}.
 */
public class RepositoryCommitIssueMappingSynchronizer extends RepositoryCommitMappingSynchronizerBase {

	/** A RegEx pattern for finding IDs of the issue tracking system. */
	public static final String ISSUE_IN_COMMIT_PATTERN_PARAMETER = "issue-in-commit-pattern";

	/** A RegEx pattern for finding IDs of the issue tracking system within branch names. */
	public static final String ISSUE_IN_BRANCH_PATTERN_PARAMETER = "issue-in-branch-pattern";

	/**
	 * A RegEx pattern paired with a replacement string. Each issue ID found in the commit will be used to execute
	 * {@link String#replaceAll(String, String)} with the rules listed in here.
	 */
	public static final String ISSUE_ID_COMMIT_RENAME_RULE_PARAMETER = "issue-id-commit-rename-rule";

	/**
	 * A RegEx pattern paired with a replacement string. Each issue ID found in a branch name will be used to execute
	 * {@link String#replaceAll(String, String)} with the rules listed in here.
	 */
	public static final String ISSUE_ID_BRANCH_RENAME_RULE_PARAMETER = "issue-id-branch-rename-rule";

	/** The connector ID as set in Melnevo */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	// Indices

	/** The mapping between issue and commits. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryCommitIssueMappingIndex changeByIssueIndex;

	/** Commit descriptor lookup. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	// Parameters

	/** See {@link #CONNECTOR_ID_PARAMETER}. */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	private String connectorId;

	/** See {@link #ISSUE_IN_COMMIT_PATTERN_PARAMETER}. */
	@StepParameter(value = ISSUE_IN_COMMIT_PATTERN_PARAMETER, optional = true)
	private String issueInCommitPattern;

	/** See {@link #ISSUE_IN_BRANCH_PATTERN_PARAMETER}. */
	@StepParameter(value = ISSUE_IN_BRANCH_PATTERN_PARAMETER, optional = true)
	private String issueInBranchPattern;

	/** See {@link #ISSUE_ID_COMMIT_RENAME_RULE_PARAMETER}. */
	@StepParameter(value = ISSUE_ID_COMMIT_RENAME_RULE_PARAMETER, optional = true)
	private final PairList<String, String> issueIdCommitRenameRules = new PairList<>();

	/** Compiled {@link #issueIdCommitRenameRules}. */
	private PairList<Pattern, String> compiledIssueIdCommitRenameRules;

	/** See {@link #ISSUE_ID_BRANCH_RENAME_RULE_PARAMETER}. */
	@StepParameter(value = ISSUE_ID_BRANCH_RENAME_RULE_PARAMETER, optional = true)
	private final PairList<String, String> issueIdBranchRenameRules = new PairList<>();

	/** Compiled {@link #issueIdBranchRenameRules}. */
	private PairList<Pattern, String> compiledIssueIdBranchRenameRules;


	@Override
	protected void storeMapping(SetMap<CommitDescriptor, String> newCommitsToIds) throws StorageException {
		// Every extracted id is bound to the configured connector, so ids of different connectors
		// never mix.
		SetMap<CommitDescriptor, MelnevoIssueId> entries = newCommitsToIds.mapValues(
				id -> new MelnevoIssueId(connectorId, id));
		// The first and last commits are updated before the relations are added.
		storeFirstAndLastCommitForIssues(
				entries, changeByIssueIndex, commitDescriptorIndex);
		changeByIssueIndex.addRelations(entries);
	}

	/**
	 * Extract the issues ids for the new and updating issues. Then we look up the existing first and last commits for
	 * those issue ids. Each issue needs to provide a {@link FirstLastCommit}, so we need to determine the first and last
	 * commit from the current processing and from the existing ones.
	 *
	 * @param newCommitsToIds the newly discovered issues ids mapped to their commits.
	 */
	@VisibleForTesting
	static void storeFirstAndLastCommitForIssues(SetMap<CommitDescriptor, MelnevoIssueId> newCommitsToIds,
			RepositoryCommitIssueMappingIndex changeByIssueIndex,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// The inverse mapping gives all new commits of each issue in one lookup.
		SetMap<MelnevoIssueId, CommitDescriptor> newIdsToCommits = newCommitsToIds.invert();
		List<MelnevoIssueId> allIssueIds = new ArrayList<>(newCommitsToIds.getValues());
		// zip depends on getFirstAndLastCommitsForIssues keeping the input order; issues with no
		// stored value are mapped to null.
		Map<MelnevoIssueId, FirstLastCommit> idsAndCommits = PairList
				.zip(allIssueIds, changeByIssueIndex.getFirstAndLastCommitsForIssues(allIssueIds)).toMap();
		Map<MelnevoIssueId, FirstLastCommit> newValuesToStore = new HashMap<>();
		// Shared across issues so each merge commit is looked up in the descriptor index only once
		// per call.
		Set<CommitDescriptor> knownMergesCache = new HashSet<>();
		for (Map.Entry<MelnevoIssueId, FirstLastCommit> idAndCommit : idsAndCommits.entrySet()) {
			Set<CommitDescriptor> newCommitsForIssue = newIdsToCommits.getCollection(idAndCommit.getKey());
			FirstLastCommit existingFirstLast = idAndCommit.getValue();

			FirstLastCommit newFirstLastCommit = FirstLastCommit.extractFromList(newCommitsForIssue);
			// Skips issues whose new commit set yields no first and last commit.
			if (newFirstLastCommit == null) {
				continue;
			}

			if (existingFirstLast == null) {
				newValuesToStore.put(idAndCommit.getKey(), newFirstLastCommit);
			} else {
				Optional<FirstLastCommit> firstLastCommitToStore = determineFirstLastCommit(existingFirstLast,
						newFirstLastCommit,
						knownMergesCache, commitDescriptorIndex);
				firstLastCommitToStore
						.ifPresent(firstLastCommit -> newValuesToStore.put(idAndCommit.getKey(), firstLastCommit));
			}
		}
		// Only issues whose first or last commit changed are written.
		changeByIssueIndex.storeFirstAndLastCommitForIssues(newValuesToStore);
	}

	/**
	 * Compares the existing and new {@link FirstLastCommit}s and determines the new first and last commit. This
	 * method also takes care of keeping the branch of the existing last commit if the new last commit is a merge commit.
	 */
	private static Optional<FirstLastCommit> determineFirstLastCommit(FirstLastCommit existingFirstLast,
			FirstLastCommit newFirstLastCommit, Set<CommitDescriptor> knownMergeCommits,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// ex=existing, n=new
		// n.f is a new first commit if it is strictly before ex.f.
		// n.l is a new last commit if it is not before ex.l.
		boolean hasNewFirstCommit = newFirstLastCommit.firstCommit.getTimestamp() < existingFirstLast.firstCommit
				.getTimestamp();
		// Uses >= so a new commit with the same timestamp as the existing last replaces it.
		// Example: existing last at 100 and new last at 100 counts as a new last commit.
		boolean hasNewLastCommit = newFirstLastCommit.lastCommit.getTimestamp() >= existingFirstLast.lastCommit
				.getTimestamp();

		// Neither bound moves, so the issue needs no write.
		if (!hasNewFirstCommit && !hasNewLastCommit) {
			return Optional.empty();
		}

		CommitDescriptor newFirstCommit = existingFirstLast.firstCommit;
		if (hasNewFirstCommit) {
			newFirstCommit = newFirstLastCommit.firstCommit;
		}
		CommitDescriptor newLastCommit = existingFirstLast.lastCommit;
		if (hasNewLastCommit) {
			// For a merge commit, keep the branch of the existing last commit but use the timestamp of the new one.
			newLastCommit = newFirstLastCommit.lastCommit;
			// The merge check uses the cache first and only then queries the index; getCommit is
			// assumed to return a descriptor for every new commit.
			if (knownMergeCommits.contains(newFirstLastCommit.lastCommit) || commitDescriptorIndex.getCommit(
					newFirstLastCommit.lastCommit).isMergeCommit()) {
				knownMergeCommits.add(newFirstLastCommit.lastCommit);
				// Example: existing last on branch "feature" at 50, new merge on "main" at 80; the
				// stored last becomes "feature" at 80.
				newLastCommit = new CommitDescriptor(existingFirstLast.lastCommit.getBranchName(),
						newLastCommit.getTimestamp());
			}
		}
		return Optional.of(new FirstLastCommit(newFirstCommit, newLastCommit));
	}

	@Override
	protected String transform(String id) {
		// The rules are compiled lazily on first use and then reused, so later changes to the rule
		// list have no effect.
		if (compiledIssueIdCommitRenameRules == null) {
			compiledIssueIdCommitRenameRules = issueIdCommitRenameRules.mapFirst(Pattern::compile);
		}

		// The commit rename rules run before the base transformation.
		return super.transform(StringUtils.applyAllReplacements(id, compiledIssueIdCommitRenameRules));
	}

	private String transformInBranchName(String id) {
		if (compiledIssueIdBranchRenameRules == null) {
			compiledIssueIdBranchRenameRules = issueIdBranchRenameRules.mapFirst(Pattern::compile);
		}

		// Branch ids get only the branch rules, not the base transform.
		return StringUtils.applyAllReplacements(id, compiledIssueIdBranchRenameRules);
	}

	@Override
	public SetMap<CommitDescriptor, String> processLogEntries(List<RepositoryLogEntryAggregate> logEntries)
			throws SolmeRioException {
		SetMap<CommitDescriptor, String> commitsToIds = new SetMap<>();
		// Commit message matching ignores case; branch name matching below is case-sensitive.
		if (!StringUtils.isEmpty(issueInCommitPattern)) {
			commitsToIds.addAll(
					mapCommitsToIssueIds(logEntries, Pattern.compile(issueInCommitPattern, Pattern.CASE_INSENSITIVE)));
		}
		if (!StringUtils.isEmpty(issueInBranchPattern)) {
			// Ids from messages and branch names are merged into one set per commit, so duplicates
			// collapse.
			commitsToIds.addAll(
					mapCommitsToIssueIdsUsingBranchName(logEntries, Pattern.compile(issueInBranchPattern)));
		}
		return commitsToIds;
	}


	/**
	 * Maps the provided logEntries to the issue ids found in their branch names using the given pattern.
	 */
	private SetMap<CommitDescriptor, String> mapCommitsToIssueIdsUsingBranchName(
			Collection<RepositoryLogEntryAggregate> logEntries, Pattern pattern) throws SolmeRioException {
		SetMap<CommitDescriptor, String> commitsToIds = new SetMap<>();
		for (RepositoryLogEntryAggregate entry : logEntries) {
			String branchName = entry.getCommit().getBranchName();
			// Commits without a branch name are skipped.
			if (StringUtils.isEmpty(branchName)) {
				continue;
			}
			Matcher matcher = pattern.matcher(branchName);
			// Only the keys of the group matches are used as issue ids.
			CodeToReferenceMappingSynchronizerBase.getGroupMatches(matcher).keySet().stream()
					.map(this::transformInBranchName)
					.forEach(issueId -> commitsToIds.add(entry.getCommit(), issueId));
		}
		return commitsToIds;
	}
}
