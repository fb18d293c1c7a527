package com.melnevo.index.issues.melnevo;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.repository.RepositoryCommitMappingIndexBase;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** {@link ChangeProcessorAnalysisStep} for parsing commit messages to extract issue data. */
public class CommitMessageIssueSynchronizer extends ChangeProcessorAnalysisStep {

	/** Trigger parameter for {@link MelnevoIssueId#getConnectorId()}. */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** Trigger parameter for the pattern that extracts the issue subject. */
	public static final String SUBJECT_PATTERN_PARAMETER = "subject-pattern";

	/** Index for retrieving commits from the repository logs. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	/** Index for retrieving commits that reference an issue. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex;

	/** Added and changed issue mappings to handle. */
	@DeltaSource(RepositoryCommitIssueMappingIndex.class)
	private KeyDelta repositoryCommitIssueMappingDelta;

	/** Index for storing issue meta-data. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/** Index for issue history. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	/** Alias for {@link MelnevoIssueId#getConnectorId()}. */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	private String connectorId;

	/** see {@link #SUBJECT_PATTERN_PARAMETER} */
	@StepParameter(SUBJECT_PATTERN_PARAMETER)
	private String subjectPattern;

	/** Compiled regular expression to extract the issue subject from commit messages. */
	private Pattern compiledSubjectPattern;

	@Override
	public void execute() throws StorageException {
		// Nothing to do when the mapping index gained or changed no keys.
		List<String> deltaKeys = repositoryCommitIssueMappingDelta.getAddedOrChangedKeysAsStrings();
		if (deltaKeys.isEmpty()) {
			return;
		}

		// When the pattern is empty, compiledSubjectPattern stays null and every subject extracted
		// is "".
		if (!StringUtils.isEmpty(subjectPattern)) {
			compiledSubjectPattern = Pattern.compile(subjectPattern, Pattern.CASE_INSENSITIVE);
		}

		processDelta(deltaKeys);
	}

	/** Process added or changed issues. */
	private void processDelta(List<String> deltaKeys) throws StorageException {

		// Only this connector's issue IDs remain; storedIssues and the commit lookup follow this
		// same order.
		List<MelnevoIssueId> issueIdKeys = getIssueIdsFromDeltaKeys(deltaKeys);

		// Already stored changes issues (might be null if not yet stored)
		List<MelnevoIssue> storedIssues = issueIndex.getIssues(issueIdKeys);

		// Commit for which the current issues are mentioned
		SetMap<MelnevoIssueId, CommitDescriptor> issueIdToCommit = repositoryCommitIssueMappingIndex
				.getCommitsForIssues(issueIdKeys);

		Map<MelnevoIssueId, MelnevoIssue> issuesById = new HashMap<>();
		PairList<Long, MelnevoIssue> timestampAndIssues = new PairList<>();

		// storedIssues.get(i) belongs to issueIdKeys.get(i), which holds only while both lists
		// keep the same order and length.
		for (int i = 0; i < issueIdKeys.size(); i++) {
			MelnevoIssue issue = storedIssues.get(i);
			MelnevoIssueId issueId = issueIdKeys.get(i);

			// Sorted so the first entry is the oldest commit and the last one the newest; an issue
			// with no commits would make get fail.
			List<CommitDescriptor> sortedIssueCommits = CollectionUtils.sort(issueIdToCommit.getCollection(issueId));

			// A new issue takes its creation time, author and subject from the earliest commit
			// that mentions it.
			if (issue == null) {
				CommitDescriptor oldestCommit = sortedIssueCommits.get(0);
				issue = createIssue(issueId, oldestCommit);
			} else {
				// An existing issue only moves its update time forward to the newest commit.
				CommitDescriptor latestCommit = sortedIssueCommits.get(sortedIssueCommits.size() - 1);
				issue.setUpdated(latestCommit.getTimestamp());
			}

			issuesById.put(issueId, issue);
			timestampAndIssues.add(issue.getUpdated(), issue);
		}

		// Each issue is written once per run, and its history entry is keyed by its update time.
		issueIndex.setIssues(issuesById.values());
		issueHistoryIndex.store(timestampAndIssues);
	}

	/** Creates a {@link MelnevoIssue} object based on the first commit that referenced the issue ID. */
	private MelnevoIssue createIssue(MelnevoIssueId issueId, CommitDescriptor oldestCommit)
			throws StorageException {
		RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(oldestCommit);
		// With no log entry, the issue is built from its ID and timestamp alone, without author or
		// subject.
		if (repositoryLogEntry != null) {
			return new MelnevoIssue(issueId, oldestCommit.getTimestamp(), repositoryLogEntry.getAuthor(),
					extractIssueSubject(repositoryLogEntry.getMessage()));
		}
		return new MelnevoIssue(issueId, oldestCommit.getTimestamp());
	}

	/** Returns the subject of an issue based on the given commit message based on {@link #compiledSubjectPattern}. */
	private String extractIssueSubject(String commitMessage) {
		if (commitMessage != null && compiledSubjectPattern != null) {
			Matcher matcher = compiledSubjectPattern.matcher(commitMessage);
			if (matcher.find()) {
				// Uses group 1 only; a match whose group did not take part gives null, which is
				// turned into "".
				return StringUtils.emptyIfNull(matcher.group(1));
			}
		}

		// not found
		return "";
	}

	/** Returns the issue IDs from the delta and filters out the issues that do not belong to this connector. */
	private List<MelnevoIssueId> getIssueIdsFromDeltaKeys(List<String> deltaKeys) {
		// Mapping keys start with this prefix; other keys in the delta are skipped.
		String idKeyPrefix = StringUtils.bytesToString(RepositoryCommitMappingIndexBase.ID_KEY_PREFIX);

		List<MelnevoIssueId> result = new ArrayList<>();

		for (String deltaKey : deltaKeys) {
			if (!deltaKey.startsWith(idKeyPrefix)) {
				continue;
			}
			String internalId = StringUtils.stripPrefix(deltaKey, idKeyPrefix);
			MelnevoIssueId issueId = MelnevoIssueId.fromInternalId(internalId);
			// Several connectors share the mapping index, so IDs from other connectors are dropped
			// here.
			if (connectorId.equals(issueId.getConnectorId())) {
				result.add(issueId);
			}
		}

		return result;
	}
}
