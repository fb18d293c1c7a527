package com.melnevo.index.external.input.external_storage;

import com.melnevo.commons.StreamUtils;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;

/**
 * Contains a {@link ExternalAnalysisSessionMetadata metadata object} storable on external storage.
 */
@NullMarked
/* package */ class OutgoingExternalAnalysisSessionMetadata implements IOutgoingExternalStorageFile {

	private static final Logger LOGGER = LogManager.getLogger();
	private final String targetPath;
	private final byte[] content;
	private final long contentSizeInBytes;

	private OutgoingExternalAnalysisSessionMetadata(String targetPath, byte[] content, long contentSizeInBytes) {
		this.targetPath = targetPath;
		this.content = content;
		this.contentSizeInBytes = contentSizeInBytes;
	}

	/**
	 * Creates a new instance for the given import session
	 */
	public static OutgoingExternalAnalysisSessionMetadata create(ExternalAnalysisSessionInfo session,
																  IOutgoingExternalStorageFile outgoingArchive,
																  ProjectConfiguration projectConfiguration) throws IOException {
		// The recorded size is the number of bytes counted while writing, so it matches the byte
		// array returned by getDataStream.
		try (var contentStream = new ByteArrayOutputStream()) {
			long dataSize = StreamUtils.writeWithByteCounter(contentStream,
					stream -> stream.write(createMetadata(session, outgoingArchive).serialize()));
			byte[] content = contentStream.toByteArray();
			return new OutgoingExternalAnalysisSessionMetadata(buildTargetPath(session, projectConfiguration), content,
					dataSize);
		}
	}

	private static ExternalAnalysisSessionMetadata createMetadata(ExternalAnalysisSessionInfo session,
																   IOutgoingExternalStorageFile outgoingArchive) {
		return new ExternalAnalysisSessionMetadata(
				outgoingArchive.getTargetPath(),
				session.getMessage()
		);
	}

	/**
	 * Builds the file's target path from the session's target storage and the project's external storage mapping ID.
	 */
	private static String buildTargetPath(ExternalAnalysisSessionInfo session,
										   ProjectConfiguration projectConfiguration) {
		// The session ID is passed only to label warnings about empty path elements.
		return OutgoingExternalStorageFilePathCreator.concatenatePathElements(
				createPathElements(session, projectConfiguration),
				session.getSessionId(),
				LOGGER::warn
		);
	}

	/**
	 * Creates the path elements for the metadata file based on the given session and project configuration.
	 * <p>
	 * The path elements are constructed as follows:
	 * <code>${uploadPathPrefix}/${externalStorageProjectMappingId}/__metadata__/${sessionId}.json</code>
	 * <p>
	 * If the session does not target external storage, an IllegalArgumentException is thrown.
	 *
	 * @param session                the external analysis session info
	 * @param projectConfiguration   the project configuration
	 * @return a list of path elements for the metadata file
	 */
	private static List<String> createPathElements(ExternalAnalysisSessionInfo session,
													ProjectConfiguration projectConfiguration) {

		// The session must target external storage; otherwise no upload prefix is available.
		if (session.getTargetStorage().isEmpty()) {
			throw new IllegalArgumentException("Session '%s' does not target external storage.".formatted(session.getSessionId()));
		}

		List<String> pathElements = new ArrayList<>();
		// An empty prefix is dropped by concatenatePathElements with a warning, so the path then
		// starts at the mapping ID.
		pathElements.add(session.getTargetStorage().get().uploadPathPrefix());
		pathElements.add(projectConfiguration.getExternalStorageProjectMappingId().toString());
		pathElements.add("__metadata__");
		// Example: prefix "up/", mapping ID 7 and session "s1" give "up/7/__metadata__/s1.json".
		pathElements.add(session.getSessionId() + ".json");
		return pathElements;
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
		return this.targetPath;
	}
}
