package org.solmerio.lib.commons.diff;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Line based differ that only compares a line region of the left text with a line region of the right text, e.g. two
 * instances of a clone. Lines and offsets in the result refer to the full texts.
 */
public class RegionDiffer extends LineBasedDiffer {

	/** Pattern of the region description "leftStart-leftEnd:rightStart-rightEnd". */
	private static final Pattern REGION_PATTERN = Pattern.compile("\\s*(\\d+)-(\\d+):(\\d+)-(\\d+)\\s*");

	/** First line (1-based, inclusive) of the left region. */
	private final int leftStartLine;

	/** Last line (1-based, inclusive) of the left region. */
	private final int leftEndLine;

	/** First line (1-based, inclusive) of the right region. */
	private final int rightStartLine;

	/** Last line (1-based, inclusive) of the right region. */
	private final int rightEndLine;

	/**
	 * Constructor.
	 *
	 * @param regionDescription
	 *            the regions as "leftStart-leftEnd:rightStart-rightEnd" with 1-based, inclusive lines, e.g.
	 *            "45-67:22-43".
	 * @throws IllegalArgumentException
	 *             if the description does not have this format.
	 */
	public RegionDiffer(String regionDescription) {
		super(false);
		Matcher matcher = REGION_PATTERN.matcher(regionDescription);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid region description '" + regionDescription
					+ "', expected 'leftStart-leftEnd:rightStart-rightEnd'.");
		}
		leftStartLine = Integer.parseInt(matcher.group(1));
		leftEndLine = Integer.parseInt(matcher.group(2));
		rightStartLine = Integer.parseInt(matcher.group(3));
		rightEndLine = Integer.parseInt(matcher.group(4));
	}

	/** Returns the lines of the left or right region. */
	@Override
	protected List<TextChunk> getChunks(@Nullable String element, boolean isRightElement) {
		if (isRightElement) {
			return getLineChunks(element, rightStartLine, rightEndLine);
		}
		return getLineChunks(element, leftStartLine, leftEndLine);
	}

	/** {@inheritDoc} */
	@Override
	protected String getDiffName() {
		return "region";
	}
}
