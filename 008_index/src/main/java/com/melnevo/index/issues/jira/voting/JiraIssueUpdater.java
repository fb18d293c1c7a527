package com.melnevo.index.issues.jira.voting;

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
import com.melnevo.index.issues.jira.JiraBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.jira.JiraIssueUpdatePayloadBuilder;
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
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Retrieves Jira issues and updates them if applicable.
 */
final class JiraIssueUpdater {

	/**
	 * The logger for interaction messages.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set containing all fields (custom fields or the description field) that shall be updated.
	 */
	private final Set<String> destinations;

	/**
	 * The Jira client which is used to interact with Jira.
	 */
	private final JiraClient jiraClient;

	/**
	 * The mapping from custom field names (custom fields) to IDs obtained from the Jira instance.
	 */
	private final Map<String, List<String>> customFieldNameToIdMapping;

	/**
	 * A cache storing which Jira project keys the user has admin permissions for to avoid unnecessary fetching.
	 */
	private final Map<String, Boolean> jiraUserHasProjectAdminPermissionsByProjectCache = new HashMap<>();

	/**
	 * Shared by the public and test constructors. The custom field mapping is fetched once here,
	 * so building an updater already needs a reachable Jira server.
	 */
	private JiraIssueUpdater(Set<String> destinations, ExternalCredentials externalAccount, List<String> cookies)
			throws BugTrackerException, ServiceCallException {
		this.destinations = destinations;
		this.jiraClient = new JiraClient(externalAccount.uri, externalAccount.username, externalAccount.password,
				cookies);
		try {
			// Any mapping failure is rethrown with context, so the caller sees a failed
			// construction rather than a half-built updater.
			this.customFieldNameToIdMapping = jiraClient.fetchAndValidateCustomFieldMapping(this.destinations);
		} catch (BugTrackerException e) {
			throw new BugTrackerException("Failed to create custom field mapping.", e);
		}
	}

	/**
	 * Constructs an updater instance for the given {@code Jira} connector configuration.
	 *
	 * @throws BugTrackerException if an error occurs upon instantiation (e.g., with the fetched custom field mapping or
	 *                             the updater configuration).
	 * @throws ServiceCallException if a call to the Jira server fails.
	 */
	public JiraIssueUpdater(JiraBugTrackerConnectorDescriptor connectorDescriptor,
			ExternalCredentialsIndex index) throws StorageException, BugTrackerException, ServiceCallException {
		this(getDestinationsFromConnector(connectorDescriptor), getExternalAccountFromConnector(connectorDescriptor, index),
				getCookiesFromConnector(connectorDescriptor));
	}

	/**
	 * Constructs an updater instance for the given {@code Jira} configuration.
	 *
	 * @param destinations The destinations of the Jira issue that are to be updated.
	 * @param credentials  A {@link ExternalCredentials} instance that represents a {@code Jira}
	 *                     server.
	 */
	@VisibleForTesting
	/* package */ JiraIssueUpdater(Set<String> destinations, ExternalCredentials credentials) throws BugTrackerException,
			ServiceCallException {
		this(destinations, credentials, Collections.emptyList());
	}

	/**
	 * Updates the given issue on the remote server.
	 * <p>
	 * @param issueId The ID of the Jira issue that shall be updated.
	 * @param message The message (row) that shall be added to the description/custom field.
	 * @throws BugTrackerException if the issue content cannot be retrieved or does not contain any fields.
	 * @throws ServiceCallException if a call to the Jira server fails.
	 */
	public void updateIssue(String issueId, MelnevoJiraMessageRow message) throws BugTrackerException, ServiceCallException {
		Optional<String> finalDataToSend = buildRequestBody(issueId, message);

		// An empty result means no destination field would change, so no PUT is sent and Jira
		// records no edit.
		if (finalDataToSend.isEmpty()) {
			LOGGER.info(LoggingUtils.INTERACTION,
					new InteractionLogMessage(
							"Issue %s was not updated as table content did not change (%s).".formatted(issueId,
									JiraIssueUpdater.class.getName()), getJiraServerBaseUrl(), issueId));
			return;
		}

		List<NameValuePair> parameters = new ArrayList<>();

		// The project key is the part of the issue ID before the first dash, so "ABC-123" yields
		// "ABC". The permission cache is keyed by it, so each project is queried at most once per
		// updater instance.
		String jiraProjectKey = StringUtils.getFirstPart(issueId, "-");
		if (!jiraUserHasProjectAdminPermissionsByProjectCache.containsKey(jiraProjectKey)) {
			this.jiraUserHasProjectAdminPermissionsByProjectCache.put(jiraProjectKey,
					jiraClient.hasProjectAdminPermission(jiraProjectKey));
		}

		// The flag is only added when the account has project admin permission for that project.
		// The updater does not send it for other accounts.
		if (jiraUserHasProjectAdminPermissionsByProjectCache.get(jiraProjectKey)) {
			parameters.add(new BasicNameValuePair("notifyUsers", "false"));
		}

		MergeRequestUtils.performServiceCallWithLogging(
				"push new information on issue " + issueId + ": " + message.toJiraMessage(false),
				getJiraServerBaseUrl(), issueId,
				() -> this.jiraClient.putIssue(issueId, finalDataToSend.get(), parameters));
	}

	/**
	 * Builds the final request body that is send to {@code Jira} in JSON format containing the complete content of all fields that are to be updated.
	 */
	@VisibleForTesting
	/* package */ Optional<String> buildRequestBody(String issueId, MelnevoJiraMessageRow message) throws BugTrackerException {
		String fullIssueContent = fetchIssueContent(issueId);
		JiraIssueUpdatePayloadBuilder payloadBuilder = new JiraIssueUpdatePayloadBuilder();

		// This throws when the issue JSON has no "fields" attribute, so every later step can
		// assume the fields node exists.
		JsonNode fields = tryToGetJSONAttribute(fullIssueContent, "fields", issueId);

		for (String destination : destinations) {
			payloadBuilder = addDestination(issueId, payloadBuilder, message, destination, fields);
		}

		// The comparison uses the fetched fields, so an issue whose Melnevo rows already match
		// the new content produces no request body.
		if (!anyFieldHasChanged(payloadBuilder.getIssueFields(), fields)) {
			return Optional.empty();
		}

		return Optional.of(payloadBuilder.build());
	}

	/**
	 * Adds the given destination (either the description field or a user-specified custom field) to the request payload that
	 * can be send to {@code Jira}.
	 */
	private JiraIssueUpdatePayloadBuilder addDestination(String issueId, JiraIssueUpdatePayloadBuilder payloadBuilder,
			MelnevoJiraMessageRow message, String destination, JsonNode fields) {
		// The message is modified while building the field content, so each destination works on its own copy.
		MelnevoJiraMessageRow fieldMessage = message.copy();

		// Any destination other than "description" is looked up in the name-to-ID mapping after
		// stripping a leading "customfield_". A name missing from the mapping gives a null list,
		// and iterating it then fails.
		if (!destination.equals("description")) {
			List<String> customFieldIds = customFieldNameToIdMapping.get(StringUtils.stripPrefix(destination, "customfield_"));

			// Only the first ID present on this issue receives the content; the break stops it
			// being written to further fields with the same name.
			for (String customFieldId : customFieldIds) {
				Optional<String> customFieldData = buildFieldContent(issueId, fieldMessage, customFieldId, fields, true);
				if (customFieldData.isPresent() && customFieldId != null) {
					payloadBuilder = payloadBuilder.withCustomField(customFieldId, customFieldData.get());
					break;
				}
			}
		} else {
			buildFieldContent(issueId, fieldMessage, destination, fields, false).ifPresent(
					payloadBuilder::withIssueDescription);
		}
		return payloadBuilder;
	}

	/**
	 * Fetches the complete structural {@code JSON} content of the given {@code Jira} issue.
	 */
	private String fetchIssueContent(String issueId) throws BugTrackerException {
		try {
			return jiraClient.getIssueAsJson(issueId);
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Failed to retrieve issue content.", e);
		}
	}

	/**
	 * Tries to read a tree from the given {@code JSON} content (representing the complete issue content) and
	 * looks for attribute (direct children of the tree) with the given {@code fieldsKey}.
	 * An exception is thrown if reading the tree fails or the attribute does not exist.
	 */
	private static JsonNode tryToGetJSONAttribute(String issueContentJson, String fieldsKey,
			String issueId) throws BugTrackerException {
		String errorMessage = "No fields in a Jira issue " + issueId + ", or issue does not exist.";
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			return Optional.ofNullable(objectMapper.readTree(issueContentJson).get(fieldsKey))
					.orElseThrow(() -> new BugTrackerException(errorMessage));
		} catch (JsonProcessingException ex) {
			throw new BugTrackerException(errorMessage, ex);
		}
	}

	/**
	 * Checks whether any of the fields of the new issue fields are different from the old fields, comparing the
	 * text value of each field individually.
	 */
	private static boolean anyFieldHasChanged(JsonNode newIssueFields, JsonNode oldIssueFields) {
		Iterator<Map.Entry<String, JsonNode>> entryIterator = newIssueFields.fields();
		while (entryIterator.hasNext()) {
			Map.Entry<String, JsonNode> entry = entryIterator.next();
			// Every key written by the payload builder is expected to exist in the old fields.
			// buildFieldContent only returns content for fields the issue has, which makes this
			// lookup non-null.
			if (!entry.getValue().asText().equals(oldIssueFields.get(entry.getKey()).asText())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the updated value of the field with the given {@code destinationField} if it exists, with the given message
	 * added to the Melnevo-generated content. If the {@code destinationField} does not exist, an empty value is returned.
	 */
	private Optional<String> buildFieldContent(String issueId, MelnevoJiraMessageRow message, String destinationField,
			JsonNode fields, boolean isCustomField) {
		if (!fields.has(destinationField)) {
			LOGGER.info(LoggingUtils.INTERACTION,
					new InteractionLogMessage("Issue %s does not contain requested field %s (%s).".formatted(issueId,
							destinationField, JiraIssueUpdater.class.getName()), getJiraServerBaseUrl(), issueId));
			return Optional.empty();
		}

		// A field that is present but JSON null starts a fresh table with the standard header.
		// Non-custom fields (the description) pass true to toJiraMessage.
		boolean destinationFieldHasNoValue = !fields.hasNonNull(destinationField);
		if (destinationFieldHasNoValue) {
			message.prependStandardHeader();
			return Optional.of(message.toJiraMessage(!isCustomField));
		}

		return Optional.of(
				appendNewContent(message, fields.get(destinationField).asText(), isCustomField));
	}

	private static String appendNewContent(MelnevoJiraMessageRow newMessage, String destinationFieldOldContent,
			boolean isCustomField) {
		// The Data Center header marker is checked first. The Cloud marker is only searched when
		// it is absent, so on a field containing both, the Data Center position wins.
		int melnevoTableHeaderStartIndex = destinationFieldOldContent.indexOf(
				MelnevoJiraMessageRow.JIRA_DATACENTER_MELNEVO_HEADER_START_MARKER);

		if (melnevoTableHeaderStartIndex == -1) {
			melnevoTableHeaderStartIndex = destinationFieldOldContent.indexOf(
					MelnevoJiraMessageRow.JIRA_CLOUD_MELNEVO_HEADER_START_MARKER);
		}

		// With no marker present, a new header and row are appended after a CRLF, or directly when
		// the old content is empty, so existing user text stays in front.
		if (melnevoTableHeaderStartIndex != -1) {
			return updateJiraMessageContent(newMessage, destinationFieldOldContent, melnevoTableHeaderStartIndex);
		} else {
			newMessage.prependStandardHeader();
			if (StringUtils.isEmpty(destinationFieldOldContent)) {
				return destinationFieldOldContent.concat(newMessage.toJiraMessage(!isCustomField));
			} else {
				return destinationFieldOldContent.concat("\r\n").concat(
						newMessage.toJiraMessage(!isCustomField));
			}
		}
	}

	private static String updateJiraMessageContent(MelnevoJiraMessageRow newMessage,
			String destinationFieldOldContent,
			int melnevoTableHeaderStartIndex) {
		// Everything before the header marker is user content and is kept unchanged at the front.
		String nonMelnevoRelatedFieldContent = destinationFieldOldContent.substring(0, melnevoTableHeaderStartIndex);
		String melnevoGeneratedFieldContent = destinationFieldOldContent.substring(melnevoTableHeaderStartIndex);

		List<String> result = new ArrayList<>();
		String[] lines = StringUtils.splitLines(melnevoGeneratedFieldContent);

		// Index 0 is the header line and is skipped here so that sorting cannot move it. Rows
		// starting with this project's prefix are dropped and replaced by the new row, so each
		// project keeps exactly one row.
		for (int i = 1; i < lines.length; i++) {
			// Lines with the project specific prefix of the new message are replaced by the new message
			if (!lines[i].startsWith(newMessage.getProjectSpecificLinePrefix())) {
				result.add(lines[i] + "\r\n");
			}
		}
		result.add(newMessage.toJiraMessage(false));
		// The rows are sorted lexicographically, so row order follows the line text rather than
		// insertion order. Both the kept rows and the new row are included in the sort.
		Collections.sort(result);
		// The header and then the leading user content are inserted after sorting, giving: user
		// text, header, sorted rows.
		result.addFirst(lines[0] + "\r\n");
		result.addFirst(nonMelnevoRelatedFieldContent);

		return String.join("", result);
	}

	private static Set<String> getDestinationsFromConnector(
			JiraBugTrackerConnectorDescriptor connectorDescriptor) {
		// With no "Add to Jira issues" option the set is empty, so buildRequestBody adds no
		// fields. anyFieldHasChanged then reports no change, and no update is sent.
		return Optional.ofNullable(
						((JiraIssueUpdateConfiguration) connectorDescriptor.retrieveOptionValue(
								"Add to Jira issues"))).map(
				JiraIssueUpdateConfiguration::getDestinations)
				.orElseGet(Collections::emptySet);
	}

	private static List<String> getCookiesFromConnector(
			JiraBugTrackerConnectorDescriptor connectorDescriptor) {
		// A missing "Cookies" option becomes an empty list, never null.
		return Optional.ofNullable(
				(List<String>) connectorDescriptor.retrieveOptionValue(
						"Cookies")).orElseGet(Collections::emptyList);
	}

	private static ExternalCredentials getExternalAccountFromConnector(
			JiraBugTrackerConnectorDescriptor connectorDescriptor, ExternalCredentialsIndex index) throws BugTrackerException, StorageException {
		AccountCredentials accountCredentials = (AccountCredentials) connectorDescriptor.retrieveOptionValue(
				"Account");
		// A missing account option and an unknown account identifier both fail construction with a
		// BugTrackerException instead of creating a client without credentials.
		if (accountCredentials == null) {
			throw new BugTrackerException("Jira connector without credentials encountered.");
		}
		ExternalCredentials result = index.getExternalCredentials(accountCredentials.getAccountIdentifier());
		if (result == null) {
			throw new BugTrackerException("Requested credentials do not exist.");
		}
		return result;
	}

	/**
	 * Returns the base URL of the Jira REST service.
	 */
	public String getJiraServerBaseUrl() {
		return jiraClient.getBaseUrl();
	}

	/**
	 * Returns the set of destinations that shall be updated.
	 */
	@VisibleForTesting
	/* package */ Set<String> getDestinations() {
		return destinations;
	}

    /**
     * Returns the custom field name to ID mapping
     */
    @VisibleForTesting
    /* package */ Map<String, List<String>> getCustomFieldNameToIdMapping() {
        return customFieldNameToIdMapping;
    }
}
