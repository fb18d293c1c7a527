package com.melnevo.index.repository;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for {@link ChangeProcessorAnalysisStep}s that process changed repository entries.
 */
public abstract class RepositoryChangesProcessorBase extends ChangeProcessorAnalysisStep {

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "single-repositorychanges")
	protected RepositoryChangeIndex changeIndex;

	@DeltaSource(value = RepositoryChangeIndex.class, indexName = "single-repositorychanges")
	protected KeyDelta changeDelta;

	@Override
	public void execute() throws SolmeRioException, RepositoryException {
		// Only added or changed keys are considered, so a delta with nothing but removals produces
		// no work and returns early.
		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());

		if (pathAndRevisions.isEmpty()) {
			return;
		}

		List<RepositoryChangeEntry> allEntries = changeIndex.getEntriesForCommit(getSchedulingCommit());
		// A single key under the empty-changes dummy path marks a commit without real changes;
		// subclasses then get two empty lists and the first-path flag set to true.
		if (pathAndRevisions.size() == 1
				&& pathAndRevisions.get(0).startsWith(RepositoryChangeRetrieverBase.EMPTY_CHANGES_DUMMY_PATH.toString())) {
			processChangedEntries(new ArrayList<>(), new ArrayList<>(), true);
		} else {
			// The smallest repository path of the whole commit is computed so subclasses can tell
			// whether this delta holds that first entry, letting exactly one processing pass do
			// commit-wide work.
			UniformPath firstPath = allEntries.stream()
					.map(RepositoryChangeEntry::getRepositoryPath)
					.min(Comparator.naturalOrder())
					.orElseThrow(() -> new SolmeRioException("Expected non-empty set of changed paths!"));
			// The second argument is false; what that flag controls is not visible here.
			List<RepositoryChangeEntry> entries = changeIndex.getEntries(pathAndRevisions, false);
			boolean entriesContainsFirstPath = entries.stream().map(RepositoryChangeEntry::getRepositoryPath)
					.anyMatch(firstPath::equals);
			processChangedEntries(entries, allEntries, entriesContainsFirstPath);
		}
	}

	/**
	 * Errors lead to rescheduling instead of dropping the change set.
	 */
	@Override
	public boolean shouldRescheduleOnError() {
		return true;
	}

	/**
	 * Subclasses must process the changed entries. The first parameter contains the list of entries for which analysis
	 * should be performed. The second parameter contains the list of *all* changes entries regardless of whether
	 * analysis is required or not. The third parameter indicates whether the affected entries contain the smallest
	 * repository path of all entries.
	 */
	protected abstract void processChangedEntries(List<RepositoryChangeEntry> affectedEntries,
	        List<RepositoryChangeEntry> allEntries, boolean entriesContainsFirstPath) throws SolmeRioException, RepositoryException;

}
