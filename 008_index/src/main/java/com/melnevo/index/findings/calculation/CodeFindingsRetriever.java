package com.melnevo.index.findings.calculation;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.wia.WiaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A class to retrieve code findings, their blacklist information and related data from the project storage.
 */
public class CodeFindingsRetriever implements IFindingsRetriever {

	/**
	 * Threshold above which {@link #getFlaggedFindings} loads all finding IDs known to the finding blacklist and only
	 * queries the blacklist infos of findings contained in it.
	 */
	private static final int RETRIEVE_ALL_THRESHOLD = 10000;

	/**
	 * The storage system holding project data such as findings and blacklisted findings.
	 */
	protected final ProjectStorageSystem projectStorageSystem;

	/**
	 * Initializes a CodeFindingsRetriever
	 *
	 * @param projectStorageSystem The storage system holding project data such as findings and blacklisted findings
	 */
	public CodeFindingsRetriever(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	/**
	 * Gets all findings on the given path at the given commit. Virtual paths are considered by this method. Excludes
	 * findings on WorkItems.
	 */
	@Override
	public List<TrackedFinding> getFindings(@NonNull UniformPath uniformPath, @NonNull CommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);

		// Results are grouped by path because a virtual path can resolve to several concrete
		// paths; the grouping is flattened below.
		Map<UniformPath, List<TrackedFinding>> findings = FindingsServiceUtils.getFindingsVirtualPathAware(
				projectStorageSystem, historyAccessOption, uniformPath);

		List<TrackedFinding> result = new ArrayList<>();

		for (List<TrackedFinding> findingList : findings.values()) {
			for (TrackedFinding finding : findingList) {
				// Findings located on work item paths are left out even when the virtual-path
				// lookup returns them.
				if (!WiaUtils.isWorkItemPath(finding.getLocation().getUniformPath())) {
					result.add(finding);
				}
			}
		}
		return result;
	}

	/**
	 * Get findings for given list of finding IDs
	 */
	@Override
	public List<@Nullable TrackedFinding> getFindings(List<String> findingIds, @NonNull CommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		TrackedFindingsByIdIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsByIdIndex.class,
				historyAccessOption);
		// The result may contain null entries for IDs that have no finding at this commit.
		return findingsIndex.getFindings(findingIds);
	}

	@Override
	public <T extends TrackedFinding> List<T> getFindingsInChangedCode(long startTimestamp,
	                                                                   @NonNull CommitDescriptor end, List<T> commonFindings)
			throws StorageException {

		CodeChangeIndex codeChangeIndex = projectStorageSystem.openProjectIndex(CodeChangeIndex.class,
				HistoryAccessOption.readCommit(end));
		// Findings are reduced to those in code changed between startTimestamp and the end commit,
		// as recorded in the code change index at end.
		return codeChangeIndex.reduceToFindingsInChangedCode(commonFindings, startTimestamp);
	}

	@Override
	public <T extends TrackedFinding> void updateDeathCommits(List<T> findings, @NonNull CommitDescriptor commit)
			throws StorageException {
		// Death commits are written against the head of the commit's branch, not the given commit,
		// unlike the read methods, which read at the commit.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readHead(commit.getBranchName());
		projectStorageSystem.openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption).
				updateDeathCommits(findings);
	}

	/**
	 * Returns the blacklist infos of the given findings at the given commit, keyed by finding ID.
	 * <p>
	 * For many findings, all finding IDs known to the blacklist are loaded first, so that only findings contained in
	 * the blacklist are queried.
	 */
	@Override
	public Map<String, FindingBlacklistInfo> getFlaggedFindings(Collection<TrackedFinding> findings,
	                                                            @NonNull CommitDescriptor commit)
			throws StorageException {
		FindingBlacklistIndex blacklistIndex = projectStorageSystem.openProjectIndex(FindingBlacklistIndex.class,
				HistoryAccessOption.readCommit(commit));

		List<String> findingIds;

		// For large inputs one scan of all blacklisted IDs plus hash lookups replaces asking the
		// index for every finding, so only IDs that are really blacklisted are queried. At 10001
		// findings of which 20 are blacklisted, only 20 IDs are passed on.
		if (findings.size() > RETRIEVE_ALL_THRESHOLD) {
			// A HashSet gives constant-time contains checks during the filter below.
			Set<String> allFindingIds = new HashSet<>(blacklistIndex.getAllFindingIds());
			findingIds = findings.stream()
					.map(TrackedFinding::getId)
					.filter(allFindingIds::contains)
					.toList();
		} else {
			// For at most 10000 findings, every ID is queried directly.
			findingIds = CollectionUtils.map(findings, TrackedFinding::getId);
		}

		// Findings without blacklist info come back as null entries and are dropped. If two infos
		// share a finding ID, the first one is kept instead of throwing on the duplicate key.
		return blacklistIndex.getBlacklistInfos(findingIds).stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toMap(FindingBlacklistInfo::getFindingId, Function.identity(), (a, info) -> a));
	}

}
