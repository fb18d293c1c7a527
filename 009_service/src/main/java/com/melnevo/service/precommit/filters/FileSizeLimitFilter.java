/*
 * Checks each uploaded file against a byte limit, measuring its UTF-8 encoded length from code
 * points rather than its string length. Deletions are skipped, and each oversized file yields its
 * own error.
 */
package com.melnevo.service.precommit.filters;

import java.util.Optional;

import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Filter that makes sure individual uploaded files are not larger than a certain size limit.
 */
public class FileSizeLimitFilter extends PerFileFilterBase {
	private final long maxFileSize;

	/**
	 * Constructor.
	 *
	 * @param maxFileSize the maximum allowed file size in bytes.
	 */
	public FileSizeLimitFilter(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	@Override
	protected Optional<PreCommit3Result.PreCommit3ErrorDetail> getFileSpecificError(CodeUniformPath uniformPath, @Nullable String content) {
		boolean isDeletion = content == null;
		if (isDeletion) {
			return Optional.empty();
		}
		// Counting per code point avoids building an encoded array; "aé€" is 1 + 2 + 3 = 6 bytes
		// though only 3 chars long.
		int size = countUtf8Bytes(content);
		if (size <= maxFileSize) {
			return Optional.empty();
		}
		String message = """
				File %s is with %s kB too large. The maximum allowed filesize is %s kB.""".formatted(uniformPath,
				size / 1000.0, maxFileSize / 1000.0);
		return Optional.of(PreCommit3Result.PreCommit3ErrorDetail.createErrorForFile(
				PreCommit3Result.EPrecommit3ErrorType.FILE_SIZE_LIMIT,
				message, uniformPath, true));
	}

	private static int countUtf8Bytes(CharSequence string) {
		return string.codePoints().map(FileSizeLimitFilter::countUtf8Bytes).sum();
	}

	/**
	 * Surrogate pairs arrive already combined from codePoints, so a character above 0xFFFF counts
	 * 4 bytes once rather than per half.
	 */
	private static int countUtf8Bytes(int codePoint) {
		if (codePoint <= 0x7F) {
			return 1;
		} else if (codePoint <= 0x7FF) {
			return 2;
		} else if (codePoint <= 0xFFFF) {
			return 3;
		} else {
			return 4;
		}
	}
}
