/*
 * Turns a per-file check into a whole-upload check by calling the subclass hook once per path and
 * content entry and collecting the errors it returns.
 */
package com.melnevo.service.precommit.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Base class for filters that examine files individually.
 */
public abstract class PerFileFilterBase implements IPreCommitUploadDataFilter {

	@Override
	public List<PreCommit3Result.PreCommit3ErrorDetail> check(Map<CodeUniformPath, @Nullable String> uploadData) {
		// The result list is mutable and follows the map's iteration order. Files without an error
		// add nothing, so an empty upload gives an empty list.
		List<PreCommit3Result.PreCommit3ErrorDetail> errors = new ArrayList<>();
		for (Map.Entry<CodeUniformPath, @Nullable String> file : uploadData.entrySet()) {
			getFileSpecificError(file.getKey(), file.getValue()).ifPresent(errors::add);
		}
		return errors;
	}

	/**
	 * Internal check for individual files.
	 */
	abstract protected Optional<PreCommit3Result.PreCommit3ErrorDetail> getFileSpecificError(CodeUniformPath uniformPath, @Nullable String content);
}
