/*
 * Holds the latest test gap state of each method, keyed by uniform path and region, plus a running
 * count per state, so producing a trend point needs no rescan. Each change keeps map and counter
 * in step: replacing a state subtracts the old one and adds the new, and invalidating a file
 * subtracts all of its methods. countStates returns the live counter.
 */
package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

class TgaTrendDataCache {

	/**
	 * States that a coverage update never overwrites.
	 */
	private static final EnumSet<ETestGapState> UNCHANGED_AND_TESTED_STATES =
			EnumSet.of(ETestGapState.UNCHANGED, ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED);

	private final TwoDimHashMap<String, OffsetBasedRegion, ETestGapState> cachedMethodStates = new TwoDimHashMap<>();

	private final CounterSet<ETestGapState> stateCounter = new CounterSet<>();

	/**
	 * Counts are lowered before the entries are removed; paths not in the cache are skipped.
	 */
	public void invalidateFiles(Collection<String> uniformPaths) {
		for (String uniformPath : uniformPaths) {
			Collection<ETestGapState> states = cachedMethodStates.getValuesByFirstKey(uniformPath);
			if (states != null) {
				stateCounter.incAll(states, -1);
			}
		}
		uniformPaths.forEach(cachedMethodStates::remove);
	}

	/** Adds assessed data to the overall statistics. */
	public void addData(AssessedTgaData data) {
		for (AssessedTgaData.AssessedMethodData method : data.getMethods()) {
			ETestGapState oldState =
					cachedMethodStates.getValue(method.getLocation().getUniformPath(), method.getLocation().getRegion());
			ETestGapState newState = method.getTestGapState();

			// Example: a method cached as EXECUTED and reassessed as TESTED_CHURN lowers EXECUTED
			// by one and raises TESTED_CHURN by one, leaving the total unchanged.
			if (oldState != null) {
				stateCounter.inc(oldState, -1);
			}
			stateCounter.inc(newState);

			cachedMethodStates
					.putValue(method.getLocation().getUniformPath(), method.getLocation().getRegion(), newState);
		}
	}

	public CounterSet<ETestGapState> countStates() {
		return stateCounter;
	}

	public Set<String> getKnownUniformPaths() {
		return cachedMethodStates.getFirstKeys();
	}

	public void methodsHaveBeenCovered(Collection<MethodLocation> newlyCoveredMethods, ETestGapState coveredState) {
		for (MethodLocation method : newlyCoveredMethods) {
			ETestGapState oldState =
					cachedMethodStates.getValue(method.getUniformPath(), method.getRegion());

			// An uncached method has a null old state, which the set does not contain, so it is
			// added with the covered state and counted.
			if (UNCHANGED_AND_TESTED_STATES.contains(oldState)) {
				// Unchanged or already covered methods keep their current state.
				continue;
			}

			if (oldState != null) {
				stateCounter.inc(oldState, -1);
			}

			cachedMethodStates
					.putValue(method.getUniformPath(), method.getRegion(), coveredState);
			stateCounter.inc(coveredState);
		}
	}
}
