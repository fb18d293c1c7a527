/*
 * Turns one tracked problem into the list of issue versions for the sync window.
 * simulateIssueHistory gets replayable state records and the pre-window state from
 * RadarProblemEditHistory, keeps only records whose tracked fields differ from the last kept step,
 * moves the last step's date up to the problem's last modification date, then builds one
 * MelnevoIssue per step. Title, originator, creation date and the connector and relationship
 * fields are the same in every version. When no step survives and an issue already exists, a
 * single keyword-only version may be returned instead.
 */
package com.melnevo.index.issues.radar;

import com.melnevo.index.issues.radar.model.RadarProblem;
import com.melnevo.index.issues.radar.model.RadarRelatedProblem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Simulates an {@link RadarProblem} edit history as {@link MelnevoIssue} versions, skipping edits that don't change
 * any of the tracked fields. Only edits from <code>startTimestampInclusive</code> on are replayed.
 */
@NullMarked
public class RadarProblemHistorySimulator {

	private static final String COMPONENT_ADDITIONAL_FIELD_NAME = "Component";
	private static final String KEYWORDS_ADDITIONAL_FIELD_NAME = "Keywords";
	/**
	 * Component and Keywords lead every field-name list, and their values are built in the same
	 * order in buildMelnevoIssues, so names and values line up by position.
	 */
	private static final List<String> ALWAYS_ADDED_ADDITIONAL_FIELD_NAMES =
			List.of(COMPONENT_ADDITIONAL_FIELD_NAME, KEYWORDS_ADDITIONAL_FIELD_NAME);
	/**
	 * An issue is flagged closed only when its state equals this text exactly.
	 */
	private static final String RADAR_CLOSED_STATE_STRING = "Closed";

	private final long startTimestampInclusive;
	private final String connectorId;
	private final RadarProblem problem;
	private final boolean isNewProblem;
	/**
	 * Names looked up in the problem's additional fields, in this order, to give the connector
	 * field values.
	 */
	private final List<String> additionalFieldNamesFromConnector;
	private final @Nullable MelnevoIssue existingIssue;

	public RadarProblemHistorySimulator(long startTimestampInclusive, String connectorId, RadarProblem problem,
										boolean isNewProblem,
										@Nullable MelnevoIssue existingIssue,
										List<String> additionalFieldNamesFromConnector) {
		this.startTimestampInclusive = startTimestampInclusive;
		this.connectorId = connectorId;
		this.problem = problem;
		this.isNewProblem = isNewProblem;
		this.existingIssue = existingIssue;
		this.additionalFieldNamesFromConnector = additionalFieldNamesFromConnector;
	}

	/**
	 * Converts the edit history stored for the given {@link RadarProblem} into multiple {@link MelnevoIssue} entities. In
	 * the portal sync window we generate one entity for each difference in the fields interesting for change
	 * tracking, i.e. assignee, state, description, component and keywords.
	 */
	public List<MelnevoIssue> simulateIssueHistory() {
		// Empty string when there is no existing issue; the same value seeds the edit history and
		// is later compared with the current keywords.
		String existingKeywordsValue = Optional.ofNullable(existingIssue)
				.map(issue -> issue.getAdditionalFieldValue(KEYWORDS_ADDITIONAL_FIELD_NAME)).orElse("");
		RadarProblemEditHistory radarProblemEditHistory =
				RadarProblemEditHistory.create(problem, startTimestampInclusive, existingKeywordsValue,
						isNewProblem);

		// Null when there is no pre-window state, so the first record always counts as changed.
		RadarHistorySimulationStep previousIssueState =
				radarProblemEditHistory.getStateBeforeHistoryStart().map(RadarProblemStateRecord::toHistorySimulationStep)
						.orElse(null);

		List<RadarHistorySimulationStep> result = new ArrayList<>();
		for (RadarProblemStateRecord editRecord : radarProblemEditHistory.getRecords()) {
			// A record is compared, ignoring dates, with the last kept step rather than the last
			// record seen. For example, states A, A, B yield steps A and B.
			if (!editRecord.hasChanged(previousIssueState)) {
				continue;
			}
			RadarHistorySimulationStep newState = editRecord.toHistorySimulationStep();
			result.add(newState);
			previousIssueState = newState;
		}

		// Only the last step is moved, and only later: a step at 10:00 with a problem modified at
		// 10:05 becomes 10:05, while one already at or after that time keeps its date.
		if (!result.isEmpty()) {
			RadarHistorySimulationStep lastHistoryItem = result.getLast();
			// Overwrite the last element's time to be max(results.modificationDate, problem.modificationDate)
			if (lastHistoryItem.modificationDate().before(problem.getLastModificationDate())) {
				result.set(result.size() - 1, lastHistoryItem.withDate(problem.getLastModificationDate()));
			}
		}

		List<MelnevoIssue> melnevoIssues = convertToMelnevoIssues(result);

		// With no existing issue, an empty result stays empty; otherwise only a keyword change can
		// still produce a version.
		if (melnevoIssues.isEmpty() && existingIssue != null) {
			return createIssueVersionIfKeywordsChanged(existingIssue, existingKeywordsValue);
		} else {
			return melnevoIssues;
		}
	}

	/**
	 * If the keywords differ from the existing issue's keywords, creates a new version of the issue with the new keywords
	 */
	private List<MelnevoIssue> createIssueVersionIfKeywordsChanged(MelnevoIssue existingIssue,
																	 String existingKeywordsValue) {
		String currentKeywords = problem.getKeywordsAsString();

		// Equal keywords give no new version at all.
		if (currentKeywords.equals(existingKeywordsValue)) {
			return List.of();
		} else {
			// The copy keeps the existing issue's fields, takes the window start as its update
			// time and replaces only the keywords field.
			MelnevoIssue newIssue = new MelnevoIssue(existingIssue);
			newIssue.setUpdated(startTimestampInclusive);
			newIssue.setCustomField(KEYWORDS_ADDITIONAL_FIELD_NAME, currentKeywords);
			return Collections.singletonList(newIssue);
		}
	}

	private List<MelnevoIssue> convertToMelnevoIssues(List<RadarHistorySimulationStep> records) {
		List<String> additionalFieldValuesFromConnector = CollectionUtils.map(additionalFieldNamesFromConnector,
				fieldName -> problem.getAdditionalFields().get(fieldName));

		// Each relation type becomes one extra field whose value joins the related problem ids
		// with commas, so two relations of one type give "id1,id2".
		Map<String, List<RadarRelatedProblem>> groupedRelatedProblems = problem.getRelatedProblems().stream()
				.collect(Collectors.groupingBy(RadarRelatedProblem::relationType));
		// Names are copied into a list once so that the values computed from it keep the same
		// order.
		List<String> additionalFieldNamesFromRelationships = new ArrayList<>(groupedRelatedProblems.keySet());
		List<String> additionalFieldValuesFromRelationships = CollectionUtils.map(additionalFieldNamesFromRelationships,
				relation -> groupedRelatedProblems.get(relation).stream()
						.map(relatedProblem -> relatedProblem.problem().getIdString()).collect(Collectors.joining(",")));

		return buildMelnevoIssues(records, additionalFieldNamesFromRelationships, additionalFieldValuesFromConnector,
				additionalFieldValuesFromRelationships);
	}

	private List<MelnevoIssue> buildMelnevoIssues(List<RadarHistorySimulationStep> records,
													  List<String> additionalFieldNamesFromRelationships,
													  List<String> additionalFieldValuesFromConnector,
													  List<String> additionalFieldValuesFromRelationships) {
		String radarURI = "rdar://%s".formatted(problem.getIdString());
		return records.stream().map(historyStep -> {
			MelnevoIssueId issueId = new MelnevoIssueId(connectorId, problem.getIdString());
			String assignee = historyStep.assignee();
			String description = historyStep.description();
			long modificationDate = historyStep.modificationDate().getTime();
			String state = historyStep.state();
			String componentName = historyStep.component();
			String keywordsString = historyStep.keywords();
			List<String> alwaysAddedAdditionalFieldValues = List.of(componentName, keywordsString);

			List<String> additionalFieldNames =
					CollectionUtils.concatenateLists(ALWAYS_ADDED_ADDITIONAL_FIELD_NAMES,
							additionalFieldNamesFromConnector,
							additionalFieldNamesFromRelationships);

			List<String> additionalFieldValues = CollectionUtils.concatenateLists(alwaysAddedAdditionalFieldValues,
					additionalFieldValuesFromConnector, additionalFieldValuesFromRelationships);

			// The last argument is passed as null for every version.
			return new MelnevoIssue(issueId, problem.getTitle(), assignee, problem.getOriginator().email(),
					description, problem.getCreationDate().getTime(), modificationDate, state,
					Objects.equals(state, RADAR_CLOSED_STATE_STRING), radarURI, additionalFieldNames,
					additionalFieldValues, null);
		}).toList();
	}
}
