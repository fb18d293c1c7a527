package com.melnevo.index.issues.jira.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.JiraCustomSprintFieldParser;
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
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;

/** Parser for JIRA tickets. */
public class JiraIssueParser<T extends MelnevoIssue> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the issues field in the REST response. */
	private static final String ISSUES_KEY = "issues";

	// region FIELD_KEYS

	/** Name of the user's name field inside a respective JIRA field. */
	private static final String NAME_KEY = "name";

	/** Name of the user's display name field inside a respective JIRA field. */
	private static final String DISPLAY_NAME_KEY = "displayName";

	/** Name of the value field inside a respective JIRA field. */
	private static final String VALUE_KEY = "value";
	// endregion

	/** The status summary of a JIRA development status starts with this text. */
	private static final String DEV_STATUS_PREFIX = "{summaryBean=com.atlassian.jira.plugin.devstatus";

	/** Shown instead of complex structures for which we are unable to find a meaningful representation. */
	private static final String NOT_SUPPORTED_VALUE = "Unsupported value";

	/** The name of the fields parameter in the ticket JSON. */
	private static final String FIELDS_KEY = "fields";

	/** Name of the individual Jira sprint fields used to create history entries in issue KPI. */
	private static final String CUSTOM_FIELD_SPRINT_NAME = "Sprint";

	/**
	 * All fields queried from Jira's REST API. This determines which attributes are read from the JIRA tickets.
	 */
	public static final List<String> FIELDS = Arrays
			.asList("summary", "assignee", "reporter", "description", "created", "updated", "status", "resolution",
					"priority", "issuetype", "issuelinks", "components", "fixVersions", "labels");

	/** The base URL for browsing to this ticket's details. */
	private final String detailsUrl;

	private final String connectorId;

	/**
	 * The custom field IDs used in Jira for this issue type that contain information we want to report. The field IDs
	 * might differ among different types of issues, so this list can not be the same for every single bug ticket.
	 */
	private final List<ExternalToolIssueCustomField> customFields;

	private final Map<String, ExternalToolIssueCustomField> customJiraFieldsById;

	/** Timestamp when the ETL run started. */
	private final long startTimestamp;

	/** Timestamp (unix time in millis) of the last ETL run. */
	private final long lastScanTimestamp;

	/** The timestamp (in millis since epoch) of the oldest issue that should be included in the indexing run. */
	private final long onlyItemsChangedAfterTimestamp;

	/** A mapping of the custom types and their corresponding enum abbreviation */
	private final Map<String, String> issueTypeToAbbreviation;

	/** Instance responsible for creating issues. */
	private final IJiraIssueCreator<T> issueCreator;

	/**
	 * Function that takes a list of {@link MelnevoIssueId}s and returns those corresponding to issues unknown to the
	 * indexing run.
	 */
	private final FunctionWithException<List<MelnevoIssueId>, Set<MelnevoIssueId>, StorageException> filterToUnknownIssues;

	/** Constructor. */
	public JiraIssueParser(String url, String connectorId, List<ExternalToolIssueCustomField> customFields,
						   long startTimestamp, long lastScanTimestamp, long onlyItemsChangedAfterTimestamp,
						   Map<String, String> issueTypeToAbbreviation, IJiraIssueCreator<T> issueCreator,
						   FunctionWithException<List<MelnevoIssueId>, Set<MelnevoIssueId>, StorageException> filterToUnknownIssues) {
		detailsUrl = url;
		this.connectorId = connectorId;
		this.customFields = customFields;
		this.startTimestamp = startTimestamp;
		this.lastScanTimestamp = lastScanTimestamp;
		this.onlyItemsChangedAfterTimestamp = onlyItemsChangedAfterTimestamp;
		this.issueTypeToAbbreviation = issueTypeToAbbreviation;
		this.issueCreator = issueCreator;
		this.filterToUnknownIssues = filterToUnknownIssues;
		// Collectors.toMap throws IllegalStateException on duplicate IDs, so every configured
		// custom field must have a distinct ID.
		this.customJiraFieldsById = customFields.stream()
				.collect(Collectors.toMap(ExternalToolIssueCustomField::getId, x -> x));
	}

	/** Parses a list of JSON response strings. */
	public PairList<Long, T> parseIssues(List<String> issueJsons)
			throws BugTrackerException, StorageException {
		try {
			PairList<Long, T> result = new PairList<>();
			// Each JSON string is parsed twice, once as a tree for custom fields and once into
			// JiraJsonIssue for typed access. Both lists keep the input order, so index i refers
			// to the same issue in both.
			List<JsonNode> parsedIssueJsons = CollectionUtils.mapWithException(issueJsons, JiraIssueParser::parseJson);
			List<JiraJsonIssue> jiraJsonIssues = CollectionUtils.mapWithException(issueJsons,
					json -> JsonUtils.deserializeFromJson(json, JiraJsonIssue.class));
			List<MelnevoIssueId> includedIssueIds = CollectionUtils.map(jiraJsonIssues,
					issue -> new MelnevoIssueId(connectorId, issue.key()));
			// The lookup of unknown issues runs once for the whole batch rather than once per
			// issue.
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
	 * Creates a list of Melnevo issues with different versions corresponding to the history of the Jira issue
	 * containing all versions that need updating. All changes before {@link #lastScanTimestamp} are ignored, except for
	 * issues newly created since the last run. For these, we create an additional issue version with the update time set
	 * to creation time, to ensure the issues appear in the results, though this version may be missing some information
	 * e.g. about status.
	 */
	private PairList<Long, T> parseIssueWithHistory(JsonNode jsonNode, JiraJsonIssue jiraIssue,
													Set<MelnevoIssueId> newIssues) {
		String key = jiraIssue.key();
		PairList<String, String> customFields = parseCustomFields(getObject(jsonNode, FIELDS_KEY), key);

		T melnevoIssue = issueCreator.createIssue(jiraIssue, detailsUrl + key, customFields.getFirstList(),
				customFields.getSecondList(), issueTypeToAbbreviation);
		// Issues last updated before the configured cutoff produce no versions at all.
		if (melnevoIssue.getUpdated() < onlyItemsChangedAfterTimestamp) {
			return PairList.emptyPairList();
		} else if (jiraIssue.changeLog() == null) {
			return PairList.from(melnevoIssue.getUpdated(), melnevoIssue);
		}
		boolean isNew = newIssues.contains(melnevoIssue.getId());
		// If this is an issue created during the current run, we want to make sure we process the issue update
		// timestamp before updating any history items, as the history items will be applied to the base issue,
		// which may be missing information about the current status. History items with the updated timestamp
		// will thus fix the issue on all interested queries.
		long notBeforeTimestamp = lastScanTimestamp;
		if (isNew) {
			notBeforeTimestamp = startTimestamp;
		}
		// The +1 makes the boundary exclusive: an entry stamped exactly at the last scan time (or
		// the start time for new issues) was already covered. For example, lastScanTimestamp 1000
		// means entries from 1001 onward are processed.
		notBeforeTimestamp += 1;

		return processIssueHistory(melnevoIssue, jiraIssue.changeLog(), notBeforeTimestamp, isNew);
	}

	/**
	 * Reads the issue history by applying items from the Jira changelog on top of the base issue (which represents its
	 * last updated state). For every updated item, we keep two versions correspnding to before and after the update,
	 * respecitvely. This ensures information from older updates is read from the older versions, in case it is later
	 * overriden by an update. The function will ignore history items before <code>notBeforeTimestamp</code>, but will
	 * always include the item right before <code>notBeforeTimestamp</code> (which will already correspond to the state
	 * of the issue at the start of the scan). If <code>addEntryAtBoundaryTimestamp</code> is set to true, this item will
	 * be added with an update timestamp set to the <code>notBeforeTimestamp</code> value, to ensure it will be included
	 * in the Melnevo results even in cases where no other history entries are accessed by a given query.
	 */
	private PairList<Long, T> processIssueHistory(T issue, JiraJsonIssue.ChangeLog changeLog, long notBeforeTimestamp,
												  boolean addEntryAtBoundaryTimestamp) {
		PairList<Long, T> result = new PairList<>();
		// This aliases the caller's issue, so setUpdated in the loop changes it. applyHistoryEntry
		// returns clones, so only the newest version is shared.
		T issueCopy = issue;
		T previous = null;
		Optional<JiraJsonIssue.HistoryEntry> boundaryEntry = Optional.empty();
		if (changeLog.histories() != null) {
			List<JiraJsonIssue.HistoryEntry> histories = sortAndMergeChangeLog(changeLog);
			for (JiraJsonIssue.HistoryEntry historyEntry : histories) {
				// Histories are sorted newest first, so the first entry older than the boundary
				// ends the scan. That entry is kept as the state at scan start.
				if (historyEntry.created().getTime() < notBeforeTimestamp) {
					boundaryEntry = Optional.of(historyEntry);
					break;
				} else {
					issueCopy.setUpdated(historyEntry.created().getTime());
					result.add(issueCopy.getUpdated(), issueCopy);
					previous = issueCopy;
					// Applying the entry's "from" values turns the newer version into the state
					// before this change. The loop therefore walks backwards in time.
					issueCopy = applyHistoryEntry(issueCopy, historyEntry);
				}
			}
		}
		if (addEntryAtBoundaryTimestamp && boundaryEntry.isPresent()) {
			// When previous is null, issueCopy is still the unchanged current issue. In that case
			// the boundary entry is not rolled back.
			if (previous != null) {
				issueCopy = applyHistoryEntry(issueCopy, boundaryEntry.get());
			}
			result.add(notBeforeTimestamp, issueCopy);
		} else if (issueCopy.getCreated() >= notBeforeTimestamp
				&& (previous == null || previous.getUpdated() > issueCopy.getCreated())) {
			issueCopy.setUpdated(issueCopy.getCreated());
			result.add(issueCopy.getUpdated(), issueCopy);
		}
		return result;
	}

	/**
	 * Sorts a changelog from newest to oldest, and merges all entries with equal time stamps (containing multiple
	 * changed items for a single update).
	 */
	private static List<JiraJsonIssue.HistoryEntry> sortAndMergeChangeLog(JiraJsonIssue.ChangeLog changeLog) {
		// Sorting is newest first; processIssueHistory relies on this order to stop at the first
		// old entry.
		List<JiraJsonIssue.HistoryEntry> histories = CollectionUtils.sort(Arrays.asList(changeLog.histories()),
				Comparator.comparing(JiraJsonIssue.HistoryEntry::created).reversed());
		List<JiraJsonIssue.HistoryEntry> result = new ArrayList<>();
		for (JiraJsonIssue.HistoryEntry history : histories) {
			JiraJsonIssue.HistoryEntry lastEntry = CollectionUtils.getLast(result);
			// After the descending sort, "not after" means equal times, so all entries for one
			// update are merged into a single entry.
			if (lastEntry != null && !lastEntry.created().after(history.created())) {
				JiraJsonIssue.HistoryEntry mergedEntry = lastEntry.mergeWith(history);
				result.set(result.size() - 1, mergedEntry);
			} else {
				result.add(history);
			}
		}
		return result;
	}

	/** Applies the changes read from a single changelog item to a copy of the issue. */
	private T applyHistoryEntry(T issue, JiraJsonIssue.HistoryEntry historyEntry) {
		// Each history step works on a deep copy, so versions already added to the result stay
		// unchanged.
		T result = Objects.requireNonNull(SerializationUtils.cloneBySerialization(issue));
		for (JiraJsonIssue.HistoryChangeItem item : historyEntry.items()) {
			// The fromString value is used because history is applied backwards, restoring the
			// value before the change.
			String value = item.fromString();
			switch (item.field()) {
                case "summary" -> result.setSubject(value);
                case "assignee" -> result.setAssignee(value);
                case "reporter" -> result.setAuthor(value);
                case "status" -> result.setStatus(value);
                // A null prior resolution means the issue was open before this change.
                case "resolution" -> result.setClosed(value != null);
                default -> {
                    if ("custom".equals(item.fieldType())) {
						applyCustomFieldEntry(result, item);
					}
                }
            }
		}
		return result;
	}

	private void applyCustomFieldEntry(MelnevoIssue result, JiraJsonIssue.HistoryChangeItem item) {
		// Custom fields that are not configured are ignored, and so are changes to fields whose ID
		// is unknown.
		ExternalToolIssueCustomField customJiraField = customJiraFieldsById.get(item.field());

		if (customJiraField != null) {
			result.setCustomField(customJiraField.getName(), item.fromString());
		}
	}

	/** Retrieves the custom field values from the Jira ticket JSON */
	private PairList<String, String> parseCustomFields(JsonNode jsonNode, String key) {
		PairList<String, String> customFieldValues = new PairList<>();

		// since custom field names are unique in Melnevo but not unique in Jira, we have to group Jira fields by
		// their name since we use the name of the custom field in Melnevo as a ID and must not include duplicates
		ListMap<String, ExternalToolIssueCustomField> namesToCustomFields = customFields.stream()
				.collect(ListMapCollector.groupingBy(ExternalToolIssueCustomField::getName));
		for (Map.Entry<String, List<ExternalToolIssueCustomField>> customField : namesToCustomFields) {
			String fieldName = customField.getKey();
			String fieldValue = getValueForCustomField(jsonNode, customField.getKey(), customField.getValue(), key);
			customFieldValues.add(fieldName, fieldValue);
		}
		return customFieldValues;
	}

	/**
	 * Parses value for the custom field. If multiple fields with the same name are defined for an issue type, we use
	 * the first non-empty one we found. if no field with the name is defined for the issue type is defined or all
	 * custom fields defined for the issue type are empty, we leave the field empty. This may look like the following in
	 * Melnevo:
	 * <ul>
	 *   <li>If multiple custom fields with the same name exist in Jira, we use the first non-empty field we find. If we don't find a non-empty field, we use the first field we encountered.</li>
	 *   <li>If the field does not exist for the issue type in Jira or the field is empty, we leave the field empty in Melnevo.</li>
	 * </ul>
	 */
	private static String getValueForCustomField(JsonNode jsonNode, String fieldName,
												 List<ExternalToolIssueCustomField> customFields, String issueKey) {
		LOGGER.traceEntry(
				"Parsing value of custom field. Issue ID: '{}', field name: '{}', field IDs: '{}', issue JSON: {}",
				issueKey, fieldName, CollectionUtils.map(customFields, ExternalToolIssueCustomField::getId), jsonNode);

		String value = null;
		String usedId = null;
		for (ExternalToolIssueCustomField field : customFields) {
			String fieldId = field.getId();
			// A missing key differs from a present but null or empty value. Only a missing key is
			// skipped, and only a missing key leaves value null.
			if (!jsonNode.has(fieldId)) {
				// We rely on naming conventions given by Jira: If a field does not exist for an issue type
				// nothing is shown (neither as null nor an empty string).
				LOGGER.debug(
						"No custom field with id '{}' in issue '{}'. This is expected if the field does not exist for the project or the type of the issue. Continuing with other custom fields with the name '{}' but different ids.",
						fieldId, issueKey, fieldName);
				continue;
			}

			String newValue = parseExistingCustomFieldValue(jsonNode, fieldId, fieldName, field.isUserName());

			if (value == null) {
				// first match encountered, use it in any case
				value = newValue;
				usedId = fieldId;
			} else {
				// the field has already a value, but it might be empty
				LOGGER.info("Found multiple custom fields with name '{}' in issue '{}'. Using the first non-empty one.",
						fieldName, issueKey);
				// Only an empty first value is replaced, so among non-empty values the first one
				// wins.
				if (value.isEmpty() && !newValue.isEmpty()) {
					// current field has no value, but the new one is not empty, use it
					value = newValue;
					usedId = fieldId;
				}
			}
		}

		// A null value here means no configured ID was present in the issue. Empty string is the
		// result for this case.
		if (value == null) {
			LOGGER.debug("No custom field with name '{}' in issue '{}'. Leaving field empty.", fieldName, issueKey);
			value = "";
		} else if (customFields.size() > 1) {
			LOGGER.debug(
					"Multiple custom fields with name '{}' in Jira instance. Selected custom field with id '{}' for issue '{}'.",
					fieldName, usedId, issueKey);
		}

		return LOGGER.traceExit("Value of custom field with name '" + fieldName + "' for issue '" + issueKey + "': '{}'",
				value);
	}

	private static String parseExistingCustomFieldValue(JsonNode jsonNode, String fieldId, String fieldName,
														boolean isUserName) {
		String result;
		if (isUserName) {
			result = getName(jsonNode, fieldId);
		} else {
			result = getStringOrEmpty(jsonNode, fieldId);
		}

		if (fieldName.equals(JiraIssueParser.CUSTOM_FIELD_SPRINT_NAME)) {
			// Sprint fields are post-processed after the raw string is read, including when they
			// are read as user names.
			result = JiraCustomSprintFieldParser.getSprintNamesOrEmpty(result);
		}

		return result;
	}

	/**
	 * @param element the fieldName to be parsed in the REST response.
	 * @return the value of the given field in the given json object or an empty string if no such element exists.
	 */
	private static String getStringOrEmpty(JsonNode jsonNode, String element) {
		// A null fields object yields an empty string, which also covers issues whose fields
		// element is JSON null.
		if (jsonNode == null || jsonNode.isNull()) {
			return "";
		}
		return getStringOrEmpty(jsonNode.get(element));
	}

	/** @return the string of a JSON element or the empty string if the element does not exist */
	@VisibleForTesting
	static String getStringOrEmpty(JsonNode jsonElement) {
		if (jsonElement == null || jsonElement.isNull()) {
			return "";
		} else if (jsonElement.isArray()) {
			// for arrays, we return all non-empty contents separated by a comma
			return String.join(", ", listNonEmptyValues(jsonElement));
		} else if (jsonElement.isObject()) {
			// For objects, name takes precedence over value. Objects with neither key are returned
			// as raw JSON text.
			if (jsonElement.has(JiraIssueParser.NAME_KEY)) {
				return getStringOrEmpty(jsonElement, JiraIssueParser.NAME_KEY);
			} else if (jsonElement.has(JiraIssueParser.VALUE_KEY)) {
				return getStringOrEmpty(jsonElement, JiraIssueParser.VALUE_KEY);
			}

			// for unknown other JSON objects we simply return the JSON string instead of throwing the
			// exception here
			return jsonElement.toString();
		}
		// Scalars are stringified and double quotes are removed, so a JSON string "abc" becomes
		// abc.
		String result = StringUtils.removeDoubleQuotes(jsonElement.toString());

		// Development-status summaries are replaced with a fixed placeholder instead of showing
		// their raw text.
		if (result.startsWith(JiraIssueParser.DEV_STATUS_PREFIX)) {
			return NOT_SUPPORTED_VALUE;
		}

		return result;
	}

	/**
	 * Extracts all non-empty string values from a JSON node that contains an array.
	 *
	 * @return the list of non-empty string values
	 */
	private static List<String> listNonEmptyValues(JsonNode jsonElement) {
		List<String> nonEmptyValues = new ArrayList<>();
		// Children are flattened recursively through getStringOrEmpty, and empty results are
		// dropped before joining.
		for (JsonNode child : jsonElement) {
			String childString = getStringOrEmpty(child);
			if (!StringUtils.isEmpty(childString)) {
				nonEmptyValues.add(childString);
			}
		}
		return nonEmptyValues;
	}

	/**
	 * @param element the JSON element to be extracted.
	 * @return the object described by {@code element}.
	 */
	private static JsonNode getObject(JsonNode jsonNode, String element) {
		JsonNode jsonElement = jsonNode.get(element);
		// JSON null becomes a Java null here. If the key is entirely absent, get returns null and
		// isNull throws a NullPointerException.
		if (jsonElement.isNull()) {
			return null;
		}
		return jsonNode.get(element);
	}

	/**
	 * Gets the {@code name} or {@code displayName} property from the object described by {@code element}.
	 */
	private static String getName(JsonNode jsonNode, String element) {
		// The displayName key is read only when name is missing or empty.
		String name = getStringOrEmpty(getObject(jsonNode, element), NAME_KEY);
		if (name.isEmpty()) {
			name = getStringOrEmpty(getObject(jsonNode, element), DISPLAY_NAME_KEY);
		}
		return name;
	}

	/**
	 * Deserializes the response in the given Jira ticket JSON format.
	 *
	 * @throws BugTrackerException when we fail to parse the json.
	 */
	public static JsonNode parseJson(@Language("JSON") String json) throws BugTrackerException {
		try {
			// A null deserialization result is turned into the same error as a parse failure. The
			// message shows at most 50 characters of the input.
			return Optional.ofNullable(JsonUtils.deserializeFromJson(json))
					.orElseThrow(() -> new BugTrackerException(
							"Could not deserialize json (truncated): " + StringUtils.truncateWithThreeDots(json, 50)));
		} catch (JsonSerializationException e) {
			throw new BugTrackerException(
					"Could not deserialize json (truncated): " + StringUtils.truncateWithThreeDots(json, 50), e);
		}
	}

	/** Returns pairs &lt;issue key, issue json&gt; for the given JSON response text. */
	public static PairList<String, String> splitJsonToIssues(@Language("JSON") String json)
			throws BugTrackerException {
		JsonNode jsonNode = parseJson(json);
		// The cast assumes issues is an array when present. A non-array value throws
		// ClassCastException.
		ArrayNode issuesArray = (ArrayNode) jsonNode.get(JiraIssueParser.ISSUES_KEY);
		if (issuesArray == null) {
			LOGGER.warn("Encountered unexpected null value in {}: {}", JiraIssueParser.ISSUES_KEY,
					StringUtils.truncateWithThreeDots(json, 50));
			return PairList.emptyPairList();
		}
		List<JsonNode> issuesJsonNodes = convertToJsonNodes(issuesArray);

		PairList<String, String> issueKeyToJson = new PairList<>();
		for (JsonNode issueNode : issuesJsonNodes) {
			JsonNode key = issueNode.get("key");
			// Entries without a key are skipped with a warning instead of failing the whole page.
			if (key == null) {
				LOGGER.warn("Ignoring malformed Jira ticket JSON without key field: {}",
						StringUtils.truncateWithThreeDots(json, 50));
				continue;
			}
			String id = key.asText();
			issueKeyToJson.add(id, issueNode.toString());
		}
		LOGGER.debug("Found {} issues in issue JSON.", issueKeyToJson.size());
		return issueKeyToJson;
	}

	@FunctionalInterface
	public interface IJiraIssueCreator<T extends MelnevoIssue> {
		/**
		 * Creates an issue meant to be uploaded to a melnevo instance.
		 *
		 * @param customFieldNames  Name of the custom fields to include as attributes
		 * @param customFieldValues Values for the custom fields
		 */
		T createIssue(JiraJsonIssue jiraIssue, String detailsUrl, List<String> customFieldNames,
					  List<String> customFieldValues, Map<String, String> issueTypeNameToTypeAbbreviation);
	}

	/**
	 * Non-object array elements are dropped with a warning, so later steps can treat each node as
	 * an object.
	 */
	private static List<JsonNode> convertToJsonNodes(ArrayNode issuesArray) {
		List<JsonNode> issuesJsonNodes = new ArrayList<>();
		for (int i = 0; i < issuesArray.size(); i++) {
			JsonNode jiraIssue = issuesArray.get(i);
			if (!jiraIssue.isObject()) {
				LOGGER.warn("Expected json object but found {}. Ignoring this issue.", jiraIssue);
				continue;
			}
			issuesJsonNodes.add(jiraIssue);
		}
		return issuesJsonNodes;
	}

}
