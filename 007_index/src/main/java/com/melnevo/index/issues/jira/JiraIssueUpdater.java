/*
 * Merges a message row into a Melnevo table kept in a Jira issue's description and in configured
 * custom fields, then writes the issue back only when some field's text actually changed. The
 * public constructor reads destinations, cookies and credentials from a connector descriptor,
 * builds the client and fetches the custom field name-to-ID mapping once. updateIssue calls
 * buildRequestBody, which fetches the issue JSON, takes its "fields" node and runs addDestination
 * for each destination. addDestination goes through buildFieldContent, appendNewContent and
 * updateJiraMessageContent, and the finished body is compared with the old fields. A per-project
 * permission cache, shared by all calls on one instance, decides whether user notifications are
 * turned off.
 */
package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.JiraIssueUpdateConfiguration;
import com.melnevo.core.log.interaction.InteractionLogMessage;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.merge_request.MergeRequestUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Updates Jira issues by adjusting description and Melnevo-specific custom fields (when available). Adds the passed
 * {@link MelnevoJiraMessageRow} message to the configured destinations, resolving custom field names to IDs via the
 * Jira server. Crafts client request to communicate with Jira server and updates fields with new data.
 */
public class JiraIssueUpdater {

	private static final Logger LOGGER = LogManager.getLogger();

	private final Set<String> destinations;
	private final JiraClient jiraClient;
	/**
	 * Keys are destination names with any "customfield_" prefix removed, each mapped to candidate
	 * field IDs; filled once at construction and never changed afterwards.
	 */
	private final Map<String, List<String>> customFieldNameToIdMapping;
	/**
	 * Caches whether jira users have project-admin permission on given jira project or not to minimize jira server
	 * calls.
	 */
	private final Map<String, Boolean> jiraUserHasProjectAdminPermissionsByProjectCache = new HashMap<>();

	/**
	 * Building an updater already talks to the server, because the custom field mapping is fetched
	 * and validated here; a failure there is rewrapped with a construction-specific message.
	 */
	private JiraIssueUpdater(Set<String> destinations, ExternalCredentials externalCredentials, List<String> cookies)
			throws BugTrackerException, ServiceCallException {
		this.destinations = destinations;
		jiraClient = new JiraClient(externalCredentials.uri, externalCredentials.username, externalCredentials.password,
				cookies
		);
		try {
			customFieldNameToIdMapping = jiraClient.fetchAndValidateCustomFieldMapping(this.destinations);
		} catch (BugTrackerException e) {
			throw new BugTrackerException("Failed to create custom field mapping.", e);
		}
	}

	public JiraIssueUpdater(JiraBugTrackerConnectorDescriptor connectorDescriptor, ExternalCredentialsIndex index)
			throws StorageException, BugTrackerException, ServiceCallException {
		this(
				getDestinationsFromConnector(connectorDescriptor),
				getExternalCredentialsFromConnector(connectorDescriptor, index),
				getCookiesFromConnector(connectorDescriptor)
		);
	}

	// Only existing to enable test data creation
	@VisibleForTesting
	JiraIssueUpdater(Set<String> destinations, ExternalCredentials credentials)
			throws BugTrackerException, ServiceCallException {
		this(destinations, credentials, Collections.emptyList());
	}

	/**
	 * Attempts to add provided message row to destinations monitored by Melnevo Jira connector.
	 */
	public void updateIssue(String issueId, MelnevoJiraMessageRow message)
			throws BugTrackerException, ServiceCallException {
		// An empty result means no destination text would change, so no PUT is sent and only an
		// interaction log entry is written.
		Optional<String> finalDataToSend = buildRequestBody(issueId, message);
		if (finalDataToSend.isEmpty()) {
			LOGGER.info(LoggingUtils.INTERACTION, new InteractionLogMessage(
					"Issue %s was not updated as table content did not change (%s).".formatted(
							issueId, this.getClass().getName()), getJiraServerBaseUrl(), issueId));
			return;
		}

		List<NameValuePair> parameters = new ArrayList<>();

		// The part of the issue id before "-" serves as the cache key, so an id like "ABC-12"
		// shares the cached permission answer with every other "ABC" issue.
		String jiraProjectKey = StringUtils.getFirstPart(issueId, "-");
		if (!jiraUserHasProjectAdminPermissionsByProjectCache.containsKey(jiraProjectKey)) {
			jiraUserHasProjectAdminPermissionsByProjectCache.put(jiraProjectKey,
					jiraClient.hasProjectAdminPermission(jiraProjectKey)
			);
		}

		// Only a user with project-admin permission adds notifyUsers=false; otherwise no query
		// parameter is sent at all.
		if (jiraUserHasProjectAdminPermissionsByProjectCache.get(jiraProjectKey)) {
			parameters.add(new BasicNameValuePair("notifyUsers", "false"));
		}

		// The message text here only labels the logged call; the request body is the JSON prepared
		// by buildRequestBody.
		MergeRequestUtils.performServiceCallWithLogging(
				"push new information on issue " + issueId + ": " + message.toJiraMessage(false),
				getJiraServerBaseUrl(), issueId,
				(RunnableWithException<Exception>) () -> jiraClient.putIssue(issueId, finalDataToSend.get(), parameters)
		);
	}

	@VisibleForTesting
	Optional<String> buildRequestBody(String issueId, MelnevoJiraMessageRow message) throws BugTrackerException {
		String fullIssueContent = fetchIssueContent(issueId);
		JiraIssueUpdatePayloadBuilder payloadBuilder = new JiraIssueUpdatePayloadBuilder();
		JsonNode fields = tryToGetJSONAttribute(fullIssueContent, "fields", issueId); //throws exception

		// The same builder is threaded through every destination, so one PUT carries the
		// description and all custom field updates together.
		for (String destination : destinations) {
			payloadBuilder = addDestination(issueId, payloadBuilder, message, destination, fields);
		}

		// Only fields that the builder actually set are compared, each against the fetched value
		// as text.
		if (!anyFieldHasChanged(payloadBuilder.getIssueFields(), fields)) {
			return Optional.empty();
		}

		return Optional.of(payloadBuilder.build());
	}

	private JiraIssueUpdatePayloadBuilder addDestination(String issueId, JiraIssueUpdatePayloadBuilder payloadBuilder,
														 MelnevoJiraMessageRow message, String destination,
														 JsonNode fields) {
		// Each destination gets its own copy because buildFieldContent may prepend a header to the
		// message, and that change must not leak into the next destination.
		var fieldMessage = message.copy();
		// We treat description differently, as no inner naming is necessary for it, it is a Jira default field
		if (!destination.equals("description")) {
			List<String> customFieldIds = customFieldNameToIdMapping.get(
					StringUtils.stripPrefix(destination, "customfield_"));
			// Candidate IDs are tried in order, and the first one that exists on this issue
			// receives the content; the rest are skipped.
			for (String customFieldId : customFieldIds) {
				Optional<String> customFieldData = buildFieldContent(
						issueId, fieldMessage, customFieldId, fields, true);
				if (customFieldData.isPresent() && customFieldId != null) {
					payloadBuilder = payloadBuilder.withCustomField(customFieldId, customFieldData.get());
					break;
				}

			}
		} else {
			// The description passes false for isCustomField, so toJiraMessage receives true for
			// it while custom fields receive false.
			var issueDescription = buildFieldContent(issueId, fieldMessage, destination, fields, false);
			issueDescription.ifPresent(payloadBuilder::withIssueDescription);
		}
		return payloadBuilder;
	}

	private String fetchIssueContent(String issueId) throws BugTrackerException {
		try {
			return jiraClient.getIssueAsJson(issueId);
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Failed to retrieve issue content.", e);
		}
	}

	private static JsonNode tryToGetJSONAttribute(String issueContentJson, String fieldsKey, String issueId)
			throws BugTrackerException {
		String errorMessage = "No fields in a Jira issue " + issueId + ", or issue does not exist.";

		try {
			ObjectMapper objectMapper = new ObjectMapper();
			// A body without a "fields" node raises the same error as unparsable JSON.
			return Optional.ofNullable(objectMapper.readTree(issueContentJson).get(fieldsKey))
					.orElseThrow(() -> new BugTrackerException(errorMessage));
		} catch (JsonProcessingException ex) {
			throw new BugTrackerException(errorMessage, ex); //throws BugTrackerException
		}
	}

	private static boolean anyFieldHasChanged(JsonNode newIssueFields, JsonNode oldIssueFields) {
		Iterator<Map.Entry<String, JsonNode>> entryIterator = newIssueFields.fields();
		while (entryIterator.hasNext()) {
			Map.Entry<String, JsonNode> entry = entryIterator.next();

			// Every compared key exists in the old fields, because buildFieldContent returns empty
			// for fields the issue lacks, so no such key reaches the builder.
			if (!entry.getValue().asText().equals(oldIssueFields.get(entry.getKey()).asText())) {
				return true;
			}
		}
		return false;
	}

	private Optional<String> buildFieldContent(String issueId, MelnevoJiraMessageRow message,
											   String destinationField, JsonNode fields, boolean isCustomField) {
		// A field key missing from the issue skips this destination. A key present with a JSON
		// null starts a fresh table with its standard header.
		if (!fields.has(destinationField)) {
			LOGGER.info(LoggingUtils.INTERACTION, new InteractionLogMessage(
					"Issue %s does not contain requested field %s (%s).".formatted(
							issueId, destinationField, this.getClass().getName()), getJiraServerBaseUrl(), issueId));
			return Optional.empty();
		}
		boolean destinationFieldHasNoValue = !fields.hasNonNull(destinationField);
		if (destinationFieldHasNoValue) {
			message.prependStandardHeader();
			return Optional.of(message.toJiraMessage(!isCustomField));
		}

		return Optional.of(appendNewContent(message, fields.get(destinationField).asText(), isCustomField));
	}

	private static String appendNewContent(
			MelnevoJiraMessageRow newMessage, String destinationFieldOldContent, boolean isCustomField) {
		// The data-center marker is looked for first, and the cloud marker only when it is absent;
		// the first match splits free text from the table.
		int melnevoTableHeaderStartIndex = destinationFieldOldContent.indexOf(
				MelnevoJiraMessageRow.JIRA_DATACENTER_MELNEVO_HEADER_START_MARKER);
		if (melnevoTableHeaderStartIndex == -1) {
			melnevoTableHeaderStartIndex = destinationFieldOldContent.indexOf(
					MelnevoJiraMessageRow.JIRA_CLOUD_MELNEVO_HEADER_START_MARKER);
		}
		if (melnevoTableHeaderStartIndex != -1) {
			return updateJiraMessageContent(newMessage, destinationFieldOldContent, melnevoTableHeaderStartIndex);
		} else {
			newMessage.prependStandardHeader();
			// With empty old content no separator is added. Otherwise "\r\n" keeps the existing
			// text on its own line ahead of the new table.
			if (StringUtils.isEmpty(destinationFieldOldContent)) {
				return destinationFieldOldContent.concat(newMessage.toJiraMessage(!isCustomField));
			} else {
				//we want to keep the content already present in the field
				//we also put an empty line when inserting an issue after this
				return destinationFieldOldContent
						.concat("\r\n").concat(newMessage.toJiraMessage(!isCustomField));
			}
		}
	}

	private static String updateJiraMessageContent(MelnevoJiraMessageRow newMessage,
												   String destinationFieldOldContent, int melnevoTableHeaderStartIndex) {
		// Everything before the marker is kept verbatim; only the part from the marker onward is
		// rebuilt.
		String nonMelnevoRelatedFieldContent = destinationFieldOldContent.substring(0, melnevoTableHeaderStartIndex);
		String melnevoGeneratedFieldContent = destinationFieldOldContent.substring(melnevoTableHeaderStartIndex);

		List<String> result = new ArrayList<>();
		String[] lines = StringUtils.splitLines(melnevoGeneratedFieldContent);
		// Starting at index 1 skips the header line. Rows beginning with this message's
		// project-specific prefix are dropped, so the new row replaces them instead of duplicating
		// them. For example, rows "|B" and "|P-old" with prefix "|P" keep only "|B" plus the new
		// row.
		for (int i = 1; i < lines.length; i++) {
			if (!lines[i].startsWith(newMessage.getProjectSpecificLinePrefix())) {
				result.add(lines[i] + "\r\n");
			}
		}
		result.add(newMessage.toJiraMessage(false));
		// Rows are sorted lexicographically by text after the new row joins them, and only then
		// are the header and the preceding free text put back in front.
		Collections.sort(result);
		result.addFirst(lines[0] + "\r\n");
		result.addFirst(nonMelnevoRelatedFieldContent); // leave the custom text before/above the table intact
		return String.join("", result);
	}

	/**
	 * Without the "Add to Jira issues" option the set is empty, so no destination gets any
	 * content.
	 */
	private static Set<String> getDestinationsFromConnector(
			JiraBugTrackerConnectorDescriptor connectorDescriptor) {
		return Optional.ofNullable((JiraIssueUpdateConfiguration) connectorDescriptor.retrieveOptionValue(
						"Add to Jira issues")).map(
				JiraIssueUpdateConfiguration::getDestinations).orElseGet(Collections::emptySet);
	}

	private static List<String> getCookiesFromConnector(
			JiraBugTrackerConnectorDescriptor connectorDescriptor) {
		// A missing "Cookies" option yields an empty list, so the client gets no cookies.
		return Optional.ofNullable(
				(List<String>) connectorDescriptor.retrieveOptionValue("Cookies")).orElseGet(
				Collections::emptyList);
	}

	private static ExternalCredentials getExternalCredentialsFromConnector(
			JiraBugTrackerConnectorDescriptor connectorDescriptor, ExternalCredentialsIndex index)
			throws BugTrackerException, StorageException {
		// A connector without an "Account" option, or one whose identifier has no stored
		// credentials, fails construction with a BugTrackerException.
		AccountCredentials accountCredentials = (AccountCredentials) connectorDescriptor.retrieveOptionValue(
				"Account");
		if (accountCredentials == null) {
			throw new BugTrackerException("Jira connector without credentials encountered.");
		}

		ExternalCredentials result = index.getExternalCredentials(accountCredentials.getAccountIdentifier());
		if (result == null) {
			throw new BugTrackerException("Requested credentials do not exist.");
		}

		return result;
	}

	public String getJiraServerBaseUrl() {
		return jiraClient.getBaseUrl();
	}

	@VisibleForTesting
	Set<String> getDestinations() {
		return destinations;
	}

	@VisibleForTesting
	Map<String, List<String>> getCustomFieldNameToIdMapping() {
		return customFieldNameToIdMapping;
	}

}
