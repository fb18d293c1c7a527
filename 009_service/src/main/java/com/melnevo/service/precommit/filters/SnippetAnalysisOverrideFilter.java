/*
 * Wraps another per-file filter. Files whose first path segment starts with the snippet prefix are
 * judged only by whether their path maps to an accepted language; every other file goes to the
 * wrapped filter. Because this filter depends on connectors itself, it reports the no-connector
 * error before either branch runs.
 */
package com.melnevo.service.precommit.filters;

import com.google.common.collect.Sets;
import com.melnevo.service.precommit.RepositoryConnectorShallowConfig;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Checks uploaded snippet files only by their language; all other files are checked by the delegate filter.
 */
public class SnippetAnalysisOverrideFilter extends ConnectorDependentPerFileFilterBase {
	public final static String INTERNAL_SNIPPET_ANALYSIS_FILE_PREFIX = "snippet-analysis-file";
	private final Set<ELanguage> acceptedLanguages;
	private final PerFileFilterBase delegate;

	public SnippetAnalysisOverrideFilter(List<RepositoryConnectorShallowConfig> connectorConfigs, Set<ELanguage> acceptedLanguages, PerFileFilterBase delegate) {
		super(connectorConfigs);
		// The set is copied, so later changes to the caller's set do not affect this filter.
		this.acceptedLanguages = Set.copyOf(acceptedLanguages);
		this.delegate = Objects.requireNonNull(delegate);
	}

	@Override
	protected Optional<PreCommit3Result.PreCommit3ErrorDetail> getFileSpecificError(CodeUniformPath uniformPath, @Nullable String content) {
		// Only the first segment is tested, so the prefix appearing deeper in a path does not mark
		// a snippet.
		if (!uniformPath.getPathSegments().getFirst().startsWith(INTERNAL_SNIPPET_ANALYSIS_FILE_PREFIX)) {
			// Calling the delegate's hook directly skips the delegate's own check method, so its
			// no-connector test does not run here.
			return delegate.getFileSpecificError(uniformPath, content);
		}

		String message = "Project not configured for language.";
		Set<ELanguage> detectedLanguages = ELanguage.getAllLanguagesForPath(uniformPath.toString());
		// One shared language is enough to pass, and a path with no detected language always
		// fails.
		boolean isIntersecting = !Sets.intersection(detectedLanguages, acceptedLanguages).isEmpty();

		if (isIntersecting) {
			return Optional.empty();
		} else {
			return Optional.of(PreCommit3Result.PreCommit3ErrorDetail.createErrorForFile(
					PreCommit3Result.EPrecommit3ErrorType.FILE_EXCLUDED_BY_PROJECT_CONFIGURATION,
					message, uniformPath, true
			));
		}
	}
}
