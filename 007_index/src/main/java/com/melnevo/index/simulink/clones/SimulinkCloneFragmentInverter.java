package com.melnevo.index.simulink.clones;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Inverts the Simulink clone fragments to find clones. The fragments of changed or newly inserted resources are
 * appended to the inverted fragment lists of their hashes.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class SimulinkCloneFragmentInverter extends ChangeProcessorAnalysisStep {

	/** Inverted fragment index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private InvertedSimulinkCloneFragmentIndex invertedFragmentIndex;

	/** Fragment index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkCloneFragmentIndex fragmentIndex;

	/** Previous fragment index. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private SimulinkCloneFragmentIndex previousFragmentIndex;

	/** Fragment delta. */
	@DeltaSource(SimulinkCloneFragmentIndex.class)
	private KeyDelta delta;

	@Override
	public void execute() throws StorageException {
		// Inverted entries of hashes from deleted fragments are dropped whole, including fragments
		// of other models stored under the same hash.
		deleteHashesOfDeletedFragments();

		// All keys are read, deleted ones included, so every hash that was stored before the
		// change is also cleaned up.
		List<List<SimulinkCloneFragment>> oldFragments = previousFragmentIndex
				.getFragmentsForRawKeys(delta.getAllKeysAsStrings());

		List<List<SimulinkCloneFragment>> newFragments = fragmentIndex
				.getFragmentsForRawKeys(delta.getAddedOrChangedKeysAsStrings());

		// determine changed hashes
		Set<Long> allHashes = new HashSet<>();
		oldFragments.stream().flatMap(Collection::stream).map(SimulinkCloneFragment::getHash).forEach(allHashes::add);
		newFragments.stream().flatMap(Collection::stream).map(SimulinkCloneFragment::getHash).forEach(allHashes::add);

		// get own versions of affected inverted fragment entries
		List<Long> hashesToUpdate = new ArrayList<>(allHashes);
		Set<String> changedKeys = new HashSet<>(delta.getAllKeysAsStrings());
		List<List<SimulinkCloneFragment>> fragmentLists = invertedFragmentIndex.getFragmentLists(hashesToUpdate);

		// remove all fragments in the rawKey entries (changed models)
		for (List<SimulinkCloneFragment> fragmentList : fragmentLists) {
			// Old entries of changed models are removed first, so re-adding their current
			// fragments does not create duplicates.
			fragmentList.removeIf(fragment -> changedKeys.contains(fragment.getRawKey()));
		}

		// map back to affected hashes and append the new fragments
		Map<Long, Integer> hashToIndex = new HashMap<>();
		for (int i = 0; i < hashesToUpdate.size(); i++) {
			hashToIndex.put(hashesToUpdate.get(i), i);
		}
		for (List<SimulinkCloneFragment> fragments : newFragments) {
			for (SimulinkCloneFragment fragment : fragments) {
				// Every new hash is in allHashes, so this lookup always finds an index.
				fragmentLists.get(hashToIndex.get(fragment.getHash())).add(fragment);
			}
		}

		// sort and write back
		fragmentLists.forEach(list -> list.sort(Comparator.comparing(SimulinkCloneFragment::getRawKey)));
		invertedFragmentIndex.updateFragmentLists(hashesToUpdate, fragmentLists);
	}

	/** Determines all deleted hashes and deletes the complete corresponding inverted fragment entry. */
	private void deleteHashesOfDeletedFragments() throws StorageException {
		List<List<SimulinkCloneFragment>> deletedFragments = previousFragmentIndex
				.getFragmentsForRawKeys(delta.getDeletedKeysAsStrings());

		Set<Long> deletedHashes = new HashSet<>();
		deletedFragments.stream().flatMap(Collection::stream).map(SimulinkCloneFragment::getHash)
				.forEach(deletedHashes::add);

		List<Long> hashesToDelete = new ArrayList<>(deletedHashes);
		if (!hashesToDelete.isEmpty()) {
			invertedFragmentIndex.deleteFragmentLists(hashesToDelete);
		}
	}
}
