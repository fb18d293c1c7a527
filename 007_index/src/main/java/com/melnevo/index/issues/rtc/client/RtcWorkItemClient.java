package com.melnevo.index.issues.rtc.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.issues.rtc.RtcLoginInterceptor;
import com.melnevo.index.issues.rtc.client.model.RtcPaginatedWorkItemList;
import com.melnevo.index.issues.rtc.client.model.RtcWorkItem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

import retrofit2.Call;

/**
 * Handles the retrieval of work items and their history from RTC and Jazz SCM.
 */
public class RtcWorkItemClient {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

	private static final int CHUNK_SIZE = 1000;

	private static final String FIELD_SELECTOR =
			"id|summary|@href|itemId|description|creationDate|modified|state/(name|group)|owner/name|creator/name|priority/name|severity/name|type/name|tags|teamArea/name|parent/id";

	private final String username;

	private final String password;

	private final IRtcWorkItemApi rtc;

	public RtcWorkItemClient(String baseUrl, String username, String password) {
		// Cookies are preserved so the session set up by the login requests carries over to later
		// calls; POST redirects stay disabled so the login answer arrives as a redirect status and
		// is not followed.
		this.rtc =
				Retrofit.builder(baseUrl).withReadTimeout(REQUEST_TIMEOUT.toSeconds())
						.withInteractionLogger(LOGGER).withNoAuthentication()
						.withPreservedCookies()
						.withInterceptors(new RtcLoginInterceptor(this::sendLoginRequests))
						.withDisabledRedirectsForPost().create(IRtcWorkItemApi.class);
		this.username = username;
		this.password = password;
	}

	/**
	 * Fetches the history of the Rtc work item denoted by the given ID.
	 *
	 * @param id                 the work item ID
	 * @param customFields       the list of custom fields for which the history should also be queried.
	 * @param workItemLinks      all links between work items which should be fetched from RTC.
	 * @return the work item history as an array of deserialized {@link RtcWorkItem} objects.
	 * @throws ServiceCallException if an API call exception occurred.
	 */
	public List<RtcWorkItem> fetchWorkItemHistory(long id, PairList<String, Boolean> customFields,
			List<String> workItemLinks)
			throws ServiceCallException {
		String fieldSelector = getWorkItemHistoryFieldSelector(id, customFields, workItemLinks);

		// An absent response body is turned into a ServiceCallException, and the body is closed on
		// every path by try-with-resources.
		try (ResponseBody responseBody = Retrofit.executeServiceCall(rtc.getWorkItemHistory(fieldSelector))
				.orElseThrow(() -> new ServiceCallException("Response was empty."))) {
			String content = responseBody.string();
			return parseWorkItemHistory(content, customFields);
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	private List<RtcWorkItem> parseWorkItemHistory(String content, PairList<String, Boolean> customFields)
			throws ServiceCallException {
		try {
			return RtcWorkItemParser.parseWorkItemHistory(content, customFields);
		} catch (IOException | JsonSerializationException e) {
			// The whole response is put into the message, so very large unparsable responses
			// produce equally large log entries.
			throw new ServiceCallException("Could not parse work item history XML. Unparsable XML:\n" + content, e);
		}
	}

	/**
	 * Fetches modified Rtc work items either (1.) from the list of repositories or (2.) all repositories.
	 *
	 * @param projectNames                  the list of project area names that should be searched for modified work items.
	 * @param minimumModificationTimestamp  the minimum modification timestamp as epoch milliseconds that the queried
	 *                                      work items must have been modified after.
	 * @param customFields                  the list of custom fields to retrieve, each with a flag indicating whether
	 *                                      the custom field is user-defined (true) or standard (false).
	 * @param workItemTypes                 the work item types that should be returned. May be empty or null if all
	 *                                      work item types should be returned.
	 * @param additionalFieldFilter         is an additional filter on the rpt field selector all data read from RTC
	 *                                      has to fulfill.
	 * @param workItemLinks                 all links between work items which should be fetched from RTC.
	 * @return a collectable of the deserialized work items.
	 * @throws ServiceCallException if an API call exception occurred.
	 */
	public List<RtcWorkItem> fetchModifiedWorkItems(List<String> projectNames, long minimumModificationTimestamp,
			PairList<String, Boolean> customFields, Set<String> workItemTypes, String additionalFieldFilter,
			List<String> workItemLinks) throws ServiceCallException {
		String fieldSelector = getWorkItemListFieldSelector(projectNames, minimumModificationTimestamp, customFields,
				additionalFieldFilter, workItemLinks);

		List<RtcWorkItem> workItems = new ArrayList<>();

		// The first request carries the query and the page size; later pages are fetched through
		// the href the server returns, which is passed on as a complete URL.
		Call<ResponseBody> request = rtc.getModifiedWorkItems(fieldSelector, CHUNK_SIZE);
		Optional<String> nextPageUri = fetchWorkItems(workItems, request, customFields, workItemTypes);

		// Paging stops only at a page with no work items. A page whose items are all removed by
		// the type filter still continues the loop.
		while (nextPageUri.isPresent()) {
			request = rtc.getWorkItemsFromNextPage(nextPageUri.get());
			nextPageUri = fetchWorkItems(workItems, request, customFields, workItemTypes);
		}

		return workItems;
	}

	/**
	 * Fetches the work items for the given {@link Call}, extracts them and adds them to the given list of work items.
	 *
	 * @param workItems    the work items list to which the new work items add.
	 * @param request      the call to the Rtc work item service.
	 * @param customFields the list of custom fields to retrieve, each with a flag indicating whether
	 *                     the custom field is user-defined (true) or standard (false).
	 * @param workItemTypes  the work item types that should be returned. May be empty or null if all
	 *                       work item types should be returned.
	 * @return the next page URI or an empty optional if there is none.
	 * @throws ServiceCallException if an API call exception occurred.
	 */
	private Optional<String> fetchWorkItems(List<RtcWorkItem> workItems, Call<ResponseBody> request,
			PairList<String, Boolean> customFields, Set<String> workItemTypes) throws ServiceCallException {
		try (ResponseBody responseBody = Retrofit.executeServiceCall(request)
				.orElseThrow(() -> new ServiceCallException("Response was empty."))) {
			// The whole page is read into memory before parsing, at most CHUNK_SIZE items per
			// request.
			String content = responseBody.string();
			return parseWorkItemList(content, workItems, customFields, workItemTypes);
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	/**
	 * Extracts the work items from the given xml and adds them to the given list of work items.
	 *
	 * @param xml          the xml document to extract the work items from.
	 * @param workItems    the work items list to which the new work items add.
	 * @param customFields the list of custom fields to retrieve, each with a flag indicating whether
	 *                     the custom field is user-defined (true) or standard (false).
	 * @param workItemTypes  the work item types that should be returned. May be empty or null if all
	 *                       work item types should be returned.
	 * @return the next page URI or an empty optional if the document contains no work items.
	 * @throws ServiceCallException if an API call exception occurred.
	 */
	private Optional<String> parseWorkItemList(String xml, List<RtcWorkItem> workItems,
			PairList<String, Boolean> customFields, Set<String> workItemTypes)
			throws ServiceCallException {
		try {
			RtcPaginatedWorkItemList list = RtcWorkItemParser.parseWorkItemList(xml, customFields);

			// A page without work items ends the paging even if it carries an href.
			if (list.workItem == null || list.workItem.isEmpty()) {
				return Optional.empty();
			}

			workItems.addAll(filterWorkItemTypes(list.workItem, workItemTypes));
			// The href may be the empty string when the page has none, which then still counts as
			// a present next page.
			return Optional.of(list.href);
		} catch (IOException | JsonSerializationException e) {
			throw new ServiceCallException("Could not parse work item list XML. Unparsable XML:\n" + xml, e);
		}
	}

	private static List<RtcWorkItem> filterWorkItemTypes(List<RtcWorkItem> workItems, Set<String> types) {
		// A null or empty type set means no filtering, and the given list is returned as it is.
		if (types != null && !types.isEmpty()) {
			return workItems.stream().filter(workItem -> types.contains(workItem.getType()))
					.collect(Collectors.toList());
		}
		return workItems;
	}

	/** Tries to log into RTC using the credentials provided in the constructor. */
	public void forceLogin() throws ServiceCallException {
		sendLoginRequests();
	}

	/** Processes the pre-login and login requests. */
	private void sendLoginRequests() throws ServiceCallException {
		try {
			// A failing pre-login is only logged and the login is still attempted.
			rtc.preLogin();
		} catch (ServiceCallException e) {
			LOGGER.warn("Prelogin request failed. Continuing with login request anyways.", e);
		}

		try {
			rtc.login(username, password);
		} catch (ServiceCallException e) {
			// Login results in a redirect, so we actually expect an exception during execution of the
			// request. Catch it and treat it as if it were a success.
			if (e.getStatusCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
				throw e;
			}
		}
	}

	/**
	 * Creates and returns the field selector string for the history of the given work item.
	 *
	 * @param id                 the work item ID.
	 * @param customFields       the list of custom fields for which the history should also be queried.
	 * @param workItemLinks      all links between work items which should be fetched from RTC.
	 * @return a string containing the field selector for the history of the given work item.
	 */
	private String getWorkItemHistoryFieldSelector(long id, PairList<String, Boolean> customFields,
			List<String> workItemLinks) {
		// The id is put in as a number, so for id 42 the selector starts with
		// "workitem/workItem[id=42]/itemHistory/(".
		return "workitem/workItem[id=" + id + "]/itemHistory/" + createFieldSelectorClause(
				customFields, workItemLinks);
	}

	/**
	 * Creates and returns the field selector string for the given project names and the project area.
	 *
	 * @param projectNames                  the list of project names that the work items must belong to.
	 * @param minimumModificationTimestamp  the minimum modification timestamp as epoch milliseconds that the queried
	 *                                      work items must have been modified after.
	 * @param customFields                  the list of custom fields to retrieve, each with a flag indicating whether
	 *                                      the custom field is user-defined (true) or standard (false).
	 * @param workItemLinks                 all links between work items which should be fetched from RTC.
	 * @param additionalFieldFilter         is an additional filter on the rpt field selector all data read from RTC
	 *                                      has to fulfill.
	 * @return a string containing the field selector for the given work item query and the work items fields.
	 */
	@VisibleForTesting
	/* package */ String getWorkItemListFieldSelector(List<String> projectNames, long minimumModificationTimestamp,
			PairList<String, Boolean> customFields, String additionalFieldFilter, List<String> workItemLinks) {
		String projectFilter = "";

		// For the names A and B this gives " and (projectArea/name='A' or projectArea/name='B')";
		// names are inserted unescaped, so a name with a quote changes the query.
		if (!projectNames.isEmpty()) {
			projectFilter =
					projectNames.stream().collect(Collectors.joining("' or projectArea/name='", " and " + "(" +
							"projectArea/name='", "')"));
		}

		// The filter must not be null. A non-empty filter is wrapped in parentheses so that an
		// "or" inside it cannot bind across the other conditions.
		if (!additionalFieldFilter.isEmpty()) {
			additionalFieldFilter = " and " + "(" + additionalFieldFilter + ")";
		}

		// The timestamp is formatted in UTC, so the bound does not depend on the server's local
		// zone; the comparison is strictly greater than.
		ZonedDateTime dateTime = Instant.ofEpochMilli(minimumModificationTimestamp).atZone(ZoneOffset.UTC);
		String formattedTimestamp = RtcWorkItem.TIMESTAMP_FORMATTER.format(dateTime);

		// The bracket holds every condition and the part after the slash picks the returned
		// fields, for example "workitem/workItem[modified>T and (projectArea/name='A')]/(id|...)".
		return "workitem/workItem[modified>" + formattedTimestamp + projectFilter
				+ additionalFieldFilter + "]/" + createFieldSelectorClause(customFields, workItemLinks);
	}

	/**
	 * Creates the field selector clause for the given project name.
	 *
	 * @param customFields   the list of custom fields to retrieve, each with a flag indicating whether the custom
	 *                       field is user-defined (true) or standard (false).
	 * @param workItemLinks  all links between work items which should be fetched from RTC.
	 * @return a string containing the field selector clause for the given work item query and the work items fields.
	 */
	private static String createFieldSelectorClause(PairList<String, Boolean> customFields,
			List<String> workItemLinks) {
		String customFieldSelectors = createCustomFieldSelectors(customFields);
		String workItemLinksFieldFilter = createLinkSelectors(workItemLinks);

		return "(" + FIELD_SELECTOR + customFieldSelectors + workItemLinksFieldFilter + ")";
	}

	private static String createCustomFieldSelectors(PairList<String, Boolean> customFields) {
		// partitioningBy always yields both the true and the false key, so the get calls below
		// never return null, even for an empty list.
		Map<Boolean, List<Pair<String, Boolean>>> customFieldsUserDefined =
				customFields.stream().collect(Collectors.partitioningBy(ImmutablePair::getSecond));

		List<String> standardCustomFields =
				customFieldsUserDefined.get(false).stream().map(ImmutablePair::getFirst).toList();
		List<String> userDefinedCustomFields =
				customFieldsUserDefined.get(true).stream().map(ImmutablePair::getFirst).toList();

		String standardCustomFieldFilter = createFieldSelectorsForStandardCustomFields(standardCustomFields);
		String userDefinedCustomFieldFilter = createFieldSelectorsForUserDefinedCustomFields(userDefinedCustomFields);

		return standardCustomFieldFilter + userDefinedCustomFieldFilter;
	}

	private static String createFieldSelectorsForStandardCustomFields(List<String> customFields) {
		if (customFields.isEmpty()) {
			return "";
		}
		return customFields.stream().collect(Collectors.joining("/*|", "|", "/*"));
	}

	private static String createFieldSelectorsForUserDefinedCustomFields(List<String> customFields) {
		if (customFields.isEmpty()) {
			return "";
		}
		// For the fields X and Y this yields "|allExtensions[displayName='X' or
		// displayName='Y']/(displayName|displayValue)".
		return customFields.stream().collect(Collectors.joining("' or displayName='", "|" +
				"allExtensions[displayName='", "']/(displayName|displayValue)"));
	}

	private static String createLinkSelectors(List<String> links) {
		if (links.isEmpty()) {
			return "";
		}
		// For the link names p and q this yields "|auditableLinks[name='p' or name='q']/(...)",
		// selecting the source and target references of each link.
		return links.stream().collect(Collectors.joining("' or name='", "|auditableLinks[name='",
				"']/(name|sourceRef/referencedItem/itemId|targetRef/(uri|referencedItem/itemId|referenceType/literal))"));
	}
}
