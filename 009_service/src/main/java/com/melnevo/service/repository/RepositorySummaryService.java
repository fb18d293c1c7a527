/*
 * Answers two read-only queries over a project's repository log index: a short summary holding the
 * first and newest commit timestamps, and a detailed activity summary under "details". Both
 * endpoints replace a missing end timestamp with the current time before opening the index. The
 * detailed path makes one pass over every aggregated log entry up to the end. That pass gathers
 * the first and last aggregate seen per repository, plus distinct branches and authors. It then
 * hands these to one of two builders, chosen by the code-commit flag, and finally attaches a
 * revision range for each repository it saw.
 */
package com.melnevo.service.repository;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.IRepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

@Path("api/projects/{project}/repository-summary")
public class RepositorySummaryService extends ApiBase {

	/**
	 * Query parameter name shared by both endpoints; the value is an epoch time in milliseconds,
	 * matching the System.currentTimeMillis default.
	 */
	public static final String END_TIMESTAMP_PARAMETER = "end-timestamp";
	private static final String CODE_COMMITS_ONLY = "code-commits-only";

	/**
	 * Returns information about a project's repository commits.
	 */
	@GET
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Operation(summary = "Get the repository summary", description = "Provides summary information about the commit activity in a project.", tags = {
			"Repository" })
	public RepositorySummary getRepositorySummary(
			@Parameter(description = "Optional parameter, may be used to specify the last point in time to consider in the given query.") @QueryParam(END_TIMESTAMP_PARAMETER) Long endTimestamp)
			throws StorageException {
		// After this default, endTimestamp is never null on this path, so the null branches in the
		// helpers below are not reached from here.
		if (endTimestamp == null) {
			endTimestamp = System.currentTimeMillis();
		}

		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);

		// The result is the smaller of the end time and the index's newest timestamp. For example,
		// end 1000 and newest commit 1500 give 1000, which is the end time itself rather than a
		// commit time.
		long newestCommitTimestamp = getNewestCommitTimestampBeforeEndTimestamp(repositoryLogIndex, endTimestamp);

		// The first commit timestamp is taken from the whole index and is not bounded by the end
		// timestamp.
		return new RepositorySummary(getFirstCommitTimestamp(repositoryLogIndex), newestCommitTimestamp);
	}

	/**
	 * Returns information about a project's repository commits.
	 */
	@GET
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Operation(summary = "Get the repository summary", description = "Provides summary information about the commit activity in a project.", tags = {
			"Repository" })
	@Path("details")
	public RepositoryActivitySummary getRepositoryActivitySummary(
			@Parameter(description = "Optional parameter, may be used to specify the last point in time to consider in the given query.") @QueryParam(END_TIMESTAMP_PARAMETER) Long endTimestamp,
			@Parameter(description = "Optional parameter, if set only RepositoryLogEntries that include at least one code commit are considered") @DefaultValue("false") @QueryParam(CODE_COMMITS_ONLY) boolean codeCommitsOnly)
			throws StorageException {
		if (endTimestamp == null) {
			endTimestamp = System.currentTimeMillis();
		}

		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		// The same public static builder can be called without the HTTP layer, as long as an
		// already opened index is passed in.
		return buildSummary(repositoryLogIndex, endTimestamp, codeCommitsOnly);
	}

	/**
	 * With a null end, the index's newest timestamp is returned unchanged; otherwise it is capped
	 * at the end.
	 */
	private static long getNewestCommitTimestampBeforeEndTimestamp(RepositoryLogIndex repositoryLogIndex,
			Long endTimestamp) throws StorageException {
		long newestCommitTimestamp = getNewestCommitTimestamp(repositoryLogIndex);
		if (endTimestamp != null) {
			return Math.min(endTimestamp, newestCommitTimestamp);
		}

		return newestCommitTimestamp;
	}

	public static RepositoryActivitySummary buildSummary(RepositoryLogIndex index, Long endTimestamp,
			boolean codeCommitsOnly)
			throws StorageException {
		// Both maps are keyed by repository identifier. The first keeps the earliest aggregate
		// seen in the order getEntries returns, and the second is overwritten on every hit, so it
		// keeps the last one seen.
		Map<String, RepositoryLogEntryAggregate> firstLogEntryByRepositoryIdentifier = new HashMap<>();
		Map<String, RepositoryLogEntryAggregate> mostRecentRepositoryLogEntryMapping = new HashMap<>();
		// A null end means no upper bound, so Long.MAX_VALUE is used; the lower bound 0 covers all
		// non-negative timestamps.
		List<RepositoryLogEntryAggregate> allEntries = index.getEntries(0,
				Optional.ofNullable(endTimestamp).orElse(Long.MAX_VALUE));
		int entryCount = 0;
		Set<String> branches = new HashSet<>();
		Set<String> contributors = new HashSet<>();
		for (RepositoryLogEntryAggregate aggregateEntry : allEntries) {
			// Skipped aggregates contribute nothing: no repository mapping, branch, author or
			// count.
			if (codeCommitsOnly && !includesCodeCommit(aggregateEntry)) {
				continue;
			}
			// One aggregate can hold entries from several repositories, and each of those
			// repository identifiers then maps to the same aggregate.
			for (RepositoryLogEntry entry : aggregateEntry.getAllEntries()) {
				if (!firstLogEntryByRepositoryIdentifier.containsKey(entry.getRepositoryIdentifier())) {
					firstLogEntryByRepositoryIdentifier.put(entry.getRepositoryIdentifier(), aggregateEntry);
				}
				mostRecentRepositoryLogEntryMapping.put(entry.getRepositoryIdentifier(), aggregateEntry);
				branches.add(entry.getCommit().getBranchName());
				contributors.add(entry.getAuthor());
			}
			// Counts aggregates, not inner entries, so an aggregate holding three entries adds 1.
			entryCount++;
		}

		RepositoryActivitySummary summary;
		if (codeCommitsOnly) {
			summary = buildCodeCommitSummary(index, endTimestamp, firstLogEntryByRepositoryIdentifier,
					mostRecentRepositoryLogEntryMapping, entryCount, branches.size(), contributors.size());
		} else {
			summary = buildFullSummary(index, endTimestamp, entryCount, branches.size(), contributors.size());
		}

		// Revision ranges cover only repositories found in the scan, so with codeCommitsOnly,
		// repositories without code commits up to the end get no range.
		addRepositoryDetails(summary, firstLogEntryByRepositoryIdentifier, mostRecentRepositoryLogEntryMapping);

		return summary;
	}

	/**
	 * Builds a commit summary considering only entries that include a code commit.
	 * Counts are calculated relative to the given end timestamp or wall-clock time.
	 */
	private static RepositoryActivitySummary buildCodeCommitSummary(RepositoryLogIndex index, Long endTimestamp,
			Map<String, RepositoryLogEntryAggregate> firstLogEntryByRepositoryIdentifier,
			Map<String, RepositoryLogEntryAggregate> mostRecentRepositoryLogEntryMapping, int entryCount,
			int branchCount, int contributorCount)
					throws StorageException {
		// A null end falls back to the current time in the zone that DateTimeUtils uses; the
		// window bounds below are all measured back from this point.
		ZonedDateTime end = Optional.ofNullable(endTimestamp).map(DateTimeUtils::atZone).orElseGet(DateTimeUtils::zonedNow);
		long last24Hours = end.minusHours(1 * 24).toInstant().toEpochMilli();
		// minusDays moves by calendar days in the zone, so across a daylight-saving change a
		// window can be an hour longer or shorter than an exact 7 × 24 hours, whereas the 24-hour
		// bound is an exact duration.
		long last7Days = end.minusDays(7).toInstant().toEpochMilli();
		long last30Days = end.minusDays(30).toInstant().toEpochMilli();

		// A single index query covers the 30-day window, and the shorter windows are then filtered
		// in memory with inclusive lower bounds (>=).
		List<RepositoryLogEntryAggregate> entriesLast30Days = index.getEntries(last30Days,
				end.toInstant().toEpochMilli());
		// Each count is a number of aggregates that include a code commit, narrowed from the
		// stream's long to int.
		int commitsLast24Hours = (int) entriesLast30Days.stream().filter(entry -> entry.getTimestamp() >= last24Hours)
				.filter(RepositorySummaryService::includesCodeCommit).count();
		int commitsLast7Days = (int) entriesLast30Days.stream().filter(entry -> entry.getTimestamp() >= last7Days)
				.filter(RepositorySummaryService::includesCodeCommit).count();
		int commitsLast30Days = (int) entriesLast30Days.stream().filter(RepositorySummaryService::includesCodeCommit)
				.count();

		// The first and most recent timestamps come from the scanned aggregates rather than from
		// the index. If no aggregate passed the code-commit filter, the maps are empty and get()
		// throws NoSuchElementException.
		long firstCommitTimestamp = firstLogEntryByRepositoryIdentifier.entrySet().stream()
				.min(Comparator.comparing(s -> s.getValue().getTimestamp())).get().getValue().getTimestamp();
		long mostRecentCommitTimestamp = mostRecentRepositoryLogEntryMapping.entrySet().stream()
				.max(Comparator.comparing(s -> s.getValue().getTimestamp())).get().getValue().getTimestamp();

		return new RepositoryActivitySummary(commitsLast24Hours, commitsLast7Days, commitsLast30Days, entryCount,
				firstCommitTimestamp, mostRecentCommitTimestamp, branchCount, contributorCount);
	}

	/**
	 * Builds a full commit summary (all commits, not just code commits).
	 */
	private static RepositoryActivitySummary buildFullSummary(RepositoryLogIndex index, Long endTimestamp,
			int entryCount, int branchCount, int contributorCount)
					throws StorageException {
		ZonedDateTime end = Optional.ofNullable(endTimestamp).map(DateTimeUtils::atZone).orElseGet(DateTimeUtils::zonedNow);
		long last24Hours = end.minusHours(1 * 24).toInstant().toEpochMilli();
		long last7Days = end.minusDays(7).toInstant().toEpochMilli();
		long last30Days = end.minusDays(30).toInstant().toEpochMilli();

		List<RepositoryLogEntryAggregate> entriesLast30Days = index.getEntries(last30Days,
				end.toInstant().toEpochMilli());
		int commitsLast24Hours = (int) entriesLast30Days.stream().filter(entry -> entry.getTimestamp() >= last24Hours)
				.count();
		int commitsLast7Days = (int) entriesLast30Days.stream().filter(entry -> entry.getTimestamp() >= last7Days)
				.count();
		// Every aggregate in the 30-day window counts here, with no code-commit filter.
		int commitsLast30Days = entriesLast30Days.size();

		// Unlike the code-commit builder, the first timestamp comes from the whole index, and the
		// newest is the index's newest timestamp capped at the end.
		return new RepositoryActivitySummary(commitsLast24Hours, commitsLast7Days, commitsLast30Days, entryCount,
				getFirstCommitTimestamp(index), getNewestCommitTimestampBeforeEndTimestamp(index, endTimestamp),
				branchCount, contributorCount);
	}

	private static void addRepositoryDetails(RepositoryActivitySummary summary,
			Map<String, RepositoryLogEntryAggregate> firstLogEntryByRepositoryIdentifier,
			Map<String, RepositoryLogEntryAggregate> mostRecentRepositoryLogEntryMapping) {
		// Both maps are filled in the same loop, so they share a key set and the lookup in the
		// second map finds an aggregate for each key.
		for (String repositoryIdentifier : firstLogEntryByRepositoryIdentifier.keySet()) {
			summary.addRepositoryRevisionRange(repositoryIdentifier,
					firstLogEntryByRepositoryIdentifier.get(repositoryIdentifier),
					mostRecentRepositoryLogEntryMapping.get(repositoryIdentifier));
		}
	}

	/**
	 * Returns the timestamp of the oldest commit in the given repository log index.
	 */
	private static long getFirstCommitTimestamp(RepositoryLogIndex index) throws StorageException {
		return index.getOldestTimestamp();
	}

	/**
	 * Returns the timestamp of the newest commit in the given repository log index.
	 */
	private static long getNewestCommitTimestamp(RepositoryLogIndex index) throws StorageException {
		return index.getNewestTimestamp();
	}

	private static boolean includesCodeCommit(IRepositoryLogEntry entry) {
		// A null set of commit types is treated as having no code commit.
		return entry.getCommitTypes() != null && entry.getCommitTypes().contains(ECommitType.CODE_COMMIT);
	}
}
