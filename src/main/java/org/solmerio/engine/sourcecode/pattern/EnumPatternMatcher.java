package org.solmerio.engine.sourcecode.pattern;

import java.util.regex.Matcher;

/**
 * Matches a pattern against a sequence of enum values (e.g. the types of a token list), like a
 * {@link Matcher} does for a character sequence. All indices are positions in the matched sequence, and
 * {@link #end()} is exclusive.
 */
public class EnumPatternMatcher {

	/** The matcher working on the encoded sequence, which has one character per element. */
	private final Matcher matcher;

	/** Constructor. */
	/* package */ EnumPatternMatcher(Matcher matcher) {
		this.matcher = matcher;
	}

	/**
	 * Finds the next subsequence that matches the pattern, starting after the previous match.
	 *
	 * @see Matcher#find()
	 */
	public boolean find() {
		return matcher.find();
	}

	/**
	 * Returns whether the pattern matches a prefix of the sequence.
	 *
	 * @see Matcher#lookingAt()
	 */
	public boolean lookingAt() {
		return matcher.lookingAt();
	}

	/** Returns the index of the first element of the last match. */
	public int start() {
		return matcher.start();
	}

	/** Returns the index after the last element of the last match. */
	public int end() {
		return matcher.end();
	}

	/** Returns the index of the first element matched by the given group in the last match, or -1. */
	public int start(int group) {
		return matcher.start(group);
	}

	/** Returns the index after the last element matched by the given group in the last match, or -1. */
	public int end(int group) {
		return matcher.end(group);
	}
}
