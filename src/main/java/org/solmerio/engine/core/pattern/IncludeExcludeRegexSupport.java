package org.solmerio.engine.core.pattern;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * Include and exclude patterns given as regular expressions, which must match the whole string.
 */
public class IncludeExcludeRegexSupport extends IncludeExcludePatternSupportBase {

	/** Constructor without patterns. */
	public IncludeExcludeRegexSupport() {
		this(Collections.emptyList(), Collections.emptyList());
	}

	/** Constructor with the given regular expressions. */
	public IncludeExcludeRegexSupport(Collection<String> includePatterns, Collection<String> excludePatterns) {
		super(includePatterns, excludePatterns);
	}

	/** {@inheritDoc} */
	@Override
	protected Pattern compile(String pattern) {
		return Pattern.compile(pattern);
	}

	/** {@inheritDoc} */
	@Override
	protected String getMatchAllPattern() {
		return ".*";
	}

	/** Returns the compiled include patterns. */
	public PatternList getCompiledIncludePatterns() {
		return getCompiledIncludePatternList();
	}

	/** Returns the compiled exclude patterns. */
	public PatternList getCompiledExcludePatterns() {
		return getCompiledExcludePatternList();
	}
}
