package org.solmerio.engine.core.pattern;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * Include and exclude patterns given as ANT patterns for paths (see {@link AntPatternUtils}).
 */
public class IncludeExcludeAntPatternSupport extends IncludeExcludePatternSupportBase {

	/** Whether the patterns are matched case-sensitively. */
	private final boolean caseSensitive;

	/** Constructor for case-sensitive patterns, without patterns. */
	public IncludeExcludeAntPatternSupport() {
		this(Collections.emptyList(), Collections.emptyList());
	}

	/** Constructor for case-sensitive patterns. */
	public IncludeExcludeAntPatternSupport(Collection<String> includePatterns, Collection<String> excludePatterns) {
		this(true, includePatterns, excludePatterns);
	}

	/** Constructor. */
	public IncludeExcludeAntPatternSupport(boolean caseSensitive, Collection<String> includePatterns,
			Collection<String> excludePatterns) {
		// the flag is needed by compile(), which the super constructor calls
		super(Collections.emptyList(), Collections.emptyList());
		this.caseSensitive = caseSensitive;
		includePatterns.forEach(this::addIncludePattern);
		excludePatterns.forEach(this::addExcludePattern);
	}

	/** {@inheritDoc} */
	@Override
	protected Pattern compile(String pattern) {
		return AntPatternUtils.convertPattern(pattern, caseSensitive);
	}

	/** {@inheritDoc} */
	@Override
	protected String getMatchAllPattern() {
		return "**";
	}

	/**
	 * Returns whether paths below the given directory path may be included, i.e. no exclude pattern matches
	 * everything below the directory (as {@code dir/**} does). This is a cheap check to skip directories; the paths
	 * below still have to be checked with {@link #isIncluded(String)}.
	 */
	public boolean canSubPathsBeIncluded(String directoryPath) {
		// a path below the directory with arbitrary segments is matched only by patterns covering all sub paths
		String arbitrarySubPath = directoryPath + "/\u0000/\u0000";
		return !getCompiledExcludePatternList().stream()
				.anyMatch(pattern -> pattern.matcher(arbitrarySubPath).matches());
	}
}
