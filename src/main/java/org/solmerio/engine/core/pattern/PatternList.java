package org.solmerio.engine.core.pattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list of compiled regular expressions.
 */
public class PatternList extends ArrayList<Pattern> {

	private static final long serialVersionUID = 1L;

	/** Constructor for an empty list. */
	public PatternList() {
		super();
	}

	/** Constructor with the given patterns. */
	public PatternList(Collection<Pattern> patterns) {
		super(patterns);
	}

	/** Returns whether one of the patterns matches the whole string. */
	public boolean matchesAny(String string) {
		return stream().anyMatch(pattern -> pattern.matcher(string).matches());
	}

	/** Returns whether one of the patterns matches somewhere in the string. */
	public boolean findsAnyIn(String string) {
		return stream().anyMatch(pattern -> pattern.matcher(string).find());
	}

	/** Returns the regular expressions of the patterns. */
	public List<String> asStringList() {
		return stream().map(Pattern::pattern).toList();
	}
}
