/*
 * Groups external trigger scheduling infos by trigger name and merges each group into one info
 * carrying the aggregate of that name's scheduling reasons.
 */
package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.runtime.api.scheduling.SchedulingReason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;

public class ExternallyScheduledTriggerAggregator {

	public static @NonNull Map<String, ExternalTriggerSchedulingInfo> getExternallyScheduledTriggersByName(
			List<ExternalTriggerSchedulingInfo> externalTriggers) {
		Map<String, List<SchedulingReason>> reasonsByTriggerName = new HashMap<>();
		for (ExternalTriggerSchedulingInfo info : externalTriggers) {
			// Reasons keep their input order per name, so two infos named "a" yield one list of
			// two reasons.
			reasonsByTriggerName.computeIfAbsent(info.triggerName(), s -> new ArrayList<>())
					.add(info.schedulingReason());
		}

		Map<String, ExternalTriggerSchedulingInfo> result = new HashMap<>();
		for (Map.Entry<String, List<SchedulingReason>> entry : reasonsByTriggerName.entrySet()) {
			// Each distinct name gets exactly one entry; an empty input gives an empty map.
			result.put(entry.getKey(),
					new ExternalTriggerSchedulingInfo(entry.getKey(), SchedulingReason.aggregate(entry.getValue())));
		}
		return result;
	}
}
