/*
 * Builds the data for a system quality overview slide. It resolves the slide's project, checking
 * view permission, and computes metric group assessments for the slide's path between the
 * profile's baseline and end commits. The thresholds come from the profile's threshold profile.
 * Only the metrics the slide lists are kept, and these are bundled into the slide result with the
 * comments rendered for the same project branch path.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.merge_request.MetricAssessmentComputation;
import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.assessment.context.MetricDataRetrieverFactory;
import com.melnevo.index.metrics.threshold.MetricThresholdEvaluator;
import com.melnevo.index.quality_report.QualityArtifactProfile;
import com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.reports.ReportSlideWithRenderData;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class SystemQualityOverviewSlideRenderer
		extends SlideRendererBase<SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters> {

	public SystemQualityOverviewSlideRenderer(
			SlideRenderContext<SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters> slideRenderContext) {
		super(slideRenderContext);
	}

	/**
	 * The existing slide is ignored, so the assessments are recomputed on every call.
	 */
	@Override
	public SystemQualityOverviewSlide.SystemQualityOverviewSlideResult createSlideResult(
			@Nullable ReportSlideWithRenderData existingSlide)
			throws StorageException, MetricThresholdConfigurationException {
		List<GroupAssessment> assessments = computeAssessmentsBasedOnThresholdProfile();
		List<GroupAssessment> resultAssessments = new ArrayList<>();

		// Every MetricAssessment matching the parameters is collected
		assessments.forEach(group -> {
			// Filtering keeps group order and each group's name and rating, and a group whose
			// metrics are all filtered out is still added with an empty list. For example, with
			// metric names A and C, a group holding A, B and C yields a group holding A and C.
			List<MetricAssessment> resultMetrics = group.getMetrics().stream()
					.filter(metric -> getParameters().getMetricNames().contains(metric.getMetricName()))
					.collect(Collectors.toList());
			resultAssessments.add(new GroupAssessment(group.getName(), group.getRating(), resultMetrics));
		});

		return new SystemQualityOverviewSlide.SystemQualityOverviewSlideResult(resultAssessments,
				getSlideCommentRenderData(getParameters().getProjectBranchPath(), getParameters().getComments()));
	}

	/** Computes assessments based on given project setting and threshold profile */
	private List<GroupAssessment> computeAssessmentsBasedOnThresholdProfile() throws StorageException,
			MetricThresholdConfigurationException {
		// Throws a bad request error if the project does not exist, and checks view permission
		// before any index is read.
		IStorageInfo projectAwareStorageInfo = this.renderContext.resolveProjectAndReturnLocalStorageInfo(
				getParameters()
						.getProjectBranchPath());

		QualityArtifactProfile qualityArtifactProfile = getReportProfile();

		// An empty path means the code root; a null branch in the path is replaced by the
		// project's default branch from the meta index.
		UniformPath uniformPath = ReportUtils.determineUniformPath(getParameters().getProjectBranchPath());
		String branch = ReportUtils.determineBranch(projectAwareStorageInfo,
				getParameters().getProjectBranchPath());

		// Both commits share one branch, and buildCommit turns an empty branch into null.
		UnresolvedCommitDescriptor endCommitString = ReportUtils.buildCommit(branch,
				qualityArtifactProfile.getEndWithType().getTimestamp());
		UnresolvedCommitDescriptor baselineCommitString = ReportUtils.buildCommit(branch,
				qualityArtifactProfile.getBaselineWithType().getTimestamp());

		MetricAssessmentComputation assessmentComputation = buildMetricAssessmentComputer(projectAwareStorageInfo,
				qualityArtifactProfile);

		// The end commit's history option comes before the baseline's in the argument order.
		return assessmentComputation.computeAssessment(uniformPath.toString(),
				determineHistoryOption(endCommitString, projectAwareStorageInfo.getInternalId()),
				determineHistoryOption(baselineCommitString, projectAwareStorageInfo.getInternalId()),
				false);
	}

	/**
	 * One schema retriever factory is shared by the threshold evaluator, the metric data retriever
	 * and the computation, so all read schemas from the same project storage system.
	 */
	private MetricAssessmentComputation buildMetricAssessmentComputer(IStorageInfo projectAwareStorageInfo,
			QualityArtifactProfile qualityArtifactProfile) throws StorageException {

		ProjectStorageSystem projectStorageSystem = projectAwareStorageInfo.getProjectStorageSystem();
		MetricSchemaRetrieverFactory schemaRetrieverFactory = new MetricSchemaRetrieverFactory(
				projectStorageSystem);

		MetricThresholdEvaluator configurationInterval = ProjectThresholdConfigurationUtils.getThresholdEvaluator(
				qualityArtifactProfile.getThresholdProfileName(),
				projectAwareStorageInfo,
				schemaRetrieverFactory);
		MetricDataRetrieverFactory metricDataRetrieverFactory = new MetricDataRetrieverFactory(
				projectStorageSystem,
				projectAwareStorageInfo.getGlobalStorageSystem(),
				this.renderContext.getUser(),
				schemaRetrieverFactory);

		return new MetricAssessmentComputation(configurationInterval, schemaRetrieverFactory,
				metricDataRetrieverFactory);
	}

	/**
	 * Resolves the branch and timestamp descriptor to a concrete commit, opening project storage
	 * by internal id, and wraps the result as a read-at-commit history option.
	 */
	private HistoryAccessOption determineHistoryOption(UnresolvedCommitDescriptor unresolvedCommitDescriptor,
			InternalProjectId internalId) throws StorageException {
		return HistoryAccessOption.readCommit(
				UnresolvedCommitDescriptorUtils.resolve(unresolvedCommitDescriptor,
						() -> this.renderContext.getIndexLayer().openProjectStorageSystem(internalId)));
	}
}
