package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for {@link TrackedUnit}s: splitting an element into units and writing units as text.
 */
public class TrackedUnitUtils {

	/** Matches the words of a comment, i.e. runs of non-whitespace characters. */
	private static final Pattern COMMENT_WORD_PATTERN = Pattern.compile("\\S+");

	/** Constructor. */
	private TrackedUnitUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Splits the tokens of the element into units, in increasing order of their offsets: each token is one unit,
	 * except comments, whose words are one unit each, so that changes to a comment only affect the changed words.
	 */
	public static List<TrackedUnit> splitElementIntoUnits(TokenElementInfo elementInfo) {
		List<TrackedUnit> units = new ArrayList<>();
		for (IToken token : elementInfo.getTokens()) {
			if (token.getType().getTokenClass() != ETokenClass.COMMENT) {
				units.add(new TrackedUnit(List.of(token)));
				continue;
			}
			Matcher matcher = COMMENT_WORD_PATTERN.matcher(token.getText());
			while (matcher.find()) {
				units.add(new TrackedUnit(matcher.group(), token.getOffset() + matcher.start(),
						token.getOffset() + matcher.end() - 1));
			}
		}
		return units;
	}

	/**
	 * Appends the units to the builder, each on a new line and, if requested, preceded by its offsets (as in
	 * {@link TrackedUnit#toString()}).
	 */
	public static void appendUnits(List<TrackedUnit> units, StringBuilder builder, boolean includeOffsets) {
		for (TrackedUnit unit : units) {
			builder.append(StringUtils.LINE_SEPARATOR);
			if (includeOffsets) {
				builder.append(unit.getStartOffset()).append('-').append(unit.getEndOffset()).append(": ");
			}
			builder.append(unit.getContent());
		}
	}
}
