package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Takes care of all things related to pre-announcements for one project on one server.
 */
class PreAnnouncements {

	/**
	 * Creates the durable per-trigger sets on first use, so every trigger key in the durable map
	 * is backed by this index.
	 */
	private final AnalysisProgressIndexBase progressIndex;

	/** All known pre-announcements for this project on this server. Sorted by trigger. */
	private final Map<String, DurableSet<CommitDescriptor>> schedulingPreAnnouncementsByTriggerName;

	/** All known pre-announcements for this project on this server. Sorted first by trigger and then by branch. */
	private final Map<String, Map<String, SortedSet<Long>>> preAnnouncementsByBranchByTriggerName;

	/**
	 * Cache of the smallest pre-announced timestamp per branch over all triggers. It is not final
	 * because a rollback with a preserved commit replaces it with a freshly computed map.
	 */
	private Map<String, Long> firstPreAnnouncementByBranch;

	private PreAnnouncements(AnalysisProgressIndexBase progressIndex,
			Map<String, DurableSet<CommitDescriptor>> schedulingPreAnnouncementsByTriggerName,
			Map<String, Map<String, SortedSet<Long>>> preAnnouncementsByBranchByTriggerName,
			Map<String, Long> firstPreAnnouncementByBranch) {
		this.progressIndex = progressIndex;
		this.schedulingPreAnnouncementsByTriggerName = schedulingPreAnnouncementsByTriggerName;
		this.preAnnouncementsByBranchByTriggerName = preAnnouncementsByBranchByTriggerName;
		this.firstPreAnnouncementByBranch = firstPreAnnouncementByBranch;
	}

	/** Inserts the given pre-announced {@link CommitDescriptor}s to the index and priority queue. */
	/* package */ synchronized void insertPreAnnouncements(String triggerName,
			List<CommitDescriptor> newPreAnnouncements) throws StorageException {
		// The durable set is written before the in-memory views. If creating or writing the set
		// throws, neither cache has been changed.
		getPreAnnouncements(triggerName).addAll(newPreAnnouncements);
		Map<String, SortedSet<Long>> preAnnouncementsByBranch = preAnnouncementsByBranchByTriggerName
				.computeIfAbsent(triggerName, ignoredTriggerName -> new HashMap<>());
		for (CommitDescriptor newPreAnnouncement : newPreAnnouncements) {
			preAnnouncementsByBranch.computeIfAbsent(newPreAnnouncement.getBranchName(), ignoredBranchName -> new TreeSet<>())
					.add(newPreAnnouncement.getTimestamp());
			// Merging with Math::min keeps the cached first timestamp correct without a full
			// rescan. For example, a cached 100 and a new 80 gives 80, and a new 120 keeps 100.
			firstPreAnnouncementByBranch.merge(newPreAnnouncement.getBranchName(), newPreAnnouncement.getTimestamp(),
					Math::min);
		}
	}

	/** Returns the DurableSet of pre-announcements for the given trigger name. Create a new set if necessary. */
	private DurableSet<CommitDescriptor> getPreAnnouncements(String triggerName) throws StorageException {
		DurableSet<CommitDescriptor> preAnnouncements;
		// A trigger is added to the durable map only after the index has created its set, so a
		// failed creation leaves no entry behind.
		if (schedulingPreAnnouncementsByTriggerName.containsKey(triggerName)) {
			preAnnouncements = schedulingPreAnnouncementsByTriggerName.get(triggerName);
		} else {
			preAnnouncements = progressIndex.createDurablePreAnnouncementSet(triggerName);
			schedulingPreAnnouncementsByTriggerName.put(triggerName, preAnnouncements);
		}
		return preAnnouncements;
	}

	/**
	 * Removes a pre-announced commit from the set of known pre-announcements for the given trigger name.
	 */
	/* package */ synchronized void removePreAnnouncement(String triggerName, CommitDescriptor commit) {
		DurableSet<CommitDescriptor> preAnnouncedCommits = schedulingPreAnnouncementsByTriggerName.get(triggerName);
		// An unknown trigger gives null here. Skipping it makes removing something never announced
		// a no-op.
		if (!CollectionUtils.isNullOrEmpty(preAnnouncedCommits)) {
			preAnnouncedCommits.remove(commit);
		}

		Map<String, SortedSet<Long>> preAnnouncedCommitsByBranch = preAnnouncementsByBranchByTriggerName.get(triggerName);
		if (!CollectionUtils.isNullOrEmpty(preAnnouncedCommitsByBranch)) {
			SortedSet<Long> preAnnouncedTimestamps = preAnnouncedCommitsByBranch.get(commit.getBranchName());
			if (!CollectionUtils.isNullOrEmpty(preAnnouncedTimestamps)) {
				preAnnouncedTimestamps.remove(commit.getTimestamp());
			}
		}

		// The removed timestamp might have been the branch minimum, so the entry is dropped and
		// then rebuilt from every trigger. The branch stays absent if no trigger has a timestamp
		// left on it.
		firstPreAnnouncementByBranch.remove(commit.getBranchName());
		Long firstPreAnnouncement = computeFirstPreAnnouncedTimestamp(commit.getBranchName());
		if (firstPreAnnouncement != null) {
			firstPreAnnouncementByBranch.put(commit.getBranchName(), firstPreAnnouncement);
		}
	}

	/**
	 * @return a map containing the first predicted analysis timestamp for all branches that contain any pre-announced
	 * commits.
	 */
	/* package */ synchronized Map<String, Long> getFirstPreAnnouncementByBranch() {
		// Returns a copy, so callers can iterate over it after the lock is released without seeing
		// later changes.
		return Map.copyOf(firstPreAnnouncementByBranch);
	}

	/**
	 * @return a {@link List} of first pre-announced {@link CommitDescriptor}s for each branch that currently is being
	 * analyzed for this project.
	 */
	/* package */ List<CommitDescriptor> getFirstPreAnnouncedCommits() {
		// This method is not synchronized itself. It depends on the copy being taken under the
		// lock.
		return getFirstPreAnnouncementByBranch().entrySet().stream()
				.map(entry -> new CommitDescriptor(entry.getKey(), entry.getValue()))
				.collect(Collectors.toList());
	}

	/**
	 * @return the first pre-announced timestamp on the branch that currently is being analyzed for this project.
	 */
	/* package */ synchronized OptionalLong getFirstPreAnnouncedTimestamp(String branch) {
		Long firstPreAnnouncedTimestamp = firstPreAnnouncementByBranch.get(branch);
		if (firstPreAnnouncedTimestamp == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(firstPreAnnouncedTimestamp);
	}

	/**
	 * Returns the smallest pre-announced timestamp for the given branch over all triggers, or null if there is none.
	 */
	private Long computeFirstPreAnnouncedTimestamp(String branch) {
		Long currentFirstPreAnnouncedTimestamp = null;
		// Each SortedSet keeps its smallest timestamp at first(). Empty sets are skipped because
		// first() would throw on them.
		for (Map<String, SortedSet<Long>> preAnnouncementByBranch : preAnnouncementsByBranchByTriggerName.values()) {
			SortedSet<Long> preAnnouncementsForBranch = preAnnouncementByBranch.get(branch);
			if (CollectionUtils.isNullOrEmpty(preAnnouncementsForBranch)) {
				continue;
			}

			if (currentFirstPreAnnouncedTimestamp == null) {
				currentFirstPreAnnouncedTimestamp = preAnnouncementsForBranch.first();
				continue;
			}

			currentFirstPreAnnouncedTimestamp = Math.min(currentFirstPreAnnouncedTimestamp, preAnnouncementsForBranch.first());
		}
		return currentFirstPreAnnouncedTimestamp;
	}

	/**
	 * Rebuilds the per-branch minimum over all triggers. For example, trigger A has {5, 9} on main
	 * and trigger B has {3} on main, which gives main -> 3.
	 */
	private static Map<String, Long> computeFirstPreAnnouncementByBranch(
			Map<String, Map<String, SortedSet<Long>>> preAnnouncementsByBranchByTriggerName) {
		Map<String, Long> firstTimestampByBranch = new HashMap<>();
		for (Map<String, SortedSet<Long>> preAnnouncementsByBranch : preAnnouncementsByBranchByTriggerName.values()) {
			preAnnouncementsByBranch.forEach((branch, timestamps) -> {
				// Branches whose timestamps were all removed can keep an empty set. They are
				// skipped so they get no entry and first() is never called on an empty set.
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
	 * Rolls the pre-announced commits back. Without a commit to preserve, all pre-announcements are cleared. Otherwise,
	 * pre-announcements after the given timestamp of their branch are removed.
	 */
	/* package */ synchronized void rollbackTo(CommitDescriptor preserveCommit, Map<String, Long> timestampForBranch) {
		if (preserveCommit == null) {
			for (DurableSet<CommitDescriptor> preAnnouncedCommits : schedulingPreAnnouncementsByTriggerName.values()) {
				preAnnouncedCommits.clear();
			}
			for (Map<String, SortedSet<Long>> preAnnouncementsByBranch : preAnnouncementsByBranchByTriggerName.values()) {
				preAnnouncementsByBranch.clear();
			}
			firstPreAnnouncementByBranch.clear();
			return;
		}
		// This loop variable is a trigger name, since it is the key of the per-trigger maps.
		for (String repositoryIdentifier : schedulingPreAnnouncementsByTriggerName.keySet()) {
			DurableSet<CommitDescriptor> preAnnouncedCommits =
					schedulingPreAnnouncementsByTriggerName.get(repositoryIdentifier);
			Map<String, SortedSet<Long>> preAnnouncementsByBranch =
					preAnnouncementsByBranchByTriggerName.get(repositoryIdentifier);
			// Iterates over a copy because matching commits are removed from the set during the
			// loop.
			for (CommitDescriptor commit : new ArrayList<>(preAnnouncedCommits)) {
				Long cutOffTimestamp = timestampForBranch.get(commit.getBranchName());
				// Only commits strictly after their branch's cut-off are removed. A commit at
				// exactly the cut-off is kept, and branches with no cut-off are left alone.
				if (cutOffTimestamp != null && cutOffTimestamp < commit.getTimestamp()) {
					preAnnouncedCommits.remove(commit);
					preAnnouncementsByBranch.computeIfAbsent(commit.getBranchName(), ignored -> new TreeSet<>())
							.remove(commit.getTimestamp());
				}
			}
		}
		// Recomputed in one pass after all removals rather than adjusted per commit.
		firstPreAnnouncementByBranch = computeFirstPreAnnouncementByBranch(preAnnouncementsByBranchByTriggerName);
	}

	/**
	 * Load the pre-announcements for a project from the database and cache them
	 */
	/* package */ static PreAnnouncements create(AnalysisProgressIndexBase progressIndex) throws StorageException {
		Map<String, DurableSet<CommitDescriptor>> schedulingPreAnnouncementsByTriggerName =
				progressIndex.loadPreAnnouncements();
		Map<String, Map<String, SortedSet<Long>>> preAnnouncementsByBranchByTriggerName = new HashMap<>();

		schedulingPreAnnouncementsByTriggerName.forEach((triggerName, preAnnouncedCommits) -> {
			Map<String, SortedSet<Long>> preAnnouncementsByBranch = new HashMap<>();
			for (CommitDescriptor commit : preAnnouncedCommits) {
				// Rebuilds the in-memory per-branch TreeSets from the loaded durable sets, because
				// only the durable sets are loaded from the index.
				preAnnouncementsByBranch.computeIfAbsent(commit.getBranchName(), ignored -> new TreeSet<>()).add(commit.getTimestamp());
			}
			preAnnouncementsByBranchByTriggerName.put(triggerName, preAnnouncementsByBranch);
		});

		return new PreAnnouncements(
				progressIndex,
				schedulingPreAnnouncementsByTriggerName,
				preAnnouncementsByBranchByTriggerName,
				computeFirstPreAnnouncementByBranch(preAnnouncementsByBranchByTriggerName)
		);
	}

	/**
	 * @return true, if the trigger of the given job has a pre-announcement on the given branch at the given first
	 * pre-announced timestamp.
	 */
	/* package */ boolean isPreAnnouncementCausedByJob(ScheduledJob job, String branchName,
			long firstPreAnnouncedTimestamp) {
		// Checks only the job's own trigger. A timestamp announced by another trigger on the same
		// branch does not count.
		Map<String, SortedSet<Long>> announcementsForTrigger =
				preAnnouncementsByBranchByTriggerName.get(job.getTriggerName());
		if (announcementsForTrigger == null) {
			return false;
		}
		return announcementsForTrigger.containsKey(branchName)
		&& announcementsForTrigger.get(branchName).contains(firstPreAnnouncedTimestamp);
	}

}
