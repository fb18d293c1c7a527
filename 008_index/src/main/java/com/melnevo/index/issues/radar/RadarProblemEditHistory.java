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
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Contains the exact edits done for a given {@link RadarProblem}.
 */
@NullMarked
public class RadarProblemEditHistory {

	private final @Nullable RadarProblemStateRecord stateBeforeHistoryStart;

	private final List<RadarProblemStateRecord> records;

	private RadarProblemEditHistory(@Nullable RadarProblemStateRecord stateBeforeHistoryStart,
									List<RadarProblemStateRecord> records) {
		this.stateBeforeHistoryStart = stateBeforeHistoryStart;
		this.records = records;
	}

	/**
	 * Creates a {@link RadarProblemEditHistory} for a {@link  RadarProblem} from the edit history stored in Radar items.
	 * The aim is to capture the exact edits made at a specific point in time.
	 *
	 * @param problem                   The {@link RadarProblem} for which to extract the {@link RadarProblemEditHistory}.
	 * @param startTimestampInclusive   The start timestamp for the portal sync window.
	 * @param previousKeywords          Keywords of the Melnevo issue before the first edit in this upload.
	 *                                  Empty string if this is the first upload. This is used to determine if there
	 *                                  was any reverted keyword changes.
	 * @param isNewProblem              Whether the {@link RadarProblemEditHistory} should be calculated for a newly created
	 *                                  Radar item.
	 * @return The {@link RadarProblemEditHistory} for the given {@link RadarProblem}.
	 */
	public static RadarProblemEditHistory create(RadarProblem problem, long startTimestampInclusive,
			String previousKeywords, boolean isNewProblem) {
		// Both histories are split at the same instant, so the edits and descriptions on each side
		// of the window line up. splitAt rejects an empty history, so every problem must carry at
		// least one edit and one description.
		SplitHistory<RadarProblemHistory> editSplit = SplitHistory.splitAt(problem.getEditHistory(),
				startTimestampInclusive);
		SplitHistory<RadarProblemDescription> descriptionSplit = SplitHistory.splitAt(
				problem.getDescriptionHistory(), startTimestampInclusive);

		// For an existing problem the description in force just before the window is the starting
		// point. For a new problem, or one without earlier descriptions, the first description
		// inside the window is used, falling back to the latest one overall.
		RadarProblemDescription initialDescription = findInitialDescription(descriptionSplit, isNewProblem);
		// A new problem with no edits inside the window still gets one record, built from its
		// latest edit, so that it yields at least one issue version.
		List<RadarProblemHistory> editsToReplay = selectEditsToReplay(editSplit, isNewProblem);

		// Descriptions added at the same date are combined into one.
		Map<Date, RadarProblemDescription> descriptionByChangeDate =
				descriptionSplit.sortedHistory().stream()
						.collect(Collectors.toMap(RadarProblemDescription::addedDate, Function.identity(),
								RadarProblemDescription::combine));

		// Every record carries the problem's current keywords, because keywords have no history of
		// their own. Only the state before the window gets previousKeywords.
		List<RadarProblemStateRecord> records = createProblemStateRecords(problem, initialDescription,
				editsToReplay, descriptionByChangeDate);

		RadarProblemStateRecord stateBeforeHistoryStart = null;
		// For new problems this stays null, so the first record always counts as a change in the
		// simulator.
		if (!isNewProblem && editSplit.hasAnyBefore()) {
			// This pairs the last edit before the window with initialDescription, which for an
			// existing problem is the last description before the window.
			stateBeforeHistoryStart = new RadarProblemStateRecord(editSplit.before().getLast(), initialDescription,
					previousKeywords);
		}

		return new RadarProblemEditHistory(stateBeforeHistoryStart, records);
	}

	private static List<RadarProblemHistory> selectEditsToReplay(SplitHistory<RadarProblemHistory> editSplit,
																 boolean isNewProblem) {
		if (editSplit.hasAnyAtOrAfter()) {
			return editSplit.atOrAfter();
		}
		if (isNewProblem) {
			// sortedHistory is never empty here because splitAt checks it, so getLast cannot fail.
			return Collections.singletonList(editSplit.sortedHistory().getLast());
		}
		return Collections.emptyList();
	}

	private static RadarProblemDescription findInitialDescription(
			SplitHistory<RadarProblemDescription> split, boolean isNewProblem) {
		if (!isNewProblem && split.hasAnyBefore()) {
			return split.before().getLast();
		}
		if (split.hasAnyAtOrAfter()) {
			return split.atOrAfter().getFirst();
		}
		// This is reached only when every description precedes the window and the problem is new,
		// so the latest description applies.
		return split.sortedHistory().getLast();
	}

	private static List<RadarProblemStateRecord> createProblemStateRecords(RadarProblem problem,
																		   RadarProblemDescription initialDescription,
																		   List<RadarProblemHistory> editsToReplay,
																		   Map<Date, RadarProblemDescription> descriptionByChangeDate) {
		List<RadarProblemStateRecord> records = new ArrayList<>();
		RadarProblemDescription currentDescription = initialDescription;
		for (RadarProblemHistory historyRecord : editsToReplay) {
			// A description is applied only when its date equals an edit's change date exactly.
			// Descriptions at any other time are not picked up until a matching edit occurs.
			RadarProblemDescription updatedDescription = descriptionByChangeDate.get(historyRecord.changeDate());
			if (updatedDescription != null) {
				currentDescription = updatedDescription;
			}
			records.add(new RadarProblemStateRecord(historyRecord, currentDescription,
					problem.getKeywordsAsString()));
		}
		return records;
	}

	/**
	 * Returns the {@link RadarProblemStateRecord} of the last edit before the starting timestamp. It is empty for new
	 * problems or if there was no edit before the starting timestamp.
	 */
	public Optional<RadarProblemStateRecord> getStateBeforeHistoryStart() {
		return Optional.ofNullable(stateBeforeHistoryStart);
	}

	/**
	 * Returns the recorded references capturing edits made in the portal sync window.
	 */
	public List<RadarProblemStateRecord> getRecords() {
		return records;
	}

	/**
	 * Sorts a history and splits it at the provided instant.
	 * <p>
	 * The split index is i if the first i elements have points in time
	 * before the given instant.
	 *
	 * @param <T> A record implementing {@link RadarChangeRecord} that stores the information about a specific time point.
	 */
	private record SplitHistory<T extends RadarChangeRecord>(List<T> sortedHistory, int splitIndex) {

		/**
		 * Creates a {@link SplitHistory} for the given history and instant. Expects the history list to be non-empty.
		 */
		public static <T extends RadarChangeRecord> SplitHistory<T> splitAt(List<T> history, long startTimestampInclusive) {
			Preconditions.checkArgument(!history.isEmpty());

			// Sorting is assumed to order by change date. The split loop relies on ascending order
			// to stop at the first element at or after the start.
			List<T> sorted = CollectionUtils.sort(history);

			for (int i = 0; i < sorted.size(); i++) {
				// The comparison is inclusive: an element whose time equals the start belongs to
				// atOrAfter. For example, with times 5, 10, 10, 12 and a start of 10, the split
				// index is 1.
				if (sorted.get(i).changeDate().getTime() >= startTimestampInclusive) {
					return new SplitHistory<>(sorted, i);
				}
			}
			// If every element precedes the start, the split index equals the size, so atOrAfter
			// is empty.
			return new SplitHistory<>(sorted, sorted.size());
		}

		/**
		 * @return All data points before the instant of the split.
		 */
		public List<T> before() {
			// This is a view backed by the sorted list, not a copy.
			return sortedHistory.subList(0, splitIndex);
		}

		/**
		 * @return All data points at or after the instant of the split.
		 */
		public List<T> atOrAfter() {
			return CollectionUtils.subListFrom(sortedHistory, splitIndex);
		}

		/**
		 * @return true if at least one data point is before the instant of the split.
		 */
		public boolean hasAnyBefore() {
			return splitIndex > 0;
		}

		/**
		 * @return true if at least one data point is at or after the instant of the split.
		 */
		public boolean hasAnyAtOrAfter() {
			return splitIndex < sortedHistory.size();
		}
	}
}
