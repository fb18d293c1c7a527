package com.melnevo.service.precommit.filters;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Interface for filters that check pre-commit uploads and produce errors for them.
 *
 * Best practice for implementing filters:
 * - Check possibly limiting factors first, and break out of the check function as soon as the upload is invalid.
 * - Filters may not access the physical file system, e.g. access Repository or do any additional IO.
 */
public interface IPreCommitUploadDataFilter {
	/**
	 * Keys are upload paths and a null value marks a deletion. Returns every error found. An empty
	 * list means the upload passes this filter.
	 */
	List<PreCommit3Result.PreCommit3ErrorDetail> check(Map<CodeUniformPath, @Nullable String> uploadData);
}
