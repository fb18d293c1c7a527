/*
 * Reads findings and blacklist entries for specification items by querying project indexes on
 * every branch in a set of possible spec item branches, always as of the given commit's timestamp.
 * The branch set is resolved once in create from the code branch and project configuration, then
 * reused by every query on the instance. Each query opens its index once per branch through
 * forEachSpecItemBranch and merges the branches' results into one list or map. Change-based
 * filtering instead compares each finding's location with spec item churn between two timestamps,
 * and keeps findings whose spec item was edited, moved or copied.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link IFindingsRetriever} implementation for retrieving findings on
 * specification items.
 */
public class SpecItemFindingsRetriever implements IFindingsRetriever {

	/** A storage system for the project the retriever is used for. */
	private final ProjectStorageSystem projectStorageSystem;

	/** The set of possible spec item branches for the given code branch. */
	private final Set<String> possibleSpecItemBranches;

	/** @see SpecItemUtils#getPossibleSpecItemBranches(String, PublicProjectId, IndexLayer) */
	public static SpecItemFindingsRetriever create(String codeBranch, PublicProjectId publicProjectId,
			IndexLayer indexLayer, ProjectStorageSystem projectStorageSystem) throws StorageException {
		// The branch set is computed here, once per instance; all later lookups iterate exactly
		// this set.
		Set<String> possibleSpecItemBranches =
				SpecItemUtils.getPossibleSpecItemBranches(codeBranch, publicProjectId, indexLayer);

		return new SpecItemFindingsRetriever(projectStorageSystem, possibleSpecItemBranches);
	}

	private SpecItemFindingsRetriever(
			ProjectStorageSystem projectStorageSystem, Set<String> possibleSpecItemBranches) {
		this.projectStorageSystem = projectStorageSystem;
		this.possibleSpecItemBranches = possibleSpecItemBranches;
	}

	@Override
	public List<TrackedFinding> getFindings(@NonNull String uniformPath, @NonNull CommitDescriptor commit) throws StorageException {
		// An empty path is widened to the spec item type prefix, so the key-prefix lookup below
		// matches every spec item finding rather than none.
		if (uniformPath.isEmpty()) {
			uniformPath = UniformPath.EType.SPEC_ITEM.getPrefix();
		}
		// The lambda can only capture an effectively final local, and the parameter may have been
		// reassigned above.
		String finalUniformPath = uniformPath;

		List<TrackedFinding> findings = new ArrayList<>();
		// Results from all branches are appended in iteration order with no de-duplication, so a
		// finding stored on two branches appears twice.
		forEachSpecItemBranch(commit, historyAccessOption -> {
			TrackedFindingsIndex findingsIndex =
					projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);

			// Each prefix match is a pair whose second element is a collection of findings; these
			// collections are flattened into one list.
			List<TrackedFinding> specItemFindingsForCommit =
					findingsIndex.getFindingsWithKeyPrefix(finalUniformPath).stream().map(ImmutablePair::getSecond)
							.flatMap(Collection::stream).toList();
			findings.addAll(specItemFindingsForCommit);
		});
		return findings;
	}

	@Override
	public List<@Nullable TrackedFinding> getFindings(List<String> findingIds, @NonNull CommitDescriptor commit) throws StorageException {
		List<TrackedFinding> result = new ArrayList<>();
		// The same id list is queried on every branch.
		forEachSpecItemBranch(commit, historyAccessOption -> {
			TrackedFindingsByIdIndex index = projectStorageSystem.openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
			List<TrackedFinding> findings = index.getFindings(findingIds);
			// Null entries for ids not found on a branch are dropped, so the result's size and
			// order need not match findingIds.
			result.addAll(findings.stream().filter(Objects::nonNull).toList());
		});
		return result;
	}

	/**
	 * Filters the given list of findings to only keep those that are located
	 * in spec items that changed between given commits. Because findings are
	 * location based ({@link TrackedFinding#getLocation()}), this also keeps
	 * findings that did not actually change even though the spec item did.
	 *
	 * @param startTimestamp the commit's timestamp marking the beginning of the relevant development period
	 * @param end            The commit up to which to consider changes
	 * @param commonFindings All those findings that are common between the given end commit and the given
	 *                       development period
	 */
	@Override
	public <T extends TrackedFinding> List<T> getFindingsInChangedCode(long startTimestamp, @NonNull CommitDescriptor end,
			List<T> commonFindings) throws StorageException {
		// Only the end commit's timestamp is used; the commit itself is not otherwise consulted.
		return getFindingsInChangedSpecItems(startTimestamp, end.getTimestamp(), commonFindings);
	}

	@Override
	public Map<String, FindingBlacklistInfo> getFlaggedFindings(Collection<TrackedFinding> findings,
			@NonNull CommitDescriptor commit) throws StorageException {
		// Ids are extracted once and reused for the lookup on every branch.
		List<String> findingIds = CollectionUtils.map(findings, TrackedFinding::getId);
		Map<String, FindingBlacklistInfo> blackListedEntries = new HashMap<>();
		forEachSpecItemBranch(commit, historyAccessOption -> {
			FindingBlacklistIndex blacklistIndex =
					projectStorageSystem.openProjectIndex(FindingBlacklistIndex.class, historyAccessOption);

			List<FindingBlacklistInfo> blacklistInfos = CollectionUtils.filter(blacklistIndex.getBlacklistInfos(findingIds), Objects::nonNull);
			for (FindingBlacklistInfo blacklistInfo : blacklistInfos) {
				// Keyed by finding id, so if several branches hold an entry for the same finding,
				// the branch visited last wins.
				blackListedEntries.put(blacklistInfo.getFindingId(), blacklistInfo);
			}
		});
		return blackListedEntries;
	}

	private <T extends TrackedFinding> List<T> getFindingsInChangedSpecItems(long startTimestamp, long endTimestamp,
			List<T> commonFindings) throws StorageException {
		// Collectors.toMap throws IllegalStateException if two churn entries share a uniform path,
		// so the churn list must have at most one entry per path.
		Map<String, TokenElementChurnWithOriginInfo> uniformPathToSpecItemChurnMapping =
				FindingsServiceUtils.getSpecItemChurn(possibleSpecItemBranches, projectStorageSystem, startTimestamp, endTimestamp).stream()
						.collect(Collectors.toMap(TokenElementChurnInfo::getUniformPath, Function.identity()));

		// ADD is not in this set. A finding whose spec item was only added in the period is
		// dropped, as is one whose path has no churn entry.
		EnumSet<EElementHistoryChangeType> specItemChangeTypes =
				EnumSet.of(EElementHistoryChangeType.EDIT, EElementHistoryChangeType.MOVE, EElementHistoryChangeType.COPY);

		List<T> findingsInChangedSpecItems = new ArrayList<>();
		for (T finding : commonFindings) {
			// The finding's location path is matched against churn paths as they stand.
			TokenElementChurnInfo specItemChurn = uniformPathToSpecItemChurnMapping.get(finding.getLocation().getUniformPath());
			if (specItemChurn == null) {
				// the specitem did not change, skip finding
				continue;
			}
			EElementHistoryChangeType specItemChangeType = specItemChurn.getChangeType();
			if (specItemChangeTypes.contains(specItemChangeType)) {
				findingsInChangedSpecItems.add(finding);
			}
		}

		return findingsInChangedSpecItems;
	}

	private <T extends Exception> void forEachSpecItemBranch(CommitDescriptor commit,
			ConsumerWithException<HistoryAccessOption, T> consumer) throws T {
		// With an empty branch set the consumer never runs, so callers get an empty list or map. A
		// storage exception from one branch stops the loop and propagates.
		for (String possibleConnectorBranch : possibleSpecItemBranches) {
			HistoryAccessOption historyAccessOption =
					HistoryAccessOption.readTimestamp(possibleConnectorBranch, commit.getTimestamp());
			consumer.accept(historyAccessOption);
		}
	}
}
