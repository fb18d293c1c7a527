/*
 * Packs the reports of one external analysis session into an in-memory zip archive and works out
 * the relative path under which an external storage backend should save it. The constructor first
 * derives the target path from the backend mode, then writes the zip through a byte-counting
 * wrapper into a buffer, keeping both the bytes and the counted size. Revision-based backends get
 * a path built from repository and revision, all others one built from branch and commit
 * timestamp. The stored byte array is the only state and is never modified after construction.
 */
package com.melnevo.index.external.input;

import com.melnevo.commons.StreamUtils;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A zip archive containing results of an external analysis that will be ingested into a Storage Backend. Saved as byte
 * array.
 */
public class OutgoingExternalAnalysisArchive implements IOutgoingExternalAnalysisArchive {

	private final String targetPath;
	private final byte[] content;
	private final long dataSize;

	public OutgoingExternalAnalysisArchive(ExternalAnalysisSessionInfo session, ProjectConfiguration projectConfiguration,
			ExternalStorageBackend externalStorageBackend, Collection<ExternalAnalysisImportInfoReport> reports) throws IOException {
		targetPath = buildTargetPath(session, projectConfiguration, externalStorageBackend);

		try (ByteArrayOutputStream contentStream = new ByteArrayOutputStream()) {
			// The size is the count of bytes that passed through the counting wrapper while
			// writeArchive produced the complete zip.
			dataSize = StreamUtils.writeWithByteCounter(contentStream, outputStream -> writeArchive(reports, outputStream));

			// The buffer is read only after writeArchive has closed its zip stream, which finishes
			// the archive; closing a ByteArrayOutputStream has no effect, so toByteArray still
			// returns the full content.
			content = contentStream.toByteArray();
		}
	}

	@Override
	public InputStream getDataStream() {
		// Each call wraps the same array in a fresh stream, so the archive can be read again, for
		// example when an upload is repeated.
		return new ByteArrayInputStream(content);
	}

	@Override
	public long getDataSize() {
		return dataSize;
	}

	@Override
	public String getTargetPath() {
		return targetPath;
	}

	/**
	 * Builds the target path for this archive under which the external storage service will save the archive. Returns a
	 * relative path (meaning it does not start with '/').
	 */
	private static String buildTargetPath(ExternalAnalysisSessionInfo session, ProjectConfiguration projectConfiguration,
			ExternalStorageBackend externalStorageBackend) {
		String path;
		if (externalStorageBackend.useRevisionBasedBackend()) {
			path = buildRevisionBasedTargetPath(session, projectConfiguration, externalStorageBackend);
		} else {
			path = buildTimestampAndBranchBasedTargetPath(session, projectConfiguration, externalStorageBackend);

		}
		// Stripping the leading slash keeps the result relative even when the configured prefix
		// strips to an empty string and String.join therefore starts the path with '/'.
		return StringUtils.stripPrefix(path, "/");

	}

	/**
	 * Builds the target path for timestamp and branch based integration.
	 */
	private static String buildTimestampAndBranchBasedTargetPath(ExternalAnalysisSessionInfo session,
																 ProjectConfiguration projectConfiguration, ExternalStorageBackend externalStorageBackend) {
		// Example: prefix "/uploads/", mapping id 7, branch "main", timestamp 1000, partition "p"
		// and session "s" give
		// "uploads/7/__branches__/main/__timestamps__/1000/__partitions__/p/__reports__/s.zip".
		return String.join("/", StringUtils.strip(externalStorageBackend.uploadPathPrefix(), "/"),
				projectConfiguration.getExternalStorageProjectMappingId().toString(), "__branches__",
				session.getCommit().getBranchName(), "__timestamps__", Long.toString(session.getCommit().getTimestamp()),
				"__partitions__", session.getPartition(), "__reports__", session.getSessionId() + ".zip");
	}

	/**
	 * Builds the target path for revision based integration.
	 */
	private static String buildRevisionBasedTargetPath(ExternalAnalysisSessionInfo session,
													   ProjectConfiguration projectConfiguration, ExternalStorageBackend externalStorageBackend) {
		return String.join("/", StringUtils.strip(externalStorageBackend.uploadPathPrefix(), "/"),
				projectConfiguration.getExternalStorageProjectMappingId().toString(), "__connectors__",
				session.getRepository(), "__revisions__", session.getRevision(), "__partitions__",
				session.getPartition(), "__reports__", session.getSessionId() + ".zip");
	}

	/** Writes all reports to a zip archive. */
	private static void writeArchive(Collection<ExternalAnalysisImportInfoReport> reports, OutputStream stream)
			throws IOException {
		try (ZipArchiveOutputStream archive = new ZipArchiveOutputStream(stream)) {
			for (ExternalAnalysisImportInfoReport report : reports) {
				// Splitting at the last dot keeps the file ending; a path such as "dir/a.b.xml"
				// splits into "dir/a.b" and "xml".
				Pair<String, String> pathSplitByFileEnding = StringUtils.splitAtLast(report.getReportUniformPath(), '.');
				long hash = XXHashUtils.xxhash64(report.getData());
				// Inserting the content hash before the ending, as in "cov.xml" becoming
				// "cov_42.xml", stops reports that share a uniform path but differ in data from
				// overwriting each other's zip entry.
				String uniqueReportUniformPath = pathSplitByFileEnding.getFirst() + "_" + hash + "."
						+ pathSplitByFileEnding.getSecond();
				// Entries are grouped in one folder per report format, for example
				// "TESTWISE_COVERAGE/cov_42.xml".
				ZipFileUtils.writeZipEntry(archive, String.join("/", report.getReportFormat(), uniqueReportUniformPath),
						report.getData());
			}
		}
	}

}
