/*
 * Serves two endpoints that need the administrative-services global permission: one packs project
 * file contents into a ZIP, the other lists file paths one per line. Both get their path list from
 * determineFilePaths, which resolves an architecture path to its leaf paths and otherwise runs a
 * prefix lookup on a content index chosen by the include-source-library-connectors flag. The ZIP
 * endpoint then reads each file's bytes, using binary content for Simulink elements and UTF-8 text
 * for all others, and leaves out files it cannot read. Each response is built fully in memory and
 * sent as a download named after the project's primary public id.
 */
package com.melnevo.service.audit;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provides all files of a project as a ZIP file, or their paths as a CSV file. */
@Path("api/projects/{project}/project-files")
public class ProjectFilesService extends ApiBase {

	/**
	 * Records the files that getFileContentAsBytes skips, so a ZIP with fewer entries than paths
	 * can be traced in the log.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Path("snapshot.zip")
	@Operation(summary = "Get all project files", description = "Retrieves all files of a project as a ZIP file.", tags = {
			"Audit" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Response getAllProjectFiles(
			@Parameter(description = "Uniform path to retrieve files for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Whether the files of the source library connector should be included.") @DefaultValue("false") @QueryParam("include-source-library-connectors") boolean includeSourceLibraryConnectors)
			throws StorageException {
		// The optional t parameter picks the commit; determineFilePaths derives its option from
		// the same commit, so the content read here matches the listed paths.
		HistoryAccessOption options = determineHistoryOption(commit);
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class, options);
		BasicTokenElementIndex basicTokenElementIndex = openProjectIndex(BasicTokenElementIndex.class, options);

		List<String> filePaths = determineFilePaths(uniformPath, commit, includeSourceLibraryConnectors);

		// The whole archive is held in a byte array before the response is built, so memory use
		// grows with the total size of the selected files.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				ZipArchiveOutputStream zipOutputStream = new ZipArchiveOutputStream(outputStream)) {
			// Forcing Zip64 avoids the classic ZIP limits on entry count and entry size, so large
			// projects do not fail while writing.
			zipOutputStream.setUseZip64(Zip64Mode.Always);

			for (String filePath : filePaths) {
				byte[] fileBytes = getFileContentAsBytes(filePath, basicTokenElementIndex, binaryElementIndex);
				// A null result means the token element or its binary content was missing; the
				// file is already logged and is left out of the archive rather than failing the
				// download.
				if (fileBytes == null) {
					continue;
				}
				// The uniform path is used as the entry name, so the folders inside the archive
				// mirror the project paths.
				ZipArchiveEntry zipEntry = new ZipArchiveEntry(filePath);
				zipOutputStream.putArchiveEntry(zipEntry);
				zipOutputStream.write(fileBytes);
				zipOutputStream.closeArchiveEntry();
			}
			// Closing finishes the archive and writes its central directory; reading the buffer
			// before this would give an incomplete ZIP.
			zipOutputStream.close();

			byte[] zipBytes = outputStream.toByteArray();
			String fileName = serviceInfo.getPrimaryPublicId() + "_all_files.zip";
			return ResponseUtils.getFileDownloadResponse(zipBytes, MoreMediaTypes.ZIP_TYPE, fileName);
		} catch (IOException e) {
			// Any write failure becomes a 500 response.
			throw new InternalServerErrorException("Could not create zip file for download", e);
		}
	}

	/**
	 * Returns the bytes for one archive entry, or null when they cannot be found; the token
	 * element is looked up first because its language decides which index supplies the bytes.
	 */
	private static byte @Nullable [] getFileContentAsBytes(String filePath, BasicTokenElementIndex contentIndex,
			BinaryElementIndex binaryElementIndex) throws StorageException {
		BasicTokenElementInfo element = contentIndex.getTokenElement(filePath);
		if (element == null) {
			LOGGER.error("Could not retrieve element for " + filePath + ". Skipping this file.");
			return null;
		}

		// Simulink elements take their bytes from the binary index, and a missing binary entry is
		// skipped like a missing element.
		if (element.getLanguage() == ELanguage.SIMULINK) {
			byte[] fileBytes = binaryElementIndex.getContent(filePath);
			if (fileBytes == null) {
				LOGGER.error(
						"Could not retrieve binary content for " + element.getUniformPath() + ". Skipping this file.");
				return null;
			}
			return fileBytes;
		} else {
			// Every other language is written as the element text encoded in UTF-8.
			return element.getText()
					.getBytes(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Writes each resolved path on its own line with no header or quoting; unlike the ZIP, no path
	 * is dropped for missing content.
	 */
	@GET
	@Path("file-paths.csv")
	@Operation(summary = "Get all project file paths", description = "Retrieves all files paths of a project as a CSV file.", tags = {
			"Audit" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Response getAllProjectFilePaths(
			@Parameter(description = "Uniform path to retrieve files for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Whether the files of the source library connector should be included.") @DefaultValue("false") @QueryParam("include-source-library-connectors") boolean includeSourceLibraryConnectors)
			throws StorageException {
		List<String> filePaths = determineFilePaths(uniformPath, commit, includeSourceLibraryConnectors);

		try (StringWriter stringWriter = new StringWriter();
				BufferedWriter bufferedWriter = new BufferedWriter(stringWriter)) {
			for (String filePath : filePaths) {
				bufferedWriter.write(filePath);
				bufferedWriter.newLine();
			}
			// Closing flushes the buffered writer; without it the last part of the text could
			// still be in the buffer when the StringWriter is read.
			bufferedWriter.close();
			String csvContent = stringWriter.toString();
			String fileName = serviceInfo.getPrimaryPublicId() + "_all_file_paths.csv";
			return ResponseUtils.getFileDownloadResponse(csvContent,
					MoreMediaTypes.TEXT_CSV_TYPE, fileName);
		} catch (IOException exception) {
			throw new InternalServerErrorException(exception);
		}
	}

	/**
	 * Opens the indexes for the requested commit and picks the prefix source: with library
	 * connectors the basic token element index, otherwise the token index named content.
	 */
	private List<String> determineFilePaths(UniformPath path, UnresolvedCommitDescriptor commit,
			boolean includeLibraryConnectors) throws StorageException {
		HistoryAccessOption options = determineHistoryOption(commit);
		MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsMappingIndex = openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class, options);
		if (includeLibraryConnectors) {
			BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class, options);
			return determineFilePaths(path,
					contentIndex::getUniformPathsStartingWith,
					metricsToArchitectureMetricsMappingIndex);
		} else {
			TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", options);
			return determineFilePaths(path,
					contentIndex::getUniformPathsStartingWith,
					metricsToArchitectureMetricsMappingIndex);
		}
	}

	/**
	 * Determines all files which should be in the ZIP file. This will be all files in the provided path, or the leaf
	 * paths of the path if it is architecture path.
	 */
	public static List<String> determineFilePaths(UniformPath path,
			FunctionWithException<String, List<String>, StorageException> indexPathPrefixFunction,
			MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsMappingIndex)
			throws StorageException {
		// A non-empty path gets a trailing slash so the prefix lookup stays inside that folder,
		// e.g. src becomes src/ and does not match src2/A.java; an empty path stays empty.
		String uniformPath = path.toString();
		if (!uniformPath.isEmpty()) {
			uniformPath = StringUtils.ensureEndsWith(uniformPath, "/");
		}
		// Architecture paths are expanded to their leaf paths through the mapping index and
		// sorted; other paths come back in whatever order the index function returns.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return CollectionUtils.sort(
					ArchitectureMetricsUtils.getLeafPaths(metricsToArchitectureMetricsMappingIndex, uniformPath));
		} else {
			return indexPathPrefixFunction.apply(uniformPath);
		}
	}
}
