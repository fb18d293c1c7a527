package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Per-lane cache of "no job was found" results. Once recorded, the result for a lane
 * applies until the job queue stamp or the cross-project stamp changes, or the entry expires.
 * Unless disabled by feature toggle, each entry expires at the latest after {@link #EXPIRY}.
 */
class NothingToScheduleCache implements IAssignedJobsListener {

	/** Defensive TTL bounding how long a cached empty result may persist without a full re-query. */
	@VisibleForTesting
	static final Duration EXPIRY = Duration.ofSeconds(5);

	private final Map<EWorkerLane, CacheEntry> entryPerLane = new ConcurrentHashMap<>();

	private final TriggerCache triggerCache;
	private final SchedulingData globalSchedulingData;

	NothingToScheduleCache(TriggerCache triggerCache, SchedulingData globalSchedulingData) {
		this.triggerCache = triggerCache;
		this.globalSchedulingData = globalSchedulingData;
	}

	/**
	 * All three checks must hold: any job queue change, any cross-project change or reaching the
	 * deadline drops the cached empty result.
	 */
	boolean stillApplies(EWorkerLane lane, long currentJobQueueStamp) {
		CacheEntry entry = entryPerLane.get(lane);
		return entry != null
				&& entry.jobQueueStamp() == currentJobQueueStamp
				&& entry.crossProjectStamp() == globalSchedulingData.getCrossProjectModificationStamp()
				&& DateTimeUtils.millisNow() < entry.validUntilMillis();
	}

	/**
	 * The cross-project stamp must be read before the search starts, so a change made during the
	 * search leaves the entry already stale.
	 */
	void record(EWorkerLane lane, long jobQueueStamp, long crossProjectStampBeforeSearch,
				long earliestTimeBasedUnblockMillis) {
		// A blocked job that unblocks by time bounds validity; e.g. with unblock in 20 s the 5 s
		// expiry wins, with unblock in 2 s the unblock time wins.
		long validUntilMillis = earliestTimeBasedUnblockMillis;
		if (!EFeatureToggle.DISABLE_EMPTY_JOB_SEARCH_EXPIRY.isEnabled()) {
			validUntilMillis = Math.min(validUntilMillis, DateTimeUtils.millisNow() + EXPIRY.toMillis());
		}
		entryPerLane.put(lane, new CacheEntry(jobQueueStamp, crossProjectStampBeforeSearch, validUntilMillis));
	}

	void invalidate() {
		entryPerLane.clear();
	}

	@Override
	public void onJobAssigned() {
		// An assignment may change the outcome for any lane, e.g. through trigger concurrency limits.
		invalidate();
	}

	@Override
	public void onJobUnassigned(TriggerId<?> triggerId) {
		// Invalidation comes first, so even triggers that cannot unblock other projects still
		// clear this project's cached results.
		invalidate();
		if (mayUnblockOtherProjects(triggerId)) {
			globalSchedulingData.recordCrossProjectChange();
		}
	}

	/**
	 * Whether unassigning a job of the trigger may unblock other projects, i.e. the trigger has a concurrency limit.
	 * Unknown triggers are treated as possibly unblocking.
	 */
	private boolean mayUnblockOtherProjects(TriggerId<?> triggerId) {
		Optional<ITrigger> trigger = triggerCache.findCachedTrigger(triggerId);
		// A concurrency limit is shared across projects, so freeing a slot may let another project
		// schedule its job.
		return trigger.isEmpty() || trigger.get().getConcurrentSchedulingLimit().isPresent();
	}

	private record CacheEntry(long jobQueueStamp, long crossProjectStamp, long validUntilMillis) {
	}

}
