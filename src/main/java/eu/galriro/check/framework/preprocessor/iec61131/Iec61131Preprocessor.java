package eu.galriro.check.framework.preprocessor.iec61131;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorConditional;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Preprocessor for IEC 61131-3 Structured Text that handles pragmas, i.e. the constructs in curly
 * braces such as "{attribute 'qualified_only'}". Pragmas are no code, so their tokens are removed.
 * The conditional pragmas "{IF condition}", "{ELSIF condition}", "{ELSE}" and "{END_IF}" are
 * evaluated, and the code of inactive branches is removed as well. Conditions consist of
 * "defined(name)" (true if the name was defined by a "{define name ...}" pragma before and not
 * removed by "{undefine name}"), TRUE, FALSE, NOT, AND, OR, XOR and parentheses. A condition that
 * cannot be evaluated counts as false.
 */
public class Iec61131Preprocessor implements IPreprocessor {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@inheritDoc} */
	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		List<IToken> result = new ArrayList<>(tokens.size());
		Set<String> definedNames = new HashSet<>();
		Deque<PreprocessorConditional> conditionals = new ArrayDeque<>();
		int index = 0;
		while (index < tokens.size()) {
			int close = findPragmaEnd(tokens, index);
			boolean active = conditionals.isEmpty() || conditionals.peek().isActive();
			if (close < 0) {
				if (active) {
					result.add(tokens.get(index));
				}
				index++;
				continue;
			}
			List<IToken> content = tokens.subList(index + 1, close);
			String keyword = content.isEmpty() ? "" : content.get(0).getText().toLowerCase(Locale.ROOT);
			List<IToken> arguments = content.subList(Math.min(1, content.size()), content.size());
			PreprocessorConditional conditional = conditionals.peek();
			switch (keyword) {
			case "if" -> {
				boolean value = active && evaluate(arguments, definedNames, uniformPath);
				conditionals.push(new PreprocessorConditional(active, value));
			}
			case "elsif" -> {
				if (conditional != null) {
					conditional.enterElseIf(() -> evaluate(arguments, definedNames, uniformPath));
				}
			}
			case "else" -> {
				if (conditional != null) {
					conditional.enterElse();
				}
			}
			case "end_if" -> conditionals.poll();
			case "define" -> {
				if (active && !arguments.isEmpty()) {
					definedNames.add(normalize(arguments.get(0)));
				}
			}
			case "undefine" -> {
				if (active && !arguments.isEmpty()) {
					definedNames.remove(normalize(arguments.get(0)));
				}
			}
			default -> {
				// other pragmas (attributes, messages) carry no code
			}
			}
			index = close + 1;
		}
		return result;
	}

	/**
	 * Returns the index of the closing brace of the pragma starting at the given index, or -1 if
	 * no pragma starts there.
	 */
	private static int findPragmaEnd(List<IToken> tokens, int index) {
		if (!"{".equals(tokens.get(index).getText())) {
			return -1;
		}
		for (int i = index + 1; i < tokens.size(); i++) {
			String text = tokens.get(i).getText();
			if ("}".equals(text)) {
				return i;
			}
			if ("{".equals(text)) {
				return -1;
			}
		}
		return -1;
	}

	/** Returns the name given by the token, normalized as identifiers are case-insensitive. */
	private static String normalize(IToken token) {
		return token.getText().toLowerCase(Locale.ROOT);
	}

	/** Evaluates the condition of an "{IF}" or "{ELSIF}" pragma; an invalid condition is false. */
	private static boolean evaluate(List<IToken> condition, Set<String> definedNames, String uniformPath) {
		ConditionParser parser = new ConditionParser(condition, definedNames);
		try {
			boolean value = parser.parseOr();
			if (parser.position < condition.size()) {
				throw new IllegalArgumentException("Unexpected '" + condition.get(parser.position).getText() + "'");
			}
			return value;
		} catch (IllegalArgumentException e) {
			LOGGER.debug("Could not evaluate pragma condition in {}: {}", uniformPath, e.getMessage());
			return false;
		}
	}

	/** Parser and evaluator of a pragma condition. */
	private static final class ConditionParser {

		/** The tokens of the condition. */
		private final List<IToken> tokens;

		/** The defined names (lower case). */
		private final Set<String> definedNames;

		/** The index of the next token. */
		private int position;

		/** Constructor. */
		private ConditionParser(List<IToken> tokens, Set<String> definedNames) {
			this.tokens = tokens;
			this.definedNames = definedNames;
		}

		/** Parses a disjunction (OR, XOR). */
		private boolean parseOr() {
			boolean value = parseAnd();
			while (true) {
				if (consume("or")) {
					value |= parseAnd();
				} else if (consume("xor")) {
					value ^= parseAnd();
				} else {
					return value;
				}
			}
		}

		/** Parses a conjunction. */
		private boolean parseAnd() {
			boolean value = parseUnary();
			while (consume("and")) {
				value &= parseUnary();
			}
			return value;
		}

		/** Parses a negation, a parenthesized condition, a literal or "defined(name)". */
		private boolean parseUnary() {
			if (consume("not")) {
				return !parseUnary();
			}
			if (consume("(")) {
				boolean value = parseOr();
				expect(")");
				return value;
			}
			if (consume("true")) {
				return true;
			}
			if (consume("false")) {
				return false;
			}
			expect("defined");
			expect("(");
			if (position >= tokens.size()) {
				throw new IllegalArgumentException("Missing name in defined()");
			}
			String name = normalize(tokens.get(position++));
			expect(")");
			return definedNames.contains(name);
		}

		/** Consumes the next token if it has the given text (ignoring case) and returns whether it did. */
		private boolean consume(String text) {
			if (position < tokens.size() && tokens.get(position).getText().equalsIgnoreCase(text)) {
				position++;
				return true;
			}
			return false;
		}

		/** Consumes the next token, which must have the given text (ignoring case). */
		private void expect(String text) {
			if (!consume(text)) {
				throw new IllegalArgumentException("Expected '" + text + "'");
			}
		}
	}
}
