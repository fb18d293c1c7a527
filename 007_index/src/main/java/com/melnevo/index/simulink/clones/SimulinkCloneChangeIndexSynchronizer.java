package com.melnevo.index.simulink.clones;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Maintains the {@link SimulinkCloneChangeIndex}: removes the entries of
 * deleted files and stores the timestamp of the scheduling commit for all
 * uniform paths whose clone fragments were added or changed in the
 * {@link InvertedSimulinkCloneFragmentIndex}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class SimulinkCloneChangeIndexSynchronizer extends ChangeProcessorAnalysisStep {

	/** Delta on the content change on Simulink files. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The simulink clone changed index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkCloneChangeIndex changeIndex;

	/** Internal index used for the synchronizers. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private InvertedSimulinkCloneFragmentIndex invertedFragmentIndex;

	/** Delta of the {@link InvertedSimulinkCloneFragmentIndex}. */
	@DeltaSource(InvertedSimulinkCloneFragmentIndex.class)
	private KeyDelta invertedFragmentDelta;

	@Override
	public void execute() throws StorageException {
		// Deleted files are removed first so their entries do not outlive the file.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			// get rid of files that do not exist anymore
			changeIndex.removeUniformPaths(contentDelta.getDeletedKeysAsStrings());
		}

		// Delta keys are byte encodings of the long block hashes, converted back to look up
		// current fragment lists.
		List<List<SimulinkCloneFragment>> fragmentLists = invertedFragmentIndex
				.getFragmentLists(CollectionUtils.map(invertedFragmentDelta.getAddedOrChangedKeys(),
						key -> ByteArrayUtils.byteArrayToLong(key.getBytes())));
		// A path contributing to several changed hashes is updated only once.
		List<String> uniformPathsToUpdate = fragmentLists.stream().flatMap(Collection::stream)
				.map(SimulinkCloneFragment::getUniformPath).distinct().collect(Collectors.toList());
		if (!uniformPathsToUpdate.isEmpty()) {
			// Every path with added or changed fragments gets the scheduling commit's timestamp;
			// removed-only hashes yield no paths.
			changeIndex.updateTimestamps(uniformPathsToUpdate, getSchedulingCommit().getTimestamp());
		}
	}

}
