package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.apple.idms.A3Authenticator;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.radar.model.RadarAuthenticationToken;
import com.melnevo.index.issues.radar.model.RadarComponent;
import com.melnevo.index.issues.radar.model.RadarProblem;
import com.melnevo.index.issues.radar.model.RadarQuery;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.jspecify.annotations.NonNull;

/** Radar client wrapping the access to the Radar Api. */
public class RadarClient {

	/** The date pattern used for all date parameters when making requests against the Radar Api. */
	public static final DateTimeFormatter RADAR_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String STATUS_RESPONSE_FIELD = "status";

	/** Determined by the Radar Api, see {@link #getProblemData}. */
	private static final int PROBLEM_BATCH_SIZE = 15;

	/** Maximum number of attempts to fetch problem data. */
	private static final int MAX_ATTEMPTS = 3;

	/** The actual Radar api issuing the network requests. */
	private final IRadarApi radar;

	/** Matches status codes in the 400 and 500 ranges. Service calls may succeed with an error status code in the response. */
	private final Pattern errorStatusPattern = Pattern.compile("^[45]\\d\\d\\W.*");

	/** Authenticator used for manually authenticating with Radar. */
	private final RadarAuthenticator authenticator;

	private RadarClient(IRadarApi radar, RadarAuthenticator authenticator) {
		this.radar = radar;
		this.authenticator = authenticator;
	}

	/** Creates a new {@link RadarClient}. */
	public static RadarClient create(
			AccessTokenIndex accessTokenIndex, ServerOptionIndex serverOptionIndex,
			String appleA3MultiOptionIdentifier) throws StorageException {
		A3Authenticator a3authenticator =
				A3Authenticator.create(accessTokenIndex, serverOptionIndex, appleA3MultiOptionIdentifier);
		RadarAuthenticator radarAuthenticator = new RadarAuthenticator(a3authenticator);
		String radarBaseUrl = a3authenticator.getRadarBaseUrl();
		IRadarApi api = Retrofit.builder(radarBaseUrl)
				.withCustomAuthenticationInterceptor(
						new RadarAuthenticationInterceptor(radarBaseUrl, accessTokenIndex, radarAuthenticator))
				.withInteractionLogger(LOGGER)
				.create(IRadarApi.class);
		return new RadarClient(api, radarAuthenticator);
	}

	/**
	 * Generates the headers to correctly request the given field subset when getting problem data.
	 */
	private static Map<String, String> generateHeadersForGetProblem(List<String> customFields) {
		List<String> defaultAttributes = Arrays.stream(RadarProblem.class.getDeclaredFields())
				.filter(field -> field.isAnnotationPresent(JsonProperty.class))
				.map(field -> {
					String annotationValue = field.getAnnotation(JsonProperty.class).value();
					// An empty JsonProperty value means Jackson uses the Java field name, so the
					// header uses that same name.
					if (annotationValue.isEmpty()) {
						return field.getName();
					} else {
						return annotationValue;
					}
				}).toList();

		// The header lists default attributes followed by custom fields; an overlap would request
		// a field twice, so it fails fast.
		Preconditions.checkState(Collections.disjoint(defaultAttributes, customFields),
				"Custom fields must never request default attributes");

		return Map.of("X-Fields-Requested",
				String.join(",", CollectionUtils.concatenateLists(defaultAttributes, customFields)));
	}

	/** Requests a new authentication token to authorize against Radar. */
	@CanIgnoreReturnValue
	public RadarAuthenticationToken requestAuthenticationToken() throws ServiceCallException {
		return authenticator.requestAuthenticationToken();
	}

	/**
	 * Returns a list of problem IDs changed after the given modification timestamp and are in the given query.
	 */
	public List<String> findProblemIds(
			String radarQueryId, long minModificationTimestamp,
			boolean inclusiveDateMatching)
			throws BugTrackerException {
		try {
			RadarQuery radarQuery = getQuery(radarQueryId);
			RadarFindProblemIdsQuery query =
					RadarFindProblemIdsQuery.idsOfProblemsChangedAfter(radarQuery, minModificationTimestamp,
							inclusiveDateMatching);
			return CollectionUtils.map(radar.findProblems(query), String::valueOf);
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not retrieve Problem IDs to synchronize", e);
		}
	}

	/** Adds the given problem. */
	public RadarProblem createProblem(RadarProblemStub problemStub) throws BugTrackerException {
		try {
			return radar.createProblem(problemStub);
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not create Problem", e);
		}
	}

	/**
	 * Retrieves a radar query by the given ID.
	 *
	 * @param radarQueryId the ID of the Radar query to retrieve.
	 */
	public RadarQuery getQuery(String radarQueryId) throws BugTrackerException {
		try {
			return radar.getQuery(radarQueryId);
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not retrieve Radar query: " + radarQueryId, e);
		}
	}

	/**
	 * Retrieves the required data for the provided problems. If an error occurs, the IDs of the affected Problems are
	 * re-added to the queue of remaining Problems.
	 */
	public @NonNull List<RadarProblem> getProblemData(List<String> problemIds, List<String> customFields)
			throws JsonSerializationException, IOException {
		Map<String, String> headers = generateHeadersForGetProblem(customFields);

		List<RadarProblem> retrievedProblems = new ArrayList<>();

		ProblemSyncQueue pendingProblems = new ProblemSyncQueue(problemIds);
		int currentBatch = 1;
		while (!pendingProblems.isEmpty()) {
			// The remaining count is an estimate, since retried IDs are added back to the queue;
			// e.g. 31 queued IDs give ceil(31/15) = 3.
			LOGGER.debug("Retrieving Problem batch {}. Approximately {} batches remaining", currentBatch++,
					(int) Math.ceil(pendingProblems.size() / (float) PROBLEM_BATCH_SIZE));
			List<String> batchIds = pendingProblems.getNextBatch();

			try {
				List<RadarProblem> batchProblemData = retrieveProblemData(batchIds, headers);
				retrievedProblems.addAll(batchProblemData);
				// Successful problems are kept even when some IDs in the batch are missing; only
				// the missing ones are retried.
				pendingProblems.updateWithFailedItems(batchIds, batchProblemData);
			} catch (ServiceCallException e) {
				LOGGER.warn(
						"Error retrieving problem data. Problem data will be fetched up to {} times per problem due to flakiness in the API.",
						MAX_ATTEMPTS, e);
				// The whole batch counts as one failed attempt per ID; JSON and IO errors are not
				// caught and abort the entire fetch.
				pendingProblems.reAdd(batchIds);
			}
		}

		return retrievedProblems;
	}

	/**
	 * Loads and parses Problems from the given IDs. Single problems are loaded using the single problem API endpoint.
	 */
	private List<RadarProblem> retrieveProblemData(
			List<String> batchIds, Map<String, String> headers)
			throws ServiceCallException, JsonSerializationException, IOException {

		// Guards the endpoint limit; getNextBatch never returns more than PROBLEM_BATCH_SIZE.
		Preconditions.checkArgument(batchIds.size() <= PROBLEM_BATCH_SIZE,
				"Radar API allows for fetching a maximum of %s Problems at a time.", PROBLEM_BATCH_SIZE);

		List<Map<String, Object>> responseJsons;
		// A single ID returns one JSON object, not an array, so it is read separately and wrapped
		// in a list to match the batch path.
		if (batchIds.size() == 1) {
			responseJsons = requestSingleProblem(batchIds.getFirst(), headers);
		} else {
			responseJsons = requestProblemList(batchIds, headers);
		}

		return convertValidProblems(responseJsons);
	}

	/**
	 * Requests a list of problems using the multiple problem API endpoint. The maximum number of Problems that can be
	 * requested is {@value PROBLEM_BATCH_SIZE}.
	 */
	private List<Map<String, Object>> requestProblemList(List<String> problemIds, Map<String, String> headers)
			throws ServiceCallException, IOException, JsonSerializationException {
		String idsString = String.join(",", problemIds);
		// An empty response body makes orElseThrow throw NoSuchElementException, which is not
		// caught by the retry in getProblemData.
		try (ResponseBody response = Retrofit.executeServiceCall(radar.getProblems(idsString, headers)).orElseThrow()) {
			return JsonUtils.deserializeFromJson(response.string(), new TypeReference<>() {});
		}
	}

	/**
	 * Requests a single problem.
	 */
	private List<Map<String, Object>> requestSingleProblem(String problemId, Map<String, String> headers)
			throws ServiceCallException, IOException, JsonSerializationException {
		try (ResponseBody response = Retrofit.executeServiceCall(radar.getProblems(problemId, headers)).orElseThrow()) {
			return Collections.singletonList(JsonUtils.deserializeFromJson(response.string(), new TypeReference<>() {}));
		}
	}

	/**
	 * Converts the given list of Problem data to actual Problem objects, ignoring data with a designated error
	 * response.
	 */
	private List<RadarProblem> convertValidProblems(List<Map<String, Object>> responseObjects) {
		List<Map<String, Object>> nonErrors = responseObjects.stream()
				.filter(obj -> {
					if (!obj.containsKey(STATUS_RESPONSE_FIELD)) {
						return true;
					} else {
						// A status such as "404 Not Found" matches and the entry is dropped; its
						// ID then counts as missing and is retried. The pattern needs a non-word
						// character after the three digits, so a bare "404" is kept.
						return !errorStatusPattern.matcher(obj.get(STATUS_RESPONSE_FIELD).toString()).matches();
					}
				})
				.toList();
		return JsonUtils.getObjectMapper().convertValue(nonErrors, new TypeReference<>() {});
	}

	/**
	 * Returns the Radar component matching the given non-encoded component query.
	 */
	public RadarComponent getComponent(String componentString) throws ServiceCallException {
		RadarComponentQuery componentQuery = RadarComponent.createQueryFromComponentName(componentString);
		String version = componentQuery.version();
		// The endpoint needs a version path segment; "all" asks for every version when the query
		// names none.
		if(version == null) {
			version = "all";
		}
		return radar.getComponent(componentQuery.name(), version);
	}

	/** Returns the ID of the Radar component matching the given non-encoded component query. */
	public long findComponentId(String componentName) throws ServiceCallException {
		return getComponent(componentName).id();
	}

	/** Authenticator for Radar client operations. */
	public static class RadarAuthenticator {

		private final A3Authenticator a3authenticator;

		public RadarAuthenticator(A3Authenticator a3authenticator) {
			this.a3authenticator = a3authenticator;
		}

		/** Requests a new authentication token to authorize against Radar. */
		public RadarAuthenticationToken requestAuthenticationToken() throws ServiceCallException {
			// A separate unauthenticated client is used because signing on cannot itself depend on
			// a Radar token.
			IRadarApi radar = Retrofit.builder(this.a3authenticator.getRadarBaseUrl())
					.withNoAuthentication()
					.create(IRadarApi.class);
			try {
				String appleA3Token = a3authenticator.requestA3Token();
				return radar.requestAuthenticationToken(a3authenticator.getMelnevoAppleIdmsAppId(),
						appleA3Token, a3authenticator.getA3IdmsPersonId());
			} catch (StorageException e) {
				throw new ServiceCallException("Could not retrieve A3 token", e);
			}
		}
	}

	private static class ProblemSyncQueue {

		private final Deque<String> idQueue;
		private final CounterSet<String> failedAttempts = new CounterSet<>();

		private ProblemSyncQueue(List<String> ids) {
			idQueue = new ArrayDeque<>(ids);
		}

		private List<String> getNextBatch() {
			// Callers must check isEmpty first; polling an empty deque would otherwise yield an
			// empty batch and the loop would never shrink the queue.
			Preconditions.checkState(!idQueue.isEmpty(), "There are no more IDs left in the queue");
			// poll returns null once the deque runs out, so takeWhile stops early; e.g. 20 IDs
			// give a batch of 15, then a batch of 5.
			return Stream.generate(idQueue::poll)
					.takeWhile(Objects::nonNull)
					.limit(PROBLEM_BATCH_SIZE)
					.toList();
		}

		private void reAdd(List<String> ids) {
			for (String id : ids) {
				// Attempts are counted per ID across the whole run, so an ID is requested at most
				// MAX_ATTEMPTS times in total, and then dropped with an error log rather than
				// re-queued; this bound is what ends the loop in getProblemData.
				int count = failedAttempts.inc(id);
				if (count >= MAX_ATTEMPTS) {
					LOGGER.error("Will not attempt to sync problem {} more than {} times", id, MAX_ATTEMPTS);
				} else {
					idQueue.add(id);
				}
			}
		}

		/**
		 * Re-adds the requested ids for which no problem data was found to the queue of problems to fetch.
		 *
		 * @param requestedIds The ids that should have been fetched.
		 * @param foundProblems The Problem data found in the Radar API response.
		 */
		private void updateWithFailedItems(
				List<String> requestedIds, List<RadarProblem> foundProblems) {

			// Only when fewer problems come back than were requested are the missing IDs found by
			// comparing ID strings; a response with as many entries as requested is taken as
			// complete.
			if (foundProblems.size() < requestedIds.size()) {
				Set<String> successfulIds = CollectionUtils.mapToSet(foundProblems, RadarProblem::getIdString);
				reAdd(CollectionUtils.filter(requestedIds, id -> !successfulIds.contains(id)));
			}
		}

		private boolean isEmpty() {
			return idQueue.isEmpty();
		}

		private int size() {
			return idQueue.size();
		}
	}
}
