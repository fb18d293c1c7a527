/*
 * Holds static helpers that post-process log entries for output. One pairs each log entry with its
 * element history entry by position and drops entries whose path is only the origin of a move. The
 * other restricts a log to the current user's own commits when the data privacy option demands it.
 */
package com.melnevo.index.repository;

import com.melnevo.core.options.DataPrivacyOption;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.user.UserAliasLookup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Utility methods for the {@link RepositoryLogFileIndex}. */
public class RepositoryLogFileUtils {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Augments {@link RepositoryLogFileEntry}s with history information. As such, it contains information of commit as
	 * well as element history (i.e. also the origin commit, the change type, and the origin path).
	 */
	public static List<RepositoryLogFileHistoryEntry> augmentWithHistoryInformation(List<RepositoryLogFileEntry> entries,
																					ElementHistoryIndex historyIndex)
			throws StorageException {
		List<UniformPath> uniformPaths = CollectionUtils.map(entries, RepositoryLogFileEntry::getUniformPath);
		// The returned list is read by index below, so it must line up with uniformPaths in order
		// and size; slots may be null.
		List<ElementHistoryEntry> historyEntries = historyIndex.getHistoryEntries(
				UniformPathCompatibilityUtil.asUniformPathStrings(uniformPaths));
		// we must not output transient move entries
		Set<UniformPath> pathsToIgnore =
				historyEntries.stream().filter(e -> e != null && e.getChangeType() == EElementHistoryChangeType.MOVE)
						.map(ElementHistoryEntry::getOriginPath)
						.map(UniformPathCompatibilityUtil::convert)
						.collect(Collectors.toSet());

		List<RepositoryLogFileHistoryEntry> result = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			ElementHistoryEntry historyEntry = historyEntries.get(i);
			UniformPath uniformPath = uniformPaths.get(i);
			// For example, if one path's history records a MOVE from a/Foo.java, an entry for
			// a/Foo.java in the same input is skipped.
			if (pathsToIgnore.contains(uniformPath)) {
				continue;
			}
			// A missing history entry is logged and the entry is dropped instead of failing the
			// whole call.
			if (historyEntry == null) {
				LOGGER.error("No history entry found for {}", uniformPath);
			} else {
				result.add(new RepositoryLogFileHistoryEntry(uniformPath, historyEntry));
			}
		}
		return result;
	}

	// We know the type is valid, but Java's type system doesn't
	@SuppressWarnings("unchecked")
	public static <T extends IRepositoryLogEntry> List<T> applyDataPrivacyFilterToLog(List<T> entries,
																					  GlobalStorageSystem globalStorageSystem,
																					  ServicePermissions permissions,
																					  User currentUser,
																					  UserAliasLookup userAliasLookup)
			throws StorageException {
		DataPrivacyOption dataPrivacyOption = DataPrivacyOption.getDataPrivacyOption(globalStorageSystem);
		// Filtering applies only when the option is on and the user lacks VIEW_ALL_USER_DATA.
		if (dataPrivacyOption.limitDevelopersLogToOwnCommits &&
				!permissions.userHasProjectPermission(EProjectPermission.VIEW_ALL_USER_DATA)) {
			// An entry is kept when the current username equals the username of the author's
			// resolved user; if no user is resolved, the raw author string is compared instead.
			return CollectionUtils.filter(entries, (IRepositoryLogEntry element) -> currentUser.getUsername()
					.equals(userAliasLookup.resolveAuthorOf(element)
							.map(User::getUsername).orElse(element.getAuthor()))
			);
		}
		// Without filtering, the same list instance is returned unchanged.
		return entries;
	}

}
