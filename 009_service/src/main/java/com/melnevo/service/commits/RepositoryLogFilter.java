package com.melnevo.service.commits;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.user.User;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLogFileUtils;
import com.melnevo.index.user.UserAliasLookup;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Supports filtering repository log entries by:
 * <ol>
 * <li>author aliases
 * <li>user names</li>
 * <li>group names</li>
 * </ol>
 * For usernames and group names substring matching is supported.
 */
public class RepositoryLogFilter extends RepositoryLogFilterBase {

	/**
	 * Name of the query parameter carrying user name filters; other classes in this package can
	 * reuse it to build requests.
	 */
	static final String FILTER_USERS_PARAMETER = "users";

	@Parameter(description = "User names to filter for.")
	@QueryParam(FILTER_USERS_PARAMETER)
	private Set<String> users;

	@Parameter(description = "Group names to filter for.")
	@QueryParam("groups")
	private Set<String> groups;

	@Parameter(description = "Whether we want to filter for spec items or code.")
	@QueryParam("specItemEntriesOnly")
	private boolean specItemEntriesOnly;

	@Parameter(description = "Commit messages to filter for.")
	@QueryParam("commit-messages")
	private Set<String> commitMessages;

	/** Revisions (listed like {@code 1455703673000}) to remove from the log. */
	@Hidden
	private Set<String> filteredRevisions;

	/**
	 * Full names of the users to filter for, or the alias itself if it doesn't
	 * resolve to a user.
	 */
	@Hidden
	private Set<String> resolvedUsers;

	/** Whether to filter the log by data privacy settings. */
	@Hidden
	private boolean doFilterByDataPrivacySettings = false;

	/** Storage system needed for data privacy filter. */
	@Hidden
	private GlobalStorageSystem storageSystem;

	/** Permissions needed for data privacy filter. */
	@Hidden
	private ServicePermissions permissions;

	/** User needed for data privacy filter. */
	@Hidden
	private User user;

	/**
	 * Resolves author aliases to users; replaced on every call to setFilteringOptions.
	 */
	@Hidden
	private UserAliasLookup userAliasLookup;

	/**
	 * Memoizes, per user name or author string, whether it contains any entry of users ignoring
	 * case, so repeated authors are only matched once.
	 */
	@Hidden
	private LoadingCache<String, Boolean> userCache;

	/**
	 * Memoizes, per group id, whether it contains any entry of groups ignoring case.
	 */
	@Hidden
	private LoadingCache<String, Boolean> groupCache;

	/**
	 * Used when the filter is populated from query parameters; setFilteringOptions must run before
	 * filter, since the caches and resolved users are only built there.
	 */
	public RepositoryLogFilter() {
	}

	/**
	 * Creates a filter with no revision, user or group restrictions.
	 */
	public RepositoryLogFilter(UserAliasLookup userAliasLookup) {
		this(CollectionUtils.emptySet(), CollectionUtils.emptySet(), userAliasLookup, CollectionUtils.emptySet());
	}

	/**
	 * Same as the single-argument constructor but restricts the log to the given commit types.
	 */
	public RepositoryLogFilter(UserAliasLookup userAliasLookup, Set<ECommitType> commitTypes) {
		this(CollectionUtils.emptySet(), CollectionUtils.emptySet(), userAliasLookup, CollectionUtils.emptySet());
		this.commitTypes = commitTypes;
	}

	/**
	 * Package-private constructor that fixes all filter inputs at once. An empty users or groups
	 * set disables that filter.
	 */
	RepositoryLogFilter(Set<String> filteredRevisions, Set<String> users, UserAliasLookup userAliasLookup,
			Set<String> groups) {
		this.filteredRevisions = filteredRevisions;
		this.userAliasLookup = userAliasLookup;
		// Each alias becomes the full name of its user, or stays as given, so both resolved and
		// unresolved authors can be matched later.
		this.resolvedUsers = CollectionUtils.mapToSet(users,
				alias -> userAliasLookup.resolveUser(alias).map(User::getFullName).orElse(alias));
		commitTypes = new HashSet<>();
		this.groups = groups;
		this.users = users;

		// The loaders capture the constructor arguments, not the fields, so later field changes do
		// not affect these caches.
		userCache = CacheBuilder.newBuilder().build(new CacheLoader<String, Boolean>() {
			@Override
			public @NonNull Boolean load(@NonNull String key) {
				return users.stream().anyMatch(userFilter -> StringUtils.containsIgnoreCase(key, userFilter));
			}
		});
		groupCache = CacheBuilder.newBuilder().build(new CacheLoader<String, Boolean>() {
			@Override
			public @NonNull Boolean load(@NonNull String key) {
				return groups.stream().anyMatch(groupFilter -> StringUtils.containsIgnoreCase(key, groupFilter));
			}
		});
	}

	/**
	 * Whether the log should only contain commits concerning spec items.
	 */
	public boolean isSpecItemEntriesOnly() {
		return specItemEntriesOnly;
	}

	/**
	 * Sets filtering options, that don't need any additional preparation.
	 */
	public void setFilteringOptions(UserAliasLookup userAliasLookup) {
		setFilteringOptions(CollectionUtils.emptySet(), userAliasLookup, "");
	}

	/**
	 * Sets filtering options for the log.
	 *
	 * @param filteredRevisions
	 *            the revisions to be removed from the log in the form
	 *            {@code 1455703673000}.
	 * @param userAliasLookup
	 *            the user alias lookup for resolving author names to users.
	 * @param filteringBranchName
	 *            the branch name which commits should be shown.
	 */
	public void setFilteringOptions(Set<String> filteredRevisions, UserAliasLookup userAliasLookup,
			String filteringBranchName) {
		this.filteredRevisions = filteredRevisions;
		this.userAliasLookup = userAliasLookup;
		this.filteringBranchName = filteringBranchName;
		// Recomputed here because users may have been injected from the query after construction.
		// With injected fields, users must not be null at this point.
		this.resolvedUsers = CollectionUtils.mapToSet(users,
				alias -> userAliasLookup.resolveUser(alias).map(User::getFullName).orElse(alias));

		// An empty set would make removeCommitsFromUnmatchedTypes drop every entry, so empty is
		// treated as "all types".
		if (commitTypes.isEmpty()) {
			// Apply per default all commit types (no filtering for any commit type)
			commitTypes.addAll(CollectionUtils.asHashSet(ECommitType.values()));
		}

		// Rebuilt so the matchers reflect the current users and groups fields rather than values
		// captured earlier.
		userCache = CacheBuilder.newBuilder().build(new CacheLoader<String, Boolean>() {
			@Override
			public @NonNull Boolean load(@NonNull String key) {
				return users.stream().anyMatch(userFilter -> StringUtils.containsIgnoreCase(key, userFilter));
			}
		});
		groupCache = CacheBuilder.newBuilder().build(new CacheLoader<String, Boolean>() {
			@Override
			public @NonNull Boolean load(@NonNull String key) {
				return groups.stream().anyMatch(groupFilter -> StringUtils.containsIgnoreCase(key, groupFilter));
			}
		});
	}

	/**
	 * Sets information needed for doing filtering in regards to the data privacy
	 * settings.
	 */
	public void setPrivacyRelatedFilteringInfo(boolean filterByDataPrivacySettings, GlobalStorageSystem storageSystem,
			ServicePermissions permissions, User user) {
		this.doFilterByDataPrivacySettings = filterByDataPrivacySettings;
		this.storageSystem = storageSystem;
		this.permissions = permissions;
		this.user = user;
	}

	public List<ExtendedRepositoryLogEntry> filter(List<ExtendedRepositoryLogEntry> logEntries)
			throws StorageException {
		List<ExtendedRepositoryLogEntry> relevantEntries = getRelevantLogEntries(logEntries);

		// A null attribute applies no attribute filter.
		if (commitAttribute == null) {
			return relevantEntries;
		}

		return switch (commitAttribute) {
			case IS_ANY_COMMIT -> relevantEntries;
			case HAS_FINDINGS_CHURN ->
				// Commits with any findings churn
				CollectionUtils.filter(relevantEntries, entry -> entry.findingChurnCount().hasFindingsChurn());
			case HAS_ALERTS ->
				// Commits with alerts
				CollectionUtils.filter(relevantEntries, entry -> entry.alertsCount() > 0);
		};
	}

	/**
	 * @param logEntries
	 *            may contain NULL entries when the log only contained entries that
	 *            failed resolution.
	 */
	private List<ExtendedRepositoryLogEntry> getRelevantLogEntries(List<ExtendedRepositoryLogEntry> logEntries)
			throws StorageException {

		// Drops null placeholders first so the later steps can dereference each entry.
		List<ExtendedRepositoryLogEntry> result = CollectionUtils.filterNullEntries(logEntries);
		removeFilteredRevisions(result);
		removeLogEntriesOfUnmatchedAuthors(result);
		removeLogEntriesOfAuthorsOfUnmatchedGroups(result);
		removeCommitsFromUnmatchedTypes(result);
		removeLogEntriesOfUnmatchedCommitMessages(result);
		excludeCommitsOfOtherBranches(result);
		// Privacy filtering runs last, so it only sees entries that survived every other filter.
		return filterByDataPrivacySettings(result);
	}

	/**
	 * Removes all entries from the log that have a timestamp that matches any of
	 * the filteredRevisions.
	 */
	private void removeFilteredRevisions(List<ExtendedRepositoryLogEntry> logEntries) {
		if (logEntries.isEmpty()) {
			return;
		}
		// Revisions are compared as decimal timestamp strings, for example 1455703673000.
		logEntries.removeIf(logEntry -> filteredRevisions.contains(String.valueOf(logEntry.logEntry().getTimestamp())));
	}

	private void removeLogEntriesOfUnmatchedCommitMessages(List<ExtendedRepositoryLogEntry> logEntries) {
		if (commitMessages == null) {
			return;
		}
		if (commitMessages.isEmpty()) {
			return;
		}
		// An entry is kept only if its message contains every given text, ignoring case. A null
		// message counts as empty, so it only matches when no texts are given.
		logEntries.removeIf(logEntry -> commitMessages.stream()
				.anyMatch(commitMessage -> !StringUtils
						.containsIgnoreCase(StringUtils.emptyIfNull(logEntry.getMessage()), commitMessage)));
	}

	/**
	 * An entry is kept if the resolved author's user name contains a filter, if the author's full
	 * name (or raw author string) equals a resolved filter, or if the raw author string contains a
	 * filter.
	 */
	private void removeLogEntriesOfUnmatchedAuthors(List<ExtendedRepositoryLogEntry> logEntries) {
		if (users.isEmpty()) {
			return;
		}
		logEntries.removeIf(logEntry -> {
			String author = logEntry.getAuthor();
			User user = logEntry.logEntry().getResolvedAuthor();
			if (user != null && userCache.getUnchecked(user.getUsername())) {
				return false;
			} else if (resolvedUsers
					.contains(userAliasLookup.resolveAuthorOf(logEntry).map(User::getFullName).orElse(author))) {
				return false;
			} else {
				return !userCache.getUnchecked(author);
			}
		});
	}

	/**
	 * Only entries whose resolved author has at least one group id containing a filter are kept;
	 * entries without a resolved author are always removed.
	 */
	private void removeLogEntriesOfAuthorsOfUnmatchedGroups(List<ExtendedRepositoryLogEntry> logEntries) {
		if (groups.isEmpty()) {
			return;
		}
		logEntries.removeIf(logEntry -> {
			User user = logEntry.logEntry().getResolvedAuthor();
			if (user != null) {
				Set<String> groups = user.getGroupIds();
				return groups.stream().noneMatch(group -> groupCache.getUnchecked(group));
			}
			return true;
		});
	}

	private List<ExtendedRepositoryLogEntry> filterByDataPrivacySettings(List<ExtendedRepositoryLogEntry> logEntries)
			throws StorageException {
		// The privacy lookup is skipped for empty lists, avoiding storage access.
		if (doFilterByDataPrivacySettings && !logEntries.isEmpty()) {
			return RepositoryLogFileUtils.applyDataPrivacyFilterToLog(logEntries, storageSystem, permissions, user,
					userAliasLookup);
		}
		return logEntries;
	}

}
