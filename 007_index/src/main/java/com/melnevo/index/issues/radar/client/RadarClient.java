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
import com.melnevo.index.issues.radar.model.RadarComponentBundle;
import com.melnevo.index.issues.radar.model.RadarComponentBundleGroup;
import com.melnevo.index.issues.radar.model.RadarKeyword;
import com.melnevo.index.issues.radar.model.RadarProblem;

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
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * A client for Radar, providing methods for getting Radar Problems.
 */
public class RadarClient {

	/**
	 * Used by the Radar API (e.g. for the "lastModifiedAt" field in {@link RadarFindProblemIDsQuery}). This is almost
	 * ISO 8601 but the timezone is missing the ":".
	 */
	public static final DateTimeFormatter RADAR_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Error responses have a "status" attribute in the JSON data. Its value is a string starting with a HTTP status
	 * code and a textual reason.
	 */
	private static final String STATUS_RESPONSE_FIELD = "status";

	/** Limitation of the Radar API. */
	private static final int PROBLEM_BATCH_SIZE = 15;

	/**
	 * Number of times we will attempt to sync a problem before we will give up
	 */
	private static final int MAX_ATTEMPTS = 3;

	/**
	 * The endpoint set this client calls; built with an authentication interceptor in create, so
	 * callers never attach tokens themselves.
	 */
	private final IRadarApi radar;
	/**
	 * Matches status strings that begin with a 4xx or 5xx code followed by a non-word character,
	 * e.g. "404 Not Found"; a "200 OK" status is kept as a successful problem.
	 */
	private final Pattern errorStatusPattern = Pattern.compile("^[45]\\d\\d\\W.*");
	private final RadarAuthenticator authenticator;

	private RadarClient(IRadarApi radar, RadarAuthenticator authenticator) {
		this.radar = radar;
		this.authenticator = authenticator;
	}

	/**
	 * @param appleA3MultiOptionIdentifier The identifier of the option which together with other options represents
	 *                                     multi options. The pair of entered username and password for each option of
	 *                                     the multi options is used to authenticate with IdMS. If the username and
	 *                                     password pair is empty for an option, that option and its specified part of
	 *                                     Melnevo access token will be ignored.
	 */
	public static RadarClient create(AccessTokenIndex accessTokenIndex, ServerOptionIndex serverOptionIndex,
									 String appleA3MultiOptionIdentifier, Logger interactionLogger) throws StorageException {
		// The A3 authenticator supplies both the Radar base URL and the IdMS credentials, so it
		// must be created before the API client.
		A3Authenticator a3Authenticator = A3Authenticator.create(accessTokenIndex, serverOptionIndex, appleA3MultiOptionIdentifier);
		RadarAuthenticator authenticator = new RadarAuthenticator(a3Authenticator);

		String radarApiURL = a3Authenticator.getRadarBaseUrl();
		// Authentication goes through the interceptor with the same authenticator held by this
		// client, so tokens requested here and by the interceptor come from one source.
		IRadarApi radarApi = Retrofit.builder(radarApiURL).withCustomAuthenticationInterceptor(new RadarAuthenticationInterceptor(radarApiURL,
				accessTokenIndex, authenticator)).withInteractionLogger(interactionLogger).create(IRadarApi.class);
		return new RadarClient(radarApi, authenticator);
	}

	private static Map<String, String> generateHeadersForGetProblem(List<String> customFields) {
		// Collects the JSON names of RadarProblem's annotated fields; an empty annotation value
		// means Jackson uses the Java field name, so the field name is used here too.
		List<String> defaultAttributes = Arrays.stream(RadarProblem.class.getDeclaredFields()).filter(f -> f.isAnnotationPresent(
				JsonProperty.class)).map(f -> {
			String attributeName = f.getAnnotation(JsonProperty.class).value();
			if (attributeName.isEmpty()) {
				return f.getName();
			} else {
				return attributeName;
			}
		}).toList();
		// A custom field that repeats a default attribute would be requested twice and would
		// collide with a typed field when deserialized, so overlap is rejected.
		Preconditions.checkState(Collections.disjoint(defaultAttributes, customFields),
				"Custom fields must never request default attributes");
		// Radar returns only the attributes listed in this header, so every field RadarProblem
		// deserializes must appear here along with the custom fields.
		return Map.of("X-Fields-Requested", String.join(",",
				CollectionUtils.concatenateLists(defaultAttributes, customFields)));
	}

	/**
	 * Requests a new authentication token.
	 */
	@CanIgnoreReturnValue
	public RadarAuthenticationToken requestAuthenticationToken() throws ServiceCallException {
		return authenticator.requestAuthenticationToken();
	}

	/**
	 * Finds the IDs of all Radar problems whose creation date is after or at the given minimum (check the later
	 * case by given the inclusiveDateMatching flag) timestamps or whose last modification date is after or at
	 * the given minimum (check the later case by given the inclusiveDateMatching flag) timestamps and which match
	 * the given filters.
	 * <p>
	 * If any of the lists are empty, any value in that regard is accepted.
	 */
	public List<String> findProblemIds(List<String> components, List<String> componentBundles,
									   List<String> componentBundleGroups, long minCreationTimestamp,
									   long minModificationTimestamp, Set<String> keywords,
									   boolean inclusiveDateMatching) throws BugTrackerException {
		// Bundle groups are filtered by id in the query, so names are resolved first; an unknown
		// name fails here before any problem search runs.
		List<Long> componentBundleGroupIds = findBundleGroupIds(componentBundleGroups);
		RadarFindProblemIDsQuery query = RadarFindProblemIDsQuery.idsOfProblemsChangedAfter(components, componentBundles,
				componentBundleGroupIds, minCreationTimestamp,
				minModificationTimestamp, keywords, inclusiveDateMatching);
		try {
			// Radar returns numeric IDs; they are turned into strings because the problem fetch
			// joins them into a comma-separated path.
			return CollectionUtils.map(radar.findProblems(query), String::valueOf);
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not retrieve Problem IDs to synchronize", e);
		}
	}

	/**
	 * Finds all Radar component bundles whose names contain the given string
	 */
	public List<RadarComponentBundle> findComponentBundles(String componentBundleName) throws BugTrackerException {
		try {
			return radar.findComponentBundles(new RadarComponentNameQuery(componentBundleName));
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Error finding bundle: " + componentBundleName, e);
		}
	}

	/**
	 * Finds all Radar component bundle groups whose names contain the given string
	 */
	public List<RadarComponentBundleGroup> findComponentBundleGroups(String componentBundleGroupName)
			throws BugTrackerException {
		try {
			return radar.findComponentBundleGroups(new RadarComponentNameQuery(componentBundleGroupName));
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Cannot find bundle group: " + componentBundleGroupName, e);
		}
	}

	/**
	 * Finds all Radar keywords whose names contain the given string
	 */
	public List<RadarKeyword> findKeyword(String keywordName) throws BugTrackerException {
		try {
			return radar.findKeyword(new RadarKeywordQuery(keywordName));
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Error retrieving keyword", e);
		}
	}

	/** Creates the given Problem in Radar. */
	public RadarProblem createProblem(RadarProblemStub problemStub) throws BugTrackerException {
		try {
			return radar.createProblem(problemStub);
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not create Problem", e);
		}
	}

	/** Returns the ID of the Radar component identified by the given name (see {@link #getComponent(String)}). */
	public long findComponentId(String componentName) throws ServiceCallException {
		try {
			return getComponent(componentName).id();
		} catch (BugTrackerException e) {
			throw new ServiceCallException(e.getMessage(), e);
		}
	}

	/**
	 * Requests a Radar component identified by the given string. If the string
	 * contains a version the version-specific component is returned. Otherwise, the
	 * all-versions component is returned
	 */
	public RadarComponent getComponent(String identifier) throws BugTrackerException {
		try {
			RadarComponentQuery query = RadarComponent.createQueryFromComponentName(identifier);
			String version = query.version();
			// Radar addresses the version-independent component with the literal version "all".
			if (version == null) {
				version = "all";
			}

			return radar.getComponent(query.name(), version);
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Component does not exist: " + identifier, e);
		}
	}

	/**
	 * Fetches all problems required for synchronizing all problem IDs in the given list.
	 */
	public @NonNull List<RadarProblem> getProblemData(List<String> problemIds,
													  List<String> customFields) throws JsonSerializationException, IOException {
		// Computed once per call; the header list does not change between batches.
		Map<String, String> headers = generateHeadersForGetProblem(customFields);
		List<RadarProblem> problemsList = new ArrayList<>();
		ProblemSyncQueue idQueue = new ProblemSyncQueue(problemIds);
		int batchNum = 1;
		// Ends because each ID is either returned, dropped after MAX_ATTEMPTS failures, or
		// re-queued with its counter raised.
		while (!idQueue.isEmpty()) {
			// Estimate only: failed IDs re-enter the queue, so the real batch count can grow. With
			// 31 queued IDs this logs ceil(31 / 15) = 3.
			LOGGER.debug("Retrieving Problem batch {}. Approximately {} batches remaining", batchNum++,
					(int) Math.ceil(((float) idQueue.size()) / ((float) PROBLEM_BATCH_SIZE)));
			List<String> problemIdBatch = idQueue.getNextBatch();
			try {
				List<RadarProblem> problems = retrieveProblemData(problemIdBatch, headers);
				problemsList.addAll(problems);
				// Requested IDs missing from the answer count as one failed attempt and are queued
				// again.
				idQueue.updateWithFailedItems(problemIdBatch, problems);
			} catch (ServiceCallException e) {
				LOGGER.error(
						"Error retrieving problem data. Problem data will be fetched up to " + MAX_ATTEMPTS +
								" times per problem due to flakiness in the API.", e);
				// A failed call charges one attempt to every ID in the batch, not only to the one
				// that failed.
				idQueue.reAdd(problemIdBatch);
			}
		}
		return problemsList;
	}

	/**
	 * Will fetch all problems whose IDs are passed. Problems which the backend could not retrieve or which errored
	 * are omitted from the result.
	 * <p>
	 * The attributes that are part of the returned {@link RadarProblem} definition are always returned. The
	 * headers control which additional attributes are returned by the response and are to be
	 * deserialized into {@link RadarProblem#customFields}.
	 */
	private List<RadarProblem> retrieveProblemData(
			List<String> problemIds,
			Map<String, String> headers
	) throws ServiceCallException, JsonSerializationException, IOException {
		// Batches from ProblemSyncQueue never exceed this size, so this guards other callers.
		Preconditions.checkArgument(problemIds.size() <= PROBLEM_BATCH_SIZE, "Radar API allows for fetching " +
				"a maximum of %s Problems at a time.", PROBLEM_BATCH_SIZE);
		List<Map<String, Object>> problems;
		// A single ID returns one JSON object instead of an array, so it is deserialized as a map
		// and wrapped in a list.
		if (problemIds.size() == 1) {
			problems = requestSingleProblem(problemIds.getFirst(), headers);
		} else {
			problems = requestProblemList(problemIds, headers);
		}
		return convertValidProblems(problems);
	}

	/**
	 * Requests a list of Radar Problems
	 */
	private List<Map<String, Object>> requestProblemList(
			List<String> problemIds,
			Map<String, String> headers
	) throws ServiceCallException, IOException, JsonSerializationException {
		String idsString = String.join(",", problemIds);
		// An empty service-call result throws NoSuchElementException; try-with-resources closes
		// the body even when JSON parsing fails.
		try (ResponseBody reviewResult = Retrofit.executeServiceCall(radar.getProblems(idsString, headers)).orElseThrow()) {
			return JsonUtils.deserializeFromJson(reviewResult.string(),
					new TypeReference<>() {
					});
		}
	}

	private List<Map<String, Object>> requestSingleProblem(
			String problemId,
			Map<String, String> headers
	) throws ServiceCallException, IOException, JsonSerializationException {
		try (ResponseBody reviewResult = Retrofit.executeServiceCall(radar.getProblems(problemId, headers)).orElseThrow()) {
			Map<String, Object> problemData = JsonUtils.deserializeFromJson(reviewResult.string(), new TypeReference<>() {
			});
			return Collections.singletonList(problemData);
		}
	}

	/**
	 * Converts a list of Radar API response in the Problem format to a list of {@link RadarProblem} objects, removing
	 * error responses.
	 *
	 * @param responseObjects The objects that the Radar Backend responded with, in the form of key-value maps that
	 *                        are further interpreted as a {@link RadarProblem}.
	 */
	private List<RadarProblem> convertValidProblems(List<Map<String, Object>> responseObjects) {
		// Radar puts per-problem errors into the result list as objects with a status field;
		// objects without one, or with a non-4xx/5xx status, are kept.
		List<Map<String, Object>> successfulResponses = responseObjects.stream().filter(responseObject -> {
			if (!responseObject.containsKey(STATUS_RESPONSE_FIELD)) {
				return true;
			}
			return !errorStatusPattern.matcher(responseObject.get(STATUS_RESPONSE_FIELD).toString()).matches();
		}).toList();
		// Converting after filtering keeps error objects from being mapped onto RadarProblem.
		return JsonUtils.getObjectMapper().convertValue(successfulResponses, new TypeReference<>() {
		});
	}

	/**
	 * Finds the IDs of the bundle groups whose names equal the given names.
	 */
	private List<Long> findBundleGroupIds(List<String> componentBundleGroupNames) throws BugTrackerException {
		List<Long> result = new ArrayList<>();
		// Each name costs one lookup request; the order of IDs follows the order of names.
		for (String componentBundleGroupName : componentBundleGroupNames) {
			List<RadarComponentBundleGroup> componentBundleGroups = findComponentBundleGroups(componentBundleGroupName);
			// The lookup matches by substring, so an exact name match is picked; if none exists,
			// orElseThrow throws NoSuchElementException, not BugTrackerException.
			RadarComponentBundleGroup matchingComponentBundleGroup =
					CollectionUtils.filter(componentBundleGroups, group -> group.name().equals(componentBundleGroupName)).stream().findFirst()
							.orElseThrow();
			result.add(matchingComponentBundleGroup.id());
		}
		return result;
	}

	/**
	 * Queue of problem IDs to sync, which ensures that we do not attempt to sync any problem more than
	 * {@link #MAX_ATTEMPTS} times:
	 *
	 * - {@link #getNextBatch()} takes up to {@link #PROBLEM_BATCH_SIZE} IDs from the queue.
	 * - {@link #updateWithFailedItems(List, List)} re-adds the IDs of requested problems that were not returned.
	 * - {@link #reAdd(List)} re-adds IDs until they have failed {@link #MAX_ATTEMPTS} times.
	 */
	private static class ProblemSyncQueue {
		private final Deque<String> idQueue;
		/**
		 * Counts failures per ID across all batches, whatever the cause.
		 */
		private final CounterSet<String> failedAttempts = new CounterSet<>();

		private ProblemSyncQueue(List<String> ids) {
			this.idQueue = new ArrayDeque<>(ids);
		}

		/**
		 * @return Returns the next {@link #PROBLEM_BATCH_SIZE} IDs from the queue. May return only {@code n} IDs if
		 * there are only {@code n} IDs left in the queue, where {@code n} is smaller than {@link #PROBLEM_BATCH_SIZE}
		 */
		private List<String> getNextBatch() {
			// Callers must check isEmpty first; an empty batch would send a request with no IDs.
			Preconditions.checkState(!this.idQueue.isEmpty(), "There are no more IDs left in the queue");
			// poll returns null once the queue is empty, which ends the batch early
			return Stream.generate(this.idQueue::poll).takeWhile(Objects::nonNull).limit(PROBLEM_BATCH_SIZE).toList();
		}

		/**
		 * Re-adds problems whose IDs are passed as long as they have failed fewer than {@link #MAX_ATTEMPTS} times.
		 */
		private void reAdd(List<String> ids) {
			for (String id : ids) {
				// The counter is raised before the check, so with MAX_ATTEMPTS 3 an ID is retried
				// after its first and second failures and dropped on the third.
				int attempts = this.failedAttempts.inc(id);
				if (attempts >= MAX_ATTEMPTS) {
					LOGGER.error("Will not attempt to sync problem {} more than {} times", id, MAX_ATTEMPTS);
				} else {
					this.idQueue.add(id);
				}
			}
		}

		/**
		 * Re-adds the requested IDs for which no problem was found.
		 */
		private void updateWithFailedItems(List<String> requestedIds, List<RadarProblem> foundProblems) {
			// Equal sizes are taken as full success without comparing IDs; the check is skipped
			// when at least as many problems come back as were requested.
			if (foundProblems.size() < requestedIds.size()) {
				// Compared by string form, matching the string IDs that were requested.
				Set<String> problemIds = CollectionUtils.mapToSet(foundProblems, RadarProblem::getIdString);
				reAdd(CollectionUtils.filter(requestedIds, id -> !problemIds.contains(id)));
			}
		}

		private boolean isEmpty() {
			return this.idQueue.isEmpty();
		}

		private int size() {
			return this.idQueue.size();
		}
	}

	/**
	 * Uses Apple's A3 service to get Radar tokens.
	 */
	public static class RadarAuthenticator {

		private final A3Authenticator a3Authenticator;

		public RadarAuthenticator(A3Authenticator a3Authenticator) {
			this.a3Authenticator = a3Authenticator;
		}

		/**
		 * Requests a new Radar API auth token from Radar.
		 */
		public RadarAuthenticationToken requestAuthenticationToken() throws ServiceCallException {
			// A separate client without authentication: the token request cannot pass through the
			// interceptor that needs this token.
			IRadarApi radarApi =
					Retrofit.builder(a3Authenticator.getRadarBaseUrl()).withNoAuthentication().create(IRadarApi.class);
			try {
				String a3Token = a3Authenticator.requestA3Token();
				return radarApi.requestAuthenticationToken(a3Authenticator.getMelnevoAppleIdmsAppId(), a3Token,
						a3Authenticator.getA3IdmsPersonId());
			} catch (StorageException e) {
				throw new ServiceCallException("Could not retrieve A3 token", e);
			}
		}
	}

}
