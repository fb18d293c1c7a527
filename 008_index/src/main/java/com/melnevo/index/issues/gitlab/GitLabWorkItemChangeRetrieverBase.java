/*
 * Loads the issues of one GitLab project that changed since the last scan and emits several
 * snapshots per issue: one at creation, one after each state-change event and one in its current
 * form. init must run first; it builds the client and base URL from the configured connection and
 * checks that the project set holds exactly one entry. retrieveUpdatedItems streams issues from
 * the client, expands them into snapshots and trims those that fall before the history start. It
 * maps the rest through the subclass's createIssue and finally adds the deletions reported by
 * cleanup. createMelnevoIssue and getAdditionalFields give subclasses the shared mapping from
 * GitLab fields to MelnevoIssue.
 */
package com.melnevo.index.issues.gitlab;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.utils.MarkdownUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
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
 * Base class for {@link MelnevoIssue} retrieval from GitLab.
 */
public abstract class GitLabWorkItemChangeRetrieverBase<T extends MelnevoIssue>
		extends WorkItemChangeRetrieverBase<T> {

	/** The name of the labels parameter field. */
	public static final String LABELS_PARAMETER = "labels";

	/** Internal parameter used for unit tests to run the cleanup regardless of the last import date. */
	@TestOnly
	public static final String CLEANUP_ALWAYS_ENABLED_PARAMETER = "cleanup-always-enabled";

	/** Labels used to filter the imported issues. */
	@StepParameter(value = LABELS_PARAMETER, optional = true)
	private Set<String> labels = new HashSet<>();

	/**
	 * Internal parameter used for unit tests to run the cleanup regardless of the
	 * last import date.
	 */
	@StepParameter(value = CLEANUP_ALWAYS_ENABLED_PARAMETER, optional = true)
	private boolean cleanupAlwaysEnabled = false;

	/**
	 * Default cleanup schedule, used unless the cleanup-always-enabled parameter is set.
	 */
	@StepParameterObject
	private final OnceEveryDayCleanupStrategy cleanupStrategy = new OnceEveryDayCleanupStrategy();

	/**
	 * Both this field and baseUrl are set by init and are null before it runs.
	 */
	private GitLabIssueClient client;
	private URI baseUrl;

	@Override
	protected void init() throws BugTrackerException {
		client = new GitLabIssueClient(getUrl(), getPassword(), LogManager.getLogger(getClass()));
		// The trailing slash matters for resolve in createMelnevoIssue. For a base ending in
		// /gitlab/, the project path resolves to /gitlab/-/project/7/; without the slash, resolve
		// would replace the gitlab segment and yield /-/project/7/.
		baseUrl = URI.create(StringUtils.ensureEndsWith(getUrl(), "/"));
		// Both retrieval and cleanup later take the only element of projects, so more or fewer
		// entries are rejected here.
		Preconditions.checkState(projects.size() == 1, "Expected exactly one project, but got %s: %s", projects.size(), projects);
	}

	@Override
	protected WorkItemUpdateResult<T> retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp,
			long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {
		WorkItemUpdateResult.Builder<T> resultBuilder = resultBuilder();

		// The server query uses the later of the two timestamps, while the snapshots of each
		// fetched issue are filtered against lastScan alone.
		Instant updateAfter = Instant.ofEpochMilli(Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp));
		Instant lastScan = Instant.ofEpochMilli(lastScanTimestamp);
		Instant historyStart = Instant.ofEpochMilli(startTimestamp);
		try {
			// Each issue triggers one more request for its state-change events, sent while the
			// stream is consumed. Client failures become BugTrackerException, storage and runtime
			// errors pass unchanged, and any other checked exception is unexpected.
			IStreamWithException.of(Iterables.getOnlyElement(projects)).withException(Exception.class)
					.flatMap(project -> client.getIssues(project, labels, updateAfter))
					.flatMap(gitlabIssue -> getHistoryEntries(gitlabIssue, lastScan, historyStart))
					.map(issue -> createIssue(issue, startTimestamp)).forEach(resultBuilder::addItem);
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Failed to load issues", e);
		} catch (StorageException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError("Unexpected Exception", e);
		}

		// Cleanup runs only after all items are collected, and the ids it returns are added as
		// deletions to the same result.
		return resultBuilder.addDeletions(performCleanupIfNecessary()).build();
	}

	private IStreamWithException<GitLabIssue, ServiceCallException> getHistoryEntries(GitLabIssue gitlabIssue,
			Instant lastScan, Instant historyStart) throws ServiceCallException {
		// Snapshots are ordered creation, state changes, then current. Only those updated strictly
		// after lastScan survive, and distinctBy keeps a single snapshot per updatedAt value.
		return IStreamWithException
				.concat(withStateChanges(gitlabIssue), atCurrentState(gitlabIssue))
				.filter(issue -> issue.updatedAt().isAfter(lastScan)).distinctBy(GitLabIssue::updatedAt)
				.collect(toHistoryStream(historyStart));
	}

	/**
	 * Splits snapshots at historyStart: of those before it, only the latest is kept, while every
	 * snapshot at or after it is kept in order. Example with historyStart 100 and snapshots at 50,
	 * 80 and 120: the result is 80 then 120, and createMelnevoIssue later raises the 80 to 100.
	 */
	private static Collector<GitLabIssue, ?, IStreamWithException<GitLabIssue, ServiceCallException>> toHistoryStream(
			Instant historyStart) {
		Predicate<GitLabIssue> isBeforeHistoryStart = issue -> issue.updatedAt().isBefore(historyStart);
		return Collectors.teeing(
				Collectors.filtering(isBeforeHistoryStart,
						Collectors.maxBy(Comparator.comparing(GitLabIssue::updatedAt))),
				Collectors.filtering(isBeforeHistoryStart.negate(), Collectors.toList()),
				(min, list) -> IStreamWithException.wrap(Stream.concat(min.stream(), list.stream()))
						.withException(ServiceCallException.class));
	}

	private IStreamWithException<GitLabIssue, ServiceCallException> withStateChanges(GitLabIssue gitlabIssue) {
		return IStreamWithException
				.concat(atInitialState(gitlabIssue), atIntermediateStates(gitlabIssue));
	}

	/**
	 * The creation snapshot is derived from the issue itself, without a request.
	 */
	private static IStreamWithException<GitLabIssue, ServiceCallException> atInitialState(GitLabIssue gitlabIssue) {
		return IStreamWithException.of(gitlabIssue.atCreation()).withException(ServiceCallException.class);
	}

	/**
	 * Each state-change event is applied to the issue to produce the snapshot as it stood after
	 * that change.
	 */
	private IStreamWithException<GitLabIssue, ServiceCallException> atIntermediateStates(GitLabIssue gitlabIssue) {
		// note: the per-issue REST requests will be sent in a streaming fashion
		return client.getStateChangeEvents(gitlabIssue).map(gitlabIssue::withStateChange);
	}

	private static IStreamWithException<GitLabIssue, ServiceCallException> atCurrentState(GitLabIssue gitlabIssue) {
		return IStreamWithException.of(gitlabIssue).withException(ServiceCallException.class);
	}

	/** Creates a {@link MelnevoIssue} from the given {@link GitLabIssue}. */
	protected abstract T createIssue(GitLabIssue gitlabIssue, long startTimestamp);

	/**
	 * Picks the strategy handed to the cleaner: the daily one by default, the other one when
	 * cleanupAlwaysEnabled is set.
	 */
	private Map<MelnevoIssueId, Long> performCleanupIfNecessary() throws StorageException, BugTrackerException {
		try {
			WorkItemCleaner<T> workItemCleaner;
			if (cleanupAlwaysEnabled) {
				workItemCleaner = new WorkItemCleaner<>(getStrategy(), new AlwaysEnabledCleanupStrategy());
			} else {
				workItemCleaner = new WorkItemCleaner<>(getStrategy(), cleanupStrategy);
			}

			// The full id list is passed as a lambda, so the project's issue ids are only
			// requested if the cleaner calls it. A client failure there surfaces as the
			// ServiceCallException caught below.
			return workItemCleaner.performCleanupIfNecessary(getCurrentImportStart(),
					() -> client.retrieveAllIssueIds(Iterables.getOnlyElement(projects)));
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Failed to perform issue index cleanup. Failed to load issues.", e);
		}
	}

	/**
	 * Creates a {@link MelnevoIssue} from the given {@link GitLabIssue} data.
	 */
	protected final MelnevoIssue createMelnevoIssue(GitLabIssue gitlabIssue, long startTimestamp) {
		// The LinkedHashMap keeps insertion order, so names and values line up index by index in
		// the two parallel lists; the key types are dropped.
		Map<String, Pair<EKeyedObjectType, String>> additionalFields = getAdditionalFields(gitlabIssue);
		List<String> additionalFieldNames = new ArrayList<>(additionalFields.size());
		List<String> additionalFieldValues = new ArrayList<>(additionalFields.size());
		for (Map.Entry<String, Pair<EKeyedObjectType, String>> additionalFieldEntry : additionalFields.entrySet()) {
			additionalFieldNames.add(additionalFieldEntry.getKey());
			additionalFieldValues.add(additionalFieldEntry.getValue().getSecond());
		}
		// The project URL is passed to the Markdown translation together with the description.
		URI projectUrl = baseUrl.resolve("-/project/" + gitlabIssue.projectId() + "/");
		// Only the first assignee is kept, and null is used when there is none. The updated time
		// is raised to at least startTimestamp, and the item counts as closed only in the CLOSED
		// state.
		return new MelnevoIssue(new MelnevoIssueId(getConnectorId(), String.valueOf(gitlabIssue.issueId())),
				gitlabIssue.title(), gitlabIssue.assignees().stream().map(GitLabUser::username).findFirst()
				.orElse(null), gitlabIssue.author().username(),
				MarkdownUtils.translateMarkdownToHtml(gitlabIssue.description(), projectUrl),
				gitlabIssue.createdAt().toEpochMilli(),
				Math.max(gitlabIssue.updatedAt().toEpochMilli(), startTimestamp),
				gitlabIssue.state().getHumanReadable(), gitlabIssue.state() == EGitLabIssueState.CLOSED,
				gitlabIssue.webUrl().toString(), additionalFieldNames, additionalFieldValues, null);
	}

	/**
	 * Type is always present; Labels, Closed At and Closed By appear only when GitLab supplies
	 * them.
	 */
	private static Map<String, Pair<EKeyedObjectType, String>> getAdditionalFields(
			GitLabIssue gitlabIssue) {
		Map<String, Pair<EKeyedObjectType, String>> result = new LinkedHashMap<>();
		result.put("Type", new Pair<>(EKeyedObjectType.STRING, gitlabIssue.issueType().getHumanReadable()));
		if (!gitlabIssue.labels().isEmpty()) {
			// Labels are sorted before joining, so [ui, bug] is stored as "bug, ui".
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
