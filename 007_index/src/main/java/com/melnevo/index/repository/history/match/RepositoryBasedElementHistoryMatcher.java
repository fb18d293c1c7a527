package com.melnevo.index.repository.history.match;

import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeIndexBase;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Finds origins of the given repository change entries from a set of repository change entries extracted by the
 * repository importers, which provide copy relations if the SCM detected copies.
 */
public class RepositoryBasedElementHistoryMatcher implements IElementHistoryMatcher {
	private final ProjectRepositoryChangeIndex changeIndex;
	private final KeyDelta changeDelta;
	private final CommitDescriptor commit;

	public RepositoryBasedElementHistoryMatcher(ProjectRepositoryChangeIndex index, KeyDelta delta,
			CommitDescriptor commit) {
		this.changeIndex = index;
		this.changeDelta = delta;
		this.commit = commit;
	}

	@Override
	public Map<UniformPath, ElementHistoryEntry> match(Set<RepositoryChangeEntry> addedPaths) throws StorageException {

		// first find all new elements in the delta and fetch them from the index
		List<String> pathAndRevisions =
				RepositoryChangeIndexBase.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());
		// Entries are fetched only for keys added or changed in this delta, so entries from other
		// commits never match.
		List<RepositoryChangeEntry> entries = changeIndex.getEntries(pathAndRevisions, false);

		Map<UniformPath, ElementHistoryEntry> matches = new HashMap<>();
		// we determine the move/copy based on the origin path and the origin commit set in the change entry itself
		for (RepositoryChangeEntry changeEntry : entries) {
			// Only entries whose change set includes this exact entry and whose importer recorded
			// an origin path yield a match.
			if (changeEntry.getOriginPath() != null && addedPaths.contains(changeEntry)) {
				matches.put(changeEntry.getRepositoryPath(), new ElementHistoryEntry(
						changeEntry.getOriginPath().toStringAsMigrationFrontier(),
						Objects.requireNonNull(changeEntry.getOriginCommit()), commit,
						EElementHistoryChangeType.MOVE, changeEntry.getChangeEntryOrigin()));
			}
		}

		return matches;
	}

}
