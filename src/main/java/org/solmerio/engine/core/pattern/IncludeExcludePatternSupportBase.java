package org.solmerio.engine.core.pattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Decides whether strings (e.g. paths or names) are included by lists of include and exclude patterns: a string is
 * included if it matches one of the include patterns and none of the exclude patterns. Subclasses define the syntax
 * of the patterns.
 */
public abstract class IncludeExcludePatternSupportBase {

	/** The include patterns as given. */
	private final List<String> includePatterns = new ArrayList<>();

	/** The exclude patterns as given. */
	private final List<String> excludePatterns = new ArrayList<>();

	/** The compiled include patterns. */
	private final PatternList compiledIncludePatterns = new PatternList();

	/** The compiled exclude patterns. */
	private final PatternList compiledExcludePatterns = new PatternList();

	/** Constructor adding the given patterns. */
	protected IncludeExcludePatternSupportBase(Collection<String> includePatterns,
			Collection<String> excludePatterns) {
		includePatterns.forEach(this::addIncludePattern);
		excludePatterns.forEach(this::addExcludePattern);
	}

	/** Compiles a pattern of the syntax of this class to a regular expression matching whole strings. */
	protected abstract Pattern compile(String pattern);

	/** Returns the pattern that matches every string, in the syntax of this class. */
	protected abstract String getMatchAllPattern();

	/** Adds an include pattern. */
	public void addIncludePattern(String pattern) {
		compiledIncludePatterns.add(compile(pattern));
		includePatterns.add(pattern);
	}

	/** Adds an exclude pattern. */
	public void addExcludePattern(String pattern) {
		compiledExcludePatterns.add(compile(pattern));
		excludePatterns.add(pattern);
	}

	/** Adds an include pattern matching every string. */
	public void addMatchAllIncludePattern() {
		addIncludePattern(getMatchAllPattern());
	}

	/** Returns whether the string matches an include pattern and no exclude pattern. */
	public boolean isIncluded(String string) {
		return compiledIncludePatterns.matchesAny(string) && !compiledExcludePatterns.matchesAny(string);
	}

	/** Returns whether the string matches an exclude pattern, whatever the include patterns say. */
	public boolean isExplicitlyExcluded(String string) {
		return compiledExcludePatterns.matchesAny(string);
	}

	/** Returns the include patterns as given. */
	public List<String> getIncludePatterns() {
		return includePatterns;
	}

	/** Returns the exclude patterns as given. */
	public List<String> getExcludePatterns() {
		return excludePatterns;
	}

	/** Returns the compiled include patterns. */
	protected PatternList getCompiledIncludePatternList() {
		return compiledIncludePatterns;
	}

	/** Returns the compiled exclude patterns. */
	protected PatternList getCompiledExcludePatternList() {
		return compiledExcludePatterns;
	}
}
