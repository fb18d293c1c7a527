/*
 * A slide comment that, when rendered, counts the findings that changed between two commits under
 * a project path and shows them as a badge. calculateRenderData opens the project's storage and
 * computes a filtered finding delta from start to end. It hands the added, changed-code and
 * removed counts to SlideFindingBadgeRenderData together with this comment.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.ExtendedFindingDelta;
import com.melnevo.index.findings.calculation.FindingDeltaFilterUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

/** A comment for a slide to display a finding badge. */
@IndexValueClass(containedInBackup = true)
public record BadgeSlideComment(
		@JsonProperty("findingFilter") BasicFindingsFilterSettings findingFilter,
		@JsonProperty("showUnresolvedFindings") boolean showUnresolvedFindings) implements ISlideComment {

	private static final long serialVersionUID = 1L;

	@Override
	public SlideCommentRenderData calculateRenderData(IndexLayer indexLayer, ProjectBranchPath projectBranchPath,
			CommitDescriptor start, CommitDescriptor end) throws StorageException {
		PublicProjectId projectId = projectBranchPath.getProjectId();
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(projectId,
				indexLayer.openProjectStorageSystem(projectId), indexLayer);
		// The delta is restricted by findingFilter and by the path from projectBranchPath, so the
		// same filter gives other counts for another path.
		ExtendedFindingDelta delta = FindingDeltaFilterUtils.calculateFindingDeltaForPath(start, end, findingFilter,
				true,
				projectBranchPath.getPath(), calculationInfo);
		// The arguments go in the order added, in changed code, removed; swapping two would
		// mislabel the badge.
		SlideFindingBadgeRenderData badgeRenderData = new SlideFindingBadgeRenderData(delta.getNumberOfAddedFindings(),
				delta.getNumberOfFindingsInChangedCode(), delta.getNumberOfRemovedFindings());
		return new SlideCommentRenderData(this, badgeRenderData);
	}
}
