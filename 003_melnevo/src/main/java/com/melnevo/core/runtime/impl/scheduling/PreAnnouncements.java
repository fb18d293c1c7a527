/*
 * Keeps, per connector, a durable set of pre-announced commits (branch plus timestamp) that is
 * loaded from or created through the progress index. It mirrors those sets in two in-memory
 * caches: sorted timestamps per connector and branch, and the oldest timestamp per branch across
 * all connectors. create loads the durable sets and builds both caches. Inserts, single removals,
 * bulk removals and rollbacks change the durable set first and then bring the caches in line.
 * Every mutating method is synchronized on the instance, and a trigger without a connector ID
 * causes an IllegalArgumentException.
 */
package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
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
 * Stores and distributes pre-announcements to trigger jobs that are to be scheduled after their upstream connector
 * jobs have run.
 */
/* package */ class PreAnnouncements {

	/** The progress index backing the storage of pre-announcements. */
	private final AnalysisProgressIndexBase progressIndex;

	/**
	 * In memory store of the durable pre-announcements.
	 * <p>
	 * Note that this has a transient nature, the source of truth is the {@link #progressIndex}.
	 */
	private final Map<String, DurableSet<CommitDescriptor>> schedulingPreAnnouncementsByConnector;

	/**
	 * Caches pre-announcements per connector and branch for performance. First key is connector ID, second key
	 * is branch, value is a sorted set of timestamps. Note that this has a transient nature, the source of
	 * truth is the {@link #progressIndex}.
	 */
	private final Map<String, Map<String, SortedSet<Long>>> preAnnouncementsByBranchByConnector;

	/**
	 * Caches the first (oldest) pre-announced upload timestamp per branch across all triggers.
	 */
	private Map<String, Long> firstPreAnnouncementByBranch;

	/**
	 * Private so that instances come from create, which derives both caches from the loaded
	 * durable sets before constructing.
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

	/* package */ synchronized void insertPreAnnouncements(TriggerId<?> triggerId,
			List<CommitDescriptor> newPreAnnouncements) throws StorageException {
		// Fails before anything is stored if the trigger carries no connector ID.
		String connectorId = getConnectorIdFromTriggerId(triggerId);
		DurableSet<CommitDescriptor> preAnnouncements = getPreAnnouncements(connectorId);

		// The durable set is written before the caches, as it is the source of truth that create
		// rebuilds the caches from.
		preAnnouncements.addAll(newPreAnnouncements);
		Map<String, SortedSet<Long>> preAnnouncementsByBranch = preAnnouncementsByBranchByConnector
				.computeIfAbsent(connectorId, s -> new HashMap<>());
		for (CommitDescriptor newPreAnnouncement : newPreAnnouncements) {
			// A TreeSet keeps timestamps ascending, so first() in the minimum computations yields
			// the oldest one.
			preAnnouncementsByBranch.computeIfAbsent(newPreAnnouncement.getBranchName(), ignoredBranchName -> new TreeSet<>())
					.add(newPreAnnouncement.getTimestamp());
			// Inserting can only lower a branch's minimum, so merging with Math::min suffices
			// instead of a full recompute; e.g. stored 100 and new 80 gives 80, while new 120
			// leaves 100.
			firstPreAnnouncementByBranch.merge(newPreAnnouncement.getBranchName(), newPreAnnouncement.getTimestamp(),
					Math::min);
		}
	}

	/**
	 * Lazily creates the connector's durable set through the progress index on its first insert
	 * and keeps it, so later calls reuse the same set.
	 */
	private DurableSet<CommitDescriptor> getPreAnnouncements(String connectorId) throws StorageException {
		DurableSet<CommitDescriptor> preAnnouncements;
		if (schedulingPreAnnouncementsByConnector.containsKey(connectorId)) {
			preAnnouncements = schedulingPreAnnouncementsByConnector.get(connectorId);
		} else {
			preAnnouncements = progressIndex.createDurablePreAnnouncementSet(connectorId);
			schedulingPreAnnouncementsByConnector.put(connectorId, preAnnouncements);
		}
		return preAnnouncements;
	}

	/**
	 * Removes the given commit from the pre-announcements of the given connector ID.
	 */
	/* package */ synchronized void removePreAnnouncement(TriggerId<?> triggerId, CommitDescriptor commit) {
		String connectorId = getConnectorIdFromTriggerId(triggerId);

		// A connector that never inserted or loaded anything has no set, so a null or empty set is
		// skipped.
		DurableSet<CommitDescriptor> preAnnouncedCommits = schedulingPreAnnouncementsByConnector.get(connectorId);
		if (!CollectionUtils.isNullOrEmpty(preAnnouncedCommits)) {
			preAnnouncedCommits.remove(commit);
		}

		Map<String, SortedSet<Long>> preAnnouncedCommitsByBranch = preAnnouncementsByBranchByConnector.get(connectorId);
		if (!CollectionUtils.isNullOrEmpty(preAnnouncedCommitsByBranch)) {
			// Only the commit's own branch is touched; a set emptied here stays in the map, which
			// is harmless because every minimum computation skips empty sets.
			SortedSet<Long> preAnnouncedTimestamps = preAnnouncedCommitsByBranch.get(commit.getBranchName());
			if (!CollectionUtils.isNullOrEmpty(preAnnouncedTimestamps)) {
				preAnnouncedTimestamps.remove(commit.getTimestamp());
			}
		}

		// The removed timestamp may have been the branch minimum, so the entry is recomputed
		// across all connectors; if none still has a timestamp for the branch, the entry stays
		// absent.
		firstPreAnnouncementByBranch.remove(commit.getBranchName());
		Long firstPreAnnouncement = computeFirstPreAnnouncedTimestamp(commit.getBranchName());
		if (firstPreAnnouncement != null) {
			firstPreAnnouncementByBranch.put(commit.getBranchName(), firstPreAnnouncement);
		}
	}

	/**
	 * Returns a copy of the first pre-announced timestamp per branch across all connectors.
	 */
	/* package */ synchronized Map<String, Long> getFirstPreAnnouncementByBranch() {
		// An immutable snapshot lets callers read it after the lock is released without seeing
		// later changes.
		return Map.copyOf(firstPreAnnouncementByBranch);
	}

	/* package */ Set<CommitDescriptor> getFirstPreAnnouncedCommits() {
		// Not synchronized itself, since it works on the snapshot taken by the synchronized
		// getter; each branch's oldest timestamp becomes a CommitDescriptor again.
		return getFirstPreAnnouncementByBranch().entrySet().stream()
				.map(entry -> new CommitDescriptor(entry.getKey(), entry.getValue()))
				.collect(Collectors.toSet());
	}

	/* package */ synchronized OptionalLong getFirstPreAnnouncedTimestamp(String branch) {
		// A branch without any pre-announcement yields an empty OptionalLong rather than null.
		Long firstPreAnnouncedTimestamp = firstPreAnnouncementByBranch.get(branch);
		if (firstPreAnnouncedTimestamp == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(firstPreAnnouncedTimestamp);
	}

	/**
	 * Takes the smallest first() over every connector's set for the branch; e.g. connector A {50,
	 * 70} and B {40} give 40, and null when no connector has one.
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
				continue;
			}
			currentFirstPreAnnouncedTimestamp = Math.min(currentFirstPreAnnouncedTimestamp,
					preAnnouncementsForBranch.first());
		}
		return currentFirstPreAnnouncedTimestamp;
	}

	/**
	 * The same minimum as computeFirstPreAnnouncedTimestamp but for every branch in one pass; used
	 * on load and after bulk removals.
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
	 * Removes all pre-announcements that are newer than the given timestamp of their branch. An empty map removes
	 * all pre-announcements.
	 */
	/* package */ synchronized void rollbackTo(Map<String, Long> timestampForBranch) {
		// An empty map clears every set and cache but keeps the durable set objects in their map,
		// so getPreAnnouncements reuses them later.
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

		// A commit is removed only if its branch has a cutoff and its timestamp is strictly later;
		// with main mapped to 100, (main, 100) stays, (main, 101) goes, and (dev, 500) stays since
		// dev has no cutoff.
		removeMatchingPreAnnouncements(commit -> {
			Long cutOffTimestamp = timestampForBranch.get(commit.getBranchName());
			return cutOffTimestamp != null && cutOffTimestamp < commit.getTimestamp();
		});
	}

	/**
	 * Returns a set of all pre-announcements across all triggers.
	 */
	/* package */ synchronized Set<CommitDescriptor> getAllPreAnnouncedCommits() {
		// A commit pre-announced by several connectors appears once in the union.
		return CollectionUtils.unionSetAll(schedulingPreAnnouncementsByConnector.values());
	}

	/**
	 * Removes all provided pre-announcements from all connectors.
	 *
	 * @return the pre-announcements that were actually removed
	 */
	/* package */ synchronized List<CommitDescriptor> removePreAnnouncements(Set<CommitDescriptor> commitsToRemove) {
		// A commit held by several connectors is removed from each and appears in the returned
		// list once per connector.
		return removeMatchingPreAnnouncements(commitsToRemove::contains);
	}

	private List<CommitDescriptor> removeMatchingPreAnnouncements(Predicate<CommitDescriptor> shouldRemove) {
		List<CommitDescriptor> removed = new ArrayList<>();
		// Removing through the iterator deletes from the durable set during the walk without a
		// concurrent modification failure.
		for (Map.Entry<String, DurableSet<CommitDescriptor>> entry : schedulingPreAnnouncementsByConnector.entrySet()) {
			DurableSet<CommitDescriptor> preAnnouncedCommits = entry.getValue();
			// create and insertPreAnnouncements add a cache entry for every connector they put in
			// the durable map, which is why this lookup is not null-checked.
			Map<String, SortedSet<Long>> preAnnouncementsByBranch = preAnnouncementsByBranchByConnector.get(entry.getKey());
			Iterator<CommitDescriptor> iterator = preAnnouncedCommits.iterator();
			while (iterator.hasNext()) {
				CommitDescriptor commit = iterator.next();
				if (!shouldRemove.test(commit)) {
					continue;
				}
				iterator.remove();
				SortedSet<Long> preAnnouncedTimestamps = preAnnouncementsByBranch.get(commit.getBranchName());
				if (!CollectionUtils.isNullOrEmpty(preAnnouncedTimestamps)) {
					preAnnouncedTimestamps.remove(commit.getTimestamp());
				}
				removed.add(commit);
			}
		}
		// Any branch minimum may have dropped, so the whole map is rebuilt once after all removals
		// and the field is replaced.
		firstPreAnnouncementByBranch = computeFirstPreAnnouncementByBranch(preAnnouncementsByBranchByConnector);
		return removed;
	}

	/* package */
	static PreAnnouncements create(AnalysisProgressIndexBase progressIndex)
			throws StorageException {
		// The loaded sets become the live durable sets that all later inserts and removals write
		// to.
		Map<String, DurableSet<CommitDescriptor>> schedulingPreAnnouncementsByConnector = progressIndex.loadPreAnnouncements();
		Map<String, Map<String, SortedSet<Long>>> preAnnouncementsByBranchByConnector = new HashMap<>();
		// Rebuilds each connector's per-branch sorted timestamps from its persisted commits.
		schedulingPreAnnouncementsByConnector.forEach((connectorId, preAnnouncedCommits) -> {
			Map<String, SortedSet<Long>> preAnnouncementsByBranch = new HashMap<>();
			for (CommitDescriptor commit : preAnnouncedCommits) {
				preAnnouncementsByBranch.computeIfAbsent(commit.getBranchName(), ignored -> new TreeSet<>())
						.add(commit.getTimestamp());
			}
			preAnnouncementsByBranchByConnector.put(connectorId, preAnnouncementsByBranch);
		});
		return new PreAnnouncements(progressIndex,
				schedulingPreAnnouncementsByConnector,
				preAnnouncementsByBranchByConnector,
				computeFirstPreAnnouncementByBranch(preAnnouncementsByBranchByConnector));
	}

	/**
	 * Returns true if the connector of the given job has pre-announced the given timestamp on the given branch.
	 */
	/* package */ boolean isPreAnnouncementCausedByConnector(ScheduledJob job, String branchName,
			long firstPreAnnouncedTimestamp) {
		// Throws IllegalArgumentException if the job's trigger has no connector ID.
		String connectorId = getConnectorIdFromTriggerId(job.getTriggerId());

		// Only this connector's own cache is consulted; a connector with nothing inserted or
		// loaded gives false.
		Map<String, SortedSet<Long>> announcementsForConnector = preAnnouncementsByBranchByConnector.get(connectorId);
		if (announcementsForConnector == null) {
			return false;
		}
		// True when this connector holds exactly that timestamp for the branch, e.g. to tell
		// whether the branch's oldest pre-announcement belongs to this job's connector.
		return announcementsForConnector.containsKey(branchName) && announcementsForConnector.get(branchName)
				.contains(firstPreAnnouncedTimestamp);
	}

	/**
	 * Shared by every method that takes a trigger, so all of them reject a trigger without a
	 * connector ID with the same message naming the trigger.
	 */
	private static String getConnectorIdFromTriggerId(TriggerId<?> triggerId) {
		return triggerId.getConnectorId()
				.orElseThrow(
						() -> new IllegalArgumentException("Expected trigger %s to have a connectorId".formatted(triggerId)));

	}
}
