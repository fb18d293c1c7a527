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
import java.time.Duration;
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
import org.solmerio.lib.commons.net.UrlUtils;

/** Client for the Gerrit REST API. */
public class GerritRestClient extends RestClientBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String JSON_MEDIA_TYPE = "text/json";

	/**
	 * <p>
	 * Gerrit prefixes its JSON responses with this string to prevent their execution as JavaScript. The prefix is
	 * removed from every response before it is processed further.
	 * </p>
	 */
	private static final String JSON_BUG_PREFIX = ")]}'\n";

	private final IGerritRestApi gerritRestApi;

	private final IGerritRestApi gerritRestApiWithoutObjectMapper;

	/**
	 * HTTP status that Gerrit returns when the change cannot be found.
	 */
	private static final int GERRIT_CHANGE_NOT_FOUND = 404;

	/**
	 * Gerrit requires a very specific date format.
	 */
	private static final DateTimeFormatter GERRIT_API_DATE_FORMAT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");

	public GerritRestClient(String url, String userName, String password, List<String> cookieStringList,
			Duration readTimeout,
			ERestClientAuthenticationMode authenticationMode) {
		super(url, userName, password);
		this.gerritRestApi = createGerritRestApi(cookieStringList, readTimeout, authenticationMode);
		this.gerritRestApiWithoutObjectMapper = createGerritRestApiWithoutObjectMapper(cookieStringList, readTimeout,
				authenticationMode);
	}

	/**
	 * Retrieves the metadata of every gerrit project.
	 */
	public Collection<ProjectInfo> getProjects() throws ConnectorValidationException {
		// The projects call uses the client without an object mapper so that the raw body can be
		// checked for valid JSON first; a non-JSON answer such as an HTML login page then surfaces
		// in the error message instead of as a parse failure.
		try (ResponseBody response = Retrofit.executeServiceCall(gerritRestApiWithoutObjectMapper.getProjects())
				.orElseThrow(() -> new ConnectorValidationException("Response is empty."))) {
			String responseBodyString = response.string();
			if (!JsonUtils.isValidJson(responseBodyString)) {
				throw new ConnectorValidationException(
						"Could not connect to review API. The following response was returned trying to fetch all" +
								" projects:\n" +
								responseBodyString
				);
			}
			// Gerrit returns projects as a JSON object keyed by project name, so only the values
			// are kept.
			return deserializeProjects(responseBodyString).values();
		} catch (IOException | ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}
	}

	private static Map<String, ProjectInfo> deserializeProjects(String responseBody)
			throws ConnectorValidationException {
		try {
			return JsonUtils.deserializeFromJson(responseBody, new TypeReference<Map<String, ProjectInfo>>() {
			});
		} catch (SolmeRioException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Retrieves all open changes that belong to a given {@code projectId} from gerrit. Each change is described by its
	 * {@link ChangeInfo} including all its revisions.
	 */
	public List<ChangeInfo> getOpenChanges(String projectId) throws ServiceCallException {
		return fetchWithPaging((pagingOffset) -> getOpenChangesWithPaging(projectId, pagingOffset));
	}

	private List<ChangeInfo> getOpenChangesWithPaging(String repositoryIdentifier,
			int pagingOffset)
			throws ServiceCallException {
		return gerritRestApi.queryChanges(
				"status:open project:" + repositoryIdentifier, "ALL_REVISIONS", pagingOffset);
	}

	/**
	 * Retrieves all open changes that belong to a given {@code projectId} from gerrit that were updated
	 * after
	 * a given {@code date}. Each change is described only by its {@link ChangeInfo#getCurrentRevision()}, which
	 * makes
	 * the call more efficient than {@link #getOpenChanges(String)}.
	 */
	public List<ChangeInfo> getOpenChangesAfter(String projectId, ZonedDateTime date)
			throws ServiceCallException {
		return fetchWithPaging((pagingOffset) -> getOpenChangesAfterWithOffset(projectId, date,
				pagingOffset));
	}

	/**
	 * The Gerrit API only returns a limited number of changes per API call. In order to request the next chunks of
	 * {@link ChangeInfo}s the paging request parameter {@code startNumber} needs to be set. It contains the number of
	 * entries that have already been received. To be more specific {@code startNumber} has to contain the current size
	 * of the result/{@link ChangeInfo} list that has to be fed with more entries. Additionally if there are more
	 * ChangeInfos to fetch, {@link ChangeInfo#isMoreChanges()} is true. The given lambda providing the actual logic of
	 * the API call requires the startNumber (paging offset) parameter so it can update the result.
	 */
	private static List<ChangeInfo> fetchWithPaging(
			FunctionWithException<Integer, List<ChangeInfo>, ServiceCallException> toFetch)
			throws ServiceCallException {
		/* Create a list that is updated after every API call. */
		ArrayList<ChangeInfo> results = new ArrayList<>();
		boolean fetchAgain;
		do {
			/* Get next chunk and add it to the result. */
			results.addAll(toFetch.apply(results.size()));
			// Paging stops when the last change of the accumulated list has no more-changes flag,
			// or when the list is empty, because an empty first page gives no last element.
			fetchAgain = Optional.ofNullable(CollectionUtils.getLast(results))
					.map(ChangeInfo::isMoreChanges).orElse(false);
		} while (fetchAgain);
		return results;
	}

	public Map<String, FileInfo> getChangedFiles(String changeId, String commitHash) throws ServiceCallException {
		return gerritRestApi.getChangedFiles(changeId, commitHash);
	}

	private List<ChangeInfo> getOpenChangesAfterWithOffset(String projectName, ZonedDateTime startDate,
			int pagingOffset)
			throws ServiceCallException {
		// The after date is quoted because the formatted date contains spaces, e.g. "2020-01-02
		// 03:04:05.000 +0100".
		return gerritRestApi.queryChanges(
				"status:open project:" + projectName + " after:\""
						/* Gerrit requires a very specific date format. */
						+ UrlUtils.encodeQueryParameter(GERRIT_API_DATE_FORMAT.format(startDate)) + "\"",
				"CURRENT_REVISION", pagingOffset
		);
	}

	/**
	 * Retrieves changes that belong to a given {@code projectId} from gerrit that are within a given date
	 * range.
	 * Each change is described including all its revisions.
	 *
	 * @param startTimestamp
	 *            in Unix UTC milliseconds (ms since 1970)
	 * @param endTimestamp
	 *            in Unix UTC milliseconds (ms since 1970)
	 */
	public List<ChangeInfo> getChangesBetween(String projectId, long startTimestamp, long endTimestamp)
			throws ServiceCallException {
		// Both timestamps are turned into zoned dates once, so every page of the query uses the
		// same range.
		ZonedDateTime startDate = DateTimeUtils.atZone(startTimestamp);
		ZonedDateTime endDate = DateTimeUtils.atZone(endTimestamp);
		return fetchWithPaging((pagingOffset) -> getChangesBetweenWithOffset(projectId, startDate, endDate,
				pagingOffset));
	}

	private List<ChangeInfo> getChangesBetweenWithOffset(String repositoryIdentifier, ZonedDateTime startDate,
			ZonedDateTime endDate, int startNumber)
			throws ServiceCallException {
		/* Gerrit requires a very specific date format. */
		String formattedStartDate = encodeDateAsUrl(GERRIT_API_DATE_FORMAT.format(startDate));
		String formattedEndDate = encodeDateAsUrl(GERRIT_API_DATE_FORMAT.format(endDate));
		// Unlike the open-change queries, this one has no status filter, so changes in any state
		// within the range are returned.
		return gerritRestApi.queryChanges(
				"project:" + repositoryIdentifier + " after:\"" + formattedStartDate +
						"\" before:\"" + formattedEndDate + "\"", "ALL_REVISIONS", startNumber);
	}

	/** Uploads the given review. If Gerrit answers with 404, the change is probably a draft and only a warning is logged. */
	public void uploadReview(String changeId, String commitHash, ReviewInput reviewInput)
			throws ServiceCallException {
		try {
			gerritRestApi.uploadReview(changeId, commitHash, reviewInput);
			LOGGER.info(LoggingUtils.INTERACTION,
					new InteractionLogMessage("Uploaded review: " + reviewInput.getMessage(), url,
							changeId + "/" + commitHash));
		} catch (ServiceCallException e) {
			// Only a 404 is swallowed; every other failure is rethrown to the caller.
			if (e.getStatusCode() == GERRIT_CHANGE_NOT_FOUND) {
				LOGGER.warn(LoggingUtils.INTERACTION,
						"Could not upload review to Gerrit for commit " + commitHash + ". Probably change " +
								changeId + " is a draft.\n" + e.getMessage());

			} else {
				throw e;
			}
		}
	}

	private static String encodeDateAsUrl(String date) {
		// Only the plus sign of the zone offset is escaped, e.g. "+0100" becomes "%2B0100",
		// because an unescaped plus would be read as a space in the query.
		return date.replace("+", "%2B");
	}

	private IGerritRestApi createGerritRestApi(List<String> cookiesList, Duration readTimeout,
			ERestClientAuthenticationMode authenticationMode) {
		// The order of the builder calls matches the mapper-based instance, so both share
		// authentication, timeout, cookies and prefix stripping.
		return Retrofit.builder(url)
				.withInteractionLogger(LOGGER)
				.withAuthenticationMode(authenticationMode, username, password)
				.withReadTimeout(readTimeout)
				.withInterceptors(GerritRestClient::jsonBugfixInterceptor)
				.withCookies(cookiesList)
				.create(IGerritRestApi.class);
	}

	/**
	 * Runs on every response of both API instances, before deserialization, so the mapper never
	 * sees the anti-JavaScript prefix.
	 */
	private static Response jsonBugfixInterceptor(Interceptor.Chain chain) throws IOException {
		// The original response is closed once its body is read, so a new response carrying the
		// stripped body is returned in its place.
		try (Response response = chain.proceed(chain.request())) {
			// The body is read fully into memory, and every response is relabelled with the JSON
			// media type whatever its original type.
			String body = Objects.requireNonNull(response.body()).string();
			if (body.startsWith(JSON_BUG_PREFIX)) {
				body = body.substring(JSON_BUG_PREFIX.length());
			}

			//noinspection resource
			return response.newBuilder()
					.body(ResponseBody.create(body, MediaType.parse(JSON_MEDIA_TYPE)))
					.build();
		}
	}

	/** Creates a {@link IGerritRestApi} instance that use no object mapper. */
	private IGerritRestApi createGerritRestApiWithoutObjectMapper(List<String> cookiesList, Duration readTimeout,
			ERestClientAuthenticationMode authenticationMode) {
		return Retrofit.builder(url)
				.withInteractionLogger(LOGGER)
				.withReadTimeout(readTimeout)
				.withAuthenticationMode(authenticationMode, username, password)
				.withInterceptors(GerritRestClient::jsonBugfixInterceptor)
				.withCookies(cookiesList)
				.withObjectMapper(null)
				.create(IGerritRestApi.class);
	}

	public ChangeInfo getChangeDetails(String changeId) throws ServiceCallException {
		return gerritRestApi.getChangeDetail(changeId);
	}

	public Map<String, List<CommentInfo>> getChangeComments(String changeId) throws ServiceCallException {
		return gerritRestApi.getChangeComments(changeId);
	}

	/**
	 * Retrieves comments created by bots.
	 */
	public Map<String, List<RobotCommentInfo>> getRobotComments(String changeId) throws ServiceCallException {
		return gerritRestApi.getRobotComments(changeId);
	}

	public void deleteReview(String changeId, String reviewLabel) throws ServiceCallException {
		gerritRestApi.deleteReview(changeId, reviewLabel);
	}

}
