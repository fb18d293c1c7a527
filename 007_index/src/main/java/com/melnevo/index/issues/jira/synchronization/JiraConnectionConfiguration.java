package com.melnevo.index.issues.jira.synchronization;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.JiraConnectorUtils;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.issues.jira.parser.JiraIssueParser;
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
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Stores the service call configuration for interacting with jira. This is either retrieved as step parameters from
 * the interactive advanced configuration or `populated` with the cached version from the db. It contains the common
 * attributes for the service call, as well as the jira specific ones like projects, issue types, and custom fields.
 */
public class JiraConnectionConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Marks a configuration that has not yet been given an id; setConfigurationId only accepts a
	 * value while the field still holds this marker.
	 */
	private static final int NOT_SET = -1;

	/** The URL of the Jira instance (always ending with a slash). */
	private final String url;

	/** username to authenticate with Jira * */
	private String username;

	/** password to authenticate with Jira * */
	private String password;

	/** The Jira instance type to interact with. */
	private final @Nullable EJiraInstanceType jiraInstanceType;


	private final List<String> cookieStringList = new ArrayList<>();
	private final Set<String> projects = new HashSet<>();
	private final Set<String> issueTypes = new HashSet<>();
	private final Map<String, Boolean> customFields = new HashMap<>();

	/**
	 * The custom fields that could be validated against Jira. Filled by {@link #convertCustomFields(JiraClient)}.
	 */
	private final List<ExternalToolIssueCustomField> resolvedCustomJiraFields = new ArrayList<>();

	private final Map<String, EKeyedObjectType> resolvedFieldTypes = new HashMap<>();

	private int configurationId = NOT_SET;

	public JiraConnectionConfiguration(
			String url,
			String username,
			String password,
			JiraConnectionOptions jiraConnectionOptions) {
		this.url = StringUtils.ensureEndsWith(url, "/");
		this.username = username;
		this.password = password;
		this.jiraInstanceType = jiraConnectionOptions.instanceType();
		// Options are copied into the fields, so later changes to the caller's collections do not
		// alter this configuration or its hash.
		this.cookieStringList.addAll(jiraConnectionOptions.cookieStringList());
		this.projects.addAll(jiraConnectionOptions.projects());
		this.issueTypes.addAll(jiraConnectionOptions.issueTypes());
		this.customFields.putAll(jiraConnectionOptions.customFields());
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

	/** Returns a hash of this configuration (for cache invalidation checking). */
	public long getConfigurationHash() {
		return XXHashUtils.xxhash64(buildConfigurationCacheInput());
	}

	/**
	 * Builds the configuration string.
	 * Exposed as a package-private function to test changes in the configuration.
	 */
	@VisibleForTesting
	String buildConfigurationCacheInput() {
		StringBuilder builder = new StringBuilder();
		// The pipe separates sections, so values moved from one collection to another give a
		// different cache input.
		builder.append(url).append("|");

		appendCollection(cookieStringList, builder);
		appendCollection(projects, builder);
		appendCollection(issueTypes, builder);

		// Entries are sorted by key so the cache input does not depend on HashMap iteration order;
		// for example {b=true, a=false} yields "a=false+b=true".
		customFields.entrySet().stream()
				.sorted(Map.Entry.comparingByKey())
				.forEach(entry ->
						builder.append(entry.getKey()).append("=").append(entry.getValue()).append("+"));
		// Drops the trailing "+" that follows the last entry. The map is non-empty here, so at
		// least one character was appended.
		if (!customFields.isEmpty()) {
			builder.setLength(builder.length() - 1);
		}

		return builder.toString();
	}

	/**
	 * Appends a sorted, plus-separated collection of strings followed by a pipe.
	 */
	private static void appendCollection(Collection<String> strings, StringBuilder builder) {
		// Sorting keeps the result independent of set order; for example {"B","A"} appends "A+B|"
		// and an empty collection appends just "|".
		strings.stream().sorted().forEach(s -> builder.append(s).append("+"));
		if (!strings.isEmpty()) {
			builder.setLength(builder.length() - 1);
		}
		builder.append("|");
	}

	/**
	 * Resolves the custom fields and the types of all relevant fields from Jira.
	 */
	public void fillMissingDataFromJira(JiraClient jiraClient) throws BugTrackerException, ServiceCallException {
		convertCustomFields(jiraClient);

		// The parser's standard fields and the validated custom field names are merged so that
		// field types come back in one request. convertCustomFields must run first, or custom
		// fields would be missing from the lookup.
		Set<String> fieldIds = new HashSet<>(JiraIssueParser.FIELDS);
		fieldIds.addAll(ExternalToolIssueCustomField.getNames(resolvedCustomJiraFields));

		resolvedFieldTypes.putAll(jiraClient.getFieldTypes(fieldIds));
	}

	// Validates the configured custom fields against Jira; invalid ones are logged and skipped
	@VisibleForTesting
	public void convertCustomFields(@NonNull JiraClient jiraClient) throws BugTrackerException {
		// Results are added to resolvedCustomJiraFields without clearing it, so calling this twice
		// adds each valid field twice.
		List<IExternalToolIssueCustomFieldValidationResult> validationResults =
				JiraConnectorUtils.validateCustomJiraFields(new PairList<>(this.customFields), jiraClient);
		for (IExternalToolIssueCustomFieldValidationResult result : validationResults) {
			if (!result.isSuccessful()) {
				LOGGER.error(result.errorMessage());
				continue;
			}

			resolvedCustomJiraFields.add(result.validatedCustomField());
		}
	}

	public void setConfigurationId(int configurationId) {
		// The id may be assigned only once. A second call fails the assertion even when the value
		// is the same.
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
	 * Compares the current credentials against newly provided ones and reports whether they differ.
	 */
	public boolean haveCredentialsChanged(String newUsername, String newPassword) {
		// Throws a NullPointerException if the stored username or password is null. Null arguments
		// simply count as changed.
		return !username.equals(newUsername) || !password.equals(newPassword);
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void anonymizePassword() {
		// After this call the stored password is no longer the real one, so haveCredentialsChanged
		// compares new input against "***".
		this.password = "***";
	}

	public @Nullable EJiraInstanceType getJiraInstanceType() {
		return jiraInstanceType;
	}
}
