/*
 * Assigns each file to a named code scope by testing its uniform path against per-scope Ant
 * include/exclude patterns and, when content is given, its text against per-scope regex exclude
 * and include lists. Instances come from buildFromCodeScopes, the test constructor or the
 * step-parameter fields, and determineCodeScope is the only public lookup. Compiled matchers are
 * built on first use per scope and kept in three maps for the life of the instance, so the pattern
 * fields must be set before the first lookup.
 */
package com.melnevo.index.repository;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.jetbrains.annotations.VisibleForTesting;

/** Utility class for filtering by code scope within the Repository Content Updater. */
public class RepositoryContentUpdaterCodeScopeSupport {

	/** Parameter name */
	public static final String CODE_SCOPE_PATH_INCLUDE_PATTERNS_PARAMETER = "code-scope-path-include-patterns";
	/** Parameter name */
	public static final String CODE_SCOPE_PATH_EXCLUDE_PATTERNS_PARAMETER = "code-scope-path-exclude-patterns";
	/** Parameter name */
	public static final String CODE_SCOPE_CONTENT_INCLUDE_PATTERNS_PARAMETER = "code-scope-content-include-patterns";
	/** Parameter name */
	public static final String CODE_SCOPE_CONTENT_EXCLUDE_PATTERNS_PARAMETER = "code-scope-content-exclude-patterns";


	/**
	 * The scope names of this field fix the search order in determineCodeScope; the other three
	 * fields are only read for names found here.
	 */
	@StepParameter(CODE_SCOPE_PATH_INCLUDE_PATTERNS_PARAMETER)
	private CodeScopeAware<List<String>> codeScopePathIncludes;

	@StepParameter(CODE_SCOPE_PATH_EXCLUDE_PATTERNS_PARAMETER)
	private CodeScopeAware<List<String>> codeScopePathExcludes;

	@StepParameter(CODE_SCOPE_CONTENT_INCLUDE_PATTERNS_PARAMETER)
	private CodeScopeAware<List<String>> codeScopeContentIncludes;


	@StepParameter(CODE_SCOPE_CONTENT_EXCLUDE_PATTERNS_PARAMETER)
	private CodeScopeAware<List<String>> codeScopeContentExcludes;


	/**
	 * Keyed by scope name and filled lazily; entries are never removed or rebuilt, so later
	 * changes to the pattern fields do not reach scopes already looked up.
	 */
	private final Map<CodeScopeName, IncludeExcludeAntPatternSupport> pathPatternIncludeExcludeSupportCache = new HashMap<>();
	private final Map<CodeScopeName, PatternList> contentIncludePatternCache = new HashMap<>();
	private final Map<CodeScopeName, PatternList> contentExcludePatternCache = new HashMap<>();

	/**
	 * Leaves all four pattern fields null; codeScopePathIncludes must be assigned before
	 * determineCodeScope, which reads it first.
	 */
	public RepositoryContentUpdaterCodeScopeSupport() {
	}

	/** Constructor with explicitly given code scope patterns. */
	@VisibleForTesting
    public RepositoryContentUpdaterCodeScopeSupport(CodeScopeAware<List<String>> codeScopePathIncludes, CodeScopeAware<List<String>> codeScopePathExcludes, CodeScopeAware<List<String>> codeScopeContentIncludes, CodeScopeAware<List<String>> codeScopeContentExcludes) {
		this.codeScopePathIncludes = codeScopePathIncludes;
		this.codeScopePathExcludes = codeScopePathExcludes;
		this.codeScopeContentIncludes = codeScopeContentIncludes;
		this.codeScopeContentExcludes = codeScopeContentExcludes;
	}

	/** Builds a new {@link RepositoryContentUpdaterCodeScopeSupport} instance from the given code scope definitions. */
	public static @NonNull RepositoryContentUpdaterCodeScopeSupport buildFromCodeScopes(List<CodeScope> codeScopes) {
		// Insertion-ordered maps keep the scopes in list order; a repeated name keeps its first
		// position but takes the later scope's patterns.
		LinkedHashMap<CodeScopeName, List<String>> pathIncludesPerCodeScope = new LinkedHashMap<>();
		LinkedHashMap<CodeScopeName, List<String>> pathExcludesPerCodeScope = new LinkedHashMap<>();
		LinkedHashMap<CodeScopeName, List<String>> contentIncludesPerCodeScope = new LinkedHashMap<>();
		LinkedHashMap<CodeScopeName, List<String>> contentExcludePerCodeScope = new LinkedHashMap<>();
		codeScopes.forEach(scope -> {
			pathIncludesPerCodeScope.put(scope.getName(), scope.getPathIncludes());
			pathExcludesPerCodeScope.put(scope.getName(), scope.getPathExcludes());
			contentIncludesPerCodeScope.put(scope.getName(), scope.getContentIncludes());
			contentExcludePerCodeScope.put(scope.getName(), scope.getContentExcludes());
		});
		return new RepositoryContentUpdaterCodeScopeSupport(
				new CodeScopeAware<>(pathIncludesPerCodeScope),
				new CodeScopeAware<>(pathExcludesPerCodeScope),
				new CodeScopeAware<>(contentIncludesPerCodeScope),
				new CodeScopeAware<>(contentExcludePerCodeScope)
		);
	}

	/**
	 * Returns the first scope, in path-include order, whose checks pass. With content, a scope is
	 * skipped when its path is not included, any content-exclude regex is found, or it has content
	 * includes and none is found; an empty include list accepts any content. Without content only
	 * the path decides. Example: the path matches scopes A then B, the content matches A's exclude
	 * regex and B has no content patterns, so B is returned. If no scope passes,
	 * IllegalStateException is thrown.
	 */
	public @NonNull CodeScopeName determineCodeScope(String uniformPath, @Nullable String content) throws SolmeRioException {
		List<CodeScopeName> codeScopeNames = this.codeScopePathIncludes.getCodeScopeNames();
		for (CodeScopeName codeScopeName : codeScopeNames) {
			if (content != null) {
				if (!this.isPathIncluded(codeScopeName, uniformPath)) {
					continue;
				}
				// we fill the pattern caches lazily, so we don't need the latter two method parameters until the first time we call this method
				List<String> excludePatternsForScope = this.codeScopeContentExcludes.getValue(codeScopeName);
				// isContentIncluded is used here with the exclude list and cache: true means an
				// exclude regex was found, so the scope is rejected.
				if (isContentIncluded(codeScopeName, content, excludePatternsForScope, contentExcludePatternCache)) {
					continue;
				}
				List<String> includePatternsForScope = this.codeScopeContentIncludes.getValue(codeScopeName);
				// The empty check comes first, so a scope without content includes never compiles
				// or consults an include cache entry.
				if (!includePatternsForScope.isEmpty()
						&& !isContentIncluded(codeScopeName, content, includePatternsForScope, contentIncludePatternCache)) {
					continue;
				}
				return codeScopeName;
			} else if (isPathIncluded(codeScopeName, uniformPath)) {
				return codeScopeName;
			}
		}
		throw new IllegalStateException("expected a code scope for uniformPath %s".formatted(uniformPath));
	}

	/**
	 * Reports whether any regex in the list is found in the content; the list is compiled only on
	 * the first call per scope, and later calls ignore regexPatterns and reuse the cached
	 * PatternList.
	 */
	private static boolean isContentIncluded(CodeScopeName codeScopeName, String content, List<String> regexPatterns, Map<CodeScopeName, PatternList> compiledPatternCache) throws SolmeRioException {
		PatternList compiledPatterns = compiledPatternCache.get(codeScopeName);
		if (compiledPatterns == null) {
			compiledPatterns = new PatternList();
			for (String pattern : regexPatterns) {
				// An invalid regex surfaces as SolmeRioException on the first file of that scope.
				compiledPatterns.add(CommonUtils.compilePattern(pattern));
			}
			compiledPatternCache.put(codeScopeName, compiledPatterns);
		}
		return compiledPatterns.findsAnyIn(content);
	}

	private boolean isPathIncluded(CodeScopeName codeScopeName, String uniformPath) {
		IncludeExcludeAntPatternSupport codeScopeIncludesExcludes = this.pathPatternIncludeExcludeSupportCache.get(codeScopeName);
		if (codeScopeIncludesExcludes == null) {
			List<String> includePatterns = this.codeScopePathIncludes.getValue(codeScopeName);
			List<String> excludePatterns = this.codeScopePathExcludes.getValue(codeScopeName);
			// One matcher per scope combines both Ant lists; it is built even when
			// determineCodeScope is called with null content.
			codeScopeIncludesExcludes = new IncludeExcludeAntPatternSupport(includePatterns, excludePatterns);
			this.pathPatternIncludeExcludeSupportCache.put(codeScopeName, codeScopeIncludesExcludes);
		}

        return codeScopeIncludesExcludes.isIncluded(uniformPath);
	}
}
