package com.melnevo.index.binary_size.common_substrings;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A sequence of one or more string literals that were concatenated in the code.
 * These literals may need to be built back together to get all findable clones.
 * It also has access to the relevant offsets of its string literals to build
 * correct {@link org.solmerio.engine.commons.findings.location.TextRegionLocation}s.
 */
public class StringLiteralSequence {

	/**
	 * The resulting string after concatenating all the literals in this sequence.
	 */
	public final String literalText;

	/** Uniform path of the file that this literal occurs in. */
	public final String uniformPath;

	/**
	 * The positioning infos of the parts of the Sequence. For macro-generated
	 * literal parts this covers the location of the macro name as displayed in the
	 * IDE, for non-macro literals it is the actual position of the string literal
	 * in the file.
	 */
	public final StringLiteralPositioningInfo[] positioningInfos;

	/**
	 * Constructor
	 *
	 * @param literalText      The text of the literal
	 * @param uniformPath      The uniformPath of the enclosing file
	 * @param positioningInfos The list of positioning infos to link this literals
	 *                         offsets to points in the file
	 */
	public StringLiteralSequence(String literalText, String uniformPath,
			StringLiteralPositioningInfo[] positioningInfos) {
		// The arrays and strings are kept as given, not copied, so callers must not change
		// positioningInfos afterwards.
		this.literalText = literalText;
		this.uniformPath = uniformPath;
		this.positioningInfos = positioningInfos;
	}

	/**
	 * A Part of a concatenated string literal. Can represent either a global
	 * string, or part of a concatenated string. To correctly build this into
	 * substring clone locations, this class saves where this string appears in its
	 * enclosing file, where it appears in the concatenated/actual string literal
	 * text, and the length of this part.
	 */
	@IndexValueClass
	public record StringLiteralPositioningInfo( //
			int charOffsetInLiteral, int startOffsetInFile, int endOffsetInFile, //
			int literalPartTextLength, //
			boolean isMacroGenerated, int line) implements Serializable {

		/** returns true iff {@code offsetFromLiteralBegin} falls in this literal part */
		public boolean containsOffsetFromLiteralBegin(int offsetFromLiteralBegin) {
			// The range is half open: a part starting at literal offset 5 with length 3 covers
			// offsets 5, 6 and 7 but not 8. A part of length zero contains no offset.
			return charOffsetInLiteral() <= offsetFromLiteralBegin
					&& offsetFromLiteralBegin < charOffsetInLiteral() + literalPartTextLength();
		}

	}

}
