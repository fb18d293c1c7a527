/*
 * Computes the JavaScript lines excluded from coverage by istanbul, c8, v8 and node:coverage
 * directives in comments. A file-level ignore directive short-circuits everything and excludes
 * every line up to the last token. Otherwise three independent passes over the comment tokens add
 * to one CompactLines: ignore next (fixed line count or following entity), ignore if/else
 * (following entity or its continuation siblings), and start/stop regions tracked with a nesting
 * counter.
 */
package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.shallowparser.preprocessor.ExclusionCounter;
import org.solmerio.lib.commons.collections.CompactLines;

public class JsCoverageExclusionStrategy implements ILanguageCoverageExclusionStrategy {

	/**
	 * Matches 'istanbul ignore next', 'v8 ignore next', 'c8 ignore next', and
	 * 'node:coverage ignore next' directives in comments. Case-insensitive. The
	 * first capture group matches an optional line count (e.g. 'ignore next 3').
	 */
	private static final Pattern IGNORE_NEXT_PATTERN = Pattern
			.compile("(?i)(?:istanbul|c8|v8|node:coverage)\\s+ignore\\s+next(?:\\s+(\\d+))?");

	/** Matches the 'ignore if' part of 'istanbul/c8/v8/node:coverage ignore if'. */
	private static final Pattern IGNORE_IF_PATTERN = Pattern
			.compile("(?i)(?:istanbul|c8|v8|node:coverage)\\s+ignore\\s+if");

	/**
	 * Matches the 'ignore else' part of 'istanbul/c8/v8/node:coverage ignore
	 * else'.
	 */
	private static final Pattern IGNORE_ELSE_PATTERN = Pattern
			.compile("(?i)(?:istanbul|c8|v8|node:coverage)\\s+ignore\\s+else");

	/**
	 * Matches 'istanbul/c8/v8 ignore file' directive. Case-insensitive. Note: no
	 * 'node:coverage' variant is matched for file-level ignores.
	 */
	private static final Pattern IGNORE_FILE_PATTERN = Pattern.compile("(?i)(?:istanbul|c8|v8)\\s+ignore\\s+file");

	/**
	 * Matches 'istanbul/c8/v8 ignore start' and 'node:coverage disable'. Case-insensitive.
	 */
	private static final Pattern IGNORE_START_PATTERN = Pattern
			.compile("(?i)(?:(?:istanbul|c8|v8)\\s+ignore\\s+start|node:coverage\\s+disable)");

	/**
	 * Matches 'istanbul/c8/v8 ignore stop' and 'node:coverage enable'. Case-insensitive.
	 */
	private static final Pattern IGNORE_STOP_PATTERN = Pattern
			.compile("(?i)(?:(?:istanbul|c8|v8)\\s+ignore\\s+stop|node:coverage\\s+enable)");

	@Override
	public CompactLines computeExcludedFilteredLines(List<ShallowEntity> entities, List<IToken> tokens) {
		if (containsIgnoreFileDirective(tokens)) {
			return computeAllLines(tokens);
		}

		DocumentRootShallowEntity.wrapWithRootIfNecessary(entities, "");
		CompactLines excludedLines = new CompactLines();
		addIgnoreNextExclusions(tokens, entities, excludedLines);
		addIgnoreIfElseExclusions(tokens, entities, excludedLines);
		addStartStopExclusions(tokens, excludedLines);

		return excludedLines;
	}

	private static boolean containsIgnoreFileDirective(List<IToken> tokens) {
		return tokens.stream().anyMatch(
				token -> TokenUtils.isCommentToken(token) && IGNORE_FILE_PATTERN.matcher(token.getText()).find());
	}

	private static CompactLines computeAllLines(List<IToken> tokens) {
		// Uses the largest one-based token line as the file end; with no tokens the maximum falls
		// back to 0, giving the range 1..0.
		int maxLine = tokens.stream().mapToInt(JsCoverageExclusionStrategy::getTokenLineNumber).max().orElse(0);
		CompactLines allLines = new CompactLines();
		allLines.addRange(1, maxLine);
		return allLines;
	}

	private static void addIgnoreNextExclusions(List<IToken> tokens, List<ShallowEntity> entities, CompactLines excludedLines) {
		for (IToken token : tokens) {
			if (!TokenUtils.isCommentToken(token)) {
				continue;
			}
			Matcher matcher = IGNORE_NEXT_PATTERN.matcher(token.getText());
			if (!matcher.find()) {
				continue;
			}

			int commentLine = getTokenLineNumber(token);
			String lineCountGroup = matcher.group(1);

			if (lineCountGroup != null) {
				int lineCount = Integer.parseInt(lineCountGroup);
				excludedLines.addRange(commentLine + 1, commentLine + lineCount);
			} else {
				// Without a count, the entity found for the comment line is excluded only if it
				// starts on a later line than the comment.
				ShallowEntityTraversalUtils.findEntityForLine(commentLine, entities, true).filter(entity -> entity.getStartLine() > commentLine)
						.ifPresent(entity -> excludedLines.addRange(entity.getStartLine(), entity.getEndLine()));
			}
		}
	}

	private static void addIgnoreIfElseExclusions(List<IToken> tokens, List<ShallowEntity> entities,
			CompactLines excludedLines) {
		for (IToken token : tokens) {
			if (!isIgnoreIfOrElse(token)) {
				continue;
			}
			// A comment matching both the if and the else pattern is handled as ignore if, since
			// only this check picks the branch.
			boolean isIgnoreIf = IGNORE_IF_PATTERN.matcher(token.getText()).find();

			int commentLine = getTokenLineNumber(token);
			ShallowEntityTraversalUtils.findEntityForLine(commentLine, entities, true)
					.filter(entity -> entity.getStartLine() > commentLine).ifPresent(entity -> {
						if (isIgnoreIf) {
							excludedLines.addRange(entity.getStartLine(), entity.getEndLine());
						} else {
							// For ignore else the if entity itself stays counted; only the
							// siblings that continue it are excluded.
							excludeElseSiblings(entity, excludedLines);
						}
					});
		}
	}

	private static boolean isIgnoreIfOrElse(IToken token) {
		if (!TokenUtils.isCommentToken(token)) {
			return false;
		}
		String text = token.getText();
		return IGNORE_IF_PATTERN.matcher(text).find() || IGNORE_ELSE_PATTERN.matcher(text).find();
	}

	private static void excludeElseSiblings(ShallowEntity ifEntity, CompactLines excludedLines) {
		ShallowEntity current = ifEntity;
		// Follows the chain while the current entity reports being continued, e.g. if, else if,
		// else, excluding each following sibling; a missing sibling ends the walk early.
		while (current.isContinued()) {
			ShallowEntity sibling = ShallowEntityTraversalUtils.getSubsequentSiblingEntity(current);
			if (sibling == null) {
				break;
			}
			excludedLines.addRange(sibling.getStartLine(), sibling.getEndLine());
			current = sibling;
		}
	}

	private static void addStartStopExclusions(List<IToken> tokens, CompactLines excludedLines) {
		ExclusionCounter exclusionCounter = new ExclusionCounter();
		int currentExclusionRegionStartLine = -1;

		for (IToken token : tokens) {
			if (!TokenUtils.isCommentToken(token)) {
				continue;
			}
			if (IGNORE_START_PATTERN.matcher(token.getText()).find()) {
				// Only the outermost start records the region start, so nested starts do not move
				// it; the start comment's own line belongs to the region.
				if (!exclusionCounter.isExclusionActive()) {
					currentExclusionRegionStartLine = getTokenLineNumber(token);
				}
				exclusionCounter.signalExclusionStart();
			} else if (IGNORE_STOP_PATTERN.matcher(token.getText()).find()) {
				boolean exclusionPreviouslyActive = exclusionCounter.isExclusionActive();
				exclusionCounter.signalExclusionEnd();

				if (exclusionPreviouslyActive && !exclusionCounter.isExclusionActive()) {
					excludedLines.addRange(currentExclusionRegionStartLine, getTokenLineNumber(token) - 1);
				}
			}
		}

		// A region still open after the last token runs to the largest token line.
		if (exclusionCounter.isExclusionActive()) {
			int lastLine = tokens.stream().mapToInt(JsCoverageExclusionStrategy::getTokenLineNumber).max().orElse(0);
			excludedLines.addRange(currentExclusionRegionStartLine, lastLine);
		}
	}

	private static int getTokenLineNumber(IToken token) {
		// Adds one to the token's line number; every token line used in this class comes through
		// here, and computeAllLines starts its range at 1.
		return token.getLineNumber() + 1;
	}
}
