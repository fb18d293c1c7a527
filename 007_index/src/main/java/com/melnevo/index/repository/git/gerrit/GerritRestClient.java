package com.melnevo.index.repository.git.gerrit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.log.interaction.InteractionLogMessage;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.rest.client.authentication.ERestClientAuthenticationMode;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.CommentInfo;
import com.melnevo.index.repository.git.gerrit.data.FileInfo;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.repository.git.gerrit.data.RobotCommentInfo;
import com.melnevo.index.utils.RestClientBase;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Wrapper around the REST API provided by Gerrit to fetch
 * information on code reviews.
 */
public class GerritRestClient extends RestClientBase {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String JSON_MEDIA_TYPE = "text/json";
	/**
	 * Gerrit API prepends the HTTP responses with this string to prevent XSSI
	 * attacks. It has to be removed before the response can be parsed.
	 */
	private static final String JSON_BUG_PREFIX = ")]}'\n";

	private final IGerritRestApi gerritRestApi;
	/**
	 * An instance of the gerrit REST API without a custom object mapper. The
	 * default object mapper is needed in some cases. The regular
	 * {@link #gerritRestApi}, uses an object mapper that is more suited to
	 * parsing the actual API responses.
	 */
	private final IGerritRestApi gerritRestApiWithoutObjectMapper;

	/**
	 * Http Status code for changes which do not exist and accordingly won't be
	 * uploadable.
	 */
	private static final int GERRIT_CHANGE_NOT_FOUND = 404;

	/**
	 * Date time format as defined in the gerrit API.
	 */
	private static final DateTimeFormatter GERRIT_API_DATE_FORMAT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");

	/**
	 * Both API instances share cookies, timeout and authentication; they differ only in the object
	 * mapper.
	 */
	public GerritRestClient(String serverUrl, String username, String password, List<String> readWriteCookies,
							int readTimeout, ERestClientAuthenticationMode authenticationMode) {
		super(serverUrl, username, password);
		gerritRestApi = createGerritRestApi(readWriteCookies, readTimeout, authenticationMode);
		gerritRestApiWithoutObjectMapper = createGerritRestApiWithoutObjectMapper(readWriteCookies, readTimeout,
				authenticationMode);
	}

	/**
	 * Queries all projects
	 *
	 * @return the projects if the response is valid json, throws an error otherwise
	 * @throws ConnectorValidationException if the response was not a valid JSON string
	 */
	public Collection<ProjectInfo> getProjects() throws ConnectorValidationException {
		// Uses the client without the custom object mapper and reads the raw body, so a non-JSON
		// answer such as a login page can be reported verbatim instead of failing inside the
		// converter.
		try (ResponseBody response = Retrofit
				.executeServiceCall(gerritRestApiWithoutObjectMapper.getProjects())
				.orElseThrow(() -> new ConnectorValidationException("Response is empty."))) {
			String responseBodyString = response.string();
			// Invalid JSON is reported with the full response text to help diagnose connection
			// problems.
			if (JsonUtils.isValidJson(responseBodyString)) {
				return deserializeProjects(responseBodyString).values();
			}
			throw new ConnectorValidationException("Could not connect to review API. The following response was " +
					"returned trying to fetch all projects:\n" + responseBodyString);
		} catch (IOException | ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * The projects endpoint answers with an object keyed by project name, so it is read as a map
	 * and only the values are returned.
	 */
	private static Map<String, ProjectInfo> deserializeProjects(String responseBody) throws ConnectorValidationException {
		try {
			return JsonUtils.deserializeFromJson(responseBody, new TypeReference<>() {
			});
		} catch (SolmeRioException e) {
			throw new ConnectorValidationException(e);
		}
	}

	public List<ChangeInfo> getOpenChanges(String projectId) throws ServiceCallException {
		return fetchWithPaging(pagingOffset -> getOpenChangesWithPaging(projectId, pagingOffset));
	}

	private List<ChangeInfo> getOpenChangesWithPaging(String projectId,
													  int pagingOffset) throws ServiceCallException {
		return gerritRestApi.queryChanges("status:open project:" + projectId, "ALL_REVISIONS", pagingOffset);
	}

	public List<ChangeInfo> getOpenChangesAfter(String projectId, long startTimestamp) throws ServiceCallException {
		ZonedDateTime date = DateTimeUtils.atZone(startTimestamp);
		return fetchWithPaging(pagingOffset -> getOpenChangesAfterWithOffset(projectId, date, pagingOffset));
	}

	/**
	 * Pages are fetched until the last collected change no longer reports more changes; each
	 * request uses the number of results collected so far as its offset, e.g. after two pages of
	 * 500 the third request starts at 1000. An empty first page ends the loop, since there is no
	 * last element to ask.
	 */
	private static List<ChangeInfo> fetchWithPaging(
			FunctionWithException<Integer, List<ChangeInfo>, ServiceCallException> toFetch) throws ServiceCallException {
		boolean fetchAgain;
		ArrayList<ChangeInfo> results = new ArrayList<>();
		do {
			// The offset must be the running total, not a page index, because the query API skips
			// that many results.
			results.addAll(toFetch.apply(results.size()));
			fetchAgain = Optional.ofNullable(CollectionUtils.getLast(results)).map(ChangeInfo::isMoreChanges)
					.orElse(false);
		} while (fetchAgain);
		return results;
	}

	public Map<String, FileInfo> getChangedFiles(String changeId, String revisionId) throws ServiceCallException {
		return gerritRestApi.getChangedFiles(changeId, revisionId);
	}

	/**
	 * Queries changes for the given project, which were created after the given
	 * date.
	 */
	private List<ChangeInfo> getOpenChangesAfterWithOffset(String projectId, ZonedDateTime startDate,
														   int startNumber)
			throws ServiceCallException {
		// The after date is not passed through the plus encoding used in the between query, unlike
		// the dates in the query for both bounds.
		return gerritRestApi.queryChanges(
				"status:open project:" + projectId + " after:\"" + GERRIT_API_DATE_FORMAT.format(startDate) + "\"",
				"CURRENT_REVISION", startNumber);
	}

	/**
	 * Returns the Gerrit changes of the given project between the given
	 * timestamps.
	 */
	public List<ChangeInfo> getChangesBetween(String projectId, long openSinceEpochMilli,
											  long closeBeforeEpochMilli) throws ServiceCallException {
		ZonedDateTime startDate = DateTimeUtils.atZone(openSinceEpochMilli);
		ZonedDateTime endDate = DateTimeUtils.atZone(closeBeforeEpochMilli);
		return fetchWithPaging(pagingOffset -> getChangesBetweenWithOffset(projectId, startDate, endDate, pagingOffset));
	}

	private List<ChangeInfo> getChangesBetweenWithOffset(String projectId, ZonedDateTime startDate,
														 ZonedDateTime endDate, int startNumber)
			throws ServiceCallException {
		// Dates are formatted with a numeric zone offset such as +0100, whose plus sign must be
		// escaped to survive URL decoding.
		String formattedStartDate = encodeDateAsUrl(GERRIT_API_DATE_FORMAT.format(startDate));
		String formattedEndDate = encodeDateAsUrl(GERRIT_API_DATE_FORMAT.format(endDate));
		return gerritRestApi
				.queryChanges("project:" + projectId + " after:\"" + formattedStartDate + "\" before:\""
						+ formattedEndDate + "\"", "ALL_REVISIONS", startNumber);
	}

	/**
	 * Replaces characters that have a special meaning in the Gerrit search query.
	 * <p/>
	 * Replaces:
	 *
	 * <ul>
	 * <li><code>+</code> by <code>%2B</code></li>
	 * </ul>
	 */
	private static String encodeDateAsUrl(String dateString) {
		// '+' has a special meaning in URL. If not encoded, will be
		// decoded as space.
		return dateString.replace("+", "%2B");
	}

	/**
	 * A 404 is logged as a warning and swallowed so a missing or draft change does not fail the
	 * caller; every other service error is rethrown.
	 */
	public void uploadReview(String changeId, String revisionId,
							 ReviewInput reviewInput) throws ServiceCallException {
		try {
			gerritRestApi.uploadReview(changeId, revisionId, reviewInput);
			LOGGER.info(LoggingUtils.INTERACTION,
					new InteractionLogMessage("Uploaded review: " + reviewInput.getMessage(),
							url,
							changeId + "/" + revisionId));
		} catch (ServiceCallException serviceCallException) {
			if (serviceCallException.getStatusCode() == GERRIT_CHANGE_NOT_FOUND) {
				LOGGER.warn(LoggingUtils.INTERACTION, "Could not upload review to Gerrit for commit " + revisionId
						+ ". Probably change " + changeId + " is a draft.\n" + serviceCallException.getMessage());
			} else {
				throw serviceCallException;
			}
		}
	}

	/**
	 * The interceptor is required because the default object mapper cannot parse the prefixed
	 * responses.
	 */
	private IGerritRestApi createGerritRestApi(List<String> readWriteCookies, int readTimeoutSeconds,
											   ERestClientAuthenticationMode authenticationMode) {
		return Retrofit.builder(url)
				.withInteractionLogger(LOGGER)
				.withAuthenticationMode(authenticationMode, username, password)
				.withReadTimeout(readTimeoutSeconds)
				.withInterceptors(GerritRestClient::jsonBugfixInterceptor)
				.withCookies(readWriteCookies)
				.create(IGerritRestApi.class);
	}

	/**
	 * gerrit json responses start with a weird byte string to prevent XSSI,
	 * needs to be removed for the parser to not fail
	 */
	private static Response jsonBugfixInterceptor(Interceptor.Chain chain) throws IOException {
		// The original response is closed by try-with-resources after its body has been read into
		// a string, so the rebuilt response must carry a fresh body.
		try (Response response = chain.proceed(chain.request())) {
			String body = Objects.requireNonNull(response.body()).string();
			// Only a leading prefix is stripped; a body without it is passed through unchanged.
			if (body.startsWith(JSON_BUG_PREFIX)) {
				body = body.substring(JSON_BUG_PREFIX.length());
			}

			// we have to reconstruct the response, as we have consumed the body and
			// if we returned the response with body = null, retrofit would break entirely
			return response.newBuilder().body(ResponseBody.create(body, MediaType.parse(JSON_MEDIA_TYPE))).build();
		}
	}

	private IGerritRestApi createGerritRestApiWithoutObjectMapper(List<String> readWriteCookies,
																  int readTimeoutSeconds,
																  ERestClientAuthenticationMode authenticationMode) {
		return Retrofit.builder(url)
				.withInteractionLogger(LOGGER)
				.withReadTimeout(readTimeoutSeconds)
				.withAuthenticationMode(authenticationMode, username, password)
				.withInterceptors(GerritRestClient::jsonBugfixInterceptor)
				.withCookies(readWriteCookies)
				.withObjectMapper(null)
				.create(IGerritRestApi.class);
	}

	public ChangeInfo getChangeDetails(String changeId) throws ServiceCallException {
		return gerritRestApi.getChangeDetail(changeId);
	}

	public Map<String, List<CommentInfo>> getChangeComments(String changeId) throws ServiceCallException {
		return gerritRestApi.getChangeComments(changeId);
	}

	public Map<String, List<RobotCommentInfo>> getRobotComments(String changeId) throws ServiceCallException {
		return gerritRestApi.getRobotComments(changeId);
	}
}
