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
 * The result of an executed analysis trigger.
 *
 * @param state              the result state of the trigger
 * @param loggingEvents      the logging events
 * @param inputDeltas        input layers and their deltas
 * @param outputDeltas       output layers and their deltas
 * @param writtenVirtualStores virtual store keys and the entries written to them
 */
public record TriggerExecutionResult(
		ITriggerExecutionResultState state,
		List<LogEvent> loggingEvents,
		Map<String, IIndexDelta> inputDeltas,
		Map<String, List<IIndexDelta>> outputDeltas,
		/**
		 * Buckets for virtual keys and how many entries has been written to them.
		 */
		Map<String, Long> writtenVirtualStores
) {

	public TriggerExecutionResult {
		Objects.requireNonNull(state, "state");
		// All collections are copied into immutable ones, so later changes to the caller's
		// collections do not affect the result. Null elements or values fail here.
		loggingEvents = List.copyOf(Objects.requireNonNull(loggingEvents, "loggingEvents"));
		inputDeltas = Map.copyOf(Objects.requireNonNull(inputDeltas, "inputDeltas"));
		// Each inner list is copied too, so the deltas per layer stay immutable as well.
		outputDeltas = Map.copyOf(Objects.requireNonNull(outputDeltas, "outputDeltas").entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> List.copyOf(e.getValue()))));
		writtenVirtualStores = Map.copyOf(Objects.requireNonNull(writtenVirtualStores, "writtenVirtualStores"));
	}

	/**
	 * Filters the logging events by the given log levels and returns them as a stream.
	 */
	public Stream<LogEvent> loggingEvents(Collection<ELogLevel> levels) {
		// Levels are converted to log4j levels once, so each event is checked with a set lookup;
		// an empty collection yields an empty stream.
		Set<Level> log4jLevels =
				levels.stream().map(ELogLevel::getLog4JLevel).collect(Collectors.toSet());
		return loggingEvents.stream().filter(logEvent -> log4jLevels.contains(logEvent.getLevel()));
	}

	/**
	 * Returns the combined output deltas, i.e. the result of combining multiple deltas for the same index to a single
	 * delta.
	 */
	@TestOnly
	public Map<String, IIndexDelta> getCombinedOutputDeltas() {
		// Several deltas recorded for the same index are merged into one per index.
		Map<String, IIndexDelta> result = HashMap.newHashMap(outputDeltas.size());
		for (var entry : outputDeltas.entrySet()) {
			result.put(entry.getKey(), IIndexDelta.combineAll(entry.getValue()));
		}
		return result;
	}

	/**
	 * Returns all post trigger actions this step attached.
	 */
	@TestOnly
	public Collection<IPostTriggerAction> getPostTriggerActions() {
		return switch (state) {
			// Only successful and reschedule states carry actions; every other state yields an
			// empty collection.
			case ITriggerExecutionResultState.RunSuccessfully successfully -> successfully.postTriggerActions();
			case ITriggerExecutionResultState.RescheduleRequested r ->
					Collections.unmodifiableSequencedSet(r.rateLimitingActions());
			default -> Collections.emptyList();
		};
	}
}
