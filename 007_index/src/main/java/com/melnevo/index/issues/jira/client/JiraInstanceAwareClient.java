package com.melnevo.index.issues.jira.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.parser.JiraIssueParser;
import com.melnevo.index.issues.jira.synchronization.EJiraInstanceType;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.Nullable;

/**
 * Base class for clients used to query change requests from a Jira Data Center or Jira Cloud instance.
 */
public abstract class JiraInstanceAwareClient extends JiraClient {

	/**
	 * Thread count can be overridden with the system property com.melnevo.jira.threads and
	 * defaults to 2.
	 */
	private static final Integer NUMBER_OF_QUERY_THREADS = Integer.getInteger("com.melnevo.jira.threads", 2);
	/**
	 * Upper bound on how long fetchIssues waits for each batch. Waits are sequential, so the total
	 * wait can be several times this value.
	 */
	private static final Duration THREAD_TIMEOUT = Duration.ofHours(2);

	/**
	 * Largest number of issues fetched in one request by either subclass.
	 */
	protected static final Integer ISSUE_CHUNK_SIZE = 100;
	protected static final List<String> FIELDS_TO_EXPAND = List.of("changelog", "renderedFields");
	private static final Logger LOGGER = LogManager.getLogger();

	/** @see JiraClient#JiraClient(String, String, String, List) */
	protected JiraInstanceAwareClient(String baseUrl, @Nullable String username, String password, List<String> cookies) {
		super(baseUrl, username, password, cookies);
	}

	/**
	 * Fetches all issues from Jira for the given projects and issue types with respect to the specified
	 * {@code fields} and {@code lastScanTimestamp}
	 */
	public PairList<String, String> fetchIssues(
			Set<String> projects,
			long lastScanTimestamp,
			UnmodifiableList<String> fields,
			Set<String> issueTypes
	) throws BugTrackerException, ServiceCallException {
		PairList<String, String> allIssues = new PairList<>();
		// Closing the executor in try-with-resources waits for submitted tasks, including when an
		// early return or exception leaves the block.
		try (ExecutorService executor = WrappedExecutorServiceProducer.newFixedThreadPool(NUMBER_OF_QUERY_THREADS)) {
			List<CompletableFuture<String>> retrievedIssueFutures = createAndStartIssueRetrieverCallables(executor,
					projects, lastScanTimestamp, fields, issueTypes);
			if (retrievedIssueFutures.isEmpty()) {
				LOGGER.info("Nothing to do");
				return PairList.emptyPairList();
			}

			for (CompletableFuture<String> future : retrievedIssueFutures) {
				// Futures are read in creation order, so issues are added in batch order no matter
				// which batch finishes first.
				String issueJsonString = future.get(THREAD_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
				allIssues.addAll(JiraIssueParser.splitJsonToIssues(issueJsonString));
			}
			LOGGER.debug("Fetched {} issue strings in total.", allIssues.size());
		} catch (CompletionException | InterruptedException | ExecutionException | TimeoutException e) {
			// The first failed, timed-out or interrupted batch aborts the whole fetch, and issues
			// already collected are discarded.
			throw new BugTrackerException("Error during issue retrieval", e);
		}
		return LOGGER.traceExit(allIssues);
	}

	protected abstract List<CompletableFuture<String>> createAndStartIssueRetrieverCallables(
			ExecutorService executor,
			Set<String> projects,
			long lastScanTimestamp,
			UnmodifiableList<String> fieldsToFetch,
			Set<String> issueTypes
	) throws ServiceCallException, CompletionException;

	public abstract Map<String, String> getProjectNamesByKey() throws BugTrackerException, ServiceCallException;

	/**
	 * Creates the JQL query string to include all the issues in the specified projects that have one of the
	 * specified {@code issueTypes} and have been "last updated" since {@code lastScanTimestamp}.
	 */
	public static String createIssueQueryString(
			Set<String> projects,
			long lastScanTimestamp,
			Collection<String> issueTypes
	) {
		StringBuilder jqlQuery = new StringBuilder();

		appendProjectQuery(projects, jqlQuery);
		appendIssueTypesQuery(issueTypes, jqlQuery);

		// A timestamp of zero or less means no earlier scan, so no update filter is added and all
		// issues are matched.
		if (lastScanTimestamp > 0) {
			appendAndIfNonEmpty(jqlQuery);
			appendLastScanTimestamp(lastScanTimestamp, jqlQuery);
		}

		return jqlQuery.toString();
	}

	private static void appendProjectQuery(Set<String> projects, StringBuilder jqlQuery) {
		String projectQuery;
		// With no projects given, this condition matches issues in every project, and the query
		// always starts with a parenthesised project clause.
		if (projects.isEmpty()) {
			projectQuery = "project is not empty";
		} else {
			projectQuery = projects.stream().map(project -> "project = '" + escapeJqlString(project) + "'")
					.collect(Collectors.joining(" OR "));
		}
		// The parentheses keep the OR chain from binding with the AND clauses that follow.
		// Example: (project = 'A' OR project = 'B') AND issueType in ('Bug').
		jqlQuery.append('(').append(projectQuery).append(')');
	}

	private static void appendIssueTypesQuery(Collection<String> issueTypes, StringBuilder jqlQuery) {
		if ((issueTypes != null) && !issueTypes.isEmpty()) {
			String issueTypeNameQuery = issueTypes.stream().map(issueType -> "'" + escapeJqlString(issueType) + "'")
					.collect(Collectors.joining(","));
			appendAndIfNonEmpty(jqlQuery);
			jqlQuery.append("issueType in (").append(issueTypeNameQuery).append(")");
		}
	}

	/** Escapes backslashes and single quotes so the value stays inside a single-quoted JQL string. */
	private static String escapeJqlString(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private static void appendLastScanTimestamp(long lastScanTimestamp, StringBuilder jqlQuery) {
		// only the date part of the last scan timestamp is used in the query
		String formattedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(lastScanTimestamp));
		jqlQuery.append("updated >= ");
		jqlQuery.append(formattedDate);
	}

	private static void appendAndIfNonEmpty(StringBuilder jqlQuery) {
		// Because the project clause is always present, AND is always added in practice.
		if (!jqlQuery.isEmpty()) {
			jqlQuery.append(" AND ");
		}
	}

	@Override
	public JiraInstanceAwareClient toInstanceAwareClient(EJiraInstanceType jiraInstanceType) {
		throw new IllegalStateException("Conversion into an instance-aware client is not possible from a client "
				+ "that's already instance-aware.");
	}

}
