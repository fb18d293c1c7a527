/*
 * Fetches GitHub issues changed since a timestamp through the egit IssueService and turns them
 * into MelnevoIssue items for the synchronizer result. retrieveUpdatedItems asks the server for
 * issues updated since the later of the last scan and the configured change threshold, in any
 * state. It then drops pull requests and anything not updated strictly after that threshold, and
 * converts the rest with convertIssue. Subclasses name the repository owner and repository, and
 * the IssueService is built from whatever gitHubClient holds at call time.
 */
package com.melnevo.index.issues.github;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.MelnevoIssueSynchronizerBase;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.eclipse.egit.github.core.Issue;
import org.eclipse.egit.github.core.User;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.IssueService;

/**
 * Base class for retrieving GitHub issues.
 */
public abstract class GitHubIssueSynchronizerBase extends MelnevoIssueSynchronizerBase {

	/**
	 * Query keys and value passed to IssueService.getIssues: "since" limits results by update
	 * time, and "state" set to "all" returns closed issues as well as open ones.
	 */
	private static final String SINCE_FILTER_NAME = "since";
	private static final String STATE_FILTER_NAME = "state";
	private static final String STATE_ALL_VALUE = "all";

	/**
	 * Not assigned in this class; each retrieveUpdatedItems call wraps its current value in a new
	 * IssueService.
	 */
	protected GitHubClient gitHubClient;

	/**
	 * Registers index types for the seven standard fields: created and updated are dates, labels
	 * is a string list, and the rest are plain strings.
	 */
	protected void determineStandardFieldTypeMappings() {
		addFieldTypeMapping("title", EKeyedObjectType.STRING);
		addFieldTypeMapping("assignee", EKeyedObjectType.STRING);
		addFieldTypeMapping("body", EKeyedObjectType.STRING);
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
		addFieldTypeMapping("state", EKeyedObjectType.STRING);
		addFieldTypeMapping("labels", EKeyedObjectType.STRING_LIST);
	}

	/**
	 * Converts the given UTC timestamp to ISO format, considering the system timezone.
	 */
	protected static String getFormattedLastScanTimestamp(long lastScanTimestamp) {
		// if lastScan<0 (i.e. does not exist), set to 0 (i.e. 01.01.1970)
		lastScanTimestamp = Math.max(lastScanTimestamp, 0);
		// A negative input has already been raised to 0 at this point. With a system zone of
		// UTC+01:00, an input of 0 formats as "1970-01-01T01:00:00+01:00".
		Instant lastScanInstant = Instant.ofEpochMilli(lastScanTimestamp);
		OffsetDateTime lastScanTime = OffsetDateTime.ofInstant(lastScanInstant, ZoneId.systemDefault());
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(lastScanTime);
	}

	/**
	 * Builds the issue without additional fields, so both name and value lists are empty. The
	 * updated time is never lower than lowerBoundary: updatedAt 1000 with a boundary of 5000
	 * stores 5000.
	 */
	private MelnevoIssue convertIssue(Issue issue, long lowerBoundary) {

		// The issue number, not the internal id, becomes the item id and the last segment of the
		// link; number 42 gives getUrl() followed by "/issues/42".
		String issueId = Long.toString(issue.getNumber());

		String issueUrl = getUrl() + "/issues/" + issueId;

		// A missing assignee or author becomes an empty string rather than null.
		String assignee = getLoginName(issue.getAssignee());
		String author = getLoginName(issue.getUser());

		return new MelnevoIssue(new MelnevoIssueId(connectorId, issueId), issue.getTitle(), assignee, author,
				issue.getBody(), issue.getCreatedAt().getTime(),
				Math.max(issue.getUpdatedAt().getTime(), lowerBoundary), issue.getState(), issue.getClosedAt() != null,
				issueUrl, Collections.emptyList(), Collections.emptyList(), null);
	}

	private static String getLoginName(User user) {
		String loginName = "";
		if (user != null) {
			loginName = user.getLogin();
		}
		return loginName;
	}

	/**
	 * Produces only additions and never deletions. startTimestamp sets the lowest updated time
	 * stored on each issue, not which issues are fetched.
	 */
	@Override
	protected IssueTrackerSynchronizerBase.WorkItemUpdateResult retrieveUpdatedItems(long lastScanTimestamp,
			long startTimestamp, long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {

		IssueService issueService = new IssueService(gitHubClient);

		// lastScan 100 and onlyItemsChangedAfter 500 give 500, so the later of the two limits
		// always wins.
		long minimumChangeTimestamp = Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp);

		Map<String, String> filterData = new HashMap<>();
		filterData.put(SINCE_FILTER_NAME, getFormattedLastScanTimestamp(minimumChangeTimestamp));
		// we want to get all events and process them -> including closed ones
		filterData.put(STATE_FILTER_NAME, STATE_ALL_VALUE);

		// An IOException from the request becomes a BugTrackerException that keeps the original
		// message and cause.
		try {
			// Both filters are applied again below: an issue updated exactly at
			// minimumChangeTimestamp fails the strict greater-than test and is dropped.
			List<Issue> issues = issueService.getIssues(getRepositoryUser(), getRepositoryName(), filterData);
			// we filter out pull requests, because we don´t want to store and index them,
			// and issues that were not updated after the minimum change timestamp
			List<MelnevoIssue> melnevoIssues = issues.stream()
					.filter(issue -> issue.getPullRequest() == null
							&& issue.getUpdatedAt().getTime() > minimumChangeTimestamp)
					.map(issue -> convertIssue(issue, startTimestamp)).toList();
			return resultBuilder().addItems(melnevoIssues).build();

		} catch (IOException e) {
			throw new BugTrackerException("Error retrieving issues: " + e.getMessage(), e);
		}
	}

	/** Returns the user of the repository on GitHub. */
	protected abstract String getRepositoryUser();

	/** Returns the name of the given repository on GitHub. */
	protected abstract String getRepositoryName();
}
