package eu.galriro.check.wia.parsable.rule;

import com.melnevo.wia.SpecItem;

import eu.galriro.check.framework.core.CheckException;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * The base class for all parsable rules.
 */
public abstract class ParsableRule {

	/**
	 * A pattern intended to check assignment like rules with a type and assignment block.
	 *
	 * <p> The pattern is using named groups, where capturing groups are named after their key
	 * <br>Example:</p>
	 *
	 * <code>
	 * 	^\s*(?&lt;type&gt;.+?)\s*&#45;&gt;\s*(?&lt;assignment&gt;.+?)\s*$
	 * </code>
	 * <br> matching "Document one &#45;&gt; foo" would be captured as:
	 * <br> type	-> "Document one"
	 * <br> assignment -> "foo"
	 */
	public static final Pattern ASSIGNMENT_PATTERN = Pattern.compile("^\\s*(?<type>.+?)\\s*->\\s*(?<assignment>.+?)\\s*$");
	/**
	 * A pattern intended to check for key value like strings, not caring about non alphanumeric characters.
	 *
	 * <p> The pattern is using named groups, where capturing groups are named after their key
	 *
	 * <br>Example:</p>
	 * <code>
	 * 	(?&lt;key&gt;[^:]+)\s*:\s*(?&lt;value&gt;.+)
	 * </code>
	 * <br> matching "Document one: foo" would be captured as:
	 * <br> key	-> "Document one"
	 * <br> value -> "foo"
	 */

	public static final Pattern KEY_VALUE_PATTERN = Pattern.compile("(?<key>[^:]+)\\s*:\\s*(?<value>.+)");
	/**
	 * The separators are compiled as literals because "|" and "+" are regex metacharacters; "|" as
	 * a regex would split between every character.
	 */
	private static final Pattern ITEM_SPLIT_PATTERN = Pattern.compile("|", Pattern.LITERAL);
	private static final Pattern LINKAGE_SPLIT_PATTERN = Pattern.compile("::", Pattern.LITERAL);
	private static final Pattern PLUS_LINKAGE_SPLIT_PATTERN = Pattern.compile("+", Pattern.LITERAL);
	/**
	 * A quantifier indicating that the rule applies to items of any type.
	 */
	private static final String ANY_QUANTIFIER = "ANY";
	/**
	 * A quantifier indicating that all values are meant.
	 */
	public static final String ALL_QUANTIFIER = "ALL";

	/**
	 * Entries are compared case-insensitively against an item's human-readable type and
	 * abbreviation; "ANY" in any case matches every item.
	 */
	private final Set<String> itemTypes;

	public ParsableRule(Set<String> itemTypes) {
		this.itemTypes = itemTypes;
	}

	public Set<String> getItemTypes() {
		return itemTypes;
	}

	/**
	 * The base class for all parsers of this function signature.
	 */
	public abstract static class RuleParser {

		/**
		 * Bypasses string for string.
		 */
		public static final FunctionWithException<String, String, CheckException> TO_STRING =
				String::toString;
		/**
		 * Parses into integer.
		 */
		public static final FunctionWithException<String, Integer, CheckException> TO_INTEGER =
				str -> {
					final int valueInteger;
					try {
						// Integer.parseInt accepts a leading sign, so "-3" parses here and is
						// rejected only by TO_POSITIVE.
						valueInteger = Integer.parseInt(str);
					} catch (NumberFormatException e) {
						throw new CheckException("Unable to parse value %s (Integer)".formatted(str));
					}
					return valueInteger;
				};
		/**
		 * Parses into integer greater than 0.
		 */
		public static final FunctionWithException<String, Integer, CheckException> TO_POSITIVE =
				str -> {
					// Zero and negative numbers fail here, after TO_INTEGER has already rejected
					// non-numeric text.
					final int valueInteger = TO_INTEGER.apply(str);
					if (valueInteger <= 0) {
						throw new CheckException("Invalid value %s (must be greater than 0)".formatted(str));
					}
					return valueInteger;
				};

		/**
		 * Parses a string expected to match {@link #ASSIGNMENT_PATTERN}.
		 *
		 * @throws CheckException if the pattern is not matched.
		 */
		public static @NonNull Pair<String, String> parseAssignment(@NonNull String rawRule) throws CheckException {
			// The type part is matched lazily, so the first "->" splits the rule: "a -> b -> c"
			// yields type "a" and assignment "b -> c".
			final Matcher ruleMatcher = ASSIGNMENT_PATTERN.matcher(rawRule.strip());
			if (!ruleMatcher.find()) {
				throw new CheckException(
						"Unable to parse rule definition \"%s\", must match the following pattern: %s"
								.formatted(rawRule, ASSIGNMENT_PATTERN.pattern())
				);
			}
			return Pair.createPair(ruleMatcher.group("type").strip(), ruleMatcher.group("assignment").strip());
		}

		/**
		 * Parses a string expected to contain one or more items separated by '|' into
		 * a set of strings. Items are stripped of surrounding blanks; empty and blank
		 * items are not added.
		 */
		public static Set<String> parseSet(@NonNull String rawRule) {
			// Splitting "a||b|" yields "a", "", "b"; blanks are dropped, so an input of only
			// separators gives an empty set. Duplicates collapse and order is not kept.
			return Arrays.stream(ITEM_SPLIT_PATTERN.split(rawRule.strip()))
					.map(String::strip)
					.filter(Predicate.not(String::isBlank))
					.collect(Collectors.toSet());
		}

		/**
		 * Parses a string expected to be a key-value pair.
		 *
		 * @throws CheckException if the pattern is not matched.
		 */
		public static @NonNull Pair<String, String> parseKeyValue(@NonNull String rawRule) throws CheckException {
			// The key stops at the first colon, so "k: v:w" gives key "k" and value "v:w". A key
			// with nothing before the colon does not match.
			final Matcher fieldMatcher = KEY_VALUE_PATTERN.matcher(rawRule.strip());
			if (!fieldMatcher.find()) {
				throw new CheckException(
						"Unable to parse entry \"%s\", must match the following pattern: %s"
								.formatted(rawRule.strip(), KEY_VALUE_PATTERN.pattern())
				);
			}
			return Pair.createPair(fieldMatcher.group("key").strip(), fieldMatcher.group("value").strip());
		}

		/**
		 * Parses a string expected to be a list of objects separated by '::'.
		 * Objects are stripped of surrounding blanks; empty and blank objects
		 * are not added.
		 * Internally uses a linked list to preserve order of elements
		 */
		public static List<String> parseLinkedList(@NonNull String rawRule) {
			// Unlike parseSet, order and duplicates are kept, which callers rely on for positional
			// meaning such as a first element.
			return Arrays.stream(LINKAGE_SPLIT_PATTERN.split(rawRule.strip()))
					.map(String::strip)
					.filter(Predicate.not(String::isBlank))
					.collect(Collectors.toCollection(LinkedList::new));
		}

		/**
		 * Parses a string expected to be a list of objects separated by '+'.
		 * Objects are stripped of surrounding blanks; empty and blank objects
		 * are not added.
		 * Internally uses a linked list to preserve order of elements
		 */
		public static List<String> parseLinkedListPlus(@NonNull String rawRule) {
			return Arrays.stream(PLUS_LINKAGE_SPLIT_PATTERN.split(rawRule.strip()))
					.map(String::strip)
					.filter(Predicate.not(String::isBlank))
					.collect(Collectors.toCollection(LinkedList::new));
		}

		/**
		 * parses the rule into a parsable object
		 *
		 * @param rule - object to parse
		 * @return the parsed object
		 * @throws CheckException if parsing fails, for example if an assignment map has an unexpected format
		 */
		abstract ParsableRule parse(String rule) throws CheckException;
	}

	/**
	 * Returns true if the given item is matched, which is the case when the item type
	 * represented by the given item is matched by any of the specified item types of this rule.
	 * Independent of the capitalization of any values.
	 */
	public boolean matches(@NonNull SpecItem item) {
		// A missing type info yields a null abbreviation; equalsIgnoreCase returns false for null,
		// so only the human-readable type and "ANY" can match then.
		final String typeHuman = item.getHumanReadableType();
		final String typeAbbreviation;
		if (item.getTypeInfo() != null) {
			typeAbbreviation = item.getTypeInfo().getTypeAbbreviation();
		} else {
			typeAbbreviation = null;
		}
		return itemTypes.stream()
				.anyMatch(
						str -> str.equalsIgnoreCase(typeHuman)
								|| str.equalsIgnoreCase(typeAbbreviation)
								|| str.equalsIgnoreCase(ANY_QUANTIFIER)
				);
	}
}
