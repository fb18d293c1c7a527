package com.melnevo.index.usage_data;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.user.EUserActivityPeriods;
import com.melnevo.index.gitbridge.abap.AbapGitImporter;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.IRepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.user.UserAliasLookup;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains methods for retrieving various kinds of committer (=author) data
 */
public class CommitterDataCollector {


	/**
	 * Shared by every call on this instance; updateUserAlias adds author aliases to the users it
	 * resolves, and later lookups see those aliases.
	 */
	private final UserAliasLookup userAliasLookup;
	private static final Logger LOGGER = LogManager.getLogger();
	private final IndexLayer indexLayer;
	private final GlobalStorageSystem globalStorageSystem;
	/**
	 * Filled on first use and then kept for the life of this instance, so projects added or
	 * removed afterwards are not seen until a new collector is built.
	 */
	private PairList<ProjectInfo, ProjectStorageSystem> projectsAndStorageSystemsCache;
	private static final Set<String> SAP_TECHNICAL_USERS = Set.of("ABAP Importer", "DDIC", "SAP*");

	public CommitterDataCollector(IndexLayer indexLayer) throws StorageException {
		this.indexLayer = indexLayer;
		this.globalStorageSystem = indexLayer.openGlobalStorageSystem();
		this.userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);
	}

	/**
	 * Calculates the number of committers for all projects for the given time periods. If a committer committed to
	 * multiple projects his email address will be merged to one author if this address is the same in all projects.
	 */
	public UserCounts calculateNumberOfCommittersForAllProjects() throws StorageException {
		// An empty id set means every project, not none; see listProjectsAndStorageSystems.
		CommittersPerPeriod info = collectCommitterCountInfoByPeriod(CollectionUtils.emptySet());

		return new UserCounts(info.getCommitterCountForPeriod(EUserActivityPeriods.LAST_DAY),
				info.getCommitterCountForPeriod(EUserActivityPeriods.LAST_WEEK),
				info.getCommitterCountForPeriod(EUserActivityPeriods.LAST_MONTH),
				info.getCommitterCountForPeriod(EUserActivityPeriods.LAST_90DAYS),
				info.getCommitterCountForPeriod(EUserActivityPeriods.LAST_180DAYS),
				info.getCommitterCountForPeriod(EUserActivityPeriods.LAST_YEAR));
	}

	/**
	 * Collects the names of all committers for the given number of days. If a committer committed to multiple projects
	 * his email address will be merged to one author if this address is the same in all projects.
	 */
	public List<CommitterDisplayName> collectCommitterNamesForLastNumberOfDays(Set<String> projectIdsToInclude,
																			   int numberOfDays) throws StorageException {
		// Must run before any authors are collected so that resolveAuthorOf can already match
		// authors through aliases learned from their email addresses.
		updateUserAlias(projectIdsToInclude);

		Set<CommitterDisplayName> committers = new HashSet<>();
		// With numberOfDays of 0 the window starts now, so only entries stamped from this moment
		// on are counted.
		ZonedDateTime since = DateTimeUtils.zonedNow().minusDays(numberOfDays);

		listProjectsAndStorageSystems(projectIdsToInclude).forEach((projectInfo, storageSystem) -> {
			try {
				RepositoryLogIndex logIndex =
						storageSystem.openProjectIndex(RepositoryLogIndex.class, null);

				committers.addAll(collectAuthors(logIndex, since));
			} catch (StorageException e) {
				LOGGER.error("Could not determine developer count for project {}. Skipping!",
						projectInfo.getInternalId(), e);
			}
		});

		// Committers from different projects are merged only after all projects are read, so a
		// person active in two projects counts once.
		return new ArrayList<>(deduplicateCommitters(committers));
	}

	/**
	 * Committers with a non-empty userName are merged by userName; the rest are matched by email
	 * and then by alias.
	 */
	private static Set<CommitterDisplayName> deduplicateCommitters(Collection<CommitterDisplayName> committers) {
		Map<Boolean, List<CommitterDisplayName>> collect =
				committers.stream().collect(Collectors.groupingBy(CommitterDisplayName::isMelnevoUser));
		// getOrDefault covers the case where groupingBy produced no entry for that key, for
		// example when every committer is of one kind.
		Set<CommitterDisplayName> deduplicatedCommitters = groupUsers(collect.getOrDefault(true, new ArrayList<>()));
		deduplicatedCommitters.addAll(groupCommitters(collect.getOrDefault(false, new ArrayList<>())));
		return deduplicatedCommitters;
	}

	/**
	 * For users resolved with UserAliasLookup, the actual user is already known at this point. If two auhtor aliases
	 * both resolve to the same user this function deduplicates them.
	 * 
	 * Both email address and author alias do not need to be compared, since the UserAliasLookup resolves lookups on one
	 * of them to the same user item.
	 * 
	 * Users with identical username are merged and their aliases and email addresses are collected.
	 */
	private static Set<CommitterDisplayName> groupUsers(List<CommitterDisplayName> committers) {
		Map<String, List<CommitterDisplayName>> committersByUsername =
				committers.stream().collect(Collectors.groupingBy(CommitterDisplayName::userName));

		return deduplicateCommitters(committersByUsername);
	}

	/**
	 * Merge by username, but only for non-empty usernames. Empty usernames are non-melnevo users, which are matched
	 * by alias / email.
	 */
	private static Set<CommitterDisplayName> deduplicateCommitters(Map<String, List<CommitterDisplayName>> committersByUsername) {
		Set<CommitterDisplayName> deduplicatedCommitters = new HashSet<>();
		for (Map.Entry<String, List<CommitterDisplayName>> entry : committersByUsername.entrySet()) {
			List<CommitterDisplayName> committersWithSameUsername = entry.getValue();
			// An empty key is not a real shared identity, so these entries are kept apart instead
			// of being merged into one person.
			if ("".equals(entry.getKey())) {
				deduplicatedCommitters.addAll(entry.getValue());
				continue;
			}

			CommitterDisplayName mergedCommitter = mergeCommitters(committersWithSameUsername);
			deduplicatedCommitters.add(mergedCommitter);
		}
		return deduplicatedCommitters;
	}

	/**
	 * In general users can be grouped together by matching email address, i.e. two user items with the same email
	 * address belong to the same real user. However, if users set some standard email for users without an email
	 * address, this would be wrong.
	 * 
	 * Since at this point in time we do not know, whether the email address can be trusted, we first group by email
	 * address and then merge the resulting committers that share a name and assume that all commiters in one such
	 * group represent the same real user.
	 * 
	 * When name is also not usable this might lead to merging different users with identical names, which is an edge
	 * case we cannot do anything about in general.
	 */
	private static List<CommitterDisplayName> groupCommitters(List<CommitterDisplayName> committers) {
		List<CommitterDisplayName> groupCommittersByEmail = groupCommittersByEmail(committers);
		return groupCommittersByName(groupCommittersByEmail);
	}

	/**
	 * Merge user items by identical email address.
	 */
	private static List<CommitterDisplayName> groupCommittersByEmail(List<CommitterDisplayName> committersWithDuplicates) {
		Map<String, List<CommitterDisplayName>> committersByEmail =
				committersWithDuplicates.stream().collect(Collectors.groupingBy(c -> c.emailAddresses().stream().findAny().orElse("")));

		Set<CommitterDisplayName> deduplicatedCommitters = deduplicateCommitters(committersByEmail);
		return new ArrayList<>(deduplicatedCommitters);

	}

	/**
	 * Dedducplicate representations of the same user item, if they have at least one identical alias. We merge in
	 * an iterative way, but the merging is commitative anyway, so this is not a problem.
	 */
	private static List<CommitterDisplayName> groupCommittersByName(List<CommitterDisplayName> committersWithDuplicateNames) {
		Map<String, Set<CommitterDisplayName>> nameToCommitters = new HashMap<>();
		for (CommitterDisplayName committer : committersWithDuplicateNames) {
			for (String name : committer.aliases()) {
				nameToCommitters.computeIfAbsent(name, k -> new HashSet<>()).add(committer);
			}
		}

		Set<CommitterDisplayName> processedCommiters = new HashSet<>();
		List<CommitterDisplayName> deduplicatedCommitters = new ArrayList<>();
		for (CommitterDisplayName committer : committersWithDuplicateNames) {
			// Committers already absorbed into an earlier group are skipped, so each merged result
			// is emitted once.
			if (processedCommiters.contains(committer))
				continue;

			Set<CommitterDisplayName> commitersWithSameName = new HashSet<>();
			for (String alias : committer.aliases()) {
				// Only direct alias matches are gathered. If A shares an alias with B and B shares
				// one with C, but A and C share none, then starting from A gives {A, B}, and C is
				// emitted separately.
				commitersWithSameName.addAll(nameToCommitters.get(alias));
			}

			processedCommiters.addAll(commitersWithSameName);
			CommitterDisplayName mergedCommitter = mergeCommitters(commitersWithSameName);
			deduplicatedCommitters.add(mergedCommitter);
		}
		return deduplicatedCommitters;
	}

	private static CommitterDisplayName mergeCommitters(Collection<CommitterDisplayName> committers) {
		// Callers always pass at least one committer; an empty group means the grouping logic is
		// broken.
		if (committers.isEmpty()) {
			throw new IllegalArgumentException("Cannot merge committers");
		}
		
		Set<String> aliases =
				committers.stream().map(CommitterDisplayName::aliases).flatMap(Collection::stream).collect(Collectors.toSet());
		Set<String> mailAddresses =
				committers.stream().map(CommitterDisplayName::emailAddresses).flatMap(Collection::stream).collect(Collectors.toSet());

		// userName and fullName come from an arbitrary member, which only matters when members
		// disagree. Aliases and emails are the union over all members.
		CommitterDisplayName anyCommitter = CollectionUtils.getAny(committers);
		CCSMAssert.isNotNull(anyCommitter);
		return new CommitterDisplayName(anyCommitter.userName(), anyCommitter.fullName(), aliases, mailAddresses);
	}

	private static boolean isNonEmptyCodeCommit(RepositoryLogEntryAggregate entry) {
		// Entries with no commit types count as not being code commits.
		return !entry.isEmpty() && entry.getCommitTypes() != null &&
				entry.getCommitTypes().contains(ECommitType.CODE_COMMIT);
	}

	private static boolean isNoSapCommitFromDifferentSourceSystem(RepositoryLogEntryAggregate entry) {
		String commitMessage = entry.getMessage();
		// A missing message cannot match the pattern, so the entry is kept.
		return commitMessage == null ||
				!AbapGitImporter.DIFFERENT_SOURCE_SYSTEM_PATTERN.matcher(commitMessage).matches();
	}

	private CommitterDisplayName resolveCommitterDisplayName(IRepositoryLogEntry logEntry) {
		return userAliasLookup.resolveAuthorOf(logEntry)
				.map(user -> new CommitterDisplayName(user.getUsername(), user.getFullName(), user.getAliases(),
						getEmailAddresses(logEntry.getEmail())))
				.orElse(new CommitterDisplayName("", "", Set.of(logEntry.getAuthor()), getEmailAddresses(logEntry.getEmail())));
	}

	private static Set<String> getEmailAddresses(@Nullable String email) {
		if (StringUtils.isEmpty(email)) {
			return Collections.emptySet();
		}
		return Set.of(email);
	}

	private Set<CommitterDisplayName> collectAuthors(RepositoryLogIndex index, ZonedDateTime since) throws StorageException {
		long timestampInMilliseconds = since.toInstant().toEpochMilli();
		// The upper bound Long.MAX_VALUE means the window is open-ended, covering every entry at
		// or after since.
		return index.getEntries(timestampInMilliseconds, Long.MAX_VALUE).stream()
				.filter(CommitterDataCollector::isNonEmptyCodeCommit)
				.filter(CommitterDataCollector::isNoSapCommitFromDifferentSourceSystem)
				.filter(logEntry -> !isTechnicalUser(logEntry.getAuthor()))
				.map(this::resolveCommitterDisplayName)
				.collect(Collectors.toSet());
	}

	private static boolean isTechnicalUser(String author) {
		return "Melnevo import".equals(author) || SAP_TECHNICAL_USERS.contains(author);
	}

	private CommittersPerPeriod collectCommitterCountInfoByPeriod(Set<String> projectIdsToInclude)
			throws StorageException {
		updateUserAlias(projectIdsToInclude);

		CommittersPerPeriod authorCollection = new CommittersPerPeriod();
		listProjectsAndStorageSystems(projectIdsToInclude).forEach((projectInfo, storageSystem) -> {
			try {
				RepositoryLogIndex logIndex =
						storageSystem.openProjectIndex(RepositoryLogIndex.class, null);

				authorCollection.collectCommittersByPeriod(logIndex);
			} catch (StorageException e) {
				LOGGER.error("Could not determine developer count for project {}. Skipping!",
						projectInfo.getInternalId(), e);
			}
		});

		// Each project adds its committers to the same sets, so deduplication has to run after
		// every project has been read.
		authorCollection.committersByPeriod.replaceAll((k, v) -> deduplicateCommitters(v));

		return authorCollection;
	}

	private void updateUserAlias(Set<String> projectIdsToInclude) throws StorageException {
		listProjectsAndStorageSystems(projectIdsToInclude).forEach((projectInfo, storageSystem) -> {
			try {
				RepositoryLogIndex logIndex =
						storageSystem.openProjectIndex(RepositoryLogIndex.class, null);

				ZonedDateTime now = DateTimeUtils.zonedNow();
				// One year matches LAST_YEAR, the longest period counted, so every author that may
				// be counted has had their aliases registered.
				updateUserAlias(logIndex, now.minusYears(1).toInstant().toEpochMilli());
			} catch (StorageException e) {
				LOGGER.error("Could not determine developer count for project {}. Skipping!",
						projectInfo.getInternalId(), e);
			}
		});
	}

	private void updateUserAlias(RepositoryLogIndex index, long time) throws StorageException {
		index.getEntries(time, Long.MAX_VALUE).stream()
				.filter(CommitterDataCollector::isNonEmptyCodeCommit)
				.filter(logEntry -> !isTechnicalUser(logEntry.getAuthor()))
				.forEach(logEntry -> userAliasLookup.resolveUser(logEntry.getEmail()).ifPresent(user -> user.addAliases(logEntry.getAuthor())));
	}

	private PairList<ProjectInfo, ProjectStorageSystem> listProjectsAndStorageSystems(Set<String> projectIdsToInclude)
			throws StorageException {
		if (projectsAndStorageSystemsCache == null) {
			projectsAndStorageSystemsCache = new PairList<>();
			for (ProjectInfo projectInfo : globalStorageSystem.openGlobalIndex(ProjectIndex.class).getAllProjectInfos()) {
				// Projects that are being deleted or reanalyzed are left out, since their indexes
				// may be incomplete.
				if (!projectInfo.isDeletingOrReanalyzing()) {
					projectsAndStorageSystemsCache
							.add(projectInfo, indexLayer.openProjectStorageSystem(projectInfo));
				}
			}
		}

		if (projectIdsToInclude.isEmpty()) {
			return projectsAndStorageSystemsCache;
		}

		return projectsAndStorageSystemsCache.stream().filter(
				projectAndStorage -> projectIdsToInclude.contains(projectAndStorage.getFirst().getPrimaryPublicId().toString()))
				.collect(PairList.toPairList());
	}

	/**
	 * Class that gathers committers over all projects by time frame
	 */
	private class CommittersPerPeriod {

		/**
		 * The sets for the respective time period will be fed by the collectCommittersByPeriod method.
		 */
		private final Map<EUserActivityPeriods, Set<CommitterDisplayName>> committersByPeriod = new HashMap<>();

		/**
		 * Each period queries the log index again from its own start. All six periods share a
		 * single now, so their windows nest.
		 */
		private void collectCommittersByPeriod(RepositoryLogIndex logIndex) throws StorageException {
			ZonedDateTime now = DateTimeUtils.zonedNow();
			committersByPeriod.computeIfAbsent(EUserActivityPeriods.LAST_DAY, periods -> new HashSet<>())
					.addAll(collectAuthors(logIndex, now.minusDays(1)));
			committersByPeriod.computeIfAbsent(EUserActivityPeriods.LAST_WEEK, periods -> new HashSet<>())
					.addAll(collectAuthors(logIndex, now.minusDays(7)));
			committersByPeriod.computeIfAbsent(EUserActivityPeriods.LAST_MONTH, periods -> new HashSet<>())
					.addAll(collectAuthors(logIndex, now.minusMonths(1)));
			committersByPeriod.computeIfAbsent(EUserActivityPeriods.LAST_90DAYS, periods -> new HashSet<>())
					.addAll(collectAuthors(logIndex, now.minusDays(90)));
			committersByPeriod.computeIfAbsent(EUserActivityPeriods.LAST_180DAYS, periods -> new HashSet<>())
					.addAll(collectAuthors(logIndex, now.minusDays(180)));
			committersByPeriod.computeIfAbsent(EUserActivityPeriods.LAST_YEAR, periods -> new HashSet<>())
					.addAll(collectAuthors(logIndex, now.minusYears(1)));
		}

		private Set<CommitterDisplayName> getCommittersByPeriod(EUserActivityPeriods period) {
			return committersByPeriod.getOrDefault(period, Collections.emptySet());
		}

		private int getCommitterCountForPeriod(EUserActivityPeriods period) {
			return getCommittersByPeriod(period).size();
		}
	}
}
