/*
 * Rejects an upload as a whole when it arrives sooner after the previous one than the configured
 * interval allows. Both instants and the interval are fixed at construction, so each instance
 * judges a single upload.
 */
package com.melnevo.service.precommit.filters;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Limits pre-commit analyses to a certain rate.
 */
public class RateLimitFilter implements IPreCommitUploadDataFilter {
	private final Instant lastUpload;
	private final Instant currentUpload;
	private final Duration rateLimit;

	/** Constructor. */
	public RateLimitFilter(Instant lastUpload, Instant currentUpload, Duration rateLimit) {
		this.lastUpload = Objects.requireNonNull(lastUpload);
		this.currentUpload = Objects.requireNonNull(currentUpload);
		this.rateLimit = Objects.requireNonNull(rateLimit);
	}

	@Override
	public List<PreCommit3Result.PreCommit3ErrorDetail> check(Map<CodeUniformPath, @Nullable String> uploadData) {
		// An upload with only deletions, or with no entries at all, is exempt from the limit.
		if (uploadData.values().stream().allMatch(Objects::isNull)) {
			return Collections.emptyList();
		}
		Duration durationSinceLastUpload = Duration.between(lastUpload, currentUpload);
		// Reaching the interval exactly is allowed: with a 60 s limit, 60 s since the last upload
		// passes and 59 s fails.
		if (durationSinceLastUpload.compareTo(rateLimit) >= 0) {
			return Collections.emptyList();
		}
		// toSeconds truncates, so 59.9 s is reported as 59.
		String message = "Pre-Commit is limited to use every %ds. For this project, you used it last time %ds ago.".formatted(rateLimit.toSeconds(),
				durationSinceLastUpload.toSeconds());
		return List.of(PreCommit3Result.PreCommit3ErrorDetail.createFileIndependentError(
				PreCommit3Result.EPrecommit3ErrorType.USER_TIME_LIMIT,
				message, true
		));
	}

}
