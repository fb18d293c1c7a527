package com.melnevo.index.external.input.external_storage.compaction;

import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * A revision of an external analysis commit. For now, this is an opaque string.
 */
record Revision(String revision) implements ICommitIdentifier {

	/**
	 * Compiled once; the first capture group of this pattern is taken as the revision.
	 */
	private static final Pattern REVISION_PATTERN = Pattern.compile(
			ExternalStorageConstants.REVISION_EXTRACTION_PATTERN);

	/**
	 * Extracts the first group of the revision extraction pattern from the given path and uses it as revision.
	 */
	public static Optional<ICommitIdentifier> extractFrom(String path) {
		// Empty when the path does not match the pattern or has no first group.
		return ArchiveMetadataExtractionUtils.extractFirstGroup(REVISION_PATTERN, path).map(Revision::new);
	}

	@Override
	public ExternalAnalysisSessionInfo.Builder configureSession(ExternalAnalysisSessionInfo.Builder builder) {
		// The revision is passed on unchanged; no format is enforced here.
		return builder.withRevision(revision);
	}
}
