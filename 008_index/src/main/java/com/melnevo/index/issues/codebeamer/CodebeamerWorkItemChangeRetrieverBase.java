/*
 * Builds and runs Codebeamer CBQL searches for tracker items modified after a given timestamp,
 * leaving the creation of issues to subclasses through createIssue. init must run first, since it
 * creates the codebeamerClient that every query and the user lookup go through.
 * retrieveUpdatedTrackerItems turns the configured project, tracker, type and category filters
 * plus the timestamp into one query string and collects every result page. The timestamp is
 * written in the Codebeamer user's profile time zone, which is fetched once and cached, with the
 * configured server zone as fallback.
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
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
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

/**
 * This issue change retriever uses the Codebeamer REST API to get work items from a Codebeamer instance that were
 * changed since the last run.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public abstract class CodebeamerWorkItemChangeRetrieverBase<T extends MelnevoIssue> extends WorkItemChangeRetrieverBase<T> {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * The pattern includes milliseconds, so the modifiedAt bound keeps the full precision of the
	 * epoch-millisecond scan timestamp.
	 */
	private static final DateTimeFormatter CBQL_DATE_TIME_FORMATTER =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	public static final String SERVER_TIME_ZONE_PARAMETER_NAME = "server-time-zone";

	@StepParameter(value = "Tracker Names", optional = true)
	protected List<String> trackerNames = new ArrayList<>();

	@StepParameter(value = "Project Names", optional = true)
	protected List<String> projectNames = new ArrayList<>();

	@StepParameter(value = "item-types-representing-test-cases", optional = true)
	private final Set<String> itemTypesRepresentingTestCases = new HashSet<>();

	/**
	 * Only the first element of each pair reaches the query, through getFirstList in
	 * retrieveUpdatedTrackerItems.
	 */
	@StepParameter(value = "Tracker Types", optional = true)
	protected final PairList<String, String> includedTrackerTypes = new PairList<>();

	@StepParameter(value = "Tracker Item Categories", optional = true)
	protected final Set<String> includedTrackerItemCategories = new HashSet<>();

	@StepParameterObject
	private final HttpRequestRetryStepParameters retryPolicy = new HttpRequestRetryStepParameters();

	/**
	 * Must be a valid ZoneId string, because getCodeBeamerServerTimeZone passes it to ZoneId.of,
	 * which throws DateTimeException otherwise; the default is the id of DateTimeUtils.getZone().
	 */
	@StepParameter(value = SERVER_TIME_ZONE_PARAMETER_NAME, optional = true)
	private String codeBeamerTimeZone = DateTimeUtils.getZone().getId();
	protected ICodebeamerClient codebeamerClient;

	/**
	 * Null until getUserTimeZone first runs, then holds the resolved zone for the rest of this
	 * instance's life.
	 */
	private ZoneId userTimeZone;

	@Override
	protected void init() throws BugTrackerException {
		// Until this runs codebeamerClient is null; every request is made with basic NTLM
		// authentication and the retry policy built from the retryPolicy step parameters.
		codebeamerClient = Retrofit.builder(getUrl()).withBasicNTLMAuthentication(getUsername(), getPassword())
				.withInteractionLogger(LogManager.getLogger(getClass())).withRetryPolicy(retryPolicy.createRetryPolicy())
				.create(ICodebeamerClient.class);
	}

	protected ZoneId getCodeBeamerServerTimeZone() {
		return ZoneId.of(codeBeamerTimeZone);
	}

	// Uses the time zone from the user profile and falls back to the configured server time zone.
	private ZoneId getUserTimeZone() {
		if (userTimeZone == null) {
			// The fallback zone is cached as well, so a failed user lookup is not repeated on
			// later queries.
			userTimeZone = fetchUserTimeZone().orElseGet(this::getCodeBeamerServerTimeZone);
		}
		return userTimeZone;
	}

	private Optional<ZoneId> fetchUserTimeZone() {
		try {
			// Gives an empty result when the response is unsuccessful, has no body, has no time
			// zone, or names a zone that ZoneId.of rejects.
			return Optional.of(codebeamerClient.getUser(getUsername()).execute()).filter(Response::isSuccessful)
					.map(Response::body).map(User::getTimeZone).<ZoneId>map(timezone -> {
						try {
							return ZoneId.of(timezone);
						} catch (DateTimeException e) {
							LOGGER.warn("Unable to resolve ZoneId: {}", timezone, e);
							// Returning null from Optional.map makes the result empty, which sends
							// getUserTimeZone to the server zone.
							return null;
						}
					});
		} catch (IOException e) {
			// Only logged: an I/O failure means no user zone, not a failed scan.
			LOGGER.warn("Could not fetch user \"%s\" from codebeamer.".formatted(getUsername()), e);
			return Optional.empty();
		}
	}

	protected List<TrackerItem> retrieveUpdatedTrackerItems(long lastScanTimestamp)
			throws BugTrackerException, StorageException {

		String query = makeCbqlQuery(projectNames, trackerNames, includedTrackerTypes.getFirstList(),
				includedTrackerItemCategories, lastScanTimestamp);

		return getTrackerItems(query);
	}

	private List<TrackerItem> getTrackerItems(String query) throws BugTrackerException {
		List<TrackerItem> items = new ArrayList<>();
		int page = 1;
		int total;

		do {
			try {
				// Pages are 1-based with 500 items each, and the loop ends once the collected
				// items reach the reported total; for a total of 1200, pages 1 and 2 give 500 each
				// and page 3 gives 200, reaching 1200. With a total of 0 one request is made and
				// the loop ends.
				TrackerItemSearchResult result = codebeamerClient.getTrackerItemsByQueryString(query, page, 500);
				total = result.total();
				items.addAll(result.items());
			} catch (ServiceCallException e) {
				throw new BugTrackerException("Could not fetch items from codebeamer.", e);
			}
			page++;
		} while (items.size() < total);

		return items;
	}

	protected abstract T createIssue(TrackerItem trackerItem, String webViewUrl, Map<String, String> linkTypeIdMapping,
									 long modificationTimeStamp, Map<String, String> fieldValueMapping);

	private String makeCbqlQuery(List<String> projectNames, List<String> trackerNames,
								 List<String> includedTrackerTypes, Set<String> includedTrackerItemCategory,
								 long lastScanTimestamp) {
		StringJoiner queryElements = new StringJoiner(" AND ");
		if (!projectNames.isEmpty()) {
			queryElements.add(createInQuery("project.name", projectNames));
		}
		if (!trackerNames.isEmpty()) {
			queryElements.add(createInQuery("tracker.name", trackerNames));
		}
		if (!includedTrackerTypes.isEmpty()) {
			queryElements.add(createInQuery("type", includedTrackerTypes));
		}
		if (!includedTrackerItemCategory.isEmpty()) {
			queryElements.add(createInQuery("category", includedTrackerItemCategory));
		}
		// This clause is always added, so the query is never empty even with no filters; with only
		// project name A it reads project.name IN ('A') AND modifiedAt > followed by the quoted
		// time. The comparison is strict, so an item modified exactly at the timestamp is not
		// returned.
		queryElements.add("modifiedAt > " + formatTime(lastScanTimestamp));
		return queryElements.toString();
	}

	private static String createInQuery(String field, Collection<String> values) {
		// Each value is quoted and the values are joined with commas, so A and B give field IN
		// ('A','B').
		return field + " IN (" + values.stream().map(StringUtils::surroundWithSingleQuotes)
				.collect(Collectors.joining(",")) + ")";
	}

	private String formatTime(long lastScanTimestamp) {
		return StringUtils.surroundWithSingleQuotes(Instant.ofEpochMilli(lastScanTimestamp).atZone(getUserTimeZone())
				.format(CBQL_DATE_TIME_FORMATTER));
	}

	protected boolean isTestItem(MelnevoIssueTypeInfo type) {
		// A type counts as a test item if either its full name or its abbreviation is configured;
		// with an empty set nothing counts.
		return this.itemTypesRepresentingTestCases.contains(type.getType()) || this.itemTypesRepresentingTestCases
				.contains(type.getTypeAbbreviation());
	}
}
