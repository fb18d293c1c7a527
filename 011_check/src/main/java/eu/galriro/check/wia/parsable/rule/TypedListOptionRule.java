/*
 * Turns a rule string of the form "types -> values :: option :: option" into a typed rule. The
 * value set and the option list are parsed by converters that the caller plugs into the Parser.
 * The Parser splits the text at "->", then at "::", then at '|'. Item types come from the left
 * side of the arrow.
 */
package eu.galriro.check.wia.parsable.rule;

import eu.galriro.check.framework.core.CheckException;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.FunctionWithException;

public class TypedListOptionRule<V, O> extends ParsableRule {

	/**
	 * Distinct values taken from the first "::" segment after the arrow.
	 */
	public final Set<V> values;
	/**
	 * Options in their written order; this list is empty when the rule has no "::" after the value
	 * set.
	 */
	public final List<O> options;

	public TypedListOptionRule(Set<String> itemTypes, Set<V> values, List<O> options) {
		super(itemTypes);
		this.values = values;
		this.options = options;
	}

	/**
	 * Both converters must be set through the with-methods before parse is called, since parse
	 * applies them directly.
	 */
	public static class Parser<V, O> extends ParsableRule.RuleParser {

		private FunctionWithException<String, V, CheckException> valueParser;
		private FunctionWithException<String, O, CheckException> optionParser;

		public Parser<V, O> withValueParser(FunctionWithException<String, V, CheckException> valueParser) {
			this.valueParser = valueParser;
			return this;
		}

		public Parser<V, O> withOptionParser(FunctionWithException<String, O, CheckException> optionParser) {
			this.optionParser = optionParser;
			return this;
		}

		/**
		 * parses a rule in the format of
		 * 'type-1 | type-2 -> value-1 | value-2 | value-3 :: option-1 :: option-2'
		 */
		@Override
		public TypedListOptionRule<V, O> parse(String rule) throws CheckException {
			final Pair<String, String> assignment = parseAssignment(rule);

			// The cast holds because parseLinkedList collects into a LinkedList, and removeFirst
			// below needs that type.
			final LinkedList<String> linkedObjects = (LinkedList<String>) parseLinkedList(assignment.getSecond());
			if (linkedObjects.isEmpty()) {
				throw new CheckException(
						"Unable to parse linked objects \"%s\", has to contain at least one element"
								.formatted(assignment.getSecond())
				);
			}
			// The first segment holds the value set and every later segment is one option. For
			// example, "A | B -> 1 | 2 :: x :: y" gives values {1, 2} and options [x, y].
			final String rawValues = linkedObjects.removeFirst();
			final Set<String> stringSet = parseSet(rawValues);
			// A first segment made only of separators, such as "|", leaves no values and is
			// rejected.
			if (stringSet.isEmpty()) {
				throw new CheckException(
						"Unable to parse set \"%s\", has to contain at least one element"
								.formatted(rawValues)
				);
			}
			final Set<V> values = new HashSet<>();
			for (String string : stringSet) {
				values.add(valueParser.apply(string));
			}

			final LinkedList<O> options = new LinkedList<>();
			for (String string : linkedObjects) {
				options.add(optionParser.apply(string));
			}
			return new TypedListOptionRule<>(parseSet(assignment.getFirst()), values, options);
		}
	}
}
