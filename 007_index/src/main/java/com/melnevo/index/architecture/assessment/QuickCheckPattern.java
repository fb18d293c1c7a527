package com.melnevo.index.architecture.assessment;

import com.melnevo.index.architecture.scope.ComponentNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Represents an include pattern of a component, which can be checked quickly against types via its required prefix.
 */
class QuickCheckPattern {
	/**
	 * This value sets the "step size" by which type names are split into smaller pieces
	 * to improve quick checks for individual include patterns.
	 */
	private static final int STEP_SIZE = 7;
	private final String pattern;
	private final ComponentNode component;

	/**
	 * All regex special characters except '|'.
	 */
	private static final Set<Character> REGEX_CHARS_EXCEPT_OR_SIGN;

	static {
		// The '|' is left out on purpose, so an alternation of plain names still counts as a
		// simple list of types.
		Character[] regexChars = "*+?.[]{}^$()".chars().mapToObj(c -> (char) c).toArray(Character[]::new);
		REGEX_CHARS_EXCEPT_OR_SIGN = new HashSet<>(Arrays.asList(regexChars));
	}

	/**
	 * The plain types of the pattern if it is only a '|'-separated list of types (special characters escaped),
	 * empty otherwise.
	 */
	private final Set<String> extractedPlainTypes = new HashSet<>();

	QuickCheckPattern(String includePattern, ComponentNode component) {
		this.pattern = includePattern;
		this.component = component;
		this.extractedPlainTypes.addAll(extractTypesIfSimplePattern(includePattern));
	}

	/** Tries to determine all types if this pattern can be seen as a list of types. */
	public static Set<String> extractTypesIfSimplePattern(String includePattern) {
		char[] chars = includePattern.toCharArray();

		StringBuilder currentPath = new StringBuilder();
		Set<String> extractedPlainTypes = new HashSet<>();

		for (int i = 0; i < chars.length; i++) {
			// Escaping check:
			boolean isEscaped = i > 0 && chars[i - 1] == '\\';

			// If this is a complicated pattern (not just a list of types)
			// then we do not further analyze. We just rely on the regex matching.
			if (REGEX_CHARS_EXCEPT_OR_SIGN.contains(chars[i]) && !isEscaped) {
				// A single unescaped special character marks the whole pattern as complex, even if
				// parts of it were already collected.
				return new HashSet<>();
			}

			if (isEscaped) {
				// Simple way to undo the escaping in the string builder
				// we delete the previous character which was the backslash ('\')
				currentPath.replace(currentPath.length() - 1, currentPath.length(), "");
			}
			if (chars[i] == '|') {
				// Consecutive or leading '|' signs add an empty string as a type.
				extractedPlainTypes.add(currentPath.toString());
				currentPath.setLength(0);
			} else {
				currentPath.append(chars[i]);
			}
		}
		// Add the last path
		if (!currentPath.isEmpty()) {
			extractedPlainTypes.add(currentPath.toString());
		}

		return extractedPlainTypes;
	}

	public String getPattern() {
		return pattern;
	}

	public ComponentNode getComponent() {
		return component;
	}

	/**
	 * The prefix is cut down to a multiple of STEP_SIZE so the hash equals one of the type's
	 * prefix hashes. For example, a 17-character prefix is cut to 14 characters.
	 */
	public Long calculateHash() {
		String prefix = determineRequiredPrefix(pattern);
		int length = prefix.length();
		// Prefixes shorter than STEP_SIZE shrink to length zero and hash to 0, which every type
		// also produces for its empty prefix.
		length -= length % STEP_SIZE;
		prefix = prefix.substring(0, length);
		return getPrefixHashCode(prefix);
	}

	/**
	 * Determines the hashes of all prefixes of the given type name whose lengths are multiples of
	 * {@link #STEP_SIZE}, for an easy <b>prefix</b> check against include patterns.
	 */
	public static List<Long> determinePrefixHashes(String path) {
		List<Long> result = new ArrayList<>();
		// Includes length 0, so the list always contains 0 and has path.length() / 7 + 1 entries.
		// For example, a 15-character name gives lengths 0, 7 and 14.
		for (int len = 0; len <= path.length(); len += STEP_SIZE) {
			String prefix = path.substring(0, len);
			result.add(getPrefixHashCode(prefix));
		}
		return result;
	}

	private static long getPrefixHashCode(String prefix) {
		if (prefix.isEmpty()) {
			return 0L;
		}
		// The java-hashCode of the prefix is shifted by 8 bits and the prefix length is added to the lower bits
		return ((long) prefix.hashCode() << 8) + prefix.length();
	}

	/** Provides the prefix that a type must have to match the given pattern
	 */
	private static String determineRequiredPrefix(String regex) {
		// With an alternation no single prefix is required, and the empty prefix matches every
		// type.
		if (regex.contains("|")) {
			// Then we (for now) give up.
			return "";
		}

		int start = 0;
		if (regex.startsWith("^")) {
			start = 1;
		}

		for (int end = start; end < regex.length(); end++) {
			switch (regex.charAt(end)) {
				case '*':
				case '+':
				case '?':
				case '{':
					// deal with last character followed by a repetition:
					return regex.substring(start, Math.max(start, end - 1));
				case '.':
				case '[':
				case '(':
					// deal with special characters
					return regex.substring(start, end);
				case '\\':
					// deal with escaped characters - return prefix only to the last regular character
					return regex.substring(start, end);
				default:
					break;
			}
		}

		return regex.substring(start);
	}

	boolean hasPrecalculatedTypes() {
		return !extractedPlainTypes.isEmpty();
	}

	private boolean matchesPrecalculatedTypes(String type) {
		return extractedPlainTypes.contains(type);
	}

	/** Check if this pattern matches the given type. */
	public boolean matchesType(String type, Map<String, Pattern> cachedCompiledPatterns) {
		// Plain type lists are checked by set membership; only for those is the regex never
		// compiled.
		if (hasPrecalculatedTypes()) {
			return matchesPrecalculatedTypes(type);
		} else {
			// Check if the Java-regex pattern matcher matches the type string
			return Objects.requireNonNull(compileAndCachePattern(this.pattern, cachedCompiledPatterns)).matcher(type).matches();
		}
	}

	/** Calculates and retrieves the compiled {@link Pattern} from
	 * the given map, if present or calculates it, and adds it to the map.
	 *
	 * @param pattern The pattern to compile
	 * @return the compiled pattern
	 */
	public static Pattern compileAndCachePattern(String pattern, Map<String, Pattern> compiledPatternCache) {
		try {
			return compiledPatternCache.computeIfAbsent(pattern, Pattern::compile);
		} catch (PatternSyntaxException e) {
			// An invalid pattern is never stored in the cache, so it fails again on every call.
			return CCSMAssert.fail("Invalid regular expression '" + pattern + "': " + e.getMessage());
		}
	}
}
