/*
 * Builds an in-memory JSON-style metadata record for an external-storage upload session and
 * exposes it as an outgoing external-storage file. create serializes a record made of the
 * archive's target path and the session message. It counts the bytes written and derives the
 * object path from the session's target storage and the project mapping id. The archive must
 * already know its target path, because the metadata points at it.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.commons.StreamUtils;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates metadata about an {@link ExternalAnalysisSessionInfo} that was uploaded through an external storage.
 *
 * @see ExternalAnalysisSessionMetadata
 */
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
	 * The metadata is serialized before the path is built. So a session without a target storage
	 * fails only after serialization, with the IllegalArgumentException raised in
	 * createPathElements.
	 */
	public static OutgoingExternalAnalysisSessionMetadata create(
			ExternalAnalysisSessionInfo session,
			IOutgoingExternalStorageFile outgoingArchive,
			ProjectConfiguration projectConfiguration
	) throws IOException {
		try (ByteArrayOutputStream contentStream = new ByteArrayOutputStream()) {
			long dataSize = StreamUtils.writeWithByteCounter(contentStream,
					outputStream -> outputStream.write(createMetadata(session, outgoingArchive).serialize()));
			byte[] content = contentStream.toByteArray();

			return new OutgoingExternalAnalysisSessionMetadata(
					buildTargetPath(session, projectConfiguration),
					content,
					dataSize
			);
		}
	}

	private static ExternalAnalysisSessionMetadata createMetadata(
			ExternalAnalysisSessionInfo session,
			IOutgoingExternalStorageFile outgoingArchive
	) {
		// The record links the uploaded archive's location to the session's message, so a reader
		// can find the archive from the metadata.
		return new ExternalAnalysisSessionMetadata(
				outgoingArchive.getTargetPath(),
				session.getMessage()
		);
	}

	private static String buildTargetPath(ExternalAnalysisSessionInfo session,
	                                      ProjectConfiguration projectConfiguration
	) {
		return OutgoingExternalStorageFilePathCreator.concatenatePathElements(
				createPathElements(session, projectConfiguration),
				session.getSessionId(),
				LOGGER::warn
		);
	}

	private static List<String> createPathElements(
			ExternalAnalysisSessionInfo session,
			ProjectConfiguration projectConfiguration
	) {
		// This guard runs before the unchecked get() below. It turns a session that was never
		// meant for external storage into a descriptive IllegalArgumentException.
		if (session.getTargetStorage().isEmpty()) {
			throw new IllegalArgumentException("Session '%s' does not target external storage."
					.formatted(session.getMessage()));
		}

		List<String> pathElements = new ArrayList<>();

		// Unlike the archive path, empty elements are kept here, so an empty prefix is passed on
		// to concatenatePathElements as is.
		pathElements.add(session.getTargetStorage().get().uploadPathPrefix());
		pathElements.add(projectConfiguration.getExternalStorageProjectMappingId().toString());

		pathElements.add("__metadata__");

		// For example, session id "abc" ends the path in "__metadata__/abc.json".
		pathElements.add(session.getSessionId() + ".json");

		return pathElements;
	}

	@Override
	public InputStream getDataStream() {
		// Each call wraps the same byte array in a new stream, so the content can be read more
		// than once.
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
}
