/*
 * Turns a rule string of the form "types -> value | value" into a set of typed values. Each value
 * goes through a converter plugged into the Parser. A rule without any value is rejected.
 */
package eu.galriro.check.wia.parsable.rule;

import eu.galriro.check.framework.core.CheckException;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.FunctionWithException;

public class TypedSetRule<V> extends ParsableRule {

	public final Set<V> values;

	public TypedSetRule(Set<String> itemTypes, Set<V> values) {
		super(itemTypes);
		this.values = values;
	}

	public static class Parser<V> extends ParsableRule.RuleParser {

		private FunctionWithException<String, V, CheckException> valueParser;

		/**
		 * This converter must be set before parse, because parse applies it to every value.
		 */
		public Parser<V> withValueParser(FunctionWithException<String, V, CheckException> valueParser) {
			this.valueParser = valueParser;
			return this;
		}

		/**
		 * parses a rule in the format of
		 * 'type-1 | type-2 -> value-1 | value-2 | value-3'
		 */
		@Override
		public TypedSetRule<V> parse(String rule) throws CheckException {
			final Pair<String, String> assignment = parseAssignment(rule);
			// For example, "A -> 3 | 5" with TO_POSITIVE gives {3, 5}, while "A -> 0" throws from
			// the converter.
			final Set<String> stringSet = parseSet(assignment.getSecond());
			if (stringSet.isEmpty()) {
				throw new CheckException(
						"Unable to parse set \"%s\", has to contain at least one element"
								.formatted(assignment.getSecond())
				);
			}
			final Set<V> values = new HashSet<>();
			// Values converted to equal objects collapse into a single set entry.
			for (String string : stringSet) {
				values.add(valueParser.apply(string));
			}
			return new TypedSetRule<>(parseSet(assignment.getFirst()), values);
		}
	}
}
