package com.melnevo.index.issues.jira.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.FieldDetails;
import com.melnevo.index.issues.jira.JiraIssueParser;
import com.melnevo.index.issues.jira.model.JiraPermission;
import com.melnevo.index.issues.jira.model.JiraProject;
import com.melnevo.index.issues.jira.synchronization.EJiraInstanceType;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.NameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Client for the Jira REST API.
 * Includes convenience and retrofit specific configuration.
 * <p>
 * Uses Bearer authentication if no username is given, otherwise Basic NTLM authentication, in which case the username
 * reported in Jira's responses is validated against the given one.
 */
public class JiraClient {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Response header in which Jira reports the user that handled the request.
	 */
	public static final String HTTP_RESPONSE_USERNAME_HEADER = "X-AUSERNAME";
	/**
	 * The order matters only for the query string; holding either permission is enough for
	 * hasProjectAdminPermission.
	 */
	private static final List<String> REQUIRED_PERMISSIONS = Arrays.asList("ADMINISTER", "ADMINISTER_PROJECTS");

	private static final String PERMISSIONS_ATTRIBUTE_NAME = "permissions";
	private static final String TOTAL_ISSUES_KEY = "total";


	/**
	 * Building the calls to Jira with retrofit.
	 */
	private final IJiraApi jira;
	private final String baseUrl;

	/** The credentials and cookies, handed on to the instance-aware clients. */
	private final @Nullable String username;
	private final String password;
	private final List<String> cookies;

	/**
	 * Creates a new jira API client for the service at {@code baseUrl} with the given credentials.
	 *
	 * @param baseUrl The base URL of the Jira instance to connect to.
	 * @param username The username. If empty, the password is used as bearer token.
	 * @param password The password or API token.
	 */
	public JiraClient(String baseUrl, @Nullable String username, String password, List<String> cookies) {
		LOGGER.debug("Configuring client for JiraApi with {} cookies", cookies == null ? 0 : cookies.size());

		this.baseUrl = baseUrl;
		this.username = username;
		this.password = password;
		this.cookies = cookies;
		jira = configureAuthenticationMode(Retrofit.builder(this.baseUrl), username, password)
				.withInteractionLogger(LOGGER)
				.withCookies(cookies)
				.create(IJiraApi.class);
	}

	/**
	 * Uses Bearer authentication if no username is given, otherwise Basic NTLM authentication with validation of the
	 * username in the responses.
	 */
	@VisibleForTesting
	static Retrofit.Builder configureAuthenticationMode(Retrofit.Builder builder, @Nullable String username, String password) {
		// An empty or null username means the password is a bearer token; otherwise each response
		// is checked against the username.
		if (StringUtils.isEmpty(username)) {
			LOGGER.debug("Configuring client for JiraApi with Bearer Authentication");
			return builder.withBearerAuthentication(password);
		} else {
			LOGGER.debug("Configuring client for JiraApi with Basic NTLM Authentication");
			// The interceptor marks a response as 401 when Jira reports a different user than the
			// one configured.
			return builder.withBasicNTLMAuthentication(username, password).withInterceptors(
					createUsernameValidationHandler(username));
		}
	}

	/** Returns the field types retrieved via the given {@link IJiraApi}. */
	public Map<String, EKeyedObjectType> getFieldTypes(Set<String> fieldIds) throws ServiceCallException {
		FieldDetails[] allFieldDetails =
				Retrofit.executeServiceCall(jira.getFieldDetails()).orElseThrow(JiraClient::createEmptyResponseException);

		Map<String, EKeyedObjectType> mapping = new HashMap<>();
		for (FieldDetails fieldDetails : allFieldDetails) {
			String fieldId = fieldDetails.getId();
			if (fieldIds.contains(fieldId) && fieldDetails.hasSchema()) {
				String fieldName = fieldDetails.getName();

				// The field name may contain the context under which it appears (e.g. "Issue Type/Capability").
				// Therefore, only take the non-context part of the field name.
				if (fieldName.contains("/")) {
					// Only the text before the first slash is kept, e.g. "Issue Type/Capability"
					// becomes "Issue Type". Fields whose names shorten to the same value overwrite
					// each other in the map.
					fieldName = fieldName.substring(0, fieldName.indexOf("/"));
				}

				String fieldType = fieldDetails.getType();
				EKeyedObjectType keyedFieldType = getEKeyedObjectType(fieldType);
				mapping.put(fieldName, keyedFieldType);
			}
		}
		return mapping;
	}

	/** Returns a mapping of project keys to names */
	public Map<String, String> getProjectNamesByKey() throws BugTrackerException, ServiceCallException {
		// An empty response yields an empty map. Collectors.toMap throws on duplicate keys.
		return Retrofit.executeServiceCall(jira.getProjectsByKey())
				.orElseGet(Collections::emptyList).stream()
				.collect(Collectors.toMap(JiraProject::key, JiraProject::name));
	}

	/** Returns the type of the Jira instance, as reported by its server info. */
	public EJiraInstanceType getInstanceType() throws ServiceCallException {
		return Retrofit.executeServiceCall(jira.getServerInfo()).orElseThrow(JiraClient::createEmptyResponseException)
				.getDeploymentType();
	}

	/** Returns a client for the given type of Jira instance, with the URL, credentials and cookies of this client. */
	public JiraInstanceAwareClient toInstanceAwareClient(EJiraInstanceType jiraInstanceType) {
		if (jiraInstanceType == EJiraInstanceType.CLOUD) {
			return new JiraCloudClient(baseUrl, username, password, cookies);
		}
		return new JiraDataCenterClient(baseUrl, username, password, cookies);
	}

	/**
	 * Returns true if the user has at least one of the permissions in {@link #REQUIRED_PERMISSIONS} for the given {@link IJiraApi}
	 * and the given projectKey. Fails with an exception if a service call fails.
	 */
	public boolean hasProjectAdminPermission(String projectKey) throws ServiceCallException {
		Map<String, Map<String, JiraPermission>> permissions =
				Retrofit.executeServiceCall(
								jira.getPermissions(projectKey, String.join(",", REQUIRED_PERMISSIONS)))
						.orElseThrow(JiraClient::createEmptyResponseException);
		// A missing top-level attribute is taken as no permission rather than as an error.
		if (!permissions.containsKey(PERMISSIONS_ATTRIBUTE_NAME)) {
			LOGGER.debug("Missing permissions attribute '{}' as key when fetching permissions from Jira.",
					PERMISSIONS_ATTRIBUTE_NAME);
			return false;
		}
		Map<String, JiraPermission> jiraPermissions = permissions.get(PERMISSIONS_ATTRIBUTE_NAME);
		for (String permission : REQUIRED_PERMISSIONS) {
			// Permissions that Jira left out of the answer are skipped, not treated as a failure.
			if (!jiraPermissions.containsKey(permission)) {
				continue;
			}
			if (jiraPermissions.get(permission).isHavePermission()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fetches the mapping from names of textarea custom fields to their IDs and validates that all configured
	 * destinations (except the description) are contained in it, ignoring a "customfield_" prefix.
	 */
	public Map<String, List<String>> fetchAndValidateCustomFieldMapping(Set<String> destinationConfig)
			throws BugTrackerException, ServiceCallException {
		Set<String> destinations = new HashSet<>(destinationConfig);
		// The description is a built-in field, so it is left out of the custom-field check.
		destinations.remove("description");

		// Destinations may be given with or without the "customfield_" prefix; both are compared
		// in the stripped form.
		destinations = destinations.stream().map(destination -> destination.replace("customfield_",
				"")).collect(Collectors.toSet());

		Map<String, List<String>> customFieldMapping = fetchCustomFieldMappings();
		validateDestinations(destinations, customFieldMapping);
		return customFieldMapping;
	}

	/**
	 * Fetches the mapping based on the names of the custom fields.
	 * If two projects have a custom field with the same name, they are grouped together.
	 * If some projects share a name of a non-custom field, they're also grouped together.
	 */
	public Map<String, List<String>> getCustomFieldMappings()
			throws BugTrackerException, ServiceCallException {
		FieldDetails[] allFieldDetails = Retrofit.executeServiceCall(jira.getFieldDetails()).orElseThrow(JiraClient::createEmptyResponseException);
		// Fields that share a name end up in one list of IDs, e.g. two "Notes" fields map to both
		// their IDs.
		return Arrays.stream(allFieldDetails).collect(Collectors.groupingBy(FieldDetails::getName,
				Collectors.mapping(FieldDetails::getId, Collectors.toList())));
	}

	/** Returns the number of Jira issues matching the given JQL query. */
	public int getTotalIssuesCount(String jqlQuery) throws ServiceCallException {
		LOGGER.traceEntry("Retrieving the total number of issues for the query: '{}'", jqlQuery);
		// maxResults 0 asks only for the "total" count without loading any issue.
		try (ResponseBody responseBody = Retrofit.executeServiceCall(jira.getIssues(jqlQuery, 0, 0, null, ""))
				.orElseThrow(JiraClient::createEmptyResponseException)) {
			return LOGGER.traceExit("Total number of issues: {}", extractTotalIssuesFromJson(responseBody.string()));
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	/** Validates whether Jira could authenticate the request with the given username. */
	@VisibleForTesting
	static Response validateJiraResponseUsername(String expectedUsername, Response response) {
		String responseUsername = response.headers().get(HTTP_RESPONSE_USERNAME_HEADER);

		// Non-ASCII usernames arrive URL-encoded in the header, so the decoded value is compared.
		if (!expectedUsername.isEmpty() && responseUsername != null &&
				!expectedUsername.equalsIgnoreCase(URLDecoder.decode(responseUsername, StandardCharsets.UTF_8))) {
			// The response is turned into 401 with an explaining message, so callers see an
			// authentication failure instead of data for another user.
			return response.newBuilder()
					.message("Jira response contains " + responseUsername + " instead of request username " +
							expectedUsername + ". Maybe credentials are wrong or HTTP basic auth did not reach the jira server.")
					.code(HttpURLConnection.HTTP_UNAUTHORIZED)
					.build();

		}
		return response;
	}

	/** Returns the Jira issues by given JQL query, but only with listed fields. */
	public String getIssues(String jql, int startAt, int maxResults, String expand, List<String> fields) throws ServiceCallException {
		try (ResponseBody responseBody = Retrofit.executeServiceCall(jira.getIssues(jql, startAt, maxResults, expand,
						String.join(",", fields)))
				.orElseThrow(JiraClient::createEmptyResponseException)) {
			return responseBody.string();
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	/** Puts the given issue JSON for the issue with the given ID, additional query parameters are included in the
	 * query part. */
	public void putIssue(String issueId, String issueJson, List<NameValuePair> parameters) throws ServiceCallException {
		Retrofit.executeServiceCall(jira.putIssue(issueId,
				parameters.stream().collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue)),
				RequestBody.create(issueJson, MediaType.parse("application/json"))));
	}

	/** Retrieves the issue with the given Id as JSON string. */
	public String getIssueAsJson(String issueId) throws ServiceCallException {
		try (ResponseBody responseBody = Retrofit.executeServiceCall(jira.getIssueJson(issueId))
				.orElseThrow(JiraClient::createEmptyResponseException)) {
			return Objects.requireNonNull(responseBody.string());
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	private static int extractTotalIssuesFromJson(String json) throws ServiceCallException {
		JsonNode args = parseJsonNode(json);
		JsonNode totalIssuesElement = args.get(TOTAL_ISSUES_KEY);
		// A missing "total" is an error; the JSON in the message is cut to 50 characters so the
		// log stays short.
		if (totalIssuesElement == null) {
			throw new ServiceCallException(
					"No information about totals found in returned json (truncated): " + StringUtils.truncateWithThreeDots(json, 50));
		}
		// asInt gives 0 when the node is not numeric.
		return totalIssuesElement.asInt();
	}

	private static JsonNode parseJsonNode(String json) throws ServiceCallException {
		try {
			return JiraIssueParser.parseJson(json);
		} catch (BugTrackerException e) {
			throw new ServiceCallException("Failed to parse issues JSON.", e);
		}
	}

	/**
	 * Fetches the mapping from names of textarea custom fields to their IDs. Custom fields with the same name are
	 * grouped together.
	 */
	private Map<String, List<String>> fetchCustomFieldMappings()
			throws ServiceCallException {
		FieldDetails[] allFieldDetails =
				Retrofit.executeServiceCall(jira.getFieldDetails()).orElseThrow(JiraClient::createEmptyResponseException);

		Map<String, List<String>> customFieldMapping = new HashMap<>();
		for (FieldDetails fieldDetails : allFieldDetails) {
			if (isTextAreaCustomField(fieldDetails)) {
				// Only textarea custom fields are collected; fields with the same name share one
				// list of IDs.
				customFieldMapping.computeIfAbsent(fieldDetails.getName(), key -> new ArrayList<>()).add(fieldDetails.getId());
			}
		}

		return customFieldMapping;
	}

	/** Creates an interceptor for the given username */
	private static Interceptor createUsernameValidationHandler(String expectedUsername) {
		return chain -> {
			Response response = chain.proceed(chain.request());
			return validateJiraResponseUsername(expectedUsername, response);
		};
	}

	/** Checks if all destination names are valid customfield names. If not this method throws and Exception with all names that are invalid. */
	private static void validateDestinations(Set<String> destinations,
			Map<String, List<String>> customFieldMapping) throws BugTrackerException {
		// A destination counts as missing when no textarea custom field has that exact name; all
		// missing ones are listed together in one exception.
		List<String> missingDestinations = destinations.stream().filter(destination -> customFieldMapping.get(destination) == null).toList();
		if (!missingDestinations.isEmpty()) {
			throw new BugTrackerException("Could not find requested custom field [" +
					missingDestinations.stream().map(StringUtils::surroundWithSingleQuotes).collect(
							Collectors.joining(", ")) +
					"] in Jira server, or provided custom field is not a textarea. " +
					"Please check provided custom field names.");
		}
	}

	/** Builds the {@link EKeyedObjectType} mapping. */
	private static EKeyedObjectType getEKeyedObjectType(String fieldType) {
		EKeyedObjectType type;
		// Only "array" and "datetime" get their own types; every other schema type is read as a
		// string.
		switch (fieldType) {
			case "array":
				type = EKeyedObjectType.STRING_LIST;
				break;
			case "datetime":
				type = EKeyedObjectType.DATE;
				break;
			default:
				type = EKeyedObjectType.STRING;
		}
		return type;
	}

	/** Any response should contain a body.*/
	protected static ServiceCallException createEmptyResponseException() {
		return new ServiceCallException("Response was empty.");
	}

	private static boolean isTextAreaCustomField(FieldDetails fieldDetails) {
		// The check on the schema comes before getType and getCustomUri are called.
		return fieldDetails.isCustom() && fieldDetails.hasSchema() &&
				fieldDetails.getType().equals("string") && fieldDetails.getCustomUri().contains("textarea");
	}

	public String getBaseUrl() {
		return baseUrl;
	}
}
