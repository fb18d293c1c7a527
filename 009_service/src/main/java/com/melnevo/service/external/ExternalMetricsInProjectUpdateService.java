/*
 * Adds the external metrics enabled in a named analysis profile to a project's metric schema. It
 * does this by recording a schema-change import info through the inherited upload session
 * machinery. The POST handler refreshes the profile and matches its enabled options against the
 * globally described external metrics. It then drops those already present in the project schema
 * and starts an upload only when something remains. The remaining list is kept in an instance
 * field that the overridden processRequest reads, so the handler sets it before calling process.
 */
package com.melnevo.service.external;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMetricSchemaChange;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.project.ExternalCodeMetricsDescriptionIndex;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Updates the project metric schema with the entries in the analysis profile.
 */
@Path("api/projects/{project}/metric-update")
public class ExternalMetricsInProjectUpdateService extends
		SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/**
	 * Upload message and partition name handed to the upload session through the query options
	 * built in the handler.
	 */
	private static final String COMMIT_MESSAGE = "Update metrics schema in project.";
	private static final String UPDATE_METRICS_IN_PROJECT_PARTITION = "update-metrics-in-project-partition";


	/** The information about changes to the metric schema. e.g. addition of a new metric. */
	private List<MetricSchemaChangeEntry> addedExternalMetrics;

	/**
	 * Requires the permission to configure analysis profiles. An empty difference ends the request
	 * without any upload; otherwise the changes are imported at the commit given by t, and the
	 * documented 400 covers a timestamp too far back.
	 */
	@POST
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_ANALYSIS_PROFILES)
	@Operation(summary = "Update project metric schema", description = "Updates the project metric schema with the entries in the analysis profile.", tags = {
			"Project", "External Metrics" }, responses = @ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."))
	public void updateExternalMetricSchema(@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
										   @Parameter(description = "The name of the analysis profile used to extract the enabled external metrics.", required = true) @QueryParam("analysis-profile-name") String analysisProfileName) throws StorageException {

		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfile newAnalysisProfile = AnalysisProfileUtils.updateAnalysisProfile(analysisProfileIndex,
				getProjectStorageSystem(), analysisProfileName);
		// All externally described metrics known globally; only those whose option is enabled in
		// the refreshed profile survive the next step.
		List<MetricSchemaChangeEntry> externalMetricsDescriptions = openGlobalIndex(ExternalCodeMetricsDescriptionIndex.class).getAllMetrics();
		List<MetricSchemaChangeEntry> enabledExternalMetrics = findEnabledExternalMetricsInProfile(newAnalysisProfile,
				externalMetricsDescriptions);
		// The schema is read at the unbranched head, so the comparison uses the current schema
		// rather than the one at the commit given by t.
		MetricDirectorySchema metricSchema = openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				HistoryAccessOption.readHeadUnbranched()).getSchema(false);
		addedExternalMetrics = getAddedExternalMetrics(enabledExternalMetrics, metricSchema);
		// Returning here means process is never called, so no upload session or commit is made
		// when every enabled metric already exists.
		if (addedExternalMetrics.isEmpty()) {
			return;
		}

		SessionBasedExternalAnalysisServiceQueryOptions parameters = new SessionBasedExternalAnalysisServiceQueryOptions();
		parameters.setCommit(commit);
		parameters.setUploadMessage(COMMIT_MESSAGE);
		parameters.setPartition(UPDATE_METRICS_IN_PROJECT_PARTITION);

		// No request parts are passed, hence null; the import info itself is written in
		// processRequest from the field assigned above.
		process(EHttpMethod.POST, null, parameters, "auto-create");
	}

	/**
	 * Keeps, in input order, each enabled entry whose metric directory name has no entry in the
	 * schema. Example: enabled [A, B] with A already in the schema yields [B].
	 */
	private static List<MetricSchemaChangeEntry> getAddedExternalMetrics(
			List<MetricSchemaChangeEntry> enabledExternalMetrics, MetricDirectorySchema metricSchema) {
		List<MetricSchemaChangeEntry> addedExternalMetrics = new ArrayList<>();
		for (MetricSchemaChangeEntry metricSchemaChangeEntry : enabledExternalMetrics) {
			String metricName = metricSchemaChangeEntry.getMetricDirectoryEntry().getName();
			MetricDirectorySchemaEntry schemaEntry = metricSchema.getEntry(metricName);
			if (schemaEntry == null) {
				addedExternalMetrics.add(metricSchemaChangeEntry);
			}
		}
		return addedExternalMetrics;
	}

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session,
								  ExternalAnalysisImportSessionIndex sessionIndex,
								  List<IExternalUploadRequestPart> externalAnalysisResults,
								  SessionBasedExternalAnalysisServiceQueryOptions parameters) throws StorageException {
		// The whole added list goes into a single schema-change info inside a single infos object,
		// stored for this session; externalAnalysisResults is not read because the request carries
		// no upload parts.
		ExternalAnalysisImportInfoMetricSchemaChange info = new ExternalAnalysisImportInfoMetricSchemaChange(
				addedExternalMetrics);
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos(Collections.singletonList(info));
		sessionIndex.insertImportInfos(session, Collections.singletonList(infos));
	}

	/**
	 * Find the external metrics that are enabled in the new analysis profile.
	 * This is done by iterating over all quality indicators and finding all group options whose value is "true".
	 * They are then looked up in the given existingDescriptions and a new list of all existing enabled external metrics
	 * is returned.
	 */
	private static List<MetricSchemaChangeEntry> findEnabledExternalMetricsInProfile(
			AnalysisProfile newAnalysisProfile, List<MetricSchemaChangeEntry> existingDescriptions) {
		// Keyed by the metric directory entry name, which has to match a profile option name;
		// Collectors.toMap throws IllegalStateException if two descriptions share a name.
		Map<String, MetricSchemaChangeEntry> entriesMappedByGroupName = existingDescriptions.stream()
				.collect(Collectors.toMap(entry -> entry.getMetricDirectoryEntry().getName(), Function.identity()));

		// Each group of each quality indicator contributes its enabled names, so a metric enabled
		// in two groups appears twice. The map lookup never yields null because enabledMetricNames
		// passes only names present in the map.
		return newAnalysisProfile.getQualityIndicators().stream()
				.flatMap(indicator -> indicator.getGroups().stream())
				.flatMap(group -> enabledMetricNames(entriesMappedByGroupName, group))
				.map(entriesMappedByGroupName::get)
				.collect(Collectors.toList());
	}

	private static Stream<String> enabledMetricNames(Map<String, MetricSchemaChangeEntry> entriesMappedByGroupName,
													 AnalysisGroup group) {
		// An option counts when its value equals "true" ignoring case, so "TRUE" qualifies while
		// null or any other value does not. It also requires a metric description with that exact
		// name.
		return group.getOptionNames().stream()
				.filter(name -> "true".equalsIgnoreCase(group.getOptionValue(name)) && entriesMappedByGroupName
						.containsKey(name));
	}
}
