package com.melnevo.index.issues.radar;

import com.melnevo.index.issues.radar.model.RadarProblem;
import com.melnevo.index.issues.radar.model.RadarProblemDescription;
import com.melnevo.index.issues.radar.model.RadarProblemHistory;
import com.melnevo.index.issues.radar.model.RadarRelatedProblem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Creates {@link MelnevoIssue}s from {@link RadarProblem} instances while mimicking the expected final state of an
 * issue belonging to the collection period.
 */
class RadarProblemHistorySimulator {

	/** The state name of a closed Radar problem. */
	private static final String RADAR_CLOSED_STATE_STRING = "Closed";

	/**
	 * Simulate updates starting with this timestamp in milliseconds, inclusive. The state before this is used as the
	 * initial state.
	 */
	private final long startTimestampInclusive;

	/** The connector ID of the Melnevo issue instance. */
	private final String connectorId;

	/** The radar problem whose update history is simulated as a list of {@link MelnevoIssue}s. */
	private final RadarProblem problem;

	/**
	 * If this is true and no change was found in the simulated period, a single update is created from the last
	 * edit history entry and the last description of the {@link #problem}.
	 */
	private final boolean isNewProblem;

	/** The fields that should be displayed as part of the {@link MelnevoIssue} table. */
	private final List<String> customFields;

	public RadarProblemHistorySimulator(long startTimestampInclusive, String connectorId, RadarProblem problem,
										boolean isNewProblem, List<String> customFields) {
		this.startTimestampInclusive = startTimestampInclusive;
		this.connectorId = connectorId;
		this.problem = problem;
		this.isNewProblem = isNewProblem;
		this.customFields = customFields;
	}

	/**
	 * Creates the updated {@link MelnevoIssue} snapshot of the {@code previousIssueState} issue with the changes
	 * that were applied to the issue for the {@code changeRecord}.
	 */
	private static MelnevoIssue createUpdatedIssue(MelnevoIssue previousIssueState,
													 RadarProblemStateRecord changeRecord) {
		String assignee = changeRecord.historyRecord().assignee().email();
		String description = changeRecord.getDescriptionAtThisTime(previousIssueState);
		String state = changeRecord.historyRecord().newState();
		long updateTimestamp = changeRecord.historyRecord().changeDate().getTime();
		return new MelnevoIssue(previousIssueState.getId(), previousIssueState.getSubject(), assignee,
				previousIssueState.getAuthor(), description, previousIssueState.getCreated(), updateTimestamp, state,
				state.equals(RADAR_CLOSED_STATE_STRING), previousIssueState.getUrl(),
				previousIssueState.getAdditionalFieldNames(), previousIssueState.getAdditionalFieldValues(), null);
	}

	/**
	 * Returns a simulated update history of the {@link #problem}.
	 * <p>
	 * Only edit records that change the issue compared to the previous state produce an entry, so the resulting list
	 * may miss intermediate problem states.
	 * <p>
	 * The generated list might be empty or contain only a single entry, if the most recent problem state is the only
	 * one in the given collection period.
	 */
	public List<MelnevoIssue> simulateIssueHistory() {
		RadarProblemEditHistory radarProblemEditHistory = RadarProblemEditHistory.create(problem, startTimestampInclusive);
		// The initial state is only a baseline for change detection and is never added to the
		// result, so updates before the start timestamp produce no entry.
		MelnevoIssue previousIssueState = createIssueInInitialState(radarProblemEditHistory.getStateBeforeHistoryStart());

		List<MelnevoIssue> result = new ArrayList<>();
		for (RadarProblemStateRecord editRecord : radarProblemEditHistory.getRecords()) {
			// Records that leave assignee, state and description as they were are skipped;
			// comparing against the last emitted state rather than the previous record keeps
			// consecutive duplicates out.
			if (editRecord.hasChanged(previousIssueState)) {
				MelnevoIssue updatedIssue = createUpdatedIssue(previousIssueState, editRecord);
				result.add(updatedIssue);
				// Each update copies subject, author, creation time, URL and additional fields
				// from its predecessor, so those values always come from the initial state.
				previousIssueState = updatedIssue;
			}
		}

		// A new problem must show up at least once, so its latest edit and description are turned
		// into one update even when nothing changed in the period.
		if (isNewProblem && result.isEmpty()) {
			// Both getLast calls throw on an empty list, so a new problem is expected to have at
			// least one description and one edit record.
			RadarProblemDescription lastDescription = problem.getDescriptionHistory().getLast();
			List<RadarProblemHistory> problemEditHistory = problem.getEditHistory();
			result.add(createUpdatedIssue(previousIssueState,
					new RadarProblemStateRecord(problemEditHistory.getLast(), lastDescription)));
		}

		if (!result.isEmpty()) {
			MelnevoIssue lastHistoryItem = result.getLast();
			// Only ever moves the timestamp forward, e.g. an update at 1000 with last modification
			// 1500 becomes 1500, while an update at 2000 stays.
			if (lastHistoryItem.getUpdated() < problem.getLastModificationDate().getTime()) {
				// the last entry must not be older than the problem's last modification
				lastHistoryItem.setUpdated(problem.getLastModificationDate().getTime());
			}
		}

		return result;
	}

	/**
	 * Creates a {@link MelnevoIssue} which is constructed to fit the {@link #problem}'s object state at a
	 * given snapshot time.
	 */
	private MelnevoIssue createIssueInInitialState(@Nullable RadarProblemStateRecord stateBeforeHistoryStart) {
		String assignee = null;
		String state = null;
		String initialDescription = null;
		// Without a record before the start timestamp, assignee, state and description stay null
		// and the issue counts as not closed.
		if (stateBeforeHistoryStart != null) {
			assignee = stateBeforeHistoryStart.historyRecord().assignee().email();
			state = stateBeforeHistoryStart.historyRecord().newState();
			// A record without a description also yields a null initial description, not an empty
			// one.
			initialDescription = Optional.ofNullable(stateBeforeHistoryStart.description())
					.map(RadarProblemDescription::text)
					.orElse(null);
		}

		MelnevoIssueId issueId = new MelnevoIssueId(connectorId, problem.getIdString());

		// Keyword names are joined without spaces, e.g. "a,b".
		String keywordsString = problem.getKeywords().stream().map(k -> k.keyword().name()).collect(Collectors.joining(","));

		String radarURI = "rdar://%s".formatted(problem.getIdString());
		List<String> defaultAdditionalNames = Arrays.asList("Component", "Keywords");
		List<String> defaultAdditionalValues = Arrays.asList(problem.getComponent().fullName(), keywordsString);

		// ensure correct ordering of retrieved values by iterating over configuration
		List<String> customAdditionalValues = CollectionUtils.map(customFields,
				fieldName -> problem.getAdditionalFields().get(fieldName));

		// groupingBy gives no ordering guarantee for its keys, so the order of relationship
		// columns may differ between runs; names and values stay aligned because values are
		// computed from the same name list.
		Map<String, List<RadarRelatedProblem>> groupedRelatedProblems =
				problem.getRelatedProblems().stream().collect(Collectors.groupingBy(RadarRelatedProblem::relationType));
		List<String> relationshipAdditionalNames = new ArrayList<>(groupedRelatedProblems.keySet());
		List<String> relationshipAdditionalValues = CollectionUtils.map(relationshipAdditionalNames,
				relation -> groupedRelatedProblems.get(relation).stream()
						.map(relatedProblem -> relatedProblem.problem().getIdString())
						.collect(Collectors.joining(","))
		);

		return new MelnevoIssue(issueId,
				problem.getTitle(),
				assignee,
				problem.getOriginator().email(),
				initialDescription,
				problem.getCretaionDate().getTime(),
				problem.getLastModificationDate().getTime(),
				state,
				Objects.equals(state, RADAR_CLOSED_STATE_STRING),
				radarURI,
				CollectionUtils.concatenateLists(defaultAdditionalNames, customFields, relationshipAdditionalNames),
				CollectionUtils.concatenateLists(defaultAdditionalValues, customAdditionalValues, relationshipAdditionalValues),
				null
		);
	}

}
