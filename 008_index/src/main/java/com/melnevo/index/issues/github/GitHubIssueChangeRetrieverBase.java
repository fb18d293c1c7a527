/*
 * Turns the GitHub issues of one repository that changed since a cutoff into MelnevoIssue items
 * for the shared work-item change retriever. retrieveUpdatedItems takes the later of the last scan
 * and the caller's change cutoff and formats it as an ISO offset timestamp. It then asks
 * gitHubClient for issues updated after that time, converts each one with convertIssue and adds it
 * to the result builder. Subclasses supply the repository identifier and must set gitHubClient
 * before a scan runs. getStrategy hands the step-parameter strategy object to the base class.
 */
package com.melnevo.index.issues.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.authenticate.github.dto.GitHubUser;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IWorkItemChangeRetrieverStrategy;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.github.client.GitHubIssueClient;
import com.melnevo.index.issues.github.client.model.GitHubIssue;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Base class for retrieving issue changes via the GitHub API.
 */
public abstract class GitHubIssueChangeRetrieverBase extends WorkItemChangeRetrieverBase<MelnevoIssue> {

	@StepParameterObject
	private final IWorkItemChangeRetrieverStrategy.Issues changeRetrieverStrategy = new IWorkItemChangeRetrieverStrategy.Issues();

	/** The client for API interaction. */
	protected GitHubIssueClient gitHubClient;

	@Override
	protected IWorkItemChangeRetrieverStrategy<MelnevoIssue> getStrategy() {
		return changeRetrieverStrategy;
	}

	/**
	 * Registers the stored key type for each standard issue field: the four text fields as strings
	 * and the two timestamps as dates.
	 */
	protected void determineStandardFieldTypeMappings() {
		addFieldTypeMapping("title", EKeyedObjectType.STRING);
		addFieldTypeMapping("assignee", EKeyedObjectType.STRING);
		addFieldTypeMapping("body", EKeyedObjectType.STRING);
		addFieldTypeMapping("created_at", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated_at", EKeyedObjectType.DATE);
		addFieldTypeMapping("state", EKeyedObjectType.STRING);
	}

	private static String getFormattedLastScanTimestamp(long lastScanTimestamp) {
		// Negative values are clamped to zero first, so a missing scan time and a negative one
		// both take the fallback below.
		lastScanTimestamp = Math.max(lastScanTimestamp, 0);
		if (lastScanTimestamp == 0) {
			// if no scan or an invalid negative timestamp exists, initialize lastScan with
			// one day interval.
			lastScanTimestamp = Duration.ofDays(1).toMillis();
		}
		// Worked example: an input of 0 becomes 86,400,000 ms, one day after the epoch, and is
		// printed with the offset of the JVM's default zone.
		Instant lastScanInstant = Instant.ofEpochMilli(lastScanTimestamp);
		OffsetDateTime lastScanTime = OffsetDateTime.ofInstant(lastScanInstant, ZoneId.systemDefault());
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(lastScanTime);
	}

	/**
	 * The issue number becomes the item id and is appended to the connector URL to build the link.
	 * The updated time is raised to at least lowerBoundary, so an updatedAt of 1,000 ms with a
	 * boundary of 5,000 ms is recorded as 5,000. The issue counts as closed whenever closedAt is
	 * present, whatever its state text says.
	 */
	private MelnevoIssue convertIssue(GitHubIssue issue, long lowerBoundary) {
		String issueId = Long.toString(issue.number());
		String issueUrl = getUrl() + "/issues/" + issueId;

		String assignee = getLoginName(issue.assignee());
		String author = getLoginName(issue.user());

		return new MelnevoIssue(new MelnevoIssueId(connectorId, issueId), issue.title(), assignee, author,
				issue.body(), parseTimestamp(issue.createdAt()), Math.max(parseTimestamp(issue.updatedAt()), lowerBoundary),
				issue.state(), issue.closedAt() != null, issueUrl, Collections.emptyList(), Collections.emptyList(), null);
	}

	/**
	 * Expects an ISO-8601 instant in UTC form. Any other text throws DateTimeParseException, a
	 * RuntimeException that retrieveUpdatedItems rethrows unchanged.
	 */
	private static Long parseTimestamp(String timestamp) {
		return Instant.parse(timestamp).toEpochMilli();
	}

	/**
	 * A missing user yields an empty string, so an unassigned issue gets an empty assignee rather
	 * than null.
	 */
	private static String getLoginName(@Nullable GitHubUser user) {
		if (user == null) {
			return "";
		}
		return user.getLogin();
	}

	@Override
	protected WorkItemUpdateResult<MelnevoIssue> retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp,
			long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {
		WorkItemUpdateResult.Builder<MelnevoIssue> resultBuilder = resultBuilder();

		// The later cutoff wins: with a last scan at 10,000 ms and a caller cutoff of 20,000 ms,
		// only issues updated after 20,000 ms are requested.
		long minimumChangeTimestamp = Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp);
		String updatedAfter = getFormattedLastScanTimestamp(minimumChangeTimestamp);
		try {
			// withException(Exception.class) widens the stream's checked type, so the catch blocks
			// below sort the failures. Client errors become BugTrackerException, storage and
			// runtime errors pass through unchanged, and any other checked exception is treated as
			// impossible.
			IStreamWithException.of(List.of(getRepositoryIdentifier())).withException(Exception.class)
					.flatMap(repositoryIdentifier -> gitHubClient.getIssues(getRepositoryIdentifier(), updatedAfter))
					.map(issue -> convertIssue(issue, startTimestamp)).forEach(resultBuilder::addItem);
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Error retrieving issues: " + e.getMessage(), e);
		} catch (StorageException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError("Unexpected Exception", e);
		}

		return resultBuilder.build();
	}

	/** Returns the owner and name which identify the repository. */
	protected abstract PlatformRepositoryIdentifier getRepositoryIdentifier();

}
