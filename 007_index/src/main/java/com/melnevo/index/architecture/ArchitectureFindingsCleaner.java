/*
 * Runs as a change-processor step that removes architecture findings for content that has been
 * deleted. It reads the deleted keys from the content delta of TokenElementIndex. If there are
 * any, it asks the architecture reference index for all architectures. It then removes the
 * findings at those paths from each architecture's partition of the findings index.
 */
package com.melnevo.index.architecture;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.index.resource.TokenElementIndex;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Extension point to delete architecture findings of removed files.
 */
public class ArchitectureFindingsCleaner extends ChangeProcessorAnalysisStep {

	/** Content delta. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** Findings index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** Architecture reference index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ArchitectureReferenceIndex architectureReferenceIndex;

	@Override
	public void execute() throws StorageException {
		List<String> deletedContentKeys = contentDelta.getDeletedKeysAsStrings();
		// Returning early on an empty delta means no architecture lookup and no index write happen
		// when nothing was deleted.
		if (deletedContentKeys.isEmpty()) {
			return;
		}
		List<String> partitions = architectureReferenceIndex.getAllArchitectures();
		// Each architecture name is used as a findings partition, with one removal call per
		// architecture covering all deleted paths at once.
		for (String partition : partitions) {
			findingsIndex.removeFindingsForPartitionsAndPaths(partition, deletedContentKeys);
		}
	}

}
