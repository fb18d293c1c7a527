package com.melnevo.index.issues.tfs;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.index.issues.IWorkItemChangeRetrieverStrategy;
import com.melnevo.wia.MelnevoIssue;

import java.util.HashSet;
import java.util.Set;

/**
 * Change retriever for Azure DevOps issues.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class TfsIssueChangeRetriever extends TfsWorkItemChangeRetrieverBase<MelnevoIssue> {

	public static final String INCLUDE_LINKS_PARAMETER = "include-links";

	/** See {@link TfsWorkItemChangeRetrieverBase#ITEM_TYPE_PARAMETER} */
	@StepParameter(value = ITEM_TYPE_PARAMETER, optional = true)
	private final Set<String> itemTypes = new HashSet<>();

	/**
	 * Whether parent links should be fetched for this issue as well.
	 */
	@StepParameter(value = INCLUDE_LINKS_PARAMETER, optional = true)
	private boolean fetchParentLinks = false;

	@StepParameterObject
	private final IWorkItemChangeRetrieverStrategy.Issues changeRetrieverStrategy =
			new IWorkItemChangeRetrieverStrategy.Issues();

	@Override
	protected IWorkItemChangeRetrieverStrategy<MelnevoIssue> getStrategy() {
		return changeRetrieverStrategy;
	}

	@Override
	protected MelnevoIssue createIssue(MelnevoIssue preParsedIssue, TfsWorkItem tfsWorkItem, String type) {
		// Issues need no extra properties, so the pre-parsed issue is returned unchanged.
		return preParsedIssue;
	}

	@Override
	protected long determineBoundaryTimestamp(long lastScanTimestamp, long startTimestamp, boolean isNew) {
		// For a new item, revisions from startTimestamp on are taken, and the latest earlier
		// revision is added as a base state.
		if (isNew) {
			// New items use the import start as boundary.
			return startTimestamp;
		}
		// Known items only get revisions made after the last scan.
		return lastScanTimestamp + 1;
	}

	@Override
	protected boolean shouldFetchRelations() {
		// Parent links come only from relations, so this flag also switches revision fetching to
		// expand relations.
		return fetchParentLinks;
	}

	/**
	 * Allows the analysis to specify which work item types it should handle. All work item types are
	 * included by default.
	 */
	@Override
	protected Set<String> getItemTypes() {
		// An empty set applies no type filter.
		return itemTypes;
	}

}
