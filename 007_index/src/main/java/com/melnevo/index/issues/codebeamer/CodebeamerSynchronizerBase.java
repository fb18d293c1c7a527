/*
 * Base for pulling work items from a codebeamer server. init builds a Retrofit client through
 * withBasicNTLMAuthentication and the configured retry policy. It must run before
 * retrieveUpdatedTrackerItems, which turns the step parameters into a CBQL query and pages through
 * all matches. The last-scan timestamp in that query is written as wall-clock text in the request
 * user's time zone. That zone is fetched once from the server, or else taken from the
 * server-time-zone parameter. Subclasses supply createIssue and can use isTestItem to classify
 * item types.
 */
package com.melnevo.index.issues.codebeamer;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.rest.HttpRequestRetryStepParameters;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.codebeamer.client.ICodebeamerClient;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItem;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItemSearchResult;
import com.melnevo.index.issues.codebeamer.client.model.User;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

import retrofit2.Response;

/** Base class for synchronizing issues from codebeamer. */
@AnalysisStep(hints = {EAnalysisStepParameter.IGNORE_FOR_ROLLBACK})
public abstract class CodebeamerSynchronizerBase<T extends MelnevoIssue> extends IssueTrackerSynchronizerBase<T> {

	private static final Logger LOGGER = LogManager.getLogger();

	// An empty list adds no tracker-name filter to the query, and the same holds for the other
	// filter parameters below.
	@StepParameter(value = "Tracker Names", optional = true)
	protected List<String> trackerNames = new ArrayList<>();

	@StepParameter(value = "Project Names", optional = true)
	protected List<String> projectNames = new ArrayList<>();

	@StepParameter(value = "item-types-representing-test-cases", optional = true)
	private final Set<String> itemTypesRepresentingTestCases = new HashSet<>();

	// Only the first element of each pair reaches the query, where it serves as the type filter.
	@StepParameter(value = "Tracker Types", optional = true)
	protected final PairList<String, String> includedTrackerTypes = new PairList<>();

	@StepParameter(value = "Tracker Item Categories", optional = true)
	protected final Set<String> includedTrackerItemCategories = new HashSet<>();

	@StepParameterObject
	private final HttpRequestRetryStepParameters retryPolicy = new HttpRequestRetryStepParameters();

	public static final String SERVER_TIME_ZONE_PARAMETER_NAME = "server-time-zone";
	// Must be a zone id that ZoneId.of accepts, otherwise getCodeBeamerServerTimeZone throws
	// DateTimeException.
	@StepParameter(value = SERVER_TIME_ZONE_PARAMETER_NAME, optional = true)
	private String codeBeamerTimeZone = DateTimeUtils.getZone().getId();

	// Null until init runs.
	protected ICodebeamerClient codebeamerClient;

	@Override
	protected void init() throws BugTrackerException {
		codebeamerClient = Retrofit.builder(getUrl())
				.withBasicNTLMAuthentication(getUsername(), getPassword())
				.withInteractionLogger(LogManager.getLogger(getClass()))
				.withRetryPolicy(retryPolicy.createRetryPolicy())
				.create(ICodebeamerClient.class);
	}

	protected ZoneId getCodeBeamerServerTimeZone() {
		return ZoneId.of(codeBeamerTimeZone);
	}

	// The pattern carries no zone or offset, so the zone used in formatTime alone decides which
	// instant the server reads.
	private static final DateTimeFormatter CBQL_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(
			"yyyy-MM-dd HH:mm:ss.SSS");

	private ZoneId userTimeZone;

	/**
	 * The time zone of the user with which requests to the Codebeamer server are made. Attempts to fetch the time
	 * zone from the codebeamer instance, falls back to the configured default {@link #getCodeBeamerServerTimeZone()}
	 */
	private ZoneId getUserTimeZone() {
		// The fallback is cached as well, so a failed fetch is not retried for the lifetime of
		// this instance.
		if (userTimeZone == null) {
			userTimeZone = fetchUserTimeZone().orElseGet(this::getCodeBeamerServerTimeZone);
		}
		return userTimeZone;
	}

	/**
	 * Attempts to fetch the time zone of the user with which requests to codebeamer are made. Yields an empty
	 * Optional if the Codebeamer server can't be reached, or no valid user timezone is configured.
	 */
	private Optional<ZoneId> fetchUserTimeZone() {
		try {
			Response<User> response = codebeamerClient.getUser(getUsername()).execute();
			// A non-successful response, an empty body or a missing time zone each give an empty
			// Optional.
			return Optional.of(response)
					.filter(Response::isSuccessful)
					.map(Response::body)
					.map(User::getTimeZone)
					.map(timezone -> {
						try {
							return ZoneId.of(timezone);
						} catch (DateTimeException e1) {
							LOGGER.warn("Unable to resolve ZoneId: {}", timezone, e1);
							// Returning null from map turns the result into an empty Optional,
							// which leads to the configured fallback.
							return null;
						}
					});
		} catch (IOException e) {
			// Only IOException from execute is caught; other exceptions propagate to the caller of
			// getUserTimeZone.
			LOGGER.warn("Could not fetch user \"%s\" from codebeamer.".formatted(getUsername()), e);
			return Optional.empty();
		}
	}

	/**
	 * Returns all tracker items matching the configured filters that were modified after the given timestamp.
	 */
	protected List<TrackerItem> retrieveUpdatedTrackerItems(long lastScanTimestamp)
			throws BugTrackerException, StorageException {
		String query = makeCbqlQuery(projectNames, trackerNames, includedTrackerTypes.extractFirstList(),
				includedTrackerItemCategories, lastScanTimestamp);
		return getTrackerItems(query);
	}

	/**
	 * Returns a full list of tracker items matching the given query.
	 */
	private List<TrackerItem> getTrackerItems(String query) throws BugTrackerException {
		List<TrackerItem> items = new ArrayList<>();
		int total;
		// Pages are numbered from one and requested 500 items at a time.
		int page = 1;
		do {
			try {
				TrackerItemSearchResult result =
						codebeamerClient.getTrackerItemsByQueryString(query, page, 500);
				// The total is read again from each page; with a total of 1200 the loop fetches
				// pages one to three, collecting 500, 1000 and 1200 items.
				total = result.total();
				items.addAll(result.items());
			} catch (ServiceCallException e) {
				// Client failures surface as BugTrackerException, and any items collected so far
				// are discarded.
				throw new BugTrackerException("Could not fetch items from codebeamer.", e);
			}
			page++;
		} while (items.size() < total);
		return items;
	}

	/**
	 * Constructs a new {@link MelnevoIssue} from the given tracker item.
	 */
	protected abstract T createIssue(TrackerItem item, String externalId, Map<String, String> fields, long lastModified, Map<String, String> customFields);

	private String makeCbqlQuery(List<String> projectNames, List<String> trackerNames,
								 List<String> trackerTypes, Set<String> trackerItemCategory, long lastScanTimestamp) {

		// Filters are joined with AND, so an item must match every configured filter.
		StringJoiner queryElements = new StringJoiner(" AND ");

		if (!projectNames.isEmpty()) {
			queryElements.add(createInQuery("project.name", projectNames));
		}

		if (!trackerNames.isEmpty()) {
			queryElements.add(createInQuery("tracker.name", trackerNames));
		}

		if (!trackerTypes.isEmpty()) {
			queryElements.add(createInQuery("type", trackerTypes));
		}

		if (!trackerItemCategory.isEmpty()) {
			queryElements.add(createInQuery("category", trackerItemCategory));
		}

		String lastScanDateTime = formatTime(lastScanTimestamp);
		// This condition is always added, so the query is never empty even when no filter is
		// configured. With only project names set, it reads project.name IN (...) AND modifiedAt >
		// followed by the quoted timestamp.
		queryElements.add("modifiedAt > " + lastScanDateTime);

		return queryElements.toString();
	}

	// With field type and values Bug and Task this yields type IN (x,y), where x and y are those
	// values after surroundWithSingleQuotes.
	private static String createInQuery(String field, Collection<String> values) {
		return field + " IN (" +
				values.stream().map(StringUtils::surroundWithSingleQuotes).collect(Collectors.joining(",")) +
				")";
	}

	private String formatTime(long lastScanTimestamp) {
		// The first call may send a request to the server for the user's time zone.
		return StringUtils.surroundWithSingleQuotes(
				Instant.ofEpochMilli(lastScanTimestamp)
						.atZone(getUserTimeZone())
						.format(CBQL_DATE_TIME_FORMATTER));
	}

	protected boolean isTestItem(MelnevoIssueTypeInfo type) {
		// Matches when either the full type name or its abbreviation is configured.
		return itemTypesRepresentingTestCases.contains(type.getType()) || itemTypesRepresentingTestCases.contains(type.getTypeAbbreviation());
	}
}
