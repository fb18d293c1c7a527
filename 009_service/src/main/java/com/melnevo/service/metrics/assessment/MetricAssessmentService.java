/*
 * Serves a GET endpoint that returns the grouped metric assessments for one uniform path at a
 * requested commit, optionally with a trend against a baseline commit. Both GET methods run the
 * same flow: the nullable baseline is wrapped in an Optional, the commit parameter is turned into
 * a HistoryAccessOption by the inherited determineHistoryOption, and the request's serviceInfo and
 * user are handed to the static computeAssessmentResult. That method builds a
 * MetricAssessmentComputation from the project storage, the named threshold evaluator and a
 * user-bound data retriever factory. It then runs the computation with a resolved baseline option
 * if one was given, or with none. Because computeAssessmentResult is public and static, it can be
 * called with any IStorageInfo and user, not only from this endpoint.
 */
package com.melnevo.service.metrics.assessment;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.merge_request.MetricAssessmentComputation;
import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.metrics.assessment.context.MetricDataRetrieverFactory;
import com.melnevo.index.metrics.threshold.MetricThresholdEvaluator;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.MetricAssessmentContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.requirements_tracing.SpecItemContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Endpoint for retrieving the Metric Assessment. */
@Path("api/projects/{project}/metric-assessments")
public class MetricAssessmentService extends ApiBase {

	/**
	 * Used only to report a baseline that could not be resolved.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the query parameter for the metric threshold configuration. */
	public static final String THRESHOLD_CONFIGURATION_PARAMETER = "configuration-name";

	/**
	 * Provides a list of metrics and their assessment for a given path and
	 * threshold configuration.
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = {
			AnalysisStateContributor.class, RequestContributor.class,
			MetricAssessmentContributor.class, IssueContributor.class,
			SpecItemContributor.class
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get metric assessment", description = "Provides a list of metrics and their assessment for a "
			+ "given path and threshold configuration", tags = "Metrics")
	public List<GroupAssessment> getMetricAssessmentWithUniformPath(
			@Parameter(description = "Uniform path of requested file or directory.", required = true, allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
					+ "since 1970) for which the data should be provided. This can optionally be prefixed by the name "
					+ "of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commitString,
			@Parameter(description = "ID of the metric threshold configuration.")
			@QueryParam(THRESHOLD_CONFIGURATION_PARAMETER) String thresholdConfig,
			@Parameter(description = "The timestamp used as baseline for trends. If this parameter is missing, no trend "
					+ "is computed.")
			@QueryParam("baseline") UnresolvedCommitDescriptor baseline,
			@Parameter(description = "When set, the delta between baseline and current timestamp is computed based "
					+ "on which external metric uploads are available in non-code partitions.")
			@QueryParam("use-partition-delta") @DefaultValue("false") boolean usePartitionDelta)
			throws StorageException, MetricThresholdConfigurationException {
		// JAX-RS gives null for a missing "baseline" parameter, so it is turned into an empty
		// Optional; computeAssessmentResult chooses between a trend and no trend by its presence
		// alone.
		Optional<UnresolvedCommitDescriptor> optionalBaseline;
		if (baseline == null) {
			optionalBaseline = Optional.empty();
		} else {
			optionalBaseline = Optional.of(baseline);
		}
		// The computation works on string paths, so the UniformPath is converted here.
		return computeAssessmentResultAndHandleFailures(uniformPath.toString(),
				determineHistoryOption(commitString), thresholdConfig, optionalBaseline, usePartitionDelta);
	}

	/**
	 * Deprecated public variant with exactly the same parameters; it answers by delegating to
	 * getMetricAssessmentWithUniformPath, so any change to the parameters of one must be mirrored
	 * in the other to keep both answers the same.
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = {
			AnalysisStateContributor.class, RequestContributor.class,
			MetricAssessmentContributor.class, IssueContributor.class,
			SpecItemContributor.class
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_6_1_0, deprecatedSince = EMelnevoVersion.VERSION_2024_9_0)
	@Operation(summary = "Get metric assessment", description = "Provides a list of metrics and their assessment for a "
			+ "given path and threshold configuration", tags = "Metrics")
	public List<GroupAssessment> getOldMetricAssessmentWithUniformPath(
			@Parameter(description = "Uniform path of requested file or directory.", required = true, allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
					+ "since 1970) for which the data should be provided. This can optionally be prefixed by the name "
					+ "of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commitString,
			@Parameter(description = "ID of the metric threshold configuration.")
			@QueryParam(THRESHOLD_CONFIGURATION_PARAMETER) String thresholdConfig,
			@Parameter(description = "The timestamp used as baseline for trends. If this parameter is missing, no trend "
					+ "is computed.")
			@QueryParam("baseline") UnresolvedCommitDescriptor baseline,
			@Parameter(description = "When set, the delta between baseline and current timestamp is computed based "
					+ "on which external metric uploads are available in non-code partitions.")
			@QueryParam("use-partition-delta") @DefaultValue("false") boolean usePartitionDelta)
			throws StorageException, MetricThresholdConfigurationException {
		return getMetricAssessmentWithUniformPath(uniformPath, commitString, thresholdConfig, baseline,
				usePartitionDelta);
	}

	/**
	 * Adds the request-scoped serviceInfo and current user to the static computation; exceptions
	 * pass through unchanged.
	 */
	private List<GroupAssessment> computeAssessmentResultAndHandleFailures(String uniformPath,
			HistoryAccessOption historyAccessOption, String thresholdConfig,
			Optional<UnresolvedCommitDescriptor> baseline, boolean usePartitionDelta)
			throws MetricThresholdConfigurationException, StorageException {
		return computeAssessmentResult(thresholdConfig, serviceInfo, uniformPath, historyAccessOption, getUser(),
				baseline, usePartitionDelta);
	}

	/** Computes the assessment of the metrics. */
	public static List<GroupAssessment> computeAssessmentResult(String thresholdConfigurationName,
			IStorageInfo storageInfo, String uniformPath, HistoryAccessOption historyAccessOption, User currentUser,
			Optional<UnresolvedCommitDescriptor> baseline, boolean usePartitionDelta)
			throws StorageException, MetricThresholdConfigurationException {
		MetricAssessmentComputation assessmentComputation = buildMetricAssessmentComputer(thresholdConfigurationName,
				storageInfo, currentUser);

		// If the baseline cannot be resolved, the helper logs the error and returns null, so the
		// computation then gets a null baseline option while usePartitionDelta is still passed as
		// requested.
		if (baseline.isPresent()) {
			return assessmentComputation.computeAssessment(uniformPath, historyAccessOption,
					retrieveBaselineHistoryAccessOption(baseline.get(), storageInfo.getProjectStorageSystem()),
					usePartitionDelta);
		}
		// Without a baseline there is nothing to compute a delta against, so the baseline option
		// is null and the partition delta is forced off whatever the caller asked for.
		return assessmentComputation.computeAssessment(uniformPath, historyAccessOption, null, false);
	}

	/**
	 * Creates one MetricSchemaRetrieverFactory and passes that same instance to the threshold
	 * evaluator, the data retriever factory and the computation, so all three read the schema from
	 * one source.
	 */
	private static MetricAssessmentComputation buildMetricAssessmentComputer(String thresholdConfigurationName,
			IStorageInfo storageInfo, User currentUser) throws StorageException {
		MetricSchemaRetrieverFactory schemaRetrieverFactory = new MetricSchemaRetrieverFactory(
				storageInfo.getProjectStorageSystem());
		// Looks up the threshold evaluator by configuration name in the project's storage; a
		// storage failure here ends the whole request with a StorageException.
		MetricThresholdEvaluator configurationInterval = ProjectThresholdConfigurationUtils.getThresholdEvaluator(
				thresholdConfigurationName, storageInfo, schemaRetrieverFactory);
		// The data retriever factory gets both project and global storage plus the current user,
		// so metric data is read on behalf of that user.
		MetricDataRetrieverFactory metricDataRetrieverFactory = new MetricDataRetrieverFactory(
				storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem(), currentUser,
				schemaRetrieverFactory);
		return new MetricAssessmentComputation(configurationInterval, schemaRetrieverFactory,
				metricDataRetrieverFactory);
	}

	/**
	 * Turns a request baseline, a timestamp that may be prefixed with a branch name and a colon,
	 * into a HistoryAccessOption that reads at that branch and time.
	 */
	private static HistoryAccessOption retrieveBaselineHistoryAccessOption(UnresolvedCommitDescriptor unresolvedBaseline,
			ProjectStorageSystem storageSystem) {
		try {
			// The storage system is passed as a supplier, so resolve gets the storage system only
			// through this lambda.
			CommitDescriptor baseline = UnresolvedCommitDescriptorUtils.resolve(unresolvedBaseline, () -> storageSystem);
			return HistoryAccessOption.readTimestamp(baseline.getBranchName(), baseline.getTimestamp());
		} catch (StorageException e) {
			LOGGER.error("Error parsing baseline: " + unresolvedBaseline, e);
			return null;
		}
	}
}
