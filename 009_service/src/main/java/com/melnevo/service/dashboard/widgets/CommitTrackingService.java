/*
 * Serves the commit chart: it groups the commits of a time range by author and reports the
 * earliest and latest commit time among the authors it keeps. A request runs through a fixed
 * pipeline. The first-parent history of the range is read from the commit index, and the matching
 * repository log entries are resolved to users through one shared alias lookup. Entries whose
 * commits touch none of the architecture-free source paths are dropped, and the rest are bucketed
 * by author. Authors below the minimum commit count are removed, and the remaining ones become
 * AuthorCommits sorted by the requested order.
 */
package com.melnevo.service.dashboard.widgets;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.TimeRange;
import com.melnevo.service.base.TimeRangeResourceServiceBase;
import com.melnevo.service.base.TimeRangeResourceServiceQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.user.UserResolveUtils;
import com.melnevo.service.user.UserResolvedRepositoryLogEntry;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for the Commit Tracking widget.
 */
@Path("api/projects/{project}/commit-chart")
public class CommitTrackingService extends TimeRangeResourceServiceBase {

	/**
	 * Retrieves a mapping from MelnevoUsers to their commits to display them in a commit chart.
	 *
	 * @param timeRangeParameters query parameters specifying the time range to retrieve
	 * @param commit              a commit descriptor which will be used to infer where code is stored within the project so that any
	 *                            architecture subdirectories can be excluded
	 */
	@GET
	@Operation(summary = "Collect commits done by specific users", description =
			"Retrieves a map from committing users to their commits.", tags = "Miscellaneous", responses = {
			@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
			@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp."),
			@ApiResponse(responseCode = "400", description = "Could not find any commit on the given branch in the given timespan.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public CommitData getUserToCommitMap(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "The minimum commit count, an author needs to be included.") @QueryParam("commits") int commitCount,
			@Parameter(description = "The sort order of the authors. Defaults to sorting by time.")
			@QueryParam("order") @DefaultValue("TIME") ECommitAuthorSortingOrder sortOrder)
			throws StorageException {

		// The prefixes are derived from the requested uniform path with architecture
		// subdirectories left out, evaluated at the history point taken from the optional t
		// parameter, and copied into a mutable list.
		List<String> allPathPrefixes =
				new ArrayList<>(ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(
						timeRangeParameters.getUniformPath().toString(), getProjectStorageSystem(),
						determineHistoryOption(commit)));

		// One lookup serves both the log-entry resolution and the final name resolution, so both
		// map aliases the same way.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());

		// Fails with a bad request before any log index is opened when the range holds no commit.
		List<ParentedCommitDescriptor> commitHistory = retrieveCommits(createTimeRange(timeRangeParameters));
		List<UserResolvedRepositoryLogEntry> repositoryEntries =
				this.retrieveRepositoryLogEntries(commitHistory, userAliasLookup);
		List<UserResolvedRepositoryLogEntry> repositoryEntriesInPaths =
				this.filterPaths(allPathPrefixes, repositoryEntries);

		// Grouping comes after path filtering, so the minimum count later applies only to commits
		// that touch source paths.
		LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> commitsByAuthors =
				mapCommitsToAuthors(repositoryEntriesInPaths);

		// The map is changed in place and returned. When the commits parameter is absent, the int
		// binds as 0, which keeps every author.
		LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> filteredEntries =
				filterAuthors(commitCount, commitsByAuthors);

		// Zero bounds with an empty list signal an empty chart rather than an error when commits
		// exist but none survive the filters.
		if (filteredEntries.isEmpty()) {
			// only executed if not enough commits are found
			return new CommitData(0L, 0L, Collections.emptyList());
		}

		// Each kept list is non-empty, because lists are created on first add and only whole lists
		// are removed. So min and max are real commit times, not the empty-statistics sentinels.
		LongSummaryStatistics timestampData =
				filteredEntries.values().stream().flatMap(Collection::stream)
						.mapToLong(CommitAssociatedObjectBase::getTimestamp).summaryStatistics();

		List<AuthorCommits> sortedEntries =
				sortAndTransformAuthors(filteredEntries, sortOrder, userAliasLookup);

		// For example, kept commits at 1000, 4000 and 2500 give the bounds 1000 and 4000.
		return new CommitData(timestampData.getMin(), timestampData.getMax(), sortedEntries);
	}

	/**
	 * Retrieve all commits in a time range.
	 */
	private List<ParentedCommitDescriptor> retrieveCommits(TimeRange timeRange) throws StorageException {
		CommitDescriptorIndex commitIndex =
				openProjectIndex(CommitDescriptorIndex.class, null);

		CommitDescriptor start = timeRange.start();
		CommitDescriptor end = timeRange.end();

		// The end descriptor is searched with the start timestamp as lower bound; an empty result
		// means the branch has no commit in the range.
		Optional<CommitDescriptor> firstCommit =
				commitIndex.getFirstActualCommitBeforeOrAt(end, start.getTimestamp());
		if (firstCommit.isEmpty()) {
			throw new BadRequestException(
					"Could not find any commit on branch " + end.getBranchName() + " in the timespan "
							+ start.getTimestamp()
							+ " - " + end.getTimestamp());
		}
		// The history is read from the found commit back to the start timestamp, so the range is
		// anchored on an actual commit rather than on the raw end time.
		return commitIndex.getCommitHistoryWithFirstParentCommits(firstCommit.get(),
				start.getTimestamp());
	}

	/**
	 * For a list of commits, retrieve all repository log entries with resolved info on the authors.
	 */
	private @NonNull List<UserResolvedRepositoryLogEntry> retrieveRepositoryLogEntries(List<ParentedCommitDescriptor> commitHistory, UserAliasLookup userAliasLookup) throws StorageException {
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		// The result has one slot per requested commit, and a commit without a log entry yields
		// null there.
		List<@Nullable RepositoryLogEntryAggregate> entries = logIndex.getEntries(commitHistory);

		List<UserResolvedRepositoryLogEntry> result = new ArrayList<>();
		// Walks each entry together with the commit it was requested for, so every resolved entry
		// keeps its commit descriptor.
		CollectionUtils.forEach(entries, commitHistory, (entry, commit) -> {
			// Null slots are skipped, so the result can be shorter than the history.
			if (entry != null) {
				result.add(UserResolveUtils.resolveRepositoryLogEntry(entry.toAggregateLogEntryWithPrimaryRepository(),
						commit, userAliasLookup));
			}
		});

		return result;
	}

	/**
	 * Filter out any log entries that are not under the specified path prefixes
	 */
	private List<UserResolvedRepositoryLogEntry> filterPaths(List<String> pathPrefixes, List<UserResolvedRepositoryLogEntry> unfilteredEntries) throws StorageException {
		List<CommitDescriptor> unfilteredCommits =
				CollectionUtils.map(unfilteredEntries, CommitAssociatedObjectBase::getCommit);
		// One index query checks all commits at once instead of querying per entry.
		Set<CommitDescriptor> commitsInPaths = this.filterCommitsByPaths(pathPrefixes, unfilteredCommits);

		return CollectionUtils.filter(unfilteredEntries, commit -> commitsInPaths.contains(commit.getCommit()));
	}

	/**
	 * Filter out any commits that are not under the specified path prefixes
	 */
	private Set<CommitDescriptor> filterCommitsByPaths(List<String> pathPrefixes, List<CommitDescriptor> commits) throws StorageException {
		RepositoryLogFileIndex logIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
		// The returned set holds the commits that have file entries under at least one prefix.
		return logIndex.getCommitsWithEntriesAtPaths(commits, pathPrefixes);
	}

	/**
	 * Create a map from authors to the list of commits that they made.
	 */
	private static LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> mapCommitsToAuthors(
			List<UserResolvedRepositoryLogEntry> repositoryEntries) {

		LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> commitsByAuthors = new LinkedHashMap<>();

		for (UserResolvedRepositoryLogEntry entry : repositoryEntries) {
			// The resolved username is used when the lookup finds a user, otherwise the raw author
			// string. For example, two author names resolving to the same user form one bucket
			// holding both commits.
			String author = Optional.ofNullable(entry.getResolvedAuthor()).map(User::getUsername)
					.orElse(entry.getAuthor());
			// Lists are created on first sight and entries are appended in input order, so every
			// list holds at least one entry.
			commitsByAuthors.computeIfAbsent(author, ignored -> new ArrayList<>()).add(entry);
		}

		return commitsByAuthors;
	}

	/**
	 * Remove any authors with too few commits.
	 */
	private static LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> filterAuthors(int minimumCommits,
																							 LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> commitsByAuthors) {

		// The "Melnevo import" key is removed only when another author exists, so a history made
		// only of import commits still yields one author instead of an empty chart.
		if (commitsByAuthors.size() > 1) {
			// remove "Melnevo import" entries if additional authors exist
			commitsByAuthors.remove("Melnevo import");
		}

		// remove authors which have fewer than the given commits
		commitsByAuthors.values().removeIf(logEntries -> logEntries.size() < minimumCommits);

		// For example, with a minimum of 2, {A: 3 entries, B: 1 entry} leaves only A. Because the
		// import key is removed before counting, it can never remain once another author exists.
		return commitsByAuthors;
	}

	/**
	 * Transform the remaining authors and sort them
	 */
	private static List<AuthorCommits> sortAndTransformAuthors(Map<String, List<UserResolvedRepositoryLogEntry>> filteredEntries,
															   ECommitAuthorSortingOrder sortingOrder, UserAliasLookup userAliasLookup) {
		Comparator<AuthorCommits> sortComparator = switch (sortingOrder) {
			// Ascending, so the author with the fewest commits comes first.
			case NUMBER_OF_COMMITS -> Comparator.comparingInt(entry -> entry.getCommits().size());
			// Compares lower-cased full names in reverse, so names run from Z to A.
			case ALPHABETICALLY -> Comparator.comparing(entry -> entry.getFullName().toLowerCase(),
					Collections.reverseOrder());
			// The key is the timestamp of each author's last listed entry, and that entry's
			// position follows the order of the retrieved history.
			case TIME -> Comparator.comparing(entry -> CollectionUtils.getLast(entry.getCommits()).getTimestamp());
		};

		List<AuthorCommits> list = new ArrayList<>();
		filteredEntries.forEach((author, commits) -> {
			// The key is either a username or a raw author string; either one that maps to a user
			// yields that user's username and full name.
			Optional<User> melnevoUser = userAliasLookup.resolveUser(author);

			if (melnevoUser.isPresent()) {
				list.add(new AuthorCommits(melnevoUser.get().getUsername(),
						melnevoUser.get().getFullName(), commits));
			} else {
				// An unresolved author gets no username and shows the raw author string as full
				// name, which the alphabetical order then sorts on.
				list.add(new AuthorCommits(null, author, commits));
			}
		});
		// List.sort is stable, so authors with equal keys keep the map's first-seen order.
		list.sort(sortComparator);
		return list;
	}
}
