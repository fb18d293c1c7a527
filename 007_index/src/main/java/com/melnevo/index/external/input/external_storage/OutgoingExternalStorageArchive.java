package com.melnevo.index.external.input.external_storage;

import com.melnevo.commons.StreamUtils;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;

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
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Stores a {@link ExternalAnalysisSessionInfo AnalysisSessionInfo's} report archive on external storage.
 */
@NullMarked
public class OutgoingExternalStorageArchive implements IOutgoingExternalStorageFile {

	private static final Logger LOGGER = LogManager.getLogger();

	/** using forward slash as paths are in unix format on the external storage. */
	private static final String PATH_SEPARATOR = "/";
	private final String targetPath;
	private final byte[] content;
	private final long contentSizeInBytes;

	public OutgoingExternalStorageArchive(ExternalAnalysisSessionInfo session,
										   ProjectConfiguration projectConfiguration,
										   Collection<ExternalAnalysisImportInfoReport> reportsList) throws IOException {
		// The target path is fixed at construction and includes today's date, so archives built on
		// different days land in different directories.
		this.targetPath = buildTargetPath(session, projectConfiguration);
		try (var contentStream = new ByteArrayOutputStream()) {
			// The whole archive is buffered in memory; the size counts the zipped bytes, not the
			// raw report data.
			this.contentSizeInBytes = StreamUtils.writeWithByteCounter(contentStream,
					stream -> writeArchive(reportsList, stream));
			this.content = contentStream.toByteArray();
		}
	}

	@Override
	public InputStream getDataStream() {
		return new ByteArrayInputStream(this.content);
	}

	@Override
	public long getContentSizeInBytes() {
		return contentSizeInBytes;
	}

	@Override
	public String getTargetPath() {
		return this.targetPath;
	}

	/**
	 * Builds the archive's target path from the session's target storage and the project's external storage mapping ID.
	 */
	private static String buildTargetPath(ExternalAnalysisSessionInfo session,
										   ProjectConfiguration projectConfiguration) {
		ExternalStorageBackend externalStorage = getTargetStorage(session, session.getSessionId());

		return OutgoingExternalStorageFilePathCreator.concatenatePathElements(
				createPathElements(session, projectConfiguration, externalStorage, session.getSessionId()),
				session.getSessionId(),
				LOGGER::warn
		);
	}

	/**
	 * Creates the path elements for the archive based on the given session, project configuration, external storage, and session ID.
	 * The path elements are constructed as follows:
	 * <code>${uploadPathPrefix}/${externalStorageProjectMappingId}/${currentDate}/${commitIdentifyingPathElements}/__partitions__/${partition}/__reports__/${sessionId}.zip</code>
	 *
	 * @param session           the external analysis session info
	 * @param projectConfiguration the project configuration
	 * @param externalStorage   the external storage backend
	 * @param sessionId         the session ID
	 * @return a list of path elements for the archive
	 */
	private static List<String> createPathElements(ExternalAnalysisSessionInfo session,
													ProjectConfiguration projectConfiguration,
													ExternalStorageBackend externalStorage,
													String sessionId) {
		List<String> pathElements = new ArrayList<>();
		pathElements.add(externalStorage.uploadPathPrefix());
		pathElements.add(projectConfiguration.getExternalStorageProjectMappingId().toString());
		pathElements.add(getCurrentDate());
		pathElements.addAll(getCommitIdentifyingPathElements(session));
		pathElements.addAll(List.of(
				"__partitions__",
				session.getPartition(),
				"__reports__",
				sessionId + ".zip"
		));
		// Empty elements are removed here, for example an empty prefix or partition, so
		// concatenatePathElements does not warn for them.
		return pathElements.stream().filter(Predicate.not(StringUtils::isEmpty)).toList();
	}

	private static ExternalStorageBackend getTargetStorage(ExternalAnalysisSessionInfo session, String sessionId) {
		return session.getTargetStorage().orElseThrow(() -> new IllegalStateException("Attempted to upload session '%s' to external storage, but target storage is empty.".formatted(sessionId)));
	}

	private static String getCurrentDate() {
		return DateTimeUtils.formatTimestamp(DateTimeUtils.now().toEpochMilli(), ExternalStorageConstants.DATE_DIRECTORY_FORMATTER);
	}

	/**
	 * Returns a list of path elements that identify the commit of the given session.
	 * <p>
	 * If the session has a collision-safe revision, this revision is used as a path identifier.
	 * Otherwise the branch name and time stamp are used.
	 */
	private static List<String> getCommitIdentifyingPathElements(ExternalAnalysisSessionInfo session) {
		// A non-numeric revision gives "__revisions__/<rev>". A numeric revision, or a missing
		// one, falls back to branch and timestamp, for example
		// "__branches__/main/__timestamps__/1700".
		return session.getRevision()
				.filter(OutgoingExternalStorageArchive::isCollisionSafeRevision)
				.map(OutgoingExternalStorageArchive::getRevisionBasedTargetPathElements)
				.orElseGet(() -> getTimestampAndBranchBasedTargetPathElements(session.getCommit()));
	}

	private static List<String> getTimestampAndBranchBasedTargetPathElements(CommitDescriptor commit) {
		return List.of(
				"__branches__",
				commit.getBranchName(),
				"__timestamps__",
				Long.toString(commit.getTimestamp())
		);
	}

	private static List<String> getRevisionBasedTargetPathElements(String revision) {
		return List.of("__revisions__", revision);
	}

	private static void writeArchive(Collection<ExternalAnalysisImportInfoReport> reportsList, OutputStream stream) throws IOException {
		try (ZipArchiveOutputStream archive = new ZipArchiveOutputStream(stream)) {
			for (ExternalAnalysisImportInfoReport report : reportsList) {
				// The content hash is placed before the extension so that reports sharing a
				// uniform path do not overwrite each other inside the zip. For example, "a/b.xml"
				// becomes "a/b_<hash>.xml" under a directory named after the report format.
				Pair<String, String> pathSplitByFileEnding = StringUtils.splitAtLast(report.getReportUniformPath(), '.');
				long hash = XXHashUtils.xxhash64(report.getData());
				String uniqueReportUniformPath = pathSplitByFileEnding.getFirst() + "_" + hash + "." + pathSplitByFileEnding.getSecond();
				ZipFileUtils.writeZipEntry(archive, String.join(PATH_SEPARATOR, report.getReportFormat(), uniqueReportUniformPath), report.getData());
			}
		}
	}

	/**
	 * Revisions consisting only of digits may be revision proxies (e.g. a unix timestamp) that can collide across
	 * branches. All other revisions are considered unique across branches.
	 */
	private static boolean isCollisionSafeRevision(String revision) {
		// Any value that StringUtils treats as an integer counts as unsafe, so a Unix timestamp
		// used as a revision falls back to branch-based paths.
		return !StringUtils.isInteger(revision);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
