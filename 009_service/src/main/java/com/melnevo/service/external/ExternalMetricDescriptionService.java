/*
 * Serves REST endpoints under api/external-metrics that list, add, update and delete external
 * metric descriptions. Each endpoint reads the type query parameter, which defaults to CODE, and
 * hands it to openExternalMetricsDescriptionIndex to pick one of two global description indexes;
 * all further reads and writes go to that index. Adding runs identifier validation, an ID-in-use
 * check against global storage and configuration validation before putMetrics. Updating requires
 * every entry's metric ID to exist already before anything is stored. Deleting is refused while an
 * analysis profile with custom metrics still lists the metric in a matching group.
 */
package com.melnevo.service.external;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.index.project.ExternalCodeMetricsDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndexBase;
import com.melnevo.index.project.ExternalNonCodeMetricsDescriptionIndex;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/** An API for managing descriptions of external metrics. */
@Path("api/external-metrics")
public class ExternalMetricDescriptionService extends ApiBase {

	/**
	 * Query parameter name shared by all four endpoints; its value selects the code or non-code
	 * description index.
	 */
	public static final String TYPE_PARAMETER = "type";
	private static final String TYPE_PARAMETER_DESCRIPTION = "The type of external metric (CODE or NON_CODE)";
	/**
	 * Requests that omit the type parameter therefore work on the code metrics index.
	 */
	private static final String TYPE_PARAMETER_DEFAULT = "CODE";

	/**
	 * Gets the available external metrics as {@link MetricSchemaChangeEntry}s.
	 */
	@GET
	@Operation(summary = "Get metrics", description = "Retrieves the available external metrics.", tags = {"External Metrics"})
	@RequiresNoPermission
	public List<MetricSchemaChangeEntry> getMetricSchemaEntries(
		@Parameter(description = TYPE_PARAMETER_DESCRIPTION)
		@QueryParam(TYPE_PARAMETER) @DefaultValue(TYPE_PARAMETER_DEFAULT) EType uniformPathType) throws StorageException {
		// Returns the chosen index's entries unfiltered; reading needs no permission, unlike the
		// three write endpoints.
		return openExternalMetricsDescriptionIndex(uniformPathType).getAllMetrics();
	}

	/**
	 * Add external metrics to custom external metrics schema after validating them.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_8_0)
	@Operation(summary = "Add metrics", description = "Adds a set of external metrics to the schema.", tags = {
			"External Metrics"}, responses = {
			@ApiResponse(responseCode = "400", description = "Invalid external metric entry provided."),
			@ApiResponse(responseCode = "400", description = "Invalid external metric description.")
	})
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	public void addExternalMetrics(
		@Parameter(description = TYPE_PARAMETER_DESCRIPTION)
		@QueryParam(TYPE_PARAMETER) @DefaultValue(TYPE_PARAMETER_DEFAULT) EType uniformPathType,
		@RequestBody(required = true) List<MetricSchemaChangeEntry> metrics) throws StorageException {

		ExternalMetricsDescriptionIndexBase externalMetricsDescriptionIndex =
				openExternalMetricsDescriptionIndex(uniformPathType);

		// Validation and storing happen in one helper, so an entry list that fails a check is
		// never put into the index.
		validateAndStoreMetrics(metrics, externalMetricsDescriptionIndex);
	}

	/**
	 * Update custom external metric schema. In case one of the given metric entries do not exist, the entire update
	 * will fail, and no metrics will be updated.
	 */
	@PUT
	@Operation(summary = "Update metrics", description = "Updates a set of external metrics", tags = {
			"External Metrics"}, responses = {
			@ApiResponse(responseCode = "400", description = "Invalid external metric entry provided."),
			@ApiResponse(responseCode = "404", description = "The metric entry with given ID could not be found.")
	})
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	public void updateExternalMetrics(
		@Parameter(description = TYPE_PARAMETER_DESCRIPTION)
		@QueryParam(TYPE_PARAMETER) @DefaultValue(TYPE_PARAMETER_DEFAULT) EType uniformPathType,
		@RequestBody(required = true) List<MetricSchemaChangeEntry> metrics) throws StorageException {

		ExternalMetricsDescriptionIndexBase externalMetricsDescriptionIndex =
				openExternalMetricsDescriptionIndex(uniformPathType);

		// Unlike adding, updating only checks identifiers and existence of IDs before the entries
		// are stored.
		updateMetricEntries(metrics, externalMetricsDescriptionIndex);
	}

	/** Delete an external metric entry by its metric name given in the path. */
	@DELETE
	@Path("{metricName}")
	@Operation(summary = "Delete metric", description = "Deletes an external metric.", tags = {"External Metrics"}, responses = {
			@ApiResponse(responseCode = "400", description = "Empty content provided."),
			@ApiResponse(responseCode = "400", description = "Provided external metric is still used in analysis profile(s).")
	})
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	public void deleteExternalMetric(
		@Parameter(description = TYPE_PARAMETER_DESCRIPTION)
		@QueryParam(TYPE_PARAMETER) @DefaultValue(TYPE_PARAMETER_DEFAULT) EType uniformPathType,
		@Parameter(description = "Metric to delete")
		@PathParam("metricName") String unsanitizedMetricName) throws StorageException {
		// One leading slash is removed, e.g. a path value "/loc" becomes "loc"; a value of just
		// "/" becomes empty.
		String metricName = StringUtils.stripPrefix(unsanitizedMetricName, "/");

		// An empty name is rejected with 400 before any index is opened.
		if (StringUtils.isEmpty(metricName)) {
			throw new BadRequestException("Empty content provided.");
		}

		ExternalMetricsDescriptionIndexBase externalMetricsDescriptionIndex =
				openExternalMetricsDescriptionIndex(uniformPathType);

		// An unknown name makes the delete a silent no-op rather than a 404, because a null result
		// skips both steps below.
		MetricSchemaChangeEntry metricToBeDeleted = externalMetricsDescriptionIndex.getMetric(metricName);
		if (metricToBeDeleted != null) {
			// The usage check runs before removal so a rejected delete leaves the index unchanged.
			checkMetricInUse(metricName, metricToBeDeleted);
			externalMetricsDescriptionIndex.removeMetric(metricName);
		}
	}

	/**
	 * CODE and NON_CODE map to their own index classes; any other EType constant yields a 400. The
	 * cast assumes both index classes share the ExternalMetricsDescriptionIndexBase type,
	 * otherwise a ClassCastException follows.
	 */
	private ExternalMetricsDescriptionIndexBase openExternalMetricsDescriptionIndex(EType uniformPathType) throws StorageException {
		IGlobalIndex index;
		switch (uniformPathType) {
			case CODE -> index = openGlobalIndex(ExternalCodeMetricsDescriptionIndex.class);
			case NON_CODE -> index = openGlobalIndex(ExternalNonCodeMetricsDescriptionIndex.class);
			default -> throw new BadRequestException("Unsupported uniform path type: " + uniformPathType);
		}
		return (ExternalMetricsDescriptionIndexBase) index;
	}

	/**
	 * Throws a {@link BadRequestException} if the given metric is still used in any of the existing analysis
	 * profiles.
	 */
	private void checkMetricInUse(String metricName, MetricSchemaChangeEntry metricToBeDeleted)
			throws StorageException, BadRequestException {
		// All analysis profiles are loaded from the global index and filtered in memory, so the
		// cost grows with the number of profiles.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);

		List<AnalysisProfile> allProfiles = analysisProfileIndex.getAllProfiles();

		List<AnalysisProfile> profilesUsingMetric = allProfiles.stream()
			.filter(profile -> profileUsesCustomMetric(metricToBeDeleted, profile))
			.toList();

		if (!profilesUsingMetric.isEmpty()) {
			// The message names every blocking profile, e.g. profiles "A" and "B" give "... still
			// used in analysis profile(s): A, B".
			throw new BadRequestException("External metric \"" + metricName + "\" is still used in analysis profile(s): "
					+ profilesUsingMetric.stream().map(NamedConfigurableObjectBase::getName).collect(Collectors.joining(", ")));
		}
	}

	/**
	 * Checks run in order and any that throws stops the call before putMetrics; configuration
	 * validation sees the index contents as they are before the new entries are written.
	 */
	private void validateAndStoreMetrics(List<MetricSchemaChangeEntry> schemaEntries,
			ExternalMetricsDescriptionIndexBase externalMetricsDescriptionIndex) throws BadRequestException, StorageException {

		ExternalMetricsServiceUtils.validateIdentifiersInMetricSchemaEntries(schemaEntries);
		ExternalMetricsServiceUtils.warnIfMetricSchemaEntryIdAlreadyInUse(schemaEntries, getGlobalStorageSystem());

		CustomExternalMetricsConfiguration.validateCustomExternalMetrics(schemaEntries, externalMetricsDescriptionIndex);

		externalMetricsDescriptionIndex.putMetrics(schemaEntries);
	}

	/**
	 * Static because it needs no global storage; it only validates identifiers, then requires each
	 * entry to match a stored metric by ID.
	 */
	private static void updateMetricEntries(List<MetricSchemaChangeEntry> schemaEntries,
			ExternalMetricsDescriptionIndexBase externalMetricsDescriptionIndex) throws BadRequestException, StorageException {
		ExternalMetricsServiceUtils.validateIdentifiersInMetricSchemaEntries(schemaEntries);

		List<MetricSchemaChangeEntry> customExternalMetrics = externalMetricsDescriptionIndex.getAllMetrics();

		for (MetricSchemaChangeEntry changeEntry : schemaEntries) {
			// Each entry scans the full stored list, so n entries and m stored metrics cost n×m ID
			// comparisons; duplicate IDs in the request each pass on their own.
			List<MetricSchemaChangeEntry> existingMetric = CollectionUtils.filter(customExternalMetrics,
					metric -> metric.getMetricId().equals(changeEntry.getMetricId()));
			if (existingMetric.isEmpty()) {
				// The first missing ID throws 404 before putMetrics, so either all entries are
				// written or none.
				throw new NotFoundException("The metric with ID " + changeEntry.getMetricId() + " does not exist!");
			}
		}

		externalMetricsDescriptionIndex.putMetrics(schemaEntries);
	}

	/**
	 * Returns whether the given profile enables custom metrics and has an analysis group with the group name of the
	 * given metric entry whose options contain the metric's UI name.
	 */
	private static boolean profileUsesCustomMetric(MetricSchemaChangeEntry metricEntry, AnalysisProfile profile) {
		String metricGroupName = metricEntry.getAnalysisGroup();
		// The metric is matched in profiles by its directory entry's display name, not by its
		// metric ID.
		String metricUiName = metricEntry.getMetricDirectoryEntry().getName();

		// A profile without the CUSTOM_METRICS tool never counts as a user, even if one of its
		// groups lists the name.
		if (!profile.getTools().contains(EAnalysisTool.CUSTOM_METRICS)) {
			return false;
		}

		// Groups from all quality indicators are flattened, and only those whose name equals the
		// metric's analysis group are kept.
		List<AnalysisGroup> analysisGroupsWithMetricGroupName = profile.getQualityIndicators().stream()
					.flatMap(indicator -> indicator.getGroups().stream())
					.filter(group -> group.getName().equals(metricGroupName))
					.collect(Collectors.toList());

		// True if any kept group lists the UI name among its options, e.g. a metric in group
		// "Size" named "LOC" is in use when some "Size" group has option "LOC".
		return analysisGroupsWithMetricGroupName.stream().anyMatch(group -> group.getOptionNames().contains(metricUiName));
	}
}
