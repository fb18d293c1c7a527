/*
 * Turns a rule string of the form "types -> keys : value + keys : value" into a typed map. Each
 * '|'-separated key in an entry points to that entry's value. Keys and values go through
 * converters plugged into the Parser. No key may appear twice, and the map must not be empty.
 */
package eu.galriro.check.wia.parsable.rule;

import eu.galriro.check.framework.core.CheckException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.FunctionWithException;

public class TypedMultiMapRule<K, V> extends ParsableRule {

	public final Map<K, V> map;

	/**
	 * The constructor is private, so instances only come from Parser.parse.
	 */
	private TypedMultiMapRule(Set<String> itemTypes, Map<K, V> map) {
		super(itemTypes);
		this.map = map;
	}

	public static class Parser<K, V> extends ParsableRule.RuleParser {

		private FunctionWithException<String, K, CheckException> keyParser;
		private FunctionWithException<String, V, CheckException> valueParser;

		public Parser<K, V> withKeyParser(FunctionWithException<String, K, CheckException> keyParser) {
			this.keyParser = keyParser;
			return this;
		}

		public Parser<K, V> withValueParser(FunctionWithException<String, V, CheckException> valueParser) {
			this.valueParser = valueParser;
			return this;
		}

		/**
		 * parses a map in the format of
		 * 'type-1 | type-2 -> key-1 | key-2 | key-3 : value-1 + key-4 | key-5 : value-2'
		 */
		@Override
		public TypedMultiMapRule<K, V> parse(String rule) throws CheckException {
			final Pair<String, String> assignment = parseAssignment(rule);

			// Entries are split at '+'. For example, "T -> a | b : 1 + c : 2" gives two entries,
			// and then {a=1, b=1, c=2}.
			final List<String> rawKeyValueList = parseLinkedListPlus(assignment.getSecond());
			final Map<K, V> map = new HashMap<>();
			for (String rawKeyValue : rawKeyValueList) {
				final Pair<String, String> keyValue = parseKeyValue(rawKeyValue);
				final Set<String> keySet = parseSet(keyValue.getFirst());
				// The value is converted once per entry and shared by all of its keys.
				final V value = valueParser.apply(keyValue.getSecond());

				for (String rawKey : keySet) {
					final K key = keyParser.apply(rawKey);
					// Equality is checked on converted keys. With TO_INTEGER as the key parser,
					// "1" and "01" in different entries both become 1 and cause this error.
					if (map.containsKey(key)) {
						throw new CheckException(
								"Duplicate definition of key \"%s\" in rule \"%s\". First value: \"%s\" Second value: \"%s\""
										.formatted(key, rawKeyValueList, map.get(key), value)
						);
					}

					map.put(key, value);
				}
			}
			// This check is reached only when every entry parsed; an arrow side made only of '+'
			// yields no entries.
			if (map.isEmpty()) {
				throw new CheckException(
						"Unable to parse multi map \"%s\", has to contain at least one element"
								.formatted(assignment.getSecond())
				);
			}

			return new TypedMultiMapRule<>(parseSet(assignment.getFirst()), map);
		}

	}

}
