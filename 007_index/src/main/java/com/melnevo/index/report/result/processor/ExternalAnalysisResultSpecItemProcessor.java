package com.melnevo.index.report.result.processor;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.external.result.ExternalAnalysisResultSpecItems;
import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.wia.SpecItem;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Processor for external analysis results that contain spec items.
 */
public class ExternalAnalysisResultSpecItemProcessor
		extends ExternalAnalysisResultIssueLikeProcessorBase<SpecItem, ExternalAnalysisResultSpecItems> {

	/** The index which collects and adjusts the current SpecItems. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "spec-items")
	private SpecItemIndex specItemIndex;

	/** The index which stores a history of the SpecItems per commit. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private SpecItemHistoryIndex specItemHistoryIndex;

	/** {@inheritDoc} */
	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Only the single fixed upload path counts, and it must also be a code path; any other
		// path, including ones that merely contain this name, is ignored.
		return (uniformPath.isCodePath()
				// This is the path where SpecItems get uploaded to.
				&& "-csv-spec-items-".equals(uniformPath.toString()));
	}

	@Override
	public Class<ExternalAnalysisResultSpecItems> getResultClass() {
		return ExternalAnalysisResultSpecItems.class;
	}

	@Override
	protected IssueIndexBase<SpecItem> getIssueIndex() {
		// The base class writes current spec items here; the history index below receives the
		// per-commit changes for the same items.
		return specItemIndex;
	}

	@Override
	protected IIssueHistoryIndex<SpecItem> getIssueHistoryIndex() {
		return specItemHistoryIndex;
	}

}
