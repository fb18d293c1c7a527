package com.melnevo.service.precommit.filters;

import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.service.precommit.RepositoryConnectorShallowConfig;

import eu.galriro.check.framework.scanner.ELanguage;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * The filters in this chain are not meant to abort the processing after the first issue is found, but to collect every issue.
 * The processing is aborted (i.e. all files are filtered out) if any filter requires this exclusively.
 */
public class PreCommitUploadDataFilteringChain implements UnaryOperator<Map<CodeUniformPath, @Nullable String>> {
	private final List<IPreCommitUploadDataFilter> filters;

	private final List<PreCommit3Result.PreCommit3ErrorDetail> accumulatedErrors = new ArrayList<>();

	@VisibleForTesting
	PreCommitUploadDataFilteringChain(IPreCommitUploadDataFilter... filters) {
		// Filters run in the given order. Later filters only see files that earlier ones left.
		this.filters = List.of(filters);
	}

	/**
	 * Creates the default filter chain from the given upload times, limits, connector configurations and languages.
	 */
	public static PreCommitUploadDataFilteringChain defaultFilterChain(Instant lastUpload, Instant currentUpload, PreCommitLimitsOption preCommitLimits, List<RepositoryConnectorShallowConfig> connectorConfigs, Set<ELanguage> configuredLanguages) {
		// The rate limit runs first. Its error has no path, so it clears the upload and the
		// remaining filters are skipped. Path and content checks are wrapped so that snippet files
		// are judged by language instead.
		return new PreCommitUploadDataFilteringChain(
				new RateLimitFilter(lastUpload, currentUpload, Duration.of(preCommitLimits.timeLimit, ChronoUnit.SECONDS)),
				new SnippetAnalysisOverrideFilter(connectorConfigs, configuredLanguages, new PathIncludesExcludesFilter(connectorConfigs)),
				new SnippetAnalysisOverrideFilter(connectorConfigs, configuredLanguages, new ContentExcludesFilter(connectorConfigs)),
				new FileCountLimitFilter(preCommitLimits.fileCount),
				new FileSizeLimitFilter(FileSystemUtils.parseDataSize(preCommitLimits.fileSize))
		);
	}

	/**
	 * Apply this filter chain to the given upload data.
	 * If a filter generates an error with the PreCommit3ErrorDetail.resultsInvalid flag set, remove the affected file
	 * (if affectedUniformPath is set) or all files from uploadData.
	 *
	 * The incoming {@link Map} is not modified, a copy of it with removed entries is returned.
	 */
	@Override
	public Map<CodeUniformPath, @Nullable String> apply(Map<CodeUniformPath, @Nullable String> uploadData) {
		// The work is done on a copy so the caller's map stays unchanged.
		Map<CodeUniformPath, @Nullable String> retainedUploadData = new HashMap<>(uploadData);
		for (IPreCommitUploadDataFilter filter : filters) {
			var errorsForFilter = filter.check(retainedUploadData);
			// Errors are added across calls to apply and are never reset. They include errors that
			// do not invalidate results.
			this.accumulatedErrors.addAll(errorsForFilter);

			for (var error : errorsForFilter) {
				if (!error.resultsInvalid) {
					continue;
				}
				// An invalidating error that has a path removes only that file; an invalidating
				// error without a path drops the whole upload.
				if (error.affectedUniformPath != null) {
					retainedUploadData.remove(error.affectedUniformPath);
				} else {
					retainedUploadData.clear();
				}
			}

			// Once nothing is left, the remaining filters would only add errors about an empty
			// upload, so the loop stops.
			if (retainedUploadData.isEmpty()) {
				break;
			}
		}
		return retainedUploadData;
	}

	/**
	 * @return a copy of the list of all errors collected over the applications of #apply
	 */
	public List<PreCommit3Result.PreCommit3ErrorDetail> getAccumulatedErrors() {
		return List.copyOf(this.accumulatedErrors);
	}
}
