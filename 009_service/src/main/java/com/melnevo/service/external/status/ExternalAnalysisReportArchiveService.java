/*
 * Serves the archived external upload reports of a commit, either one report as a plain-text file
 * download or all of them as a ZIP. Both endpoints resolve the commit, open the report archive
 * index and use the archive infos stored for that commit as the list of available reports; a null
 * info list yields 404. The ZIP is produced in a StreamingOutput, so reports are read from the
 * index only while the response body is being written. While the ZIP is written, a report that is
 * null or cannot be read is logged and left out instead of failing the whole download.
 */
package com.melnevo.service.external.status;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Resource providing access to the archives of all external upload reports. */
@Path("api/projects/{project}/external-analysis/reports")
public class ExternalAnalysisReportArchiveService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Downloads the original external uploaded report. */
	@GET
	@Path("{commit}/{reportIndex}")
	@Operation(summary = "Download report", description = "Returns a file download of the requested archived report. "
			+ "The report index information is part of the external analysis status details.", tags = {
			"External Analysis" })

	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response downloadReport(
			@PathParam("commit") UnresolvedCommitDescriptor unresolvedCommit,
			@PathParam("reportIndex") int reportIndex) throws StorageException {
		// The commit from the path may be unresolved, so it is resolved first; every later lookup
		// uses the resolved descriptor.
		CommitDescriptor commit = resolve(unresolvedCommit);
		ExternalAnalysisReportArchiveIndex reportArchiveIndex = openProjectIndex(
				ExternalAnalysisReportArchiveIndex.class, null);

		List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = reportArchiveIndex.getReportArchiveInfos(commit);

		// Null means no upload metadata exists for this commit, which is reported separately from
		// an index that is out of range.
		if (reportArchiveInfos == null) {
			throw new NotFoundException("No meta information stored for the requested upload commit");
		} else if (reportArchiveInfos.size() <= reportIndex) {
			throw new NotFoundException("No report stored at the requested index");
		}

		// Metadata can exist while the report content is missing, so the content is checked
		// separately.
		String report = reportArchiveIndex.getReport(commit, reportIndex);
		if (report == null) {
			throw new NotFoundException("Could not retrieve report content");
		}

		// The download file name comes from the info at list position reportIndex.
		String fileName = reportArchiveInfos.get(reportIndex).getFilename();
		return ResponseUtils.getFileDownloadResponse(report, MediaType.TEXT_PLAIN_TYPE, fileName);
	}

	/** Downloads all external uploaded reports. */
	@GET
	@Path("{commit}/download")
	@Operation(summary = "Download all archived external reports as ZIP archive", description = "Returns a ZIP download of all archived external reports.", tags = {
			"External Analysis" })

	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("application/zip")
	public Response downloadAllExternalReportsAsZip(
			@PathParam("commit") UnresolvedCommitDescriptor unresolvedCommit) throws StorageException {
		CommitDescriptor commit = resolve(unresolvedCommit);
		ExternalAnalysisReportArchiveIndex reportArchiveIndex = openProjectIndex(
				ExternalAnalysisReportArchiveIndex.class, null);

		List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = reportArchiveIndex.getReportArchiveInfos(commit);

		if (reportArchiveInfos == null) {
			throw new NotFoundException("No meta information stored for the requested upload commit");
		}

		StreamingOutput streamingOutput = createStreamingOutputOfAllExternalReports(reportArchiveInfos,
				reportArchiveIndex, commit);
		// The archive name joins commit timestamp, branch name and index name, e.g.
		// "ts-ext-analysis-reports_<timestamp>_<branch>_<index name>.zip".
		return ResponseUtils.getFileDownloadResponse(streamingOutput, MoreMediaTypes.ZIP_TYPE, "ts-ext-analysis-reports_"
				+ commit.getTimestamp() + "_" + commit.getBranchName() + "_" + reportArchiveIndex.getName()
				+ ".zip");
	}

	private static StreamingOutput createStreamingOutputOfAllExternalReports(
			List<ExternalAnalysisReportArchiveInfo> externalAnalysisReportArchiveInfos,
			ExternalAnalysisReportArchiveIndex externalAnalysisReportArchiveIndex, CommitDescriptor commitDescriptor) {
		// The lambda runs when the response body is written; closing the ZipOutputStream in
		// try-with-resources finishes the archive and closes the buffered and underlying output.
		return output -> {
			try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(output))) {
				addAllExternalReportsToZipOutputStream(zipOutputStream, externalAnalysisReportArchiveIndex,
						externalAnalysisReportArchiveInfos, commitDescriptor);
			}
		};
	}

	private static void addAllExternalReportsToZipOutputStream(ZipOutputStream zipOutputStream,
															   ExternalAnalysisReportArchiveIndex externalAnalysisReportArchiveIndex,
															   List<ExternalAnalysisReportArchiveInfo> externalAnalysisReportArchiveInfos,
															   CommitDescriptor commitDescriptor) {
		// Errors are caught per report, so one failing report drops only its own entry and the
		// loop continues with the rest.
		for (ExternalAnalysisReportArchiveInfo reportArchiveInfo : externalAnalysisReportArchiveInfos) {
			try {
				String report = externalAnalysisReportArchiveIndex.getReport(commitDescriptor,
						reportArchiveInfo.getReportIndex());
				// A null report is skipped with a warning instead of writing an empty entry.
				if (report == null) {
					LOGGER.warn(
							"Skipped external report download, could not retrieve content of {} from index for commit {}",
							reportArchiveInfo.getFilename(), commitDescriptor);
					continue;
				}
				addZipArchiveEntryForExternalReportToZipOutputStream(zipOutputStream, report,
						reportArchiveInfo.getFilename());
			} catch (StorageException | IOException e) {
				LOGGER.warn(
						"Skipped external report download, could not retrieve content of {} from index for commit {}",
						reportArchiveInfo.getFilename(), commitDescriptor);
			}

		}
	}

	/**
	 * Writes one ZIP entry named after the report file, holding the report text encoded as UTF-8.
	 */
	private static void addZipArchiveEntryForExternalReportToZipOutputStream(ZipOutputStream zipOutputStream,
																			 String reportContent, String reportFileName) throws IOException {
		try (InputStream inputStream = new ByteArrayInputStream(reportContent.getBytes(StandardCharsets.UTF_8))) {
			zipOutputStream.putNextEntry(new ZipEntry(reportFileName));
			IOUtils.copy(inputStream, zipOutputStream);
			// The entry must be closed before the next putNextEntry so that each report ends up in
			// its own entry.
			zipOutputStream.closeEntry();
		}
	}
}
