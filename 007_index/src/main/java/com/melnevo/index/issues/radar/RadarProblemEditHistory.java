package com.melnevo.index.issues.radar;

import com.google.common.base.Preconditions;
import com.melnevo.index.issues.radar.model.RadarChangeRecord;
import com.melnevo.index.issues.radar.model.RadarProblem;
import com.melnevo.index.issues.radar.model.RadarProblemDescription;
import com.melnevo.index.issues.radar.model.RadarProblemHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A class holding a history of state changes of one problem. For each change, the state of all fields is stored
 * separately.
 */
public class RadarProblemEditHistory {

	/**
	 * The state that the {@link RadarProblem} was when the synchronization started. Might be a very old state or null,
	 * if no edit occurred between the creation of the problem and the beginning of the synchronization.
	 */
	private final @Nullable RadarProblemStateRecord stateBeforeHistoryStart;

	/** The state records from the history start on. The list is ordered by their change date */
	private final List<RadarProblemStateRecord> records;

	/**
	 * records is kept without copying; callers receive the same list from getRecords().
	 */
	private RadarProblemEditHistory(@Nullable RadarProblemStateRecord stateBeforeHistoryStart,
			List<RadarProblemStateRecord> records) {
		this.stateBeforeHistoryStart = stateBeforeHistoryStart;
		this.records = records;
	}

	/** Creates a new {@link RadarProblemEditHistory} from the given problem and timestamp */
	public static RadarProblemEditHistory create(RadarProblem problem, long startTimestampInclusive) {
		// Runs on the unsorted edit history, while the sublist below is taken from the sorted
		// copy, so the index is only consistent if getEditHistory() is already in date order.
		int historyStartIndex = findHistoryStartIndex(problem.getEditHistory(), startTimestampInclusive);

		int historySize = problem.getEditHistory().size();
		// The edit history must not be empty; findHistoryStartIndex() rejects an empty list.
		Preconditions.checkState(historyStartIndex >= 0 && historyStartIndex <= historySize);

		// No change at or after the start time means there is nothing to replay and no prior
		// state.
		if (historyStartIndex == historySize) {
			return new RadarProblemEditHistory(null, Collections.emptyList());
		}

		ArrayList<RadarProblemHistory> sortedHistory = CollectionUtils.sort(problem.getEditHistory());
		List<RadarProblemHistory> relevantHistory = CollectionUtils.subListFrom(sortedHistory, historyStartIndex);

		// Descriptions added at the same date are merged with combine(), so a duplicate key does
		// not throw.
		Map<Date, RadarProblemDescription> descriptionHistoryLookup = problem.getDescriptionHistory().stream()
				.collect(Collectors.toMap(RadarProblemDescription::addedDate, d -> d,
						RadarProblemDescription::combine));
		// A change with no description added at exactly its date gets a null description.
		List<RadarProblemStateRecord> records = relevantHistory.stream()
				.map(historyRecord -> new RadarProblemStateRecord(historyRecord,
						descriptionHistoryLookup.get(historyRecord.changeDate())))
				.toList();

		RadarProblemStateRecord previousStateRecord = null;
		if (historyStartIndex > 0) {
			// The last change before the start gives the baseline state; its description is the
			// newest one added before the start.
			previousStateRecord = new RadarProblemStateRecord(sortedHistory.get(historyStartIndex - 1),
					findInitialDescription(problem, startTimestampInclusive));
		}
		return new RadarProblemEditHistory(previousStateRecord, records);
	}

	/**
	 * Returns the index of the first element of the arraylist that is at or after the given timestamp.
	 * Assumes that the list is already sorted
	 */
	private static <T extends RadarChangeRecord> int findHistoryStartIndex(List<T> editHistory,
			long startTimestampInclusive) {

		// An empty list is rejected because callers index it at position 0 or at the position
		// before the result.
		Preconditions.checkArgument(!editHistory.isEmpty());

		// Defaults to the list size if no change is at or after the timestamp
		int historyStartIndex = editHistory.size();
		for (int i = 0; i < editHistory.size(); ++i) {
			// Example: change times [100, 200, 300] with start 200 give 1; with start 400 they
			// give 3, the list size.
			if (editHistory.get(i).changeDate().getTime() >= startTimestampInclusive) {
				historyStartIndex = i;
				break;
			}
		}

		return historyStartIndex;
	}

	/**
	 * For the given problem and a timestamp, this method finds the correct description.
	 * Basically, this is the newest description that was created before the history start
	 */
	private static @Nullable RadarProblemDescription findInitialDescription(RadarProblem problem, long startTimestampInclusive) {
		// sort, as findHistoryStartIndex expects a sorted list
		List<RadarProblemDescription> descriptionEditHistory = CollectionUtils.sort(problem.getDescriptionHistory());

		// This requires at least one description; an empty description history fails the
		// precondition.
		int historyStartIndex = findHistoryStartIndex(descriptionEditHistory, startTimestampInclusive);
		if (historyStartIndex > 0) {
			// Example: description times [50, 150, 250] with start 200 give index 2, so the
			// description from 150 is returned.
			return descriptionEditHistory.get(historyStartIndex - 1);
		}

		// if historyStartIndex is 0, so the oldest description is >= startTime
		return descriptionEditHistory.getFirst();
	}

	/** Returns the last state of the problem before the start of the analysis. */
	public @Nullable RadarProblemStateRecord getStateBeforeHistoryStart() {
		return stateBeforeHistoryStart;
	}

	/** Returns the independent state records over which the problem state should be synchronized. */
	public List<RadarProblemStateRecord> getRecords() {
		return records;
	}
}
