package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.solmerio.engine.core.logging.ELogLevel;
import org.jetbrains.annotations.TestOnly;

/**
 * The result of running a job in the worker context.
 *
 * @param state
 * 		the state the job ended in
 * @param loggingEvents
 * 		the log events emitted by the job
 * @param inputDeltas
 *        the {@link IIndexDelta} for each index that is used as input
 * @param outputDeltas
 * 		indices and their changes caused by the job
 * @param writtenVirtualStores
 * 		the names and ids of all virtual stores that were written when running this job
 */
public record TriggerExecutionResult(
		ITriggerExecutionResultState state,
		List<LogEvent> loggingEvents,
		Map<String, IIndexDelta> inputDeltas,
		Map<String, List<IIndexDelta>> outputDeltas,
		Map<String, Long> writtenVirtualStores
) {


	/** Constructor. */
	public TriggerExecutionResult {
		// The state is only checked for null; unlike the collections below it is stored as given.
		Objects.requireNonNull(state, "state");
		loggingEvents = List.copyOf(Objects.requireNonNull(loggingEvents, "loggingEvents"));
		inputDeltas = Map.copyOf(Objects.requireNonNull(inputDeltas, "inputDeltas"));
		// Copies both the map and every list inside it, so neither the caller's map nor its lists
		// can change the record later; Map.copyOf rejects null keys and values.
		outputDeltas = Map.copyOf(Objects.requireNonNull(outputDeltas, "outputDeltas").entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> List.copyOf(entry.getValue()))));
		writtenVirtualStores = Map.copyOf(Objects.requireNonNull(writtenVirtualStores, "writtenVirtualStores"));
	}

	/** Returns all {@link LogEvent}s that match one of the given levels */
	public Stream<LogEvent> loggingEvents(Collection<ELogLevel> levels) {
		// Levels are mapped to log4j levels once up front, so filtering each event is a set
		// lookup; an empty collection yields an empty stream.
		Set<Level> log4jLevels = levels.stream().map(ELogLevel::getLog4JLevel).collect(Collectors.toSet());
		return loggingEvents.stream().filter(logEvent -> log4jLevels.contains(logEvent.getLevel()));
	}

	/**
	 * Combines all {@link #outputDeltas} to a single {@link IIndexDelta} per index. Most useful for running assertions
	 * in tests.
	 */
	@TestOnly
	public Map<String, IIndexDelta> getCombinedOutputDeltas() {
		// Each index gets exactly one combined delta, even when its list holds several.
		Map<String, IIndexDelta> result = HashMap.newHashMap(outputDeltas.size());
		for (Map.Entry<String, List<IIndexDelta>> entry : outputDeltas.entrySet()) {
			result.put(entry.getKey(), IIndexDelta.combineAll(entry.getValue()));
		}
		return result;
	}

	/**
	 * Returns all {@link IPostTriggerAction}s of the result, or an empty collection if the state carries none.
	 */
	@TestOnly
	public Collection<IPostTriggerAction> getPostTriggerActions() {
		return switch (state) {
			// Only successful runs and reschedule requests carry actions; every other state yields
			// an empty list.
			case ITriggerExecutionResultState.RunSuccessfully(var postTriggerActions) -> postTriggerActions;
			case ITriggerExecutionResultState.RescheduleRequested(var earliestReschedule, var rateLimitingActions) ->
				Collections.unmodifiableSequencedSet(rateLimitingActions);
			default -> Collections.emptyList();
		};
	}
}
