package eu.galriro.check.framework.shallowparser.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Parses entity selection expressions into predicates on shallow entities. An expression combines
 * selectors with "|" (or), "&amp;" (and), "!" (not) and parentheses, "&amp;" binding stronger than
 * "|". Selectors are the entity types ("module", "type", "method", "attribute", "statement",
 * "meta"), the predicates of {@link EntitySelectionPredicates} ("simpleGetter", "simpleSetter",
 * "simpleCSharpGetter", "simpleCSharpSetter"), "declaration" (declarations without body), "property", the
 * modifiers ("public", "protected", "private", "default", "export", "override", "redefinition", "static",
 * "abstract") and selectors with an argument in parentheses: "annotated(Name)", "name(regex)", "subtype(sub type)"
 * and "language(LANGUAGE)". Example:
 * {@code method & !(simpleGetter | simpleSetter)}.
 */
public class EntitySelectionExpressionParser {

	/** The selectors that are restricted to some languages, with these languages. */
	private static final Map<String, Set<ELanguage>> LANGUAGE_SPECIFIC_SELECTORS = Map.of("simpleCSharpGetter",
			EnumSet.of(ELanguage.CS), "simpleCSharpSetter", EnumSet.of(ELanguage.CS), "annotated",
			EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.JAVASCRIPT));

	/** Constructor. */
	private EntitySelectionExpressionParser() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses the expression into a predicate.
	 *
	 * @throws ShallowParserException
	 *             if the expression is malformed or uses an unknown selector.
	 */
	public static Predicate<ShallowEntity> parse(String expression) throws ShallowParserException {
		return new Run(expression).parseAll();
	}

	/**
	 * Returns an error message for each of the given languages that the expression cannot be
	 * applied to: languages without shallow parser and languages a selector of the expression is
	 * restricted against. Returns an empty list if the expression applies to all languages.
	 *
	 * @throws ShallowParserException
	 *             if the expression is malformed or uses an unknown selector.
	 */
	public static List<String> getUnsupportedLanguageErrors(String expression, Set<ELanguage> languages)
			throws ShallowParserException {
		Run run = new Run(expression);
		run.parseAll();
		List<String> errors = new ArrayList<>();
		for (ELanguage language : languages) {
			if (!ShallowParserFactory.supportsLanguage(language)) {
				errors.add("Entity selection is not supported for language " + language.getReadableName());
				continue;
			}
			for (String selector : run.usedSelectors) {
				Set<ELanguage> supported = LANGUAGE_SPECIFIC_SELECTORS.get(selector);
				if (supported != null && !supported.contains(language)) {
					errors.add("Selector '" + selector + "' is not supported for language "
							+ language.getReadableName());
				}
			}
		}
		return errors;
	}

	/** One parse of an expression (recursive descent). */
	private static final class Run {

		/** The parsed expression. */
		private final String expression;

		/** The current position in the expression. */
		private int position;

		/** The names of the selectors used in the expression. */
		private final Set<String> usedSelectors = new LinkedHashSet<>();

		/** Constructor. */
		private Run(String expression) {
			this.expression = expression;
		}

		/** Parses the whole expression. */
		private Predicate<ShallowEntity> parseAll() throws ShallowParserException {
			Predicate<ShallowEntity> result = parseOr();
			skipWhitespace();
			if (position < expression.length()) {
				throw error("Unexpected '" + expression.charAt(position) + "'");
			}
			return result;
		}

		/** Parses terms joined by "|". */
		private Predicate<ShallowEntity> parseOr() throws ShallowParserException {
			Predicate<ShallowEntity> result = parseAnd();
			while (consume('|')) {
				result = result.or(parseAnd());
			}
			return result;
		}

		/** Parses factors joined by "&amp;". */
		private Predicate<ShallowEntity> parseAnd() throws ShallowParserException {
			Predicate<ShallowEntity> result = parseFactor();
			while (consume('&')) {
				result = result.and(parseFactor());
			}
			return result;
		}

		/** Parses a negation, a parenthesised expression or a selector. */
		private Predicate<ShallowEntity> parseFactor() throws ShallowParserException {
			if (consume('!')) {
				return parseFactor().negate();
			}
			if (consume('(')) {
				Predicate<ShallowEntity> result = parseOr();
				if (!consume(')')) {
					throw error("Missing ')'");
				}
				return result;
			}
			return parseSelector();
		}

		/** Parses a selector with its optional argument. */
		private Predicate<ShallowEntity> parseSelector() throws ShallowParserException {
			skipWhitespace();
			int start = position;
			while (position < expression.length() && Character.isJavaIdentifierPart(expression.charAt(position))) {
				position++;
			}
			if (start == position) {
				throw error(position < expression.length() ? "Unexpected '" + expression.charAt(position) + "'"
						: "Unexpected end of expression");
			}
			String name = expression.substring(start, position);
			usedSelectors.add(name);
			switch (name) {
			case "simpleGetter":
				return EntitySelectionPredicates.simpleGetter();
			case "simpleSetter":
				return EntitySelectionPredicates.simpleSetter();
			case "simpleCSharpGetter":
				return EntitySelectionPredicates.simpleCSharpGetter();
			case "simpleCSharpSetter":
				return EntitySelectionPredicates.simpleCSharpSetter();
			case "annotated":
				return EntitySelectionPredicates.annotated(parseArgument(name));
			case "name":
				Pattern pattern = compile(parseArgument(name));
				return entity -> entity.getName() != null && pattern.matcher(entity.getName()).matches();
			case "subtype":
				String subtype = parseArgument(name);
				return entity -> entity.getSubtype().equals(subtype);
			case "language":
				String languageName = parseArgument(name);
				try {
					return EntitySelectionPredicates.language(ELanguage.valueOf(languageName.toUpperCase(Locale.ROOT)));
				} catch (IllegalArgumentException e) {
					throw error("Unknown language '" + languageName + "'");
				}
			case "declaration":
				return EntitySelectionPredicates.declaration();
			case "property":
				return entity -> entity.getSubtype().equals("property");
			case "public", "protected", "private", "default", "export", "override", "redefinition", "static", "abstract":
				return EntitySelectionPredicates.modifier(name);
			default:
				for (EShallowEntityType type : EShallowEntityType.values()) {
					if (type.name().toLowerCase(Locale.ROOT).equals(name)) {
						return EntitySelectionPredicates.ofType(type);
					}
				}
				throw error("Unknown selector '" + name + "'");
			}
		}

		/** Parses the argument in parentheses after the selector of the given name. */
		private String parseArgument(String selector) throws ShallowParserException {
			if (!consume('(')) {
				throw error("Selector '" + selector + "' needs an argument in parentheses");
			}
			int end = expression.indexOf(')', position);
			if (end == -1) {
				throw error("Missing ')'");
			}
			String argument = expression.substring(position, end).trim();
			position = end + 1;
			if (argument.isEmpty()) {
				throw error("Empty argument of selector '" + selector + "'");
			}
			return argument;
		}

		/** Compiles the regular expression. */
		private Pattern compile(String regex) throws ShallowParserException {
			try {
				return Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				throw error("Invalid regular expression '" + regex + "'");
			}
		}

		/** Skips whitespace and consumes the character if it comes next. */
		private boolean consume(char character) {
			skipWhitespace();
			if (position < expression.length() && expression.charAt(position) == character) {
				position++;
				return true;
			}
			return false;
		}

		/** Skips whitespace. */
		private void skipWhitespace() {
			while (position < expression.length() && Character.isWhitespace(expression.charAt(position))) {
				position++;
			}
		}

		/** Creates an exception with the message and the position. */
		private ShallowParserException error(String message) {
			return new ShallowParserException(
					message + " at position " + position + " of entity selection expression '" + expression + "'");
		}
	}
}
