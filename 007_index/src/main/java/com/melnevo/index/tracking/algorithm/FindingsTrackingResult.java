package com.melnevo.index.tracking.algorithm;

import java.util.Map;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Result of the findings tracking: the matched pairs of baseline and changed findings and the loaded changed elements.
 */
public record FindingsTrackingResult(
	PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult,
	Map<String, TrackedElement> changedElements
	) {
}
