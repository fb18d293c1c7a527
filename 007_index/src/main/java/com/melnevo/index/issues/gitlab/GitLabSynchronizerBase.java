/*
 * Imports GitLab issues of a single project, including past state changes, as history snapshots,
 * and removes deleted items through a work item cleaner. init must run first, because it creates
 * the client and base URL that retrieval and conversion use, and it requires exactly one project.
 * retrieveUpdatedItems streams issues updated after a threshold and expands each into snapshots at
 * creation, after every state change and at its current state. These snapshots are filtered and
 * condensed by getHistoryEntries, converted by the subclass's createIssue and added to the result
 * together with any cleanup deletions. Subclasses supply the issue type and the two indices.
 */
package com.melnevo.index.issues.gitlab;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.utils.MarkdownUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.AlwaysEnabledCleanupStrategy;
import com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy;
import com.melnevo.index.issues.cleanup.WorkItemCleaner;
import com.melnevo.index.issues.gitlab.client.GitLabIssueClient;
import com.melnevo.index.issues.gitlab.client.model.EGitLabIssueState;
import com.melnevo.index.issues.gitlab.client.model.GitLabIssue;
import com.melnevo.index.issues.gitlab.client.model.GitLabUser;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * The analysis step responsible for querying and adding Gitlab issues to the index.
 */
public abstract class GitLabSynchronizerBase<T extends MelnevoIssue> extends IssueTrackerSynchronizerBase<T> {

	/**
	 * Shared with GitLabIssueConnectorDescriptor, which sets the parameter under this name.
	 */
	public static final String LABELS_PARAMETER = "labels";

	/** Only for automated tests */
	@TestOnly
	public static final String CLEANUP_ALWAYS_ENABLED_PARAMETER = "cleanup-always-enabled";

	/**
	 * Passed unchanged to every client.getIssues call; the empty default sends no label filter
	 * values.
	 */
	@StepParameter(value = LABELS_PARAMETER, optional = true)
	private Set<String> labels = new HashSet<>();

	/** Only for use in automated tests */
	@StepParameter(value = CLEANUP_ALWAYS_ENABLED_PARAMETER, optional = true)
	private boolean cleanupAlwaysEnabled = false;

	/**
	 * Cleanup strategy used unless cleanupAlwaysEnabled is set.
	 */
	@StepParameterObject
	private final OnceEveryDayCleanupStrategy cleanupStrategy = new OnceEveryDayCleanupStrategy();

	private GitLabIssueClient client;

	/**
	 * Always ends in "/", so resolve appends to the path. A URL ending in "/gitlab" without the
	 * slash would have its "gitlab" segment replaced by "-/project/…".
	 */
	private URI baseUrl;

	@Override
	protected void init() throws BugTrackerException {
		client = new GitLabIssueClient(getUrl(), getPassword(), LogManager.getLogger(getClass()));
		baseUrl = URI.create(StringUtils.ensureEndsWith(getUrl(), "/"));
		// Iterables.getOnlyElement(projects) is used later for both retrieval and cleanup, so this
		// check guards both. It throws IllegalStateException and names the count and the projects.
		Preconditions.checkState(projects.size() == 1, "Expected exactly one project, but got %s: %s", projects.size(),
				projects);
	}

	@Override
	protected WorkItemUpdateResult retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp,
			long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {
		var resultBuilder = this.<T>resultBuilder();

		// The server query uses the later of the two limits, but snapshots are filtered by
		// lastScan alone. With lastScan 1000 and onlyItemsChangedAfter 4000, issues updated after
		// 4000 are fetched, and their snapshots after 1000 are kept.
		var updateAfter = Instant.ofEpochMilli(Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp));
		var lastScan = Instant.ofEpochMilli(lastScanTimestamp);
		var historyStart = Instant.ofEpochMilli(startTimestamp);

		try {
			// Starts from the one project and flattens it into its issues, then each issue into
			// its history snapshots. Each snapshot is converted and added to the builder in stream
			// order.
			IStreamWithException.of(Exception.class, Iterables.getOnlyElement(projects))
					.flatMap(project -> client.getIssues(project, labels, updateAfter))
					.flatMap(gitlabIssue -> getHistoryEntries(gitlabIssue, lastScan, historyStart))
					.map(issue -> createIssue(issue, startTimestamp)).forEach(resultBuilder::addItem);
		} catch (ServiceCallException e) {
			// StorageException and runtime exceptions pass through unchanged, while service
			// failures are wrapped as BugTrackerException.
			throw new BugTrackerException("Failed to load issues", e);
		} catch (StorageException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			// GitLab analysis step must not throw other checked exceptions
			throw new AssertionError("Unexpected Exception", e);
		}

		// Cleanup runs only after the import stream has finished without error, and its deletions
		// go into the same result.
		return resultBuilder.addDeletions(performCleanupIfNecessary()).build();
	}

	/**
	 * Concatenates the creation snapshot, one snapshot per state change and the current state. It
	 * keeps only snapshots updated after lastScan, keeps one snapshot per updatedAt value, and
	 * then condenses those before historyStart.
	 */
	private IStreamWithException<GitLabIssue, ServiceCallException> getHistoryEntries(GitLabIssue gitlabIssue,
			Instant lastScan, Instant historyStart) throws ServiceCallException {
		return IStreamWithException.concat(withStateChanges(gitlabIssue), atCurrentState(gitlabIssue))
				.filter(issue -> issue.updatedAt().isAfter(lastScan)).distinctBy(GitLabIssue::updatedAt)
				.collect(toHistoryStream(historyStart));
	}

	/**
	 * Snapshots updated strictly before historyStart are reduced to the latest one, and the rest
	 * stay in order after it. With snapshots at 20 and 25: historyStart 22 gives 20 then 25;
	 * historyStart 30 gives only 25; historyStart 10 gives 20 and 25 from the list.
	 */
	private static Collector<GitLabIssue, ?, IStreamWithException<GitLabIssue, ServiceCallException>> toHistoryStream(
			Instant historyStart) {
		Predicate<GitLabIssue> isBeforeHistoryStart = issue -> issue.updatedAt().isBefore(historyStart);
		return Collectors.teeing(
				Collectors.filtering(isBeforeHistoryStart, Collectors.maxBy(Comparator.comparing(GitLabIssue::updatedAt))),
				Collectors.filtering(Predicate.not(isBeforeHistoryStart), Collectors.toList()),
				(min, list) -> IStreamWithException.wrap(Stream.concat(min.stream(), list.stream()),
						ServiceCallException.class));
	}

	private IStreamWithException<GitLabIssue, ServiceCallException> withStateChanges(GitLabIssue gitlabIssue) {
		// The creation snapshot comes before the state-change snapshots.
		return IStreamWithException.concat(atInitialState(gitlabIssue), atIntermediateStates(gitlabIssue));
	}

	private static IStreamWithException<GitLabIssue, ServiceCallException> atInitialState(GitLabIssue gitlabIssue) {
		return IStreamWithException.wrap(Stream.of(gitlabIssue.atCreation()), ServiceCallException.class);
	}

	private IStreamWithException<GitLabIssue, ServiceCallException> atIntermediateStates(GitLabIssue gitlabIssue) {
		// Fetches the issue's state change events from GitLab and maps each one through
		// withStateChange on the same issue.
		return client.getStateChangeEvents(gitlabIssue).map(gitlabIssue::withStateChange);
	}

	private static IStreamWithException<GitLabIssue, ServiceCallException> atCurrentState(GitLabIssue gitlabIssue) {
		// The issue as fetched, as a one-element stream that fits the concatenation in
		// getHistoryEntries.
		return IStreamWithException.of(ServiceCallException.class, gitlabIssue);
	}

	/** Converts an issue from the bug tracker into the Melnevo format. */
	protected abstract T createIssue(GitLabIssue gitlabIssue, long startTimestamp);

	private Map<MelnevoIssueId, Long> performCleanupIfNecessary() throws StorageException, BugTrackerException {
		try {
			WorkItemCleaner<T> workItemCleaner;
			// The always-enabled strategy replaces the configured once-a-day strategy when the
			// test parameter is set.
			if (cleanupAlwaysEnabled) {
				workItemCleaner = new WorkItemCleaner<>(getWorkItemIndex(), getIssueHistoryIndex(), getConnectorId(),
						new AlwaysEnabledCleanupStrategy());
			} else {
				workItemCleaner = new WorkItemCleaner<>(getWorkItemIndex(), getIssueHistoryIndex(), getConnectorId(),
						cleanupStrategy);
			}

			// The id query is passed as a supplier, so it runs when the cleaner calls it, not
			// here. Its ServiceCallException becomes a BugTrackerException.
			return workItemCleaner.performCleanupIfNecessary(getCurrentImportStart(),
					() -> client.retrieveAllIssueIds(Iterables.getOnlyElement(projects)));
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Failed to perform issue index cleanup. Failed to load issues.", e);
		}
	}

	/** Converts a raw gitlab issue to the melnevo format. */
	protected final MelnevoIssue createMelnevoIssue(GitLabIssue gitlabIssue, long startTimestamp) {
		// The LinkedHashMap keeps insertion order, so the names and values lists stay
		// index-aligned. The EKeyedObjectType in each pair is not carried over.
		Map<String, Pair<EKeyedObjectType, String>> additionalFields = getAdditionalFields(gitlabIssue);

		List<String> additionalFieldNames = new ArrayList<>(additionalFields.size());
		List<String> additionalFieldValues = new ArrayList<>(additionalFields.size());
		for (var additionalFieldEntry : additionalFields.entrySet()) {
			additionalFieldNames.add(additionalFieldEntry.getKey());
			additionalFieldValues.add(additionalFieldEntry.getValue().getSecond());
		}

		// Base for relative links in the description: project 7 resolves to the base URL plus
		// "-/project/7/".
		URI projectUrl = baseUrl.resolve("-/project/" + gitlabIssue.projectId() + "/");

		// Only the first assignee is kept (null if none). The updated time is raised to at least
		// startTimestamp, and the closed flag is true only for the CLOSED state.
		return new MelnevoIssue(new MelnevoIssueId(getConnectorId(), String.valueOf(gitlabIssue.issueId())),
				gitlabIssue.title(),
				gitlabIssue.assignees().stream().map(GitLabUser::username).findFirst().orElse(null),
				gitlabIssue.author().username(),
				MarkdownUtils.translateMarkdownToHtml(gitlabIssue.description(), projectUrl),
				gitlabIssue.createdAt().toEpochMilli(), Math.max(gitlabIssue.updatedAt().toEpochMilli(), startTimestamp),
				gitlabIssue.state().getHumanReadable(), gitlabIssue.state() == EGitLabIssueState.CLOSED,
				gitlabIssue.webUrl().toString(), additionalFieldNames, additionalFieldValues, null);
	}

	/**
	 * "Type" is always present. "Labels", "Closed At" and "Closed By" are added only when they
	 * have values, and labels are sorted and joined, so ["ui", "bug"] becomes "bug, ui".
	 */
	private static Map<String, Pair<EKeyedObjectType, String>> getAdditionalFields(GitLabIssue gitlabIssue) {
		Map<String, Pair<EKeyedObjectType, String>> result = new LinkedHashMap<>();
		result.put("Type", new Pair<>(EKeyedObjectType.STRING, gitlabIssue.issueType().getHumanReadable()));
		if (!gitlabIssue.labels().isEmpty()) {
			result.put("Labels", new Pair<>(EKeyedObjectType.STRING_LIST,
					gitlabIssue.labels().stream().sorted().collect(Collectors.joining(", "))));
		}
		if (gitlabIssue.closedAt() != null) {
			result.put("Closed At", new Pair<>(EKeyedObjectType.STRING, gitlabIssue.closedAt().toString()));
		}
		if (gitlabIssue.closedBy() != null) {
			result.put("Closed By", new Pair<>(EKeyedObjectType.STRING, gitlabIssue.closedBy().name()));
		}
		return result;
	}
}
