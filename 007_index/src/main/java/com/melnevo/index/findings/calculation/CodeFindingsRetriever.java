/*
 * Answers findings queries from the project's code indexes as they stood at a given commit. Each
 * method turns the commit into a read-at-commit history option and then either opens one project
 * index (findings by ID, code changes or the blacklist) or performs an architecture-aware path
 * lookup. The only shared state is the storage system supplied at construction, so calls are
 * independent and need no particular order.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.wia.WiaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Retrieves Findings from code indexes.
 */
public class CodeFindingsRetriever implements IFindingsRetriever {

	protected final ProjectStorageSystem projectStorageSystem;

	public CodeFindingsRetriever(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	public List<TrackedFinding> getFindings(@NonNull String uniformPath, @NonNull CommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		// The lookup returns pairs of a string key and a list of findings. Only the lists are used
		// here, and their contents are flattened into one result.
		PairList<String, List<TrackedFinding>> findings = FindingsServiceUtils
				.getFindingsArchitectureAware(projectStorageSystem, historyAccessOption, uniformPath);

		List<TrackedFinding> result = new ArrayList<>();
		for (List<TrackedFinding> findingList : findings.extractSecondList()) {
			for (TrackedFinding finding : findingList) {
				// Findings whose location is a work item path, as decided by WiaUtils, are left
				// out, so only the remaining locations are returned.
				if (!WiaUtils.isWorkItemPath(finding.getLocation().getUniformPath())) {
					result.add(finding);
				}
			}
		}
		return result;
	}

	@Override
	public List<@Nullable TrackedFinding> getFindings(List<String> findingIds, @NonNull CommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		TrackedFindingsByIdIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsByIdIndex.class,
				historyAccessOption);
		// Per the declared element type, entries may be null. They are returned as the index
		// produced them, without removal.
		return findingsIndex.getFindings(findingIds);
	}

	@Override
	public <T extends TrackedFinding> List<T> getFindingsInChangedCode(long startTimestamp,
			@NonNull CommitDescriptor end, List<T> commonFindings) throws StorageException {
		CodeChangeIndex codeChangeIndex = projectStorageSystem.openProjectIndex(CodeChangeIndex.class,
				HistoryAccessOption.readCommit(end));
		// The code change index is read at the end commit and given the start timestamp, and it
		// decides which of the supplied findings are kept.
		return codeChangeIndex.reduceToFindingsInChangedCode(commonFindings, startTimestamp);
	}

	@Override
	public Map<String, FindingBlacklistInfo> getFlaggedFindings(Collection<TrackedFinding> findings,
			@NonNull CommitDescriptor commit) throws StorageException {
		FindingBlacklistIndex blacklistIndex = projectStorageSystem.openProjectIndex(FindingBlacklistIndex.class,
				HistoryAccessOption.readCommit(commit));
		List<String> findingIds = CollectionUtils.map(findings, TrackedFinding::getId);
		// Findings without blacklist info yield null entries, which are dropped. Collectors.toMap
		// throws IllegalStateException if two infos carry the same finding ID.
		return blacklistIndex.getBlacklistInfos(findingIds).stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toMap(FindingBlacklistInfo::getFindingId, Function.identity()));
	}
}
