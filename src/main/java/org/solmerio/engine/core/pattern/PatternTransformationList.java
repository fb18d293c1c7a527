package org.solmerio.engine.core.pattern;

import java.util.ArrayList;

import org.solmerio.lib.commons.string.RegexReplacement;

/**
 * A list of regex replacements applied one after the other.
 */
public class PatternTransformationList extends ArrayList<RegexReplacement> {

	private static final long serialVersionUID = 1L;

	/**
	 * Applies the replacements in list order, each replacing all matches of its pattern in the result of the
	 * previous one.
	 */
	public String applyTransformation(String string) {
		String result = string;
		for (RegexReplacement replacement : this) {
			result = replacement.getPattern().matcher(result).replaceAll(replacement.getReplacement());
		}
		return result;
	}
}
