/*
 * Serves a GET endpoint that bundles the archived ABAP zip files of one SAP connection for one day
 * into a single downloadable zip. The request method validates the date and fills in defaults,
 * then resolves the connection from the server option index. It hands the recursive walk of the
 * archive directory to collectFiles, which keeps only paths accepted by isRelevantFile. Matches
 * are copied into an in-memory zip named after the connection ID, date and sorted suffixes. A
 * missing configuration or archive directory yields 404, a malformed date 400, and no matching
 * files 204.
 */
package com.melnevo.service.admin.sap;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryUtil;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A debug API that returns ABAP zip files from the archive directory.
 */
@Path("api/debug/abap-archive-zips")
public class DebugAbapZipDownloadService extends ApiBase {

	/**
	 * Checks only for exactly eight digits, with no calendar validation, so digit strings that are
	 * not real dates still pass.
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile("\\d{8}");

	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns the archived zip files of the given SAP connection for one date, bundled into a single zip. */
	@GET
	@Path("{sapConfigurationId}")
	@Operation(summary = "Download ABAP Archive Zips", description = "Downloads zip files from the given SAP connection's archive.", tags = {
			"SAP" }, responses = {
			@ApiResponse(responseCode = "404", description = "No SAP connection configuration found for given ID."),
			@ApiResponse(responseCode = "400", description = "Illegal format for date parameter. Use yyyyMMdd."),
			@ApiResponse(responseCode = "204", description = "No zip files available for the given date.")
	})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Response downloadAbapArchiveZips(
			@Parameter(description = "Identifier of the SAP connection in the Admin perspective.", required = true)
			@PathParam("sapConfigurationId") String sapConfigurationId,
			@QueryParam("date") @Parameter(description = "Date for which to return the archive zips in yyyyMMdd format. Default is today.") String date,
			@QueryParam("type") @Parameter(description = "Type of zips to return. Default is all.") Set<EUpdateMode> includedExportTypes)
			throws StorageException, IOException {

		// A missing date defaults to today in the server's default time zone, formatted in the
		// same shape the pattern requires.
		date = Objects.requireNonNullElse(date, LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
		// matches() must cover the whole string, so any extra leading or trailing characters are
		// rejected.
		if (!DATE_PATTERN.matcher(date).matches()) {
			throw new BadRequestException("Date '%s' is not in yyyyMMdd format.".formatted(date));
		}

		// JAX-RS supplies an empty set when no type parameter is sent, so an absent parameter
		// selects every update mode.
		if (includedExportTypes.isEmpty()) {
			includedExportTypes = EnumSet.allOf(EUpdateMode.class);
		}

		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		AbapSystemDescription abapSystemDescription = AbapSystemDescription.getInstanceFromOptionIndex(sapConfigurationId, serverOptionIndex);
		if (abapSystemDescription == null) {
			throw new NotFoundException("No SAP connection configuration found for ID '" + sapConfigurationId + "'.");
		}

		// Sorting makes the file name part of the download independent of the order in which types
		// were requested.
		String[] requestedSuffixes = includedExportTypes.stream()
				.map(EUpdateMode::getZipFileNameSuffix)
				.sorted()
				.toArray(String[]::new);

		// May throw NotFoundException when the archive location cannot be resolved or walked.
		List<java.nio.file.Path> files = collectFiles(sapConfigurationId, date, requestedSuffixes, serverOptionIndex);
		if (files.isEmpty()) {
			return Response.status(Response.Status.NO_CONTENT).build();
		}

		// The whole archive is built in memory before responding, so its size is bounded by
		// available heap.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(bos)) {
			// The lambda cannot throw a checked IOException, so a failing file is logged and the
			// download continues with the remaining files.
			files.forEach(file -> {
				try {
					// Entries use only the bare file name, so any subdirectory structure found by
					// the walk is flattened.
					zos.putArchiveEntry(new ZipArchiveEntry(file.getFileName().toString()));
					zos.write(Files.readAllBytes(file));
					zos.closeArchiveEntry();
				} catch (IOException e) {
					LOGGER.error(e);
				}
			});
		}

		// The suffixes are joined with underscores, so two requested types produce a name ending
		// in both suffixes separated by one underscore.
		return ResponseUtils.getFileDownloadResponse(bos.toByteArray(), MoreMediaTypes.APPLICATION_ZIP_TYPE, "abap-zip-archive-%s-%s-%s.zip".formatted(
				sapConfigurationId,
				date,
				String.join("_", requestedSuffixes)
		));
	}

	/**
	 * Walks the archive directory recursively and turns storage and IO failures into 404 responses
	 * instead of server errors.
	 */
	private static List<java.nio.file.Path> collectFiles(
			String configurationId,
			String date,
			String[] requestedSuffixes,
			ServerOptionIndex serverOptionIndex
	) {
		try {
			CanonicalFile archiveDirectory = AbapRepositoryUtil.buildRepositoryLocation(configurationId, "archive", serverOptionIndex);

			if (!archiveDirectory.exists() || !archiveDirectory.isDirectory()) {
				throw new NotFoundException("'%s' does not exist or is not a directory.".formatted(archiveDirectory));
			}

			// Try-with-resources closes the walk stream, which holds open directory handles until
			// closed.
			try (Stream<java.nio.file.Path> stream = Files.walk(archiveDirectory.toPath())) {
				return stream.filter(p -> isRelevantFile(p, date, requestedSuffixes)).toList();
			}
		} catch (StorageException e) {
			throw new NotFoundException("Failed to get archive location for configuration " + configurationId, e);
		} catch (IOException e) {
			throw new NotFoundException("Issue while processing the zip files.", e);
		}
	}

	/**
	 * A path qualifies when its name, stripped of a trailing .zip, ends with a requested suffix
	 * and contains the date framed as underscore, date, hyphen.
	 */
	private static boolean isRelevantFile(java.nio.file.Path path, String date, String[] requestedSuffixes) {
		String fileName = path.getFileName().toString();
		// Stripping .zip first lets the suffixes match the end of the name stem rather than the
		// extension.
		if (!StringUtils.endsWithOneOf(StringUtils.stripSuffix(fileName, ".zip"), requestedSuffixes)) {
			return false;
		}
		// The surrounding underscore and hyphen keep an eight-digit run elsewhere in the name from
		// counting as the date.
		return fileName.contains("_%s-".formatted(date));
	}
}
