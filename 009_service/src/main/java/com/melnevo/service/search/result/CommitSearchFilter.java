package com.melnevo.service.search.result;

import com.melnevo.core.options.DataPrivacyOption;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.index.repository.IRepositoryLogEntry;
import com.melnevo.index.user.UserAliasLookup;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This filter can be used to remove {@link IRepositoryLogEntry}s from search results
 * so that no unauthorized information is shown.
 * It relies on an {@link UserAliasLookup} for resolving username distortions.
 *
 * <p>The filter can be created with a username and the user's {@link ServicePermissions}.</p>
 * <p>IF the {@link DataPrivacyOption#limitDevelopersLogToOwnCommits} {@link DataPrivacyOption} is set,
 * THEN limit search results for commits to the ones with {@link IRepositoryLogEntry}s produced by the username.
 * ELSE return everything.
 * </p>
 */
public class CommitSearchFilter implements BiPredicate<IProjectId, IRepositoryLogEntry> {

	/**
	 * Read once at construction, so changes to the privacy option do not affect an existing
	 * filter.
	 */
	private final boolean isPrivacyOptionActive;
	private final UserAliasLookup userAliasLookup;
	private final String username;
	private final ServicePermissions permissions;
	/**
	 * Caches permission results per project so repeated entries from one project check permissions
	 * only once; not thread-safe.
	 */
	private final Map<IProjectId, Boolean> projectAccessCache;

	public CommitSearchFilter(GlobalStorageSystem globalStorageSystem, String username, ServicePermissions servicePermissions) throws StorageException {
		this.isPrivacyOptionActive =
				DataPrivacyOption.getDataPrivacyOption(globalStorageSystem).limitDevelopersLogToOwnCommits;
		this.userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);
		this.permissions = servicePermissions;
		this.username = username;
		this.projectAccessCache = new HashMap<>();
	}

	@Override
	public boolean test(IProjectId project, IRepositoryLogEntry entry) {
		if (isPrivacyOptionActive && !mayViewAllUserData(project)) {
			// Compares against the resolved user's name when an alias is known, otherwise against
			// the raw author string from the commit.
			return username.equals(userAliasLookup.resolveAuthorOf(entry).map(User::getUsername)
					.orElse(entry.getAuthor()));
		} else {
			return true;
		}
	}

	private boolean mayViewAllUserData(IProjectId project) {
		if (projectAccessCache.containsKey(project)) {
			return projectAccessCache.get(project);
		} else {
			try {
				boolean permission = permissions.userHasProjectPermission(project, EProjectPermission.VIEW_ALL_USER_DATA);
				projectAccessCache.put(project, permission);
				return permission;
			} catch (StorageException e) {
				return false;
			}
		}
	}

}
