package com.melnevo.index.issues.jira;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.issues.model.IExternalToolIssueCustomFieldValidationResult;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Stores all the information required to interact with the configured Jira server.
 * <p>
 * This also acts as the key for the analysis cache.
 */
public class JiraConnectionConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	private static final int NOT_SET = -1;
	private final String url;
	private final String username;
	private String password;

	private final List<String> cookieStringList = new ArrayList<>();
	private final Set<String> projects = new HashSet<>();
	private final Set<String> issueTypes = new HashSet<>();

	/** Map of custom Jira fields. Key: Field Name, Value: IsUserField */
	private final Map<String, Boolean> customFields = new HashMap<>();

	/** Custom Jira fields, which were successfully converted from database to object format */
	private final List<ExternalToolIssueCustomField> resolvedCustomJiraFields = new ArrayList<>();

	/** Maps field ids to their types in this Jira instance. */
	private final Map<String, EKeyedObjectType> resolvedFieldTypes = new HashMap<>();

	/** Uniquely identifies this configuration in the configuration archive.
	 * Is set lazily to only allow a single write. */
	private int configurationId = NOT_SET;

	public JiraConnectionConfiguration(String url, String username, String password,
			List<String> cookieStringList, Collection<String> projects, Collection<String> issueTypes,
			Map<String, Boolean> customFields) {

		// A trailing slash is enforced so relative API paths can be appended directly and "x" and
		// "x/" produce the same cache hash.
		this.url = StringUtils.ensureEndsWith(url, "/");
		this.username = username;
		this.password = password;

		this.cookieStringList.addAll(cookieStringList);
		this.projects.addAll(projects);
		this.issueTypes.addAll(issueTypes);
		this.customFields.putAll(customFields);
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public List<String> getCookies() {
		return cookieStringList;
	}

	public Set<String> getProjects() {
		return projects;
	}

	public Set<String> getIssueTypes() {
		return issueTypes;
	}

	@VisibleForTesting
	Map<String, Boolean> getCustomFields() {
		return customFields;
	}

	public long getConfigurationHash() {
		return XXHashUtils.xxhash64(buildConfigurationCacheInput());
	}

	@VisibleForTesting
	String buildConfigurationCacheInput() {
		// Collections are sorted and separated by "|", with items joined by "+", to make the key
		// independent of iteration order. Example: url "u/", user "a", no cookies, projects {B,A}
		// gives "u/|a||A+B||".
		StringBuilder builder = new StringBuilder();
		builder.append(url).append("|").append(username).append("|");
		appendCollection(cookieStringList, builder);
		appendCollection(projects, builder);
		appendCollection(issueTypes, builder);

		customFields.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry ->
				builder.append(entry.getKey()).append("=").append(entry.getValue()).append("+"));

		// Drops the trailing "+" so the last entry is not followed by a separator.
		if (!customFields.isEmpty()) {
			// remove last + if any custom fields are present
			builder.setLength(builder.length() - 1);
		}

		return builder.toString();
	}

	private void appendCollection(Collection<String> strings, StringBuilder builder) {
		strings.stream().sorted().forEach(s -> builder.append(s).append("+"));

		if (!strings.isEmpty()) {
			// remove last + if the collection is not empty
			builder.setLength(builder.length() - 1);
		}
		builder.append("|");
	}

	/** Fill missing data from Jira using the given client. */
	public void fillMissingDataFromJira(JiraClient jiraClient) throws BugTrackerException, ServiceCallException {
		convertCustomFields(jiraClient);
		// Types are resolved for the standard parser fields plus the custom fields that validated;
		// failed custom fields get no type.
		Set<String> fieldIds = new HashSet<>(JiraIssueParser.FIELDS);
		fieldIds.addAll(ExternalToolIssueCustomField.getNames(resolvedCustomJiraFields));
		resolvedFieldTypes.putAll(jiraClient.getFieldTypes(fieldIds));
	}

	/**
	 * Converts the list of {@link #customFields} to another list of which elements contain the actual Jira IDs of
	 * the custom fields. Fields that cannot be validated are logged as errors and skipped, processing is continued.
	 * <p>
	 * Visible for testing.
	 */
	@VisibleForTesting
	public void convertCustomFields(@NonNull JiraClient jiraClient) throws BugTrackerException {
		List<IExternalToolIssueCustomFieldValidationResult> validationResults =
				JiraConnectorUtils.validateCustomJiraFields(new PairList<>(customFields), jiraClient);
		for (IExternalToolIssueCustomFieldValidationResult result : validationResults) {
			// Invalid fields are only logged and left out, so a single bad field does not abort
			// loading the connection.
			if (!result.isSuccessful()) {
				LOGGER.error(result.errorMessage());
				continue;
			}

			resolvedCustomJiraFields.add(result.validatedCustomField());
		}
	}

	/** Sets the Id that uniquely identifies this configuration in the configuration Archive.
	 * Can only be set once. */
	public void setConfigurationId(int configurationId) {
		// The id may be written only once; a second call fails the assertion.
		CCSMAssert.isTrue(this.configurationId == NOT_SET, "May not set configurationId more than once!");
		this.configurationId = configurationId;
	}

	public int getConfigurationId() {
		return configurationId;
	}

	public Map<String, EKeyedObjectType> getResolvedFieldTypes() {
		return resolvedFieldTypes;
	}

	public List<ExternalToolIssueCustomField> getResolvedCustomJiraFields() {
		return resolvedCustomJiraFields;
	}

	/**
	 * Irreversible; after this call the object can no longer authenticate against Jira.
	 */
	public void anonymizePassword() {
		password = "***";
	}
}
