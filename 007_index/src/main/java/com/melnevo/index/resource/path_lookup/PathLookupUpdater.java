package com.melnevo.index.resource.path_lookup;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompileCommandReportContentIndex;
import com.melnevo.index.resource.GeneralReportContentIndex;
import com.melnevo.index.resource.SapScovReportContentIndex;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Updater to compute {@link PathLookupIndex} for uniform path {@link KeyDelta}.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class PathLookupUpdater extends ChangeProcessorAnalysisStep {

	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PathLookupIndex lookupIndex;

	// required to trigger redo upon addition or removal of a report
	@DeltaSource(GeneralReportContentIndex.class)
	@SuppressWarnings("unused")
	private KeyDelta unusedReportDelta1;

	// required to trigger redo upon addition or removal of a report
	@DeltaSource(CompileCommandReportContentIndex.class)
	@SuppressWarnings("unused")
	private KeyDelta unusedReportDelta2;

	// required to trigger redo upon addition or removal of a report
	@DeltaSource(SapScovReportContentIndex.class)
	@SuppressWarnings("unused")
	private KeyDelta unusedReportDelta3;

	public void execute() throws StorageException {
		// Deletions run before additions, so a key reported as both deleted and added stays in the
		// index.
		lookupIndex.removePaths(contentDelta.getDeletedKeysAsStrings());
		lookupIndex.addPaths(contentDelta.getAddedOrChangedKeysAsStrings());
	}
}
