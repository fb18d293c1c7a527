/*
 * Tracks commits announced ahead of processing, grouped by connector, in two parallel structures:
 * a durable set of commit descriptors per connector obtained from the progress index, and an
 * in-memory index of timestamps per connector and branch that is rebuilt from those sets by
 * create. A third map caches the earliest announced timestamp per branch across all connectors.
 * Each mutating method updates the durable sets, the timestamp index and this cache together so
 * they stay consistent. Trigger names are turned into connector IDs before every lookup. Instances
 * come only from create, which loads persisted state first.
 */
package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Separates the management of pre-announced commits from the rest of the job pool manager.
 */
class PreAnnouncements {

	/** Used to save and load currently unprocessed remote commits. */
	private final AnalysisProgressIndexBase progressIndex;

	/** Stores which remote commits where not yet processed, sorted by connector, then branch and timestamp. */
	private final Map<String, Map<String, SortedSet<Long>>> preAnnouncementsByBranchByConnector;

	/** Stores which remote commits where not yet processed, sorted by connector. */
	private final Map<String, DurableSet<CommitDescriptor>> schedulingPreAnnouncementsByConnector;

	/** Used to find the oldest unprocessed pre-announcement for each branch. */
	private Map<String, Long> firstPreAnnouncementByBranch;

	/**
	 * Private and given fully built maps, so that create can load the durable sets and derive the
	 * index and cache before an instance exists.
	 */
	private PreAnnouncements(AnalysisProgressIndexBase progressIndex,
							 Map<String, DurableSet<CommitDescriptor>> schedulingPreAnnouncementsByConnector,
							 Map<String, Map<String, SortedSet<Long>>> preAnnouncementsByBranchByConnector,
							 Map<String, Long> firstPreAnnouncementByBranch) {
		this.progressIndex = progressIndex;
		this.schedulingPreAnnouncementsByConnector = schedulingPreAnnouncementsByConnector;
		this.preAnnouncementsByBranchByConnector = preAnnouncementsByBranchByConnector;
		this.firstPreAnnouncementByBranch = firstPreAnnouncementByBranch;
	}

	synchronized void insertPreAnnouncements(String triggerName,
											 List<CommitDescriptor> newPreAnnouncements) throws StorageException {
		String connectorId = getConnectorIdFromTriggerName(triggerName);

		// Creating the durable set can throw StorageException; if it does, the timestamp index and
		// cache below are left untouched.
		getPreAnnouncements(connectorId).addAll(newPreAnnouncements);
		Map<String, SortedSet<Long>> preAnnouncementsByBranch =
				preAnnouncementsByBranchByConnector.computeIfAbsent(connectorId, s -> new HashMap<>());
		// Timestamps go into a TreeSet, so two commits on the same branch of one connector with
		// equal timestamps leave a single entry.
		for (CommitDescriptor newPreAnnouncement : newPreAnnouncements) {
			preAnnouncementsByBranch.computeIfAbsent(newPreAnnouncement.getBranchName(), ignored -> new TreeSet<>())
					.add(newPreAnnouncement.getTimestamp());
			// Merging with Math::min only ever moves the cached value earlier: with "main" cached
			// at 200, a new commit at 150 sets 150, while one at 300 leaves 200.
			firstPreAnnouncementByBranch.merge(newPreAnnouncement.getBranchName(),
					newPreAnnouncement.getTimestamp(), Math::min);
		}
	}

	/**
	 * @return a durable set for the list of pre-announcements associated with the connector ID. Will be created, if
	 * necessary.
	 */
	private DurableSet<CommitDescriptor> getPreAnnouncements(String connectorId) throws StorageException {
		DurableSet<CommitDescriptor> preAnnouncements;
		if (schedulingPreAnnouncementsByConnector.containsKey(connectorId)) {
			preAnnouncements = schedulingPreAnnouncementsByConnector.get(connectorId);
		} else {
			// The new set is registered in the map so later calls, rollbacks and
			// getAllPreAnnouncedCommits see it.
			preAnnouncements = progressIndex.createDurablePreAnnouncementSet(connectorId);
			schedulingPreAnnouncementsByConnector.put(connectorId, preAnnouncements);
		}
		return preAnnouncements;
	}

	/**
	 * Removes the commit from its connector's durable set and timestamp index when these exist and
	 * are non-empty, then recomputes the branch minimum over all connectors, because the removed
	 * timestamp may have been the minimum while another connector still holds the branch.
	 */
	synchronized void removePreAnnouncement(String triggerName, CommitDescriptor commit) {
		String connectorId = getConnectorIdFromTriggerName(triggerName);
		DurableSet<CommitDescriptor> preAnnouncedCommits = schedulingPreAnnouncementsByConnector.get(connectorId);
		if (!CollectionUtils.isNullOrEmpty(preAnnouncedCommits)) {
			preAnnouncedCommits.remove(commit);
		}
		Map<String, SortedSet<Long>> preAnnouncedCommitsByBranch =
				preAnnouncementsByBranchByConnector.get(connectorId);

		if (!CollectionUtils.isNullOrEmpty(preAnnouncedCommitsByBranch)) {
			SortedSet<Long> preAnnouncedTimestamps = preAnnouncedCommitsByBranch.get(commit.getBranchName());
			if (!CollectionUtils.isNullOrEmpty(preAnnouncedTimestamps)) {
				preAnnouncedTimestamps.remove(commit.getTimestamp());
			}
		}
		// Removing first means the branch drops out of the cache when no connector has a timestamp
		// left for it. For example, with A holding main {100, 200} and B holding main {150},
		// removing A's 100 gives 150.
		firstPreAnnouncementByBranch.remove(commit.getBranchName());
		Long firstPreAnnouncement = computeFirstPreAnnouncedTimestamp(commit.getBranchName());
		if (firstPreAnnouncement != null) {
			firstPreAnnouncementByBranch.put(commit.getBranchName(), firstPreAnnouncement);
		}
	}

	synchronized Map<String, Long> getFirstPreAnnouncementByBranch() {
		// An immutable copy lets callers iterate after the lock is released.
		return Map.copyOf(firstPreAnnouncementByBranch);
	}

	/**
	 * Not synchronized itself, but it works only on the locked snapshot; it yields one descriptor
	 * per branch, built from the branch name and its earliest timestamp.
	 */
	Set<CommitDescriptor> getFirstPreAnnouncedCommits() {
		return getFirstPreAnnouncementByBranch().entrySet().stream()
				.map(entry -> new CommitDescriptor(entry.getKey(), entry.getValue())).collect(Collectors.toSet());
	}

	synchronized OptionalLong getFirstPreAnnouncedTimestamp(String branch) {
		Long firstPreAnnouncedTimestamp = firstPreAnnouncementByBranch.get(branch);
		if (firstPreAnnouncedTimestamp == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(firstPreAnnouncedTimestamp);
	}

	/**
	 * Each connector's SortedSet gives its own minimum through first(); the result is the smallest
	 * of these, or null if no connector has a non-empty set for the branch.
	 */
	private Long computeFirstPreAnnouncedTimestamp(String branch) {
		Long currentFirstPreAnnouncedTimestamp = null;
		for (Map<String, SortedSet<Long>> preAnnouncementByBranch : preAnnouncementsByBranchByConnector.values()) {
			SortedSet<Long> preAnnouncementsForBranch = preAnnouncementByBranch.get(branch);
			if (CollectionUtils.isNullOrEmpty(preAnnouncementsForBranch)) {
				continue;
			}
			if (currentFirstPreAnnouncedTimestamp == null) {
				currentFirstPreAnnouncedTimestamp = preAnnouncementsForBranch.first();
			} else {
				currentFirstPreAnnouncedTimestamp =
						Math.min(currentFirstPreAnnouncedTimestamp, preAnnouncementsForBranch.first());
			}
		}
		return currentFirstPreAnnouncedTimestamp;
	}

	/**
	 * Static so create can call it before construction; it computes the same minimum as
	 * computeFirstPreAnnouncedTimestamp but for every branch at once, and skips empty sets so
	 * emptied branches are absent.
	 */
	private static Map<String, Long> computeFirstPreAnnouncementByBranch(
			Map<String, Map<String, SortedSet<Long>>> preAnnouncementsByBranchByConnector) {
		Map<String, Long> firstTimestampByBranch = new HashMap<>();
		for (Map<String, SortedSet<Long>> preAnnouncementsByBranch : preAnnouncementsByBranchByConnector.values()) {
			preAnnouncementsByBranch.forEach((branch, timestamps) -> {
				if (CollectionUtils.isNullOrEmpty(timestamps)) {
					return;
				}
				Long firstTimestamp = timestamps.first();
				Long currentFirstTimestamp = firstTimestampByBranch.get(branch);
				if (currentFirstTimestamp == null || firstTimestamp < currentFirstTimestamp) {
					firstTimestampByBranch.put(branch, firstTimestamp);
				}
			});
		}
		return firstTimestampByBranch;
	}

	/**
	 * Removes all pre-announcements that are newer than the given timestamp of their branch. If no timestamps are
	 * given, all pre-announcements are removed.
	 */
	synchronized void rollbackTo(Map<String, Long> timestampForBranch) {
		// An empty map means a full reset: every durable set and branch index is cleared in place,
		// so the connector entries themselves stay registered.
		if (timestampForBranch.isEmpty()) {
			for (DurableSet<CommitDescriptor> preAnnouncedCommits : schedulingPreAnnouncementsByConnector.values()) {
				preAnnouncedCommits.clear();
			}
			for (Map<String, SortedSet<Long>> preAnnouncementsByBranch : preAnnouncementsByBranchByConnector.values()) {
				preAnnouncementsByBranch.clear();
			}
			firstPreAnnouncementByBranch.clear();
			return;
		}

		// Only commits strictly newer than their branch's cutoff go, and branches missing from the
		// map keep everything: with main cut at 100, a commit at 100 stays and one at 101 is
		// removed.
		removeMatchingPreAnnouncements(commit -> {
			Long cutOffTimestamp = timestampForBranch.get(commit.getBranchName());
			return cutOffTimestamp != null && cutOffTimestamp < commit.getTimestamp();
		});
	}

	/**
	 * @return all unprocessed {@link CommitDescriptor}s of all connectors.
	 */
	synchronized Set<CommitDescriptor> getAllPreAnnouncedCommits() {
		return CollectionUtils.unionSetAll(schedulingPreAnnouncementsByConnector.values());
	}

	synchronized List<CommitDescriptor> removePreAnnouncements(Set<CommitDescriptor> commitsToRemove) {
		// Commits in the argument that are not pre-announced are ignored; the result lists only
		// what was actually removed.
		return removeMatchingPreAnnouncements(commitsToRemove::contains);
	}

	/**
	 * Shared by rollbackTo and removePreAnnouncements; the predicate decides per commit, and the
	 * timestamp index is looked up by the same connector key as the durable set.
	 */
	private List<CommitDescriptor> removeMatchingPreAnnouncements(Predicate<CommitDescriptor> shouldRemove) {
		List<CommitDescriptor> removed = new ArrayList<>();
		for (Map.Entry<String, DurableSet<CommitDescriptor>> entry : schedulingPreAnnouncementsByConnector.entrySet()) {
			DurableSet<CommitDescriptor> preAnnouncedCommits = entry.getValue();
			Map<String, SortedSet<Long>> preAnnouncementsByBranch =
					preAnnouncementsByBranchByConnector.get(entry.getKey());
			Iterator<CommitDescriptor> iterator = preAnnouncedCommits.iterator();
			while (iterator.hasNext()) {
				CommitDescriptor commit = iterator.next();
				if (!shouldRemove.test(commit)) {
					continue;
				}
				// Removing through the iterator allows deletion while the durable set is being
				// traversed.
				iterator.remove();
				SortedSet<Long> preAnnouncedTimestamps = preAnnouncementsByBranch.get(commit.getBranchName());
				if (!CollectionUtils.isNullOrEmpty(preAnnouncedTimestamps)) {
					preAnnouncedTimestamps.remove(commit.getTimestamp());
				}
				removed.add(commit);
			}
		}
		// The cache is rebuilt once after all removals instead of per commit, since any removed
		// timestamp may have been a branch minimum.
		firstPreAnnouncementByBranch = computeFirstPreAnnouncementByBranch(preAnnouncementsByBranchByConnector);
		return removed;
	}

	/**
	 * Loads the persisted durable sets, then derives the timestamp index per connector and the
	 * per-branch cache from them, so the in-memory state matches storage after a restart.
	 */
	static PreAnnouncements create(AnalysisProgressIndexBase progressIndex) throws StorageException {
		Map<String, DurableSet<CommitDescriptor>> schedulingPreAnnouncementsByConnector =
				progressIndex.loadPreAnnouncements();
		if (!progressIndex.wasPreAnnouncementConnectorIdMigrationDone()) {
			// clear pre-announcements stored before the connector ID migration
			schedulingPreAnnouncementsByConnector.values().forEach(DurableSet::clear);
			// Marking the migration done after clearing means later starts keep their loaded
			// pre-announcements.
			progressIndex.markPreAnnouncementConnectorIdMigrationDone();
		}
		Map<String, Map<String, SortedSet<Long>>> preAnnouncementsByBranchByConnector = new HashMap<>();
		schedulingPreAnnouncementsByConnector.forEach((connectorId, preAnnouncedCommits) -> {
			Map<String, SortedSet<Long>> preAnnouncementsByBranch = new HashMap<>();
			for (CommitDescriptor commit : preAnnouncedCommits) {
				preAnnouncementsByBranch
						.computeIfAbsent(commit.getBranchName(), ignored -> new TreeSet<>())
						.add(commit.getTimestamp());
			}
			preAnnouncementsByBranchByConnector.put(connectorId, preAnnouncementsByBranch);
		});
		return new PreAnnouncements(progressIndex, schedulingPreAnnouncementsByConnector,
				preAnnouncementsByBranchByConnector,
				computeFirstPreAnnouncementByBranch(preAnnouncementsByBranchByConnector));
	}

	/**
	 * Determines whether the connector of {@code job}'s trigger has a pre-announcement on {@code branchName} at
	 * {@code firstPreAnnouncedTimestamp}.
	 */
	boolean isPreAnnouncementCausedByConnector(ScheduledJob job, String branchName, long firstPreAnnouncedTimestamp) {
		// Uses the same trigger-to-connector mapping as insertion, so a job finds the entries its
		// trigger added.
		String connectorId = getConnectorIdFromTriggerName(job.getTriggerName());
		Map<String, SortedSet<Long>> announcementsForConnector = preAnnouncementsByBranchByConnector.get(connectorId);
		if (announcementsForConnector == null) {
			return false;
		}
		// Checks for that exact timestamp on the branch, not just for any announcement on it;
		// containsKey guards the get.
		return announcementsForConnector.containsKey(branchName)
				&& announcementsForConnector.get(branchName).contains(firstPreAnnouncedTimestamp);
	}

	private static String getConnectorIdFromTriggerName(String triggerName) {
		// Falls back to the trigger name when no connector ID can be derived, so such triggers are
		// tracked under their own name.
		return TriggerBuilder.getConnectorIdFromTriggerName(triggerName).orElse(triggerName);
	}
}
