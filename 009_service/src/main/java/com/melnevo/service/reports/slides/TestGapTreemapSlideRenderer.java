/*
 * Produces the test gap treemap slide. Treemap data saved with an earlier rendering of the slide
 * is reused when the project path, partition selector and display mode are unchanged; otherwise
 * the data is computed again. A new computation maps the display mode to an assessment type and a
 * hide-unchanged flag, and keeps only the cross-annotation projects the current user may read. It
 * then asks the treemap service for the project path between the report baseline timestamp and the
 * end commit. In both cases the slide comments are rendered from the current parameters.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.core.index.IStorageInfo;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.TestGapSlidePartitionSelector;
import com.melnevo.index.quality_report.slides.TestGapTreemapSlide;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.treemap.TestGapTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TgaTreeMapService;
import com.melnevo.service.reports.ReportSlideWithRenderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

public class TestGapTreemapSlideRenderer
		extends SlideRendererBase<TestGapTreemapSlide.TestGapTreemapSlideParameters> {

	public TestGapTreemapSlideRenderer(
			SlideRenderContext<TestGapTreemapSlide.TestGapTreemapSlideParameters> slideRenderContext) {
		super(slideRenderContext);
	}

	@Override
	public TestGapTreemapSlide.TestGapTreemapSlideResult createSlideResult(
			@Nullable ReportSlideWithRenderData existingSlide)
			throws StorageException {
		if (existingSlide != null) {
			var existingSlideRenderData = (TestGapTreemapSlide.TestGapTreemapSlideResult) existingSlide.rawRenderData();
			// if the slide properties match with the ones from the saved slide, use the treemap data directly from
			// the saved slide
			if (existingSlideRenderData != null
					&& areTreemapDataParametersEqual(((TestGapTreemapSlide) existingSlide.slide()).getSlideParameters(),
					getParameters())) {
				// Title and comments are not part of the comparison, so editing them keeps the
				// saved treemap, while the comments shown still come from the current parameters.
				return new TestGapTreemapSlide.TestGapTreemapSlideResult(
						existingSlideRenderData.getTreemapWrapper(),
						getSlideCommentRenderData(getParameters().getProjectBranchPath(),
								getParameters().getComments()));
			}
		}

		// if no existing slide data is found, or the slide parameters do not match, re-render treemap data
		return new TestGapTreemapSlide.TestGapTreemapSlideResult(loadTreemapData(),
				getSlideCommentRenderData(getParameters().getProjectBranchPath(),
						getParameters().getComments()));
	}

	/**
	 * Path and selector are compared with equals and the display mode by identity, which is enough
	 * for enum constants.
	 */
	private static boolean areTreemapDataParametersEqual(
			TestGapTreemapSlide.TestGapTreemapSlideParameters firstParameters,
			TestGapTreemapSlide.TestGapTreemapSlideParameters secondParameters) {
		return Objects.equals(firstParameters.getProjectBranchPath(), secondParameters.getProjectBranchPath())
				&& Objects.equals(firstParameters.getPartitionSelector(), secondParameters.getPartitionSelector())
				&& firstParameters.getTreemapDisplayMode() == secondParameters.getTreemapDisplayMode();
	}

	private TestGapTreemapSlide.TreemapWrapper loadTreemapData() throws StorageException {
		ProjectBranchPath projectBranchPath = getParameters().getProjectBranchPath();
		IStorageInfo projectAwareStorageInfo =
				renderContext.resolveProjectAndReturnLocalStorageInfo(projectBranchPath);

		// By default the test gap assessment is used and all methods are shown; any mode other
		// than the two checked below keeps these defaults.
		ETgaAssessmentType assessmentType = ETgaAssessmentType.TEST_GAP;
		boolean hideUnchangedMethods = false;
		TestGapTreemapSlide.ETreemapDisplayMode setMode = getParameters().getTreemapDisplayMode();

		// Hiding unchanged methods only sets the flag passed to the service, while the execution
		// mode swaps the assessment type.
		if (setMode == TestGapTreemapSlide.ETreemapDisplayMode.HIDE_UNCHANGED_METHODS) {
			hideUnchangedMethods = true;
		} else if (setMode == TestGapTreemapSlide.ETreemapDisplayMode.SHOW_EXECUTION) {
			assessmentType = ETgaAssessmentType.EXECUTION_ONLY;
		}

		// Projects the user may not read are dropped before the query, so their coverage is never
		// requested.
		List<PublicProjectId> crossAnnotationProjects = getAllowedCrossAnnotationProjects();
		TestGapSlidePartitionSelector slidePartitionSelector = getParameters().getPartitionSelector();
		List<String> coverageSources = slidePartitionSelector.coverageSources();
		boolean useAllPartitions = slidePartitionSelector.allPartitionsSelected();

		// Project ids are passed as their string forms.
		var coverageParameters = new CoverageSourceQueryParameters(
				CollectionUtils.map(crossAnnotationProjects, ProjectIdBase::toString),
				coverageSources,
				useAllPartitions);

		long baseline = getReportProfile().getBaselineWithType().getTimestamp();
		String branch = ReportUtils.determineBranch(projectAwareStorageInfo, projectBranchPath);
		// The end point is the report end timestamp on the branch chosen for this path, while the
		// baseline is passed as a plain timestamp.
		CommitDescriptor endCommit = new CommitDescriptor(branch, getReportProfile().getEndWithType().getTimestamp());
		var tgaRequest = new TgaPathRequest(
				projectBranchPath.getPath(),
				baseline,
				endCommit,
				coverageParameters,
				assessmentType,
				projectBranchPath.getProjectId(),
				renderContext.getIndexLayer());

		TestGapTreeMapWrapper treemapWrapper = TgaTreeMapService.getTestGapTreemapWrapperFromTreemapRequest(tgaRequest,
				hideUnchangedMethods,
				UniformPathCompatibilityUtil.convert(projectBranchPath.getPath()));

		// The wrapper stores the baseline timestamp it was computed with, together with the
		// service's treemap, state counter, ratio, used partitions and used cross-annotation
		// projects.
		return new TestGapTreemapSlide.TreemapWrapper(
				treemapWrapper.getTreemap(),
				treemapWrapper.getStateCounter(),
				treemapWrapper.getRatio(),
				treemapWrapper.getUsedPartitions(),
				treemapWrapper.getUsedCrossAnnotationProjects(),
				baseline);
	}

	/**
	 * Checks read permission for each project in the selector's order and keeps that order; an
	 * empty selector list gives an empty result.
	 */
	private List<PublicProjectId> getAllowedCrossAnnotationProjects() throws StorageException {
		List<PublicProjectId> crossAnnotationProjects = new ArrayList<>();
		for (PublicProjectId project : getParameters().getPartitionSelector().crossAnnotationProjects()) {
			if (renderContext.getPermissions().mayReadProject(project)) {
				crossAnnotationProjects.add(project);
			}
		}
		return crossAnnotationProjects;
	}
}
