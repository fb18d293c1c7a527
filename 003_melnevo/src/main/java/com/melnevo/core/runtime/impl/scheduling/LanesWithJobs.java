package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.Supplier;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Tracks which {@link EWorkerLane}s currently have jobs and allows to query the lanes worker threads should fetch
 * jobs from.
 * On each mutation, it bumps the corresponding monotonically increasing
 * modification stamp. Readers compare their last seen stamp against it to decide
 * whether any state might have changed and they need to redo potentially expensive
 * work (i.e. query for jobs in the lanes).
 */
class LanesWithJobs {

	/**
	 * Starting with every lane means workers poll all lanes until the first recompute narrows the
	 * set, so no job is missed before that.
	 */
	private static final Set<EWorkerLane> ALL_LANES = Collections.unmodifiableSet(EnumSet.allOf(EWorkerLane.class));

	private final TriggerCache triggerCache;

	/** Published as a new {@link EnumSet} copy on every update. Readers see a consistent snapshot. */
	private volatile Set<EWorkerLane> lanes = ALL_LANES;

	/**
	 * Incremented for each affected lane whenever a job for a trigger was added or removed. Indexed by
	 * {@link EWorkerLane#ordinal()}.
	 */
	private final AtomicLongArray modificationStampPerLane = new AtomicLongArray(EWorkerLane.ALL.length);

	LanesWithJobs(TriggerCache triggerCache) {
		this.triggerCache = triggerCache;
	}

	/** Returns the current modification stamp of the given lane. */
	public long getModificationStamp(EWorkerLane lane) {
		return modificationStampPerLane.get(lane.ordinal());
	}

	/**
	 * Each lane's stamp is bumped independently, so a reader watching one lane is not disturbed by
	 * changes confined to other lanes.
	 */
	private void recordModification(Set<EWorkerLane> changedLanes) {
		for (EWorkerLane lane : changedLanes) {
			modificationStampPerLane.incrementAndGet(lane.ordinal());
		}
	}

	/** Cheaply queryable by the worker threads. */
	public Set<EWorkerLane> getLanes() {
		return lanes;
	}

	/** Invoked when a new job for the given trigger was added. */
	public synchronized void onTriggerAdded(TriggerId<?> triggerId) {
		Set<EWorkerLane> addedLanes = getLanes(triggerId);
		recordModification(addedLanes);
		// Stamps are bumped even when the published set is unchanged, because the lane's job
		// contents still changed and readers must re-query.
		if (lanes.containsAll(addedLanes)) {
			// Still an accurate set
			return;
		}

		// A fresh copy is built and then published, so readers holding the old set never see it
		// mutate underneath them.
		EnumSet<EWorkerLane> updatedLanes = CollectionUtils.safeCopyOf(lanes, EWorkerLane.class);
		updatedLanes.addAll(addedLanes);
		lanes = Collections.unmodifiableSet(updatedLanes);
	}

	/** Invoked when a job for the given trigger was removed. */
	public synchronized void onTriggerRemoved(TriggerId<?> triggerId, boolean triggerStillHasJobs,
											  Supplier<Collection<TriggerId<?>>> remainingTriggerIds) {
		// The trigger's lanes are only ever narrowed by a full recompute, since other triggers may
		// still keep a lane busy.
		recordModification(getLanes(triggerId));
		if (!triggerStillHasJobs) {
			recompute(remainingTriggerIds.get());
		}
	}

	/** Recomputes the set of {@link #lanes} from scratch. */
	public synchronized void recompute(Collection<TriggerId<?>> triggerIds) {
		// An empty collection yields an empty set, meaning workers find no lane to fetch from.
		EnumSet<EWorkerLane> updatedLanes = EnumSet.noneOf(EWorkerLane.class);
		for (TriggerId<?> triggerId : triggerIds) {
			updatedLanes.addAll(getLanes(triggerId));
		}
		lanes = Collections.unmodifiableSet(updatedLanes);
	}

	private Set<EWorkerLane> getLanes(TriggerId<?> triggerId) {
		Optional<ITrigger> trigger = triggerCache.findCachedTrigger(triggerId);
		if (trigger.isEmpty()) {
			// The trigger is unknown, so the job cannot be classified. Map all lanes to avoid a miss.
			return ALL_LANES;
		}

		EnumSet<EWorkerLane> servingLanes = EnumSet.noneOf(EWorkerLane.class);
		for (EWorkerLane lane : EWorkerLane.ALL) {
			if (lane.servesTrigger(trigger.get())) {
				servingLanes.add(lane);
			}
		}
		return servingLanes;
	}

}
