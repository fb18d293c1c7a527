package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;

/** Utility class to aggregate collections of externally scheduled triggers. */
public class ExternallyScheduledTriggerAggregator {

	/**
	 * Produces a map of externally scheduled triggers by trigger id. If a trigger is scheduled multiple times the
	 * scheduling reason is aggregated.
	 */
	@NonNull
	public static Map<TriggerId<?>, ExternalTriggerSchedulingInfo> getExternallyScheduledTriggersByName(List<ExternalTriggerSchedulingInfo> externalTriggers) {
		// Reasons are first collected per trigger id in input order, so duplicates can be merged
		// in one aggregate call.
		Map<TriggerId<?>, List<SchedulingReason>> reasonsByTriggerId = new HashMap<>();
		for (ExternalTriggerSchedulingInfo info : externalTriggers) {
			reasonsByTriggerId.computeIfAbsent(info.triggerId(), id -> new ArrayList<>()).add(info.schedulingReason());
		}

		// Every key gets exactly one info; an empty input list yields an empty map.
		Map<TriggerId<?>, ExternalTriggerSchedulingInfo> result = new HashMap<>();
		for (Map.Entry<TriggerId<?>, List<SchedulingReason>> entry : reasonsByTriggerId.entrySet()) {
			result.put(
					entry.getKey(),
					new ExternalTriggerSchedulingInfo(
							entry.getKey(),
							SchedulingReason.aggregate(entry.getValue())
					)
			);
		}
		return result;
	}
}
