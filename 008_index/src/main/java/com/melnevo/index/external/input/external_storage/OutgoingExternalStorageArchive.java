/*
 * Packs a session's import reports into a ZIP archive held in memory and computes the object path
 * it is uploaded under. The constructor builds the path first and then writes the archive through
 * a byte counter. After that, the getters only hand out the stored bytes, size and path. The path
 * joins the upload prefix and the project mapping id with the upload date. It then adds either the
 * revision or the branch plus commit timestamp, then the partition, and finally
 * "__reports__/<sessionId>.zip". Empty elements are dropped. The session metadata file refers to
 * this path.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.commons.StreamUtils;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageRevisionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A ZIP archive that contains all files from an {@link ExternalAnalysisSessionInfo} and is ready for being uploaded to
 * an external storage.
 */
public class OutgoingExternalStorageArchive implements IOutgoingExternalStorageFile {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String PATH_SEPARATOR = "/";

	private final String targetPath;

	private final byte[] content;

	private final long contentSizeInBytes;

	public OutgoingExternalStorageArchive(
			ExternalAnalysisSessionInfo session,
			ExternalStorageProjectMappingId projectMappingId,
			Collection<ExternalAnalysisImportInfoReport> reports
	) throws IOException {
		// The path is computed first, so a session without a target storage throws
		// IllegalStateException before any ZIP work is done.
		this.targetPath = buildTargetPath(session, projectMappingId);

		try (ByteArrayOutputStream contentStream = new ByteArrayOutputStream()) {
			contentSizeInBytes = StreamUtils.writeWithByteCounter(
					contentStream,
					outputStream -> writeArchive(reports, outputStream)
			);
			// By now writeArchive has closed the ZIP stream, so these bytes include the ZIP
			// central directory that is written on close.
			content = contentStream.toByteArray();
		}
	}

	@Override
	public InputStream getDataStream() {
		return new ByteArrayInputStream(content);
	}

	@Override
	public long getContentSizeInBytes() {
		return contentSizeInBytes;
	}

	@Override
	public String getTargetPath() {
		return targetPath;
	}

	private static String buildTargetPath(
			ExternalAnalysisSessionInfo session,
			ExternalStorageProjectMappingId projectMappingId
	) {
		// Warnings raised while joining the elements are logged through this class's logger.
		return OutgoingExternalStorageFilePathCreator.concatenatePathElements(
				createPathElements(
						session,
						projectMappingId,
						getTargetStorage(session, session.getSessionId()),
						session.getSessionId()
				),
				session.getSessionId(),
				LOGGER::warn
		);
	}

	private static List<String> createPathElements(
			ExternalAnalysisSessionInfo session,
			ExternalStorageProjectMappingId projectMappingId,
			IExternalStorageConfiguration externalStorage,
			String sessionId
	) {
		List<String> pathElements = new ArrayList<>();

		pathElements.add(externalStorage.uploadPathPrefix());
		pathElements.add(projectMappingId.toString());

		// This is the date of the upload, taken from the clock now, not the commit's date.
		pathElements.add(getCurrentDate());
		pathElements.addAll(getCommitIdentifyingPathElements(session));
		pathElements.addAll(List.of(
				"__partitions__",
				session.getPartition(),
				"__reports__",
				sessionId + ".zip"
		));

		// Empty elements are removed so the joined path has no empty segments, for example when
		// the upload prefix or the partition is empty.
		return pathElements
				.stream()
				.filter(Predicate.not(StringUtils::isEmpty))
				.toList();
	}

	private static IExternalStorageConfiguration getTargetStorage(ExternalAnalysisSessionInfo session, String sessionId) {
		return session.getTargetStorage()
				.orElseThrow(() -> new IllegalStateException(
						"Attempted to upload session '%s' to external storage, but target storage is empty.".formatted(
								sessionId)));
	}

	private static String getCurrentDate() {
		return DateTimeUtils.formatTimestamp(
				DateTimeUtils.now().toEpochMilli(),
				ExternalStorageConstants.DATE_DIRECTORY_FORMATTER
		);
	}

	private static List<String> getCommitIdentifyingPathElements(ExternalAnalysisSessionInfo session) {
		// A revision is used only if it is present and passes the collision-safety check.
		// Otherwise the branch and the commit timestamp identify the commit.
		return session.getRevision()
				.filter(ExternalStorageRevisionUtils::isCollisionSafeRevision)
				.map(OutgoingExternalStorageArchive::getRevisionBasedTargetPathElements)
				.orElseGet(() -> getTimestampAndBranchBasedTargetPathElements(session.getCommit()));
	}

	private static List<String> getTimestampAndBranchBasedTargetPathElements(CommitDescriptor commit) {
		// For example, branch "main" with timestamp 12345 yields
		// "__branches__/main/__timestamps__/12345".
		return List.of(
				"__branches__",
				commit.getBranchName(),
				"__timestamps__",
				Long.toString(commit.getTimestamp())
		);
	}

	private static List<String> getRevisionBasedTargetPathElements(String revision) {
		return List.of(
				"__revisions__",
				revision
		);
	}

	private static void writeArchive(
			Collection<ExternalAnalysisImportInfoReport> reports,
			OutputStream stream
	) throws IOException {
		try (ZipArchiveOutputStream archive = new ZipArchiveOutputStream(stream)) {
			for (ExternalAnalysisImportInfoReport report : reports) {
				// Each report becomes one entry named "<reportFormat>/<archive file name>", so
				// reports are grouped into one folder per format.
				ZipFileUtils.writeZipEntry(
						archive,
						String.join(PATH_SEPARATOR, report.getReportFormat(), getArchiveFileName(report)),
						report.getData()
				);
			}
		}
	}

	private static String getArchiveFileName(ExternalAnalysisImportInfoReport report) {
		// The content hash is added before the extension. For example, "src/report.xml" with hash
		// 42 becomes "src/report_42.xml". If the base already ends in "_42", the suffix is not
		// added again. Reports with the same path but different data therefore get distinct entry
		// names.
		Pair<String, String> pathSplitByFileEnding = StringUtils.splitAtLast(report.getReportUniformPath(), '.');

		String suffix = "_" + XXHashUtils.xxhash64(report.getData());
		String base = pathSplitByFileEnding.getFirst();
		if (!base.endsWith(suffix)) {
			base += suffix;
		}

		return base + "." + pathSplitByFileEnding.getSecond();
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
