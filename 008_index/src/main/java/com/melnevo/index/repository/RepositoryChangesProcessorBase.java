package com.melnevo.index.repository;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ContentUpdaterAnalysisStep;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Superclass for change processors that process {@link RepositoryChangeEntry}s.
 *
 */
public abstract class RepositoryChangesProcessorBase extends ContentUpdaterAnalysisStep {

	/** The used repository change index. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_ONLY)
	protected RepositoryChangeIndex changeIndex;

	/** The delta from the change index. */
	@DeltaSource.Dynamic(RepositoryChangeIndex.class)
	protected KeyDelta changeDelta;

	@Override
	public void execute() throws SolmeRioException, org.solmerio.engine.index.shared.RepositoryException {
		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());
		if (pathAndRevisions.isEmpty()) {
			return;
		}
		List<RepositoryChangeEntry> allEntries = changeIndex.getEntriesForCommit(getSchedulingCommit());
		// A delta holding only the dummy path means the commit is empty. Subclasses get empty
		// lists with containsFirstEntry set, so per-commit work still runs once.
		if (pathAndRevisions.size() == 1
				&& pathAndRevisions.getFirst().startsWith(RepositoryChangeSetCalculator.EMPTY_CHANGES_DUMMY_PATH.toString())) {
			processChangedEntries(new ArrayList<>(), new ArrayList<>(), true);
		} else {
			// The first entry is the smallest repository path among all of the commit's entries,
			// not only those in this delta. This lets exactly one delta batch of a commit report
			// containsFirstEntry as true.
			UniformPath firstPath = allEntries.stream().map(RepositoryChangeEntry::getRepositoryPath).min(Comparator.naturalOrder())
					.orElseThrow(() -> new SolmeRioException("Expected non-empty set of changed paths!"));
			// Only the keys changed in this delta are loaded as changed entries; allEntries keeps
			// the full commit for context.
			List<RepositoryChangeEntry> entries = changeIndex.getEntries(pathAndRevisions, false);
			boolean entriesContainsFirstPath = entries.stream().map(RepositoryChangeEntry::getRepositoryPath)
					.anyMatch(firstPath::equals);
			processChangedEntries(entries, allEntries, entriesContainsFirstPath);
		}
	}

	/**
	 * Method that allows sub-classes to process the {@link RepositoryChangeEntry}s.
	 *
	 * @param changedEntries     The entries that have changed.
	 * @param allEntries         All change entries for the current commit (known to change index)
	 * @param containsFirstEntry whether the changed entries contain the first entry of the commit.
	 */
	protected abstract void processChangedEntries(List<RepositoryChangeEntry> changedEntries,
												  List<RepositoryChangeEntry> allEntries, boolean containsFirstEntry) throws SolmeRioException, org.solmerio.engine.index.shared.RepositoryException;

	/** {@inheritDoc} */
	@Override
	public boolean shouldRescheduleOnError() {
		// A failed run is scheduled again instead of being dropped.
		return true;
	}
}
