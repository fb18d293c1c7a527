package com.melnevo.index.issues.rtc.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.melnevo.core.utils.XmlSerializationUtils;
import com.melnevo.index.issues.rtc.client.model.RtcPaginatedWorkItemList;
import com.melnevo.index.issues.rtc.client.model.RtcWorkItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Read/parse RTC and Jazz SCM work items.
 */
public class RtcWorkItemParser {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String WORK_ITEM_KEY = "workItem";

	private static final String HREF_KEY = "href";

	private static final String ITEM_HISTORY_KEY = "itemHistory";

	/**
	 * Together these settings let empty XML elements become null and a lone child element be read
	 * as a one-element list, which is how XML converted to a tree represents a single repeated
	 * element.
	 */
	private static final ObjectReader JSON_READER =
			JsonUtils.getObjectMapper().readerFor(RtcWorkItem.class)
					.with(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
					.with(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);

	/**
	 * Parses the work item list XML from the given String.
	 *
	 * @param xml          the xml document to parse.
	 * @param customFields the list of custom fields to retrieve, each with a flag indicating whether
	 *                     the custom field is user-defined (true) or standard (false).
	 * @return the paginated work item list containing the work items and the next page URI.
	 */
	public static RtcPaginatedWorkItemList parseWorkItemList(String xml, PairList<String, Boolean> customFields)
			throws IOException, JsonSerializationException {
		JsonNode workItemListResult = JSON_READER.readTree(XmlSerializationUtils.parseXmlToJsonNode(xml).toString());

		// The list is read from the top-level "workItem" key, whereas a history is read from
		// "itemHistory" under "workItem".
		List<RtcWorkItem> workItems = parseWorkItemsFromWrapperNode(workItemListResult, customFields, WORK_ITEM_KEY);

		// An empty href is returned when there is no textual href node.
		String href = "";
		JsonNode hrefNode = workItemListResult.get(HREF_KEY);
		if (hrefNode != null && hrefNode.isTextual()) {
			href = hrefNode.asText();
		}

		return new RtcPaginatedWorkItemList(href, workItems);
	}

	/**
	 * Parses the work item history XML from the given String.
	 *
	 * @param xml          the xml document to parse.
	 * @param customFields the list of custom fields to retrieve, each with a flag indicating whether
	 *                     the custom field is user-defined (true) or standard (false).
	 * @return the history entries of the work item, or an empty list if there are none.
	 */
	public static List<RtcWorkItem> parseWorkItemHistory(String xml, PairList<String, Boolean> customFields)
			throws IOException, JsonSerializationException {
		// An empty response is treated as an item without history and does not count as a parse
		// error.
		if (StringUtils.isEmpty(xml)) {
			return Collections.emptyList();
		}

		JsonNode workItemHistoryResult = JSON_READER.readTree(XmlSerializationUtils.parseXmlToJsonNode(xml).toString());

		JsonNode workItemNode = workItemHistoryResult.get(WORK_ITEM_KEY);
		if (workItemNode == null) {
			return Collections.emptyList();
		}
		return parseWorkItemsFromWrapperNode(workItemNode, customFields, ITEM_HISTORY_KEY);
	}

	/**
	 * Parses the given JsonNode for the nested work items.
	 *
	 * @param workItemWrapperNode a JsonNode that wraps a list of single work item nodes.
	 * @param customFields        the list of custom fields to retrieve, each with a flag indicating whether
	 *                            the custom field is user-defined (true) or standard (false).
	 * @param workItemNodesName   the name of the workItemsNode that contains the single work item nodes.
	 * @return a list of work items.
	 */
	private static List<RtcWorkItem> parseWorkItemsFromWrapperNode(JsonNode workItemWrapperNode,
			PairList<String, Boolean> customFields,
			String workItemNodesName) throws JsonSerializationException {
		List<JsonNode> workItemJsonNodes = extractSingleWorkItemNodes(workItemWrapperNode, workItemNodesName);
		return CollectionUtils.mapWithException(workItemJsonNodes,
				workItemNode -> parseWorkItem(workItemNode, customFields));
	}

	/** Extract single work item nodes from the response. */
	private static List<JsonNode> extractSingleWorkItemNodes(JsonNode workItemWrapperNode, String workItemNodesName) {
		// The converted XML holds a single element as an object and repeated elements as an array,
		// so both shapes are handled here; non-object entries are logged and skipped.
		JsonNode workItemsNode = workItemWrapperNode.get(workItemNodesName);
		if (workItemsNode == null) {
			return Collections.emptyList();
		}
		if (workItemsNode.isArray()) {
			List<JsonNode> jsonNodes = new ArrayList<>();
			for (int i = 0; i < workItemsNode.size(); i++) {
				JsonNode workItemNode = workItemsNode.get(i);
				if (checkWorkItemNodeIsObject(workItemNode)) {
					jsonNodes.add(workItemNode);
				}
			}
			return jsonNodes;
		}
		if (checkWorkItemNodeIsObject(workItemsNode)) {
			return List.of(workItemsNode);
		}
		return Collections.emptyList();
	}

	/** Checks if the input is what we expect a work item to be: A JSON object. */
	private static boolean checkWorkItemNodeIsObject(JsonNode workItemNode) {
		if (!workItemNode.isObject()) {
			LOGGER.warn("Expected json object but found {}. Ignoring this work item.", workItemNode);
			return false;
		}
		return true;
	}

	/**
	 * Parses the given JsonNode of a single work item.
	 *
	 * @param workItemNode a JsonNode for a single work item.
	 * @param customFields the list of custom fields to retrieve, each with a flag indicating whether
	 *                     the custom field is user-defined (true) or standard (false).
	 * @return the work item represented by the given node.
	 */
	private static RtcWorkItem parseWorkItem(JsonNode workItemNode, PairList<String, Boolean> customFields)
			throws JsonSerializationException {
		RtcWorkItem workItem;
		try {
			workItem = JSON_READER.readValue(workItemNode);
		} catch (IOException e) {
			throw new JsonSerializationException("Input was invalid JSON.", e);
		}
		// Every node that has a displayName child is collected here, at any depth, so fields other
		// than allExtensions entries can match as well.
		List<JsonNode> allExtensionsNodes = workItemNode.findParents("displayName");
		for (Pair<String, Boolean> customField : customFields) {
			String value;
			if (customField.getSecond()) {
				value = getUserDefinedCustomFieldValue(allExtensionsNodes, workItem.getId(), customField.getFirst());
			} else {
				value = getStandardCustomFieldValue(workItemNode, workItem.getId(), customField.getFirst());
			}
			// The key is capitalized, so a field "foo" is stored as "Foo"; a missing or empty
			// field is stored as "".
			workItem.addCustomField(StringUtils.capitalize(customField.getFirst()), value);
		}

		return workItem;
	}

	/**
	 * Gets the value of a user-defined custom field from a Rtc work item.
	 *
	 * @param allExtensionsNodes the json nodes containing all extensions of a certain workItem. The
	 *                           workItem json node can contain a nested extensions node where a custom field is
	 *                           stored we need in different places. As the node is difficult to access we extract it
	 *                           only once and give it here as parameter.
	 * @param workItemId         the work item ID needed in case we need to log the missing custom field.
	 * @param customFieldName    the name of the custom field to get the value of. If this custom field is not present
	 *                           on the given workItemNode, an empty string is returned.
	 * @return the custom field value or an empty string if the custom field is not present in the json object.
	 */
	private static String getUserDefinedCustomFieldValue(List<JsonNode> allExtensionsNodes, long workItemId,
			String customFieldName) {

		JsonNode extension = findExtensionNodeForDisplayName(allExtensionsNodes, customFieldName);
		if (extension == null) {
			logMissingCustomField(workItemId, customFieldName);
			return "";
		}
		JsonNode displayValue = extension.get("displayValue");
		if (displayValue != null && displayValue.isValueNode()) {
			return displayValue.asText();
		}
		LOGGER.warn("Custom field '{}' has no value in work item '{}'. Skipping this custom field.", customFieldName,
				workItemId);
		return "";
	}

	private static JsonNode findExtensionNodeForDisplayName(List<JsonNode> allExtensionsNodes,
			String customFieldName) {
		if (allExtensionsNodes == null) {
			return null;
		}
		for (JsonNode extension : allExtensionsNodes) {
			JsonNode displayName = extension.get("displayName");
			// Only the first node whose displayName text matches is used. Every node here was
			// found through its displayName, so this get does not return null.
			if (!displayName.isValueNode() || !displayName.asText().equals(customFieldName)) {
				continue;
			}
			return extension;
		}
		return null;
	}

	/**
	 * Gets the value of a non-user-defined custom field from a Rtc work item.
	 *
	 * @param workItemNode    the json node containing the work item.
	 * @param workItemId      the work item ID needed in case we need to log the missing custom field.
	 * @param customFieldName the name of the custom field to get the value of. If this custom field is not present
	 *                        on the given workItemNode, an empty string is returned.
	 * @return the custom field value or an empty string if the custom field is not present in the json object.
	 */
	private static String getStandardCustomFieldValue(JsonNode workItemNode, long workItemId, String customFieldName) {
		JsonNode customFieldNode = workItemNode.get(customFieldName);
		if (customFieldNode == null) {
			logMissingCustomField(workItemId, customFieldName);
			return "";
		}

		// A scalar field is taken as its text; for an object field the text of its "name" child is
		// used, like the "state/name" style fields in the selector.
		if (customFieldNode.isValueNode()) {
			return customFieldNode.asText();
		}

		JsonNode valueNode = customFieldNode.get("name");
		if (valueNode != null && valueNode.isValueNode()) {
			return valueNode.asText();
		}

		LOGGER.warn("Custom field '{}' has no 'name' value field in work item '{}'. Skipping this custom field.",
				customFieldName, workItemId);
		return "";
	}

	private static void logMissingCustomField(long workItemId, String customFieldName) {
		LOGGER.warn("Work item '{}' has no custom field '{}'. Skipping this custom field.", workItemId,
				customFieldName);
	}
}
