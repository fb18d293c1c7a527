/*
 * Reads a commit identity from an archive path as a branch name plus a numeric timestamp and
 * applies it to a session builder as a commit descriptor. Extraction yields empty unless both
 * patterns match and the timestamp parses as a long.
 */
package com.melnevo.index.external.input.external_storage.compaction;

import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;

import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Identifies a commit by its branch and timestamp.
 */
record BranchAndTimestamp(String branch, long timestamp) implements ICommitIdentifier {
	private static final Pattern BRANCH_PATTERN =
			Pattern.compile(ExternalStorageConstants.BRANCH_EXTRACTION_PATTERN);
	private static final Pattern TIMESTAMP_PATTERN =
			Pattern.compile(ExternalStorageConstants.TIMESTAMP_EXTRACTION_PATTERN);

	/**
	 * Both patterns run against the same full path, and the first capture group of each is used.
	 */
	public static Optional<ICommitIdentifier> extractFrom(String path) {
		return ArchiveMetadataExtractionUtils.extractFirstGroup(BRANCH_PATTERN, path)
				.flatMap(
						branch -> ArchiveMetadataExtractionUtils.extractFirstGroup(TIMESTAMP_PATTERN, path)
								.flatMap(BranchAndTimestamp::parseTimestamp)
								.map(timestamp -> new BranchAndTimestamp(branch, timestamp))
				);
	}

	/**
	 * Non-numeric text such as "abc" gives empty instead of throwing, so the caller can skip the
	 * archive.
	 */
	private static Optional<Long> parseTimestamp(String string) {
		try {
			return Optional.of(Long.parseLong(string));
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
	}

	@Override
	public ExternalAnalysisSessionInfo.Builder configureSession(
			ExternalAnalysisSessionInfo.Builder builder) {
		// The compaction calls this after it sets its placeholder commit on the builder.
		return builder.withCommit(new CommitDescriptor(branch, timestamp));
	}
}
