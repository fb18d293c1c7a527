package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.model.JiraJsonIssue;
import com.melnevo.wia.ExternalToolIssueCustomField;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.ListMapCollector;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Util to parse issue JSON content into its corresponding {@link JiraJsonIssue} representation and unpack its history
 * to time-based output.
 */
public class JiraIssueParser<T extends MelnevoIssue> {

	private static final Logger LOGGER = LogManager.getLogger();

	static final String ISSUES_KEY = "issues";

	private static final String NAME_KEY = "name";
	private static final String DISPLAY_NAME_KEY = "displayName";
	private static final String VALUE_KEY = "value";

	/**
	 * Prefix of serialized development status objects, which are reported as unsupported values.
	 */
	private static final String DEV_STATUS_PREFIX = "{summaryBean=com.atlassian.jira.plugin.devstatus";

	private static final String NOT_SUPPORTED_VALUE = "Unsupported value";
	private static final String FIELDS_KEY = "fields";
	private static final String CUSTOM_FIELD_SPRINT_NAME = "Sprint";

	/** The default fields to query and parse. */
	public static final List<String> FIELDS = Arrays.asList("summary",
			"assignee", "reporter",
			"description", "created",
			"updated", "status",
			"resolution", "priority",
			"issuetype", "issuelinks",
			"components", "fixVersions",
			"labels");
	private final String detailsUrl;
	private final String connectorId;
	private final List<ExternalToolIssueCustomField> customFields;
	private final Map<String, ExternalToolIssueCustomField> customJiraFieldsById;
	private final long startTimestamp;
	private final long lastScanTimestamp;
	private final long onlyItemsChangedAfterTimestamp;
	/**
	 * A map from issue type to the abbreviation of that issue type.
	 */
	private final Map<String, String> issueTypeToAbbreviation;
	private final IJiraIssueCreator<T> issueCreator;
	private final FunctionWithException<List<MelnevoIssueId>, Set<MelnevoIssueId>, StorageException> filterToUnknownIssues;

	/** Create a new JiraIssueParser based on the given configuration and with links to the given detailsUrl */
	public JiraIssueParser(String url, String connectorId, List<ExternalToolIssueCustomField> customFields,
			long startTimestamp,
			long lastScanTimestamp, long onlyItemsChangedAfterTimestamp, Map<String, String> issueTypeToAbbreviation,
			IJiraIssueCreator<T> issueCreator,
			FunctionWithException<List<MelnevoIssueId>, Set<MelnevoIssueId>, StorageException> filterToUnknownIssues) {
		this.detailsUrl = url;
		this.connectorId = connectorId;
		this.customFields = customFields;
		this.startTimestamp = startTimestamp;
		this.lastScanTimestamp = lastScanTimestamp;
		this.onlyItemsChangedAfterTimestamp = onlyItemsChangedAfterTimestamp;
		this.issueTypeToAbbreviation = issueTypeToAbbreviation;
		this.issueCreator = issueCreator;
		this.filterToUnknownIssues = filterToUnknownIssues;
		this.customJiraFieldsById = customFields.stream()
				.collect(Collectors.toMap(ExternalToolIssueCustomField::getId, x -> x));
	}

	/**
	 * Unserializes the given JSON issues into a map containing for each timestamp the issue that was valid then.
	 */
	public PairList<Long, T> parseIssues(List<String> issueJsons) throws BugTrackerException, StorageException {
		try {
			// Both lists below come from the same input, so index i in one matches index i in the
			// other; the loop further down relies on that pairing.
			PairList<Long, T> result = new PairList<>();
			List<JsonNode> parsedIssueJsons = CollectionUtils.mapWithException(issueJsons, JiraIssueParser::parseJson);
			List<JiraJsonIssue> jiraJsonIssues = CollectionUtils.mapWithException(issueJsons,
					json -> JsonUtils.deserializeFromJson(json, JiraJsonIssue.class));

			List<MelnevoIssueId> includedIssueIds = CollectionUtils.map(jiraJsonIssues,
					issue -> new MelnevoIssueId(connectorId, issue.key));

			// Holds only the ids not yet stored. These issues have their history replayed back to
			// startTimestamp instead of lastScanTimestamp.
			Set<MelnevoIssueId> newIssues = filterToUnknownIssues.apply(includedIssueIds);

			for (int i = 0; i < parsedIssueJsons.size(); i++) {
				result.addAll(
						parseIssueWithHistory(parsedIssueJsons.get(i), jiraJsonIssues.get(i), newIssues));
			}
			return result;
		} catch (JsonSerializationException e) {
			throw new BugTrackerException("Failed to parse JSON: " + e.getMessage(), e);
		}
	}

	/**
	 * Parses an issue and its history into a time-based list, including the values of the configured custom fields.
	 */
	private PairList<Long, T> parseIssueWithHistory(JsonNode jsonNode,
			JiraJsonIssue jiraIssue, Set<MelnevoIssueId> newIssues) {

		String key = jiraIssue.key;

		// This throws a NullPointerException if the issue JSON has no "fields" entry, because
		// getObject dereferences the node it looks up.
		PairList<String, String> customFields = parseCustomFields(getObject(jsonNode, FIELDS_KEY), key);
		T melnevoIssue = issueCreator.createIssue(jiraIssue, detailsUrl + key, customFields.getFirstList(),
				customFields.getSecondList(), issueTypeToAbbreviation);

		// This check runs after the issue is built, because the update time is only known from the
		// created issue. An issue with no newer change yields no entries at all.
		if (melnevoIssue.getUpdated() < onlyItemsChangedAfterTimestamp) {
			return PairList.emptyPairList();
		}

		// Without a change log no history can be reconstructed, so only the current state is
		// emitted, at its update time.
		if (jiraIssue.changeLog == null) {
			return PairList.from(melnevoIssue.getUpdated(), melnevoIssue);
		}

		boolean isNew = newIssues.contains(melnevoIssue.getId());
		long notBeforeTimestamp = lastScanTimestamp;
		if (isNew) {
			notBeforeTimestamp = startTimestamp;
		}

		// The +1 makes the bound exclusive. Entries created exactly at the previous scan (or at
		// the start) were already covered and are skipped, so 1000 becomes 1001.
		notBeforeTimestamp += 1;
		return processIssueHistory(melnevoIssue, jiraIssue.changeLog, notBeforeTimestamp, isNew);
	}

	/**
	 * Walks the history from newest to oldest. It emits the issue state valid from each entry's
	 * time, then rolls the state back by applying the entry's "from" values. Stops at the first
	 * entry older than notBeforeTimestamp.
	 */
	private PairList<Long, T> processIssueHistory(T issue,
			JiraJsonIssue.ChangeLog changeLog, long notBeforeTimestamp, boolean addEntryAtBoundaryTimestamp) {
		PairList<Long, T> result = new PairList<>();
		T issueCopy = issue;
		T previous = null;
		Optional<JiraJsonIssue.HistoryEntry> boundaryEntry = Optional.empty();
		if (changeLog.histories != null) {
			List<JiraJsonIssue.HistoryEntry> histories = sortAndMergeChangeLog(changeLog);
			for (var historyEntry : histories) {
				if (historyEntry.created.getTime() < notBeforeTimestamp) {
					boundaryEntry = Optional.of(historyEntry);
					break;
				}
				// The first iteration mutates the passed-in issue itself. Later iterations work on
				// clones made by applyHistoryEntry, so earlier result entries are not changed
				// afterwards.
				issueCopy.setUpdated(historyEntry.created.getTime());
				result.add(issueCopy.getUpdated(), issueCopy);
				previous = issueCopy;
				issueCopy = applyHistoryEntry(issueCopy, historyEntry);
			}
		}

		// For new issues the state at the boundary is recorded, so the index has a value at the
		// import start. The boundary entry is only rolled back if at least one newer entry was
		// processed.
		if (addEntryAtBoundaryTimestamp && boundaryEntry.isPresent()) {
			if (previous != null) {
				issueCopy = applyHistoryEntry(issueCopy, boundaryEntry.get());
			}
			result.add(notBeforeTimestamp, issueCopy);
		} else {
			// Adds the creation state when creation lies inside the window. It is skipped if the
			// oldest emitted entry already sits at or before the creation time, which avoids a
			// duplicate timestamp.
			if (issueCopy.getCreated() >= notBeforeTimestamp &&
					(previous == null || previous.getUpdated() > issueCopy.getCreated())) {
				issueCopy.setUpdated(issueCopy.getCreated());
				result.add(issueCopy.getUpdated(), issueCopy);
			}
		}
		return result;
	}

	/**
	 * The sort is by creation time, newest first. Entries sharing the same timestamp are merged
	 * into the first one, so each time appears once in the result; mergeIn mutates that entry.
	 */
	private static List<JiraJsonIssue.HistoryEntry> sortAndMergeChangeLog(JiraJsonIssue.ChangeLog changeLog) {
		List<JiraJsonIssue.HistoryEntry> histories = CollectionUtils.sort(Arrays.asList(changeLog.histories),
				Comparator.comparing((JiraJsonIssue.HistoryEntry entry) -> entry.created).reversed());
		List<JiraJsonIssue.HistoryEntry> result = new ArrayList<>();
		for (var history : histories) {
			var lastEntry = CollectionUtils.getLast(result);
			// Because of the descending order, "not after" here means equal timestamps.
			if (lastEntry != null && !lastEntry.created.after(history.created)) {
				lastEntry.mergeIn(history);
				continue;
			}
			result.add(history);
		}
		return result;
	}

	/**
	 * Applies a change log entry to the given issue. It does so by overwriting the right fields with the "fromString"
	 * values.
	 */
	private T applyHistoryEntry(T issue, JiraJsonIssue.HistoryEntry historyEntry) {
		// The issue is cloned so the state already added to the result stays unchanged;
		// requireNonNull fails fast if cloning yields null.
		T result = Objects.requireNonNull(SerializationUtils.cloneBySerialization(issue));
		for (var item : historyEntry.items) {
			// fromString is the value before the change, which turns a forward change into a step
			// back in time.
			String value = item.fromString;
			switch (item.field) {
			case "summary":
				result.setSubject(value);
				break;
			case "assignee":
				result.setAssignee(value);
				break;
			case "reporter":
				result.setAuthor(value);
				break;
			case "status":
				result.setStatus(value);
				break;
			case "resolution":
				// A non-null previous resolution means the issue was resolved before this change.
				result.setClosed(value != null);
				break;
			default:
				// Only custom fields that are configured, looked up by id, are rolled back. Other
				// unknown fields are ignored.
				if ("custom".equals(item.fieldType)) {
					applyCustomFieldEntry(result, item);
				}
				break;
			}
		}
		return result;
	}

	private void applyCustomFieldEntry(MelnevoIssue result, JiraJsonIssue.HistoryChangeItem item) {
		ExternalToolIssueCustomField customJiraField = customJiraFieldsById
				.get(item.field);
		if (customJiraField != null) {
			result.setCustomField(customJiraField.getName(), item.fromString);
		}
	}

	/**
	 * Parses the values of all configured custom fields in a given issue.
	 *
	 * @param jsonNode to parse custom field values out of.
	 * @param issueKey for logging messages.
	 */
	private PairList<String, String> parseCustomFields(JsonNode jsonNode, String issueKey) {
		PairList<String, String> customFieldValues = new PairList<>();
		// Several configured fields can share one name, for example the same field defined per
		// project. They are grouped so that each name produces exactly one value.
		ListMap<String, ExternalToolIssueCustomField> namesToCustomFields = customFields.stream()
				.collect(ListMapCollector.groupingBy(ExternalToolIssueCustomField::getName));

		for (var customField : namesToCustomFields) {
			var fieldName = customField.getKey();
			var fieldValue = getValueForCustomField(jsonNode, customField.getKey(), customField.getValue(),
					issueKey);
			customFieldValues.add(fieldName, fieldValue);

		}
		return customFieldValues;
	}

	/**
	 * Gets the value of the custom field with the given name.
	 * <p>
	 * Custom fields are identified by their name in this class, even though this is not unique. All fields with the
	 * same name are taken into account and the first non-empty value is returned. In the case that all fields with the
	 * name are empty, the value of exactly the first one is returned.
	 * <p>
	 * Returns an empty string if no field with the name exists, or names of users if the field contains users. Array
	 * values are flattened as a comma-separated list of values.
	 *
	 * @param jsonNode           Deserialized JSON to access various fields from
	 * @param fieldName          The name of the custom field to find
	 * @param customFieldsWithId The field ids to attempt looking up the field
	 * @param issueKey           The issue key in which to find the custom field for logging
	 */
	private String getValueForCustomField(JsonNode jsonNode, String fieldName,
			List<ExternalToolIssueCustomField> customFieldsWithId, String issueKey) {
		LOGGER.traceEntry(
				"Parsing value of custom field. Issue ID: '{}', field name: '{}', field IDs: '{}', issue JSON: {}",
				issueKey, fieldName,
				CollectionUtils.map(customFieldsWithId, ExternalToolIssueCustomField::getId), jsonNode);
		String value = null;
		String usedId = null;
		for (var field : customFieldsWithId) {
			String fieldId = field.getId();
			if (!jsonNode.has(fieldId)) {
				LOGGER.debug(
						"No custom field with id '{}' in issue '{}'. This is expected if the field does not exist for the project or the type of the issue. Continuing with other custom fields with the name '{}' but different ids.",
						fieldId, issueKey, fieldName);
				continue;
			}
			String newValue = parseExistingCustomFieldValue(jsonNode, fieldId, fieldName, field.isUserName());
			// The first present field sets the value even if it is empty. It is replaced only by a
			// later non-empty value, so of several non-empty values the first one wins.
			if (value == null) {
				value = newValue;
				usedId = fieldId;
			} else {
				// Multiple custom fields with the same name exist in the issue; prefer the first non-empty one
				LOGGER.info(
						"Found multiple custom fields with name '{}' in issue '{}'. Using the first non-empty one.",
						fieldName, issueKey);
				if (value.isEmpty() && !newValue.isEmpty()) {
					value = newValue;
					usedId = fieldId;
				}
				// Do nothing otherwise, i.e. keep the previous field even if it is empty
				// note that we cover both the case that both values are non-empty and both
				// are empty
			}
		}
		// Null here means none of the ids occurred in the issue; an empty string is returned so
		// callers never receive null.
		if (value == null) {
			LOGGER.debug(
					"No custom field with name '{}' in issue '{}'. Leaving field empty.", fieldName, issueKey);
			value = "";
		} else if (customFieldsWithId.size() > 1) {
			LOGGER.debug(
					"Multiple custom fields with name '{}' in Jira instance. Selected custom field with id '{}' for issue '{}'.",
					fieldName, usedId, issueKey);
		}
		return LOGGER.traceExit("Value of custom field with name '" + fieldName + "' for issue '" + issueKey + "': '{}'",
				value);
	}

	private String parseExistingCustomFieldValue(JsonNode jsonNode, String fieldId, String fieldName,
			boolean isUserName) {
		String result;
		if (isUserName) {
			result = getName(jsonNode, fieldId);
		} else {
			result = getStringOrEmpty(jsonNode, fieldId);
		}
		// Sprint values need their names extracted separately; this applies whether or not the
		// field is a user field.
		if (fieldName.equals(CUSTOM_FIELD_SPRINT_NAME)) {
			result = JiraCustomSprintFieldParser.getSprintNamesOrEmpty(result);
		}
		return result;
	}

	private static String getStringOrEmpty(JsonNode jsonNode, String element) {
		if (jsonNode == null || jsonNode.isNull()) {
			return "";
		}
		return getStringOrEmpty(jsonNode.get(element));
	}

	/**
	 * Returns the string value of the given JSON element, or an empty string if it is missing or null.
	 */
	@VisibleForTesting
	static String getStringOrEmpty(JsonNode jsonElement) {
		if (jsonElement == null || jsonElement.isNull()) {
			return "";
		} else if (jsonElement.isArray()) {
			// Array elements are flattened recursively and empty ones are dropped. For example
			// ["a", null, "b"] becomes "a, b".
			return String.join(", ", listNonEmptyValues(jsonElement));
		} else if (jsonElement.isObject()) {
			// The "name" key wins over "value". An object with neither key falls back to its raw
			// JSON text.
			if (jsonElement.has(NAME_KEY)) {
				return getStringOrEmpty(jsonElement, NAME_KEY);
			} else if (jsonElement.has(VALUE_KEY)) {
				return getStringOrEmpty(jsonElement, VALUE_KEY);
			}
			return jsonElement.toString();
		} else {
			// Scalars are rendered as JSON text with the double quotes removed. A number 5 gives
			// "5", and a string "x" gives x.
			String result = StringUtils.removeDoubleQuotes(jsonElement.toString());
			if (result.startsWith(DEV_STATUS_PREFIX)) {
				return NOT_SUPPORTED_VALUE;
			}
			return result;
		}

	}

	private static List<String> listNonEmptyValues(JsonNode jsonElement) {
		List<String> nonEmptyValues = new ArrayList<>();
		for (JsonNode child : jsonElement) {
			String childString = getStringOrEmpty(child);
			if (!StringUtils.isEmpty(childString)) {
				nonEmptyValues.add(childString);
			}
		}
		return nonEmptyValues;
	}

	private static JsonNode getObject(JsonNode jsonNode, String element) {
		JsonNode jsonElement = ((jsonNode.get(element)));

		// This returns null for an explicit JSON null and returns the node otherwise. A missing
		// key makes get return null, so isNull then throws.
		if (jsonElement.isNull()) {
			return null;
		} else {
			return (jsonNode.get(element));
		}
	}

	/**
	 * Returns the name value of the given attribute, if existing and not null.
	 */
	private static String getName(JsonNode jsonNode, String element) {
		// The "name" key is tried before "displayName"; the second lookup runs only when the first
		// yields an empty string.
		String name = getStringOrEmpty(getObject(jsonNode, element), NAME_KEY);
		if (name.isEmpty()) {
			name = getStringOrEmpty(getObject(jsonNode, element), DISPLAY_NAME_KEY);

		}
		return name;
	}

	/**
	 * Parses json content of given a string.
	 */
	public static JsonNode parseJson(String json) throws BugTrackerException {
		try {
			// A null result from deserialization is turned into the same exception as a syntax
			// error. The input is cut to 50 characters so the message stays short.
			return Optional.ofNullable(JsonUtils.deserializeFromJson(json))
					.orElseThrow(() -> new BugTrackerException(
							"Could not deserialize json (truncated): " + StringUtils.truncateWithThreeDots(json, 50)));
		} catch (JsonSerializationException e) {
			throw new BugTrackerException(
					"Could not deserialize json (truncated): " + StringUtils.truncateWithThreeDots(json, 50), e);
		}
	}

	@FunctionalInterface
	public interface IJiraIssueCreator<T extends MelnevoIssue> {
		T createIssue(JiraJsonIssue jiraIssue, String url, List<String> customFieldNames,
				List<String> customFieldValues, Map<String, String> issueTypeAbbreviations);
	}
}
