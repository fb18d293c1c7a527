/*
 * Exports and imports code external metric descriptions as a ZIP archive. Export serializes every
 * entry of the code description index to JSON at custom-external-metrics/metric-entries.json, adds
 * version entries, buffers the archive in memory and returns it as a download. Import reads that
 * same entry from an uploaded multipart file, drops entries that match stored ones in ID, analysis
 * group and directory entry, and passes the rest through the same validation chain as adding
 * metrics before storing them. Only the code index is touched; non-code metric descriptions are
 * neither exported nor imported here.
 */
package com.melnevo.service.external;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.index.project.ExternalCodeMetricsDescriptionIndex;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("api/external-metrics")
public class ExternalMetricsImportExportService extends ApiBase {

	/**
	 * Multipart form field under which the uploaded archive must be sent.
	 */
	public static final String METRICS_FILE_INPUT_PARAMETER = "metrics-descriptions-import-file";

	/**
	 * ".zip" is appended when the download response is built.
	 */
	private static final String EXPORT_FILE_NAME = "custom-metric-descriptions";

	@GET
	@Path("export")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	@Operation(summary = "Downloads external metrics", description = "Downloads external metrics as a ZIP file.", tags = {"External Metrics"})
	public Response exportExternalMetrics() throws IOException, SolmeRioException {

		// The whole archive is built in memory before responding, so response memory grows with
		// the number of metrics.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			saveMetricsAndMelnevoVersionToZipStream(outputStream);

			// Safe to read after the ZIP stream was closed inside the helper, because closing a
			// ByteArrayOutputStream has no effect on its buffer.
			byte[] content = outputStream.toByteArray();

			return ResponseUtils.getResponseForAsset(EXPORT_FILE_NAME + ".zip", content);
		}
	}

	@POST
	@Path("import")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA)
	@Operation(summary = "Imports external metrics", description = "Imports external metrics as a ZIP file.", tags = {"External Metrics"})
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void importExternalMetrics(
			@Parameter(schema = @Schema(type = "string", format = "binary"))
			@FormDataParam(METRICS_FILE_INPUT_PARAMETER) FormDataBodyPart externalMetrics)
			throws StorageException, IOException, JsonSerializationException {
		ExternalCodeMetricsDescriptionIndex externalMetricsDescriptionIndex = openGlobalIndex(
				ExternalCodeMetricsDescriptionIndex.class);

		List<MetricSchemaChangeEntry> schemaEntries = extractMetricDescriptions(externalMetrics);

		// Re-importing an unchanged export drops every entry, so nothing is validated or written;
		// entries with a known ID but a different group or directory entry stay and are validated.
		removeAlreadyExistingMetricEntries(schemaEntries, externalMetricsDescriptionIndex);

		// An empty list skips validation and writing altogether.
		if (!schemaEntries.isEmpty()) {
			validateAndUpdateMetrics(externalMetricsDescriptionIndex, schemaEntries);
		}
	}

	// Drops entries whose ID already exists with the same analysis group and metric directory entry.
	private static void removeAlreadyExistingMetricEntries(List<MetricSchemaChangeEntry> schemaEntries,
			ExternalCodeMetricsDescriptionIndex externalMetricsDescriptionIndex) throws StorageException {
		// Collectors.toMap throws IllegalStateException if two stored metrics share one metric ID.
		Map<String, MetricSchemaChangeEntry> allExistingExternalMetricsById =
				externalMetricsDescriptionIndex.getAllMetrics().stream()
						.collect(Collectors.toMap(MetricSchemaChangeEntry::getMetricId, x -> x));

		// removeIf needs a mutable list, which extractMetricDescriptions supplies by copying into
		// an ArrayList.
		schemaEntries.removeIf(entry -> {
			MetricSchemaChangeEntry existing = allExistingExternalMetricsById.get(entry.getMetricId());

			// An entry is removed only when all three match; a matching ID alone is not enough.
			return (existing != null) && entry.getAnalysisGroup().equals(existing.getAnalysisGroup())
					&& entry.getMetricDirectoryEntry().equals(existing.getMetricDirectoryEntry());
		});
	}

	private void saveMetricsAndMelnevoVersionToZipStream(OutputStream outputStream) throws SolmeRioException, IOException {
		ZipArchiveOutputStream findingsZipOutputStream = new ZipArchiveOutputStream(outputStream);

		byte[] metricsAsBytes = StringUtils.stringToBytes(
				JsonUtils.serializeToJSON(openGlobalIndex(ExternalCodeMetricsDescriptionIndex.class).getAllMetrics()));

		BackupWriter.writeByteArrayToZipFile(findingsZipOutputStream, metricsAsBytes,
				"custom-external-metrics/metric-entries.json");

		// Version entries record which Melnevo version produced the export.
		BackupWriter.writeVersionEntries(findingsZipOutputStream);

		// Closing finishes the archive by writing its central directory; without it the byte array
		// would hold an incomplete ZIP.
		findingsZipOutputStream.close();
	}

	private void validateAndUpdateMetrics(ExternalCodeMetricsDescriptionIndex externalMetricsDescriptionIndex,
			List<MetricSchemaChangeEntry> schemaEntries) throws StorageException {

		// Same order as adding metrics in the description service: identifiers, ID-in-use check,
		// configuration validation, then putMetrics.
		ExternalMetricsServiceUtils.validateIdentifiersInMetricSchemaEntries(schemaEntries);

		ExternalMetricsServiceUtils.warnIfMetricSchemaEntryIdAlreadyInUse(schemaEntries, getGlobalStorageSystem());

		CustomExternalMetricsConfiguration.validateCustomExternalMetrics(schemaEntries, externalMetricsDescriptionIndex);

		externalMetricsDescriptionIndex.putMetrics(schemaEntries);
	}

	private static List<MetricSchemaChangeEntry> extractMetricDescriptions(FormDataBodyPart externalMetrics)
			throws IOException, JsonSerializationException {
		InputStream inputStream = externalMetrics.getValueAs(InputStream.class);

		// The entry path must equal the one written on export; an archive without that entry
		// cannot yield the metric JSON.
		String metricsJson = ZipFileUtils.extractEntryAsString(new ZipArchiveInputStream(inputStream),
				"custom-external-metrics/metric-entries.json");
		// Arrays.asList is fixed-size, so it is copied into an ArrayList to allow the later
		// removeIf.
		return new ArrayList<>(Arrays.asList(
				JsonUtils.deserializeFromJson(metricsJson, MetricSchemaChangeEntry[].class)));
	}
}
