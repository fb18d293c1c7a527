/*
 * Looks up Melnevo issues in project indexes. The child lookup builds an issue query on parent and
 * connector ids, runs it against the issue history index at the current time, and repeats it on
 * each new level of children when recursive. The two single-issue lookups gather candidate issues
 * for an id and pass them to one shared check that returns empty for none, the issue for one, and
 * throws an HTTP 409 error for several. The first/last commit lookup checks that the issue exists
 * before asking the commit mapping index.
 */
package com.melnevo.index.utils;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.user.User;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.repository.FirstLastCommit;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Various helpers to make working with Melnevo issues more convenient, such as issue hierarchies.
 */
public class IssueUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Determines all children of the given issue recursively. */
	public static List<MelnevoIssueId> determineChildIssues(MelnevoIssueId issueId,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		// Defaults to recursive, so grandchildren and deeper descendants are included.
		return determineChildIssues(issueId, projectStorageSystem, globalStorageSystem, true);
	}

	/** Determines all children of the given issue. */
	public static List<MelnevoIssueId> determineChildIssues(MelnevoIssueId issueId,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, boolean recursive)
			throws StorageException {
		// Wraps the single id so the list-based overload can run one query for a whole level of
		// the hierarchy.
		return determineChildIssues(Collections.singletonList(issueId), projectStorageSystem, globalStorageSystem,
				recursive);
	}

	/** Determines all children of the given issues. */
	public static List<MelnevoIssueId> determineChildIssues(List<MelnevoIssueId> parentIssueIds,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, boolean recursive)
			throws StorageException {
		List<MelnevoIssueId> childrenIssueIds;
		try {
			IssueHistoryIndex issueHistoryIndex = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
			// The query context needs a user; an instance with empty fields is passed here.
			User user = new User("", "", "", "", "");

			// Duplicates are removed so each id appears once in the query list.
			List<String> stringIds = parentIssueIds.stream().map(MelnevoIssueId::getExternalId).distinct().toList();
			List<String> connectorIdStrings = parentIssueIds.stream().map(MelnevoIssueId::getConnectorId).distinct().toList();
			String formattedIds = String.join(",", CollectionUtils.map(stringIds, id -> "'" + id + "'"));
			String connectorIds =
					String.join(",", CollectionUtils.map(connectorIdStrings, connectorId -> "'" + connectorId + "'"));

			// External ids and connector ids are matched as two independent lists, so any listed
			// parent id combined with any listed connector passes; for ids A-1 and A-2 on
			// connector c1 the query is: parent in ['A-1','A-2'] and connector in ['c1'].
			String query = String.format("%s in [%s] and connector in [%s]", "parent", formattedIds, connectorIds);
			LOGGER.info(() -> "Running query: \"" + query + "\"");

			// Runs the query against the issue history index as of the current time.
			childrenIssueIds = QueryableEntityUtils.runIssueQuery(issueHistoryIndex, query,
					QueryableEntityUtils.QueryContext.ofTimestamp(projectStorageSystem, globalStorageSystem, user,
							StoredQueryIndex.EStoredQueryType.ISSUE, System.currentTimeMillis()));

			LOGGER.info(() -> "Query finished, result: " + String.join(", ",
					CollectionUtils.map(childrenIssueIds, MelnevoIssueId::getExternalId)));
		} catch (QueryParsingException | QueryCompilationException e) {
			// A query that fails to parse or compile surfaces as an HTTP 500 to the caller.
			throw new InternalServerErrorException("Failed fetching issue hierarchy.", e);
		}

		// Each recursion level issues one query for all children found so far and stops at the
		// first level that yields no children; the result lists direct children first, then deeper
		// descendants in level order.
		if (recursive && !childrenIssueIds.isEmpty()) {
			List<MelnevoIssueId> children = new ArrayList<>();
			children.addAll(childrenIssueIds);
			children.addAll(
					determineChildIssues(childrenIssueIds, projectStorageSystem, globalStorageSystem, recursive));
			return children;
		}
		return childrenIssueIds;
	}

	/** Find a unique issue for a given external ID. */
	public static <T> Optional<MelnevoIssue> getSingleIssueForId(IssueIndexBase<MelnevoIssue> index,
			String internalOrExternalId, boolean internalIdExpected)
			throws StorageException, WebApplicationException {
		// The boolean tells the index whether the given string is expected to be an internal id
		// rather than an external one.
		List<MelnevoIssue> issues =
				index.getIssuesForInternalOrExternalId(internalOrExternalId, internalIdExpected);
		return getSingleIssueOrThrowException(internalOrExternalId, issues);
	}

	/** Find a unique issue for a given external ID from the given history index. */
	public static <T extends MelnevoIssue> Optional<MelnevoIssue> getSingleIssueHistoryForId(
			KeyedObjectIndexBase<T> historyIndex, IssueIndexBase<T> issueIndex, String internalOrExternalId,
			boolean internalIdExpected)
			throws StorageException, WebApplicationException {

		// Each possible id is resolved by its internal id in the history index; ids with no stored
		// issue are skipped rather than failing.
		List<MelnevoIssueId> possibleIds = issueIndex.getPossibleIds(internalOrExternalId, internalIdExpected);
		List<MelnevoIssue> issues = new ArrayList<>(possibleIds.size());
		for (MelnevoIssueId possibleId : possibleIds) {
			T issue = historyIndex.getById(possibleId.getInternalId());
			if (issue != null) {
				issues.add(issue);
			}
		}
		return getSingleIssueOrThrowException(internalOrExternalId, issues);
	}

	/**
	 * Zero matches gives an empty Optional, exactly one gives that issue, and two or more throw a
	 * conflict error instead of picking one.
	 */
	private static <T extends MelnevoIssue> Optional<MelnevoIssue> getSingleIssueOrThrowException(
			String internalOrExternalId, List<MelnevoIssue> issues) {
		if (issues.isEmpty()) {
			return Optional.empty();
		} else if (issues.size() > 1) {
			throw multipleIssuesForExternalIdException(internalOrExternalId, issues);
		} else {
			return Optional.of(issues.get(0));
		}
	}

	/**
	 * The message lists the connector id of each found issue, e.g. "(c1, c2) with ID 'X-5'", and
	 * the response status is 409 CONFLICT.
	 */
	private static WebApplicationException multipleIssuesForExternalIdException(String externalId,
			Iterable<? extends MelnevoIssue> foundIssues) {
		return new WebApplicationException(
				String.format("There exist multiple issues from different connectors (%s) with ID '%s'",
						StreamSupport.stream(foundIssues.spliterator(), false).map(MelnevoIssue::getId)
								.map(MelnevoIssueId::getConnectorId).collect(Collectors.joining(", ")),
						externalId), Response.Status.CONFLICT);
	}

	/** Determines the first and last commit of an issue. If the issue is not found, a {@link NotFoundException} is thrown. */
	public static Optional<FirstLastCommit> determineFirstAndLastCommitForIssue(MelnevoIssueId issueId, CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
		// The issue index is consulted first so an unknown issue yields an HTTP 404 rather than
		// whatever the mapping index would return for it.
		IssueIndex issueIndex = projectStorageSystem.openProjectIndex(IssueIndex.class, null);
		MelnevoIssue issue = issueIndex.getIssue(issueId);
		if (issue == null) {
			throw new NotFoundException("No such issue: " + issueId);
		}
		RepositoryCommitIssueMappingIndex commitMappingIndex = projectStorageSystem.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		return commitMappingIndex.getFirstAndLastCommitForIssue(issueId);
	}

}
