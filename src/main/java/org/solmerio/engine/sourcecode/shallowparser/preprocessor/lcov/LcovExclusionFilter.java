package org.solmerio.engine.sourcecode.shallowparser.preprocessor.lcov;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.ExclusionCounter;

/**
 * Computes the code excluded from coverage by LCOV exclusion markers in comments: {@code LCOV_EXCL_LINE} excludes its
 * line, {@code LCOV_EXCL_START} and {@code LCOV_EXCL_STOP} exclude the lines from the start marker to the stop marker
 * (both included; a start without stop excludes up to the last line). The branch markers {@code LCOV_EXCL_BR_LINE},
 * {@code LCOV_EXCL_BR_START} and {@code LCOV_EXCL_BR_STOP} exclude only the branches of their lines. Lines are 1-based
 * lines of the (filtered) text the tokens were scanned from.
 */
public class LcovExclusionFilter {

	/** The tool prefix of the LCOV markers. */
	private static final List<String> LCOV_PREFIXES = List.of("LCOV");

	/** The kind of region marker. */
	private enum EMarker {
		/** Excludes its line. */
		LINE,
		/** Starts an excluded region. */
		START,
		/** Ends an excluded region. */
		STOP
	}

	/** Prevents instantiation of this utility class. */
	protected LcovExclusionFilter() {
		// only static methods and subclasses
	}

	/**
	 * Returns the lines excluded by LCOV markers in the comments among the tokens.
	 *
	 * @param includeBranchMarkers
	 *            whether the lines marked by the branch exclusion markers ({@code LCOV_EXCL_BR_...}) are included,
	 *            i.e. whether the result is used to exclude branches rather than lines
	 */
	public static Set<Integer> computeExcludedLines(List<IToken> tokens, boolean includeBranchMarkers) {
		return computeExcludedLines(tokens, includeBranchMarkers, LCOV_PREFIXES);
	}

	/** Returns the branches that do not start in a line whose branches LCOV markers exclude. */
	public static Set<CodeBranch> computeRetainedCodeBranches(List<IToken> tokens, List<CodeBranch> branches) {
		Set<Integer> excludedLines = computeExcludedLines(tokens, true);
		Set<CodeBranch> retained = new LinkedHashSet<>();
		for (CodeBranch branch : branches) {
			if (!excludedLines.contains(branch.getStartLine())) {
				retained.add(branch);
			}
		}
		return retained;
	}

	/**
	 * Returns the lines excluded by markers of the given tool prefixes (e.g. "LCOV" for {@code LCOV_EXCL_LINE}) in the
	 * comments among the tokens.
	 */
	protected static Set<Integer> computeExcludedLines(List<IToken> tokens, boolean includeBranchMarkers,
			List<String> prefixes) {
		Pattern markerPattern = Pattern
				.compile("\\b(?:" + String.join("|", prefixes) + ")_EXCL_(BR_)?(LINE|START|STOP)\\b");
		Set<Integer> excludedLines = new HashSet<>();
		ExclusionCounter exclusionCounter = new ExclusionCounter();
		int regionStartLine = -1;
		int lastLine = 0;
		for (IToken token : tokens) {
			lastLine = Math.max(lastLine, endLine(token));
			if (!TokenUtils.isCommentToken(token)) {
				continue;
			}
			Matcher matcher = markerPattern.matcher(token.getText());
			while (matcher.find()) {
				if (matcher.group(1) != null && !includeBranchMarkers) {
					continue;
				}
				int line = lineOf(token, matcher.start());
				switch (EMarker.valueOf(matcher.group(2))) {
				case LINE -> excludedLines.add(line);
				case START -> {
					if (!exclusionCounter.isExclusionActive()) {
						regionStartLine = line;
					}
					exclusionCounter.signalExclusionStart();
				}
				case STOP -> {
					boolean wasActive = exclusionCounter.isExclusionActive();
					exclusionCounter.signalExclusionEnd();
					if (wasActive && !exclusionCounter.isExclusionActive()) {
						addRange(excludedLines, regionStartLine, line);
					}
				}
				}
			}
		}
		if (exclusionCounter.isExclusionActive()) {
			addRange(excludedLines, regionStartLine, lastLine);
		}
		return excludedLines;
	}

	/** Adds the lines from start to end (both inclusive). */
	private static void addRange(Set<Integer> lines, int startLine, int endLine) {
		for (int line = startLine; line <= endLine; line++) {
			lines.add(line);
		}
	}

	/** Returns the 1-based line of the character at the given offset in the token's text. */
	private static int lineOf(IToken token, int offsetInToken) {
		int newlines = (int) token.getText().substring(0, offsetInToken).chars().filter(c -> c == '\n').count();
		return token.getLineNumber() + 1 + newlines;
	}

	/** Returns the 1-based line the token ends in. */
	private static int endLine(IToken token) {
		return lineOf(token, token.getText().length());
	}
}
