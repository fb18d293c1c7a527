/*
 * Exposes a POST endpoint that adds per-path external metric values to an external analysis import
 * session, checking each value against the project's metric schema. uploadExternalMetrics passes
 * the raw entries to the inherited process method. processRequest, the override, reads the schema
 * and converts each value through ensureCorrectFormat, which uses checkIsNumber,
 * convertToAssessment and getAssessmentIntValue. Any invalid value raises a BadRequestException.
 * All converted entries are then stored in the session index in one insert call.
 */
package com.melnevo.service.external.input;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndexUtils;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMetrics;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.PairList;

/** Service responsible for adding external metric uploads to an import session. */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/external-metrics")
public class ExternalMetricsUploadService extends
		SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/** Stores the uploaded metrics directly in the upload session index. */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(
			summary = "Upload external metrics",
			description = "Adds external metrics to the session. For performance reasons, " +
			              "it is recommended to batch calls to this service, i.e. not commit all files using single calls.",
			tags = { "External Analysis", "External Metrics" },
			responses = {
					@ApiResponse(responseCode = "404",
							description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "404", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400",
							description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400",
							description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
					@ApiResponse(responseCode = "400", description = "Attempted to upload value for metric which is not configured in the metric schema."),
					@ApiResponse(responseCode = "400", description = "Attempted to upload null value for metric which is not allowed."),
					@ApiResponse(responseCode = "400", description = "Upload of counter set metrics not supported."),
					@ApiResponse(responseCode = "400", description = "Unknown/unsupported value type."),
					@ApiResponse(responseCode = "400", description = "Upload of non-numeric value for this type of metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Upload of non-list/non-array value for this type of metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Expected array/list of size 3 for an assessment metric."),
					@ApiResponse(responseCode = "400", description = "Upload of null value as component type of an assessment metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Upload of non-numeric value as component type for assessment metric is not supported.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void uploadExternalMetrics(
			@Parameter(
					description = "If session ID is provided, the results will be appended to the given session instead of " +
					              "creating a new session. Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step."
			) @PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<ExternalMetricsEntry> externalMetrics
	) throws StorageException {
		// Copies into a new list because a List<ExternalMetricsEntry> is not assignable to
		// List<IExternalUploadRequestPart> under Java's invariant generics.
		List<IExternalUploadRequestPart> requestParts = new ArrayList<>(externalMetrics);
		process(EHttpMethod.POST, requestParts, parameters, sessionId);
	}

	@Override
	protected void processRequest(
			ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionIndex sessionIndex,
			List<IExternalUploadRequestPart> findingData,
			SessionBasedExternalAnalysisServiceQueryOptions parameters) throws StorageException {
		// Opens the metric schema index at the unbranched head, so values are checked against the
		// current schema and not against one tied to the upload's revision.
		MetricSchemaIndex metricSchemaIndex = openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				HistoryAccessOption.readHeadUnbranched());
		Map<String, MetricDirectorySchemaEntry> schemaEntryByName = MetricSchemaIndexUtils.readSchema(metricSchemaIndex);

		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
		for (IExternalUploadRequestPart requestPart : findingData) {
			// PairList keeps the metrics in the uploaded map's iteration order; an entry with an
			// empty metrics map still produces an info with no metrics.
			PairList<String, Serializable> metrics = new PairList<>();
			// The cast relies on every part being one of the ExternalMetricsEntry objects that
			// uploadExternalMetrics passed to process.
			ExternalMetricsEntry externalFindingFileData = (ExternalMetricsEntry) requestPart;
			for (java.util.Map.Entry<String, Object> entry : externalFindingFileData.metrics.entrySet()) {
				String metricName = entry.getKey();
				// A metric name missing from the schema makes get return null, which
				// ensureCorrectFormat rejects with a 400 naming that metric.
				metrics.add(metricName, ensureCorrectFormat(entry.getValue(), schemaEntryByName.get(metricName), metricName));
			}
			infos.add(new ExternalAnalysisImportInfoMetrics(externalFindingFileData.path, metrics));
		}
		// All per-path infos are wrapped in a single ExternalAnalysisImportInfos, so a batch of N
		// paths costs one insert-and-merge call on the session index.
		sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(new ExternalAnalysisImportInfos(infos)));
	}

	/** Extracts the correct java type from the deserialized generic object map types using the {@link MetricDirectorySchemaEntry} referring to the metric and a null-check. */
	private static Serializable ensureCorrectFormat(Object value, MetricDirectorySchemaEntry schemaEntry, String metricName) throws BadRequestException {
		// Checked before the null check, so an unknown metric with a null value reports the schema
		// error and not the null error.
		if (schemaEntry == null) {
			throw new BadRequestException("Attempted to upload value for metric " + metricName +
			                              " which is not configured in the metric schema. Please check your analysis profile!");
		}
		if (value == null) {
			throw new BadRequestException("Attempted to upload null value for metric " + metricName +
			                              " which is not allowed!");
		}
		// A switch expression over an enum without a default compiles only if every constant is
		// handled, so these cases cover the whole value type enum.
		return switch (schemaEntry.getValueType()) {
			case TIMESTAMP, DATE_ONLY -> {
				checkIsNumber(value, "timestamp", metricName);
				// Fractional numbers are truncated; for example, 1700000000000.9 becomes
				// 1700000000000L.
				yield ((Number) value).longValue();
			}
			// Strings are returned unchanged after the cast.
			case STRING -> (String) value;
			case NUMERIC -> {
				checkIsNumber(value, "numeric", metricName);
				// Integer counts from JSON are widened; for example, an uploaded 7 is stored as
				// 7.0.
				yield ((Number) value).doubleValue();
			}
			case COUNTER_SET -> throw new BadRequestException("Upload of counter set metrics not supported! Metric name: " +
			                                                  metricName);
			case ASSESSMENT -> convertToAssessment(value, metricName);
		};
	}

	/** Checks that the value is a subclass of {@link Number}. */
	private static void checkIsNumber(Object value, String typeNameForErrorMessage, String metricName) throws BadRequestException {
		// Null values cannot reach this point because ensureCorrectFormat rejects them first, so
		// getClass in the message is safe to call.
		if (!(value instanceof Number)) {
			throw new BadRequestException("Upload of non-numeric value of type " + value.getClass().getSimpleName() +
			                              " for " + typeNameForErrorMessage + " metric " + metricName + " not supported!");
		}
	}

	/** Converts the value into an {@link Assessment} by expecting a List/Array of length 3 and inspecting its contents as integer values. */
	private static Serializable convertToAssessment(Object value, String metricName) throws BadRequestException {
		// Jackson's untyped Object mapping turns a JSON array into a List, which is the only shape
		// accepted here.
		Assessment assessment = new Assessment();
		if (value instanceof List<?> valueList) {
			// The position in the list fixes the color: [5, 2, 1] yields GREEN 5, YELLOW 2 and RED
			// 1.
			if (valueList.size() != 3) {
				throw new BadRequestException("Expected array/list of size 3 for assessment metric " + metricName + "!");
			}
			assessment.add(ETrafficLightColor.GREEN, getAssessmentIntValue(valueList.get(0), metricName));
			assessment.add(ETrafficLightColor.YELLOW, getAssessmentIntValue(valueList.get(1), metricName));
			assessment.add(ETrafficLightColor.RED, getAssessmentIntValue(valueList.get(2), metricName));
			return assessment;
		}
		else {
			throw new BadRequestException("Upload of non-list/non-array value of type " + value.getClass().getSimpleName() +
			                              " for assessment metric " + metricName + " not supported!");
		}
	}

	/** Extracts the int value from a general Object and performs null/type-checks. */
	private static int getAssessmentIntValue(Object value, String metricName) throws BadRequestException {
		if (value == null) {
			throw new BadRequestException("Upload of null value as component type of an assessment metric for metric " + metricName +
			                              " not supported!");
		}
		if (!(value instanceof Number)) {
			throw new BadRequestException("Upload of non-numeric value of type " + value.getClass().getSimpleName() +
			                              " as component type for assessment metric " + metricName + " not supported!");
		}
		// Fractional components are truncated; for example, 2.9 becomes 2.
		return ((Number) value).intValue();
	}

	/**
	 * Intermediate data class for uploaded external metrics, using the general JACKSON map
	 * deserialization instead of requiring a defined type in this step.
	 */
	public static class ExternalMetricsEntry implements IExternalUploadRequestPart {

		/**
		 * These constants are shared by the field annotations and the creator parameters, so the
		 * JSON property names "path" and "metrics" are spelled in one place.
		 */
		private static final String PATH_PROPERTY = "path";
		private static final String METRICS_PROPERTY = "metrics";

		/**
		 * The path that the metrics belong to; it is passed unchanged into
		 * ExternalAnalysisImportInfoMetrics.
		 */
		@JsonProperty(PATH_PROPERTY)
		private final String path;

		/**
		 * Values stay as Jackson's generic types (Number, String, List) until ensureCorrectFormat
		 * converts them against the schema.
		 */
		@JsonProperty(METRICS_PROPERTY)
		private final Map<String, Object> metrics;

		/** Builds a new instance. */
		@JsonCreator
		public ExternalMetricsEntry(
				@JsonProperty(PATH_PROPERTY) String path,
				@JsonProperty(METRICS_PROPERTY) Map<String, Object> metrics
		) {
			// The JsonCreator constructor lets Jackson fill the final fields.
			this.path = path;
			this.metrics = metrics;
		}
	}
}
