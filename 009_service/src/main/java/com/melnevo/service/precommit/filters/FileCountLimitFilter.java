/*
 * Counts the non-null entries of an upload, that is the added or modified files, and reports one
 * upload-wide error when that count exceeds the configured maximum.
 */
package com.melnevo.service.precommit.filters;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Filter that makes sure a pre-commit upload does not contain too many added or modified files.
 */
public class FileCountLimitFilter implements IPreCommitUploadDataFilter {
	private final long maxFileCount;

	public FileCountLimitFilter(long maxFileCount) {
		this.maxFileCount = maxFileCount;
	}

	@Override
	public List<PreCommit3Result.PreCommit3ErrorDetail> check(Map<CodeUniformPath, @Nullable String> uploadData) {
		// Null values mark deletions and are not counted, so an upload of only deletions always
		// passes.
		long count = uploadData.entrySet().stream().map(Map.Entry::getValue).filter(Objects::nonNull).count();
		// The limit is inclusive: with a maximum of 10, exactly 10 files pass and 11 fail.
		if (count <= maxFileCount) {
			return Collections.emptyList();
		}
		String message = "Too many files. This Pre-Commit contains %d added or modified files, but only %d are allowed.".formatted(count, maxFileCount);
		return List.of(
				PreCommit3Result.PreCommit3ErrorDetail.createFileIndependentError(
						PreCommit3Result.EPrecommit3ErrorType.FILE_COUNT_LIMIT,
						message, true
				));
	}
}
