package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Locale;

/**
 * Evaluates the (fully macro expanded) integer constant expression of an "#if" or "#elif"
 * directive, where "defined" operators and remaining identifiers have already been replaced by
 * numbers. Supports the C operators allowed in such expressions with the usual precedences and
 * short-circuit evaluation.
 */
/* package */ final class ConditionEvaluator {

	/** The tokens of the expression. */
	private final List<IToken> tokens;

	/** The index of the next token. */
	private int position = 0;

	/** Constructor. */
	private ConditionEvaluator(List<IToken> tokens) {
		this.tokens = tokens;
	}

	/**
	 * Evaluates the given expression tokens.
	 *
	 * @throws IllegalArgumentException
	 *             if the expression is invalid.
	 */
	/* package */ static long evaluate(List<IToken> tokens) {
		if (tokens.isEmpty()) {
			throw new IllegalArgumentException("Missing expression");
		}
		ConditionEvaluator evaluator = new ConditionEvaluator(tokens);
		long value = evaluator.parseConditional(true);
		if (evaluator.position < tokens.size()) {
			throw new IllegalArgumentException("Unexpected '" + tokens.get(evaluator.position).getText() + "' in expression");
		}
		return value;
	}

	/** Parses a conditional expression (a ? b : c). */
	private long parseConditional(boolean evaluating) {
		long condition = parseBinary(0, evaluating);
		if (!accept("?")) {
			return condition;
		}
		long whenTrue = parseConditional(evaluating && condition != 0);
		expect(":");
		long whenFalse = parseConditional(evaluating && condition == 0);
		return condition != 0 ? whenTrue : whenFalse;
	}

	/** The binary operators by precedence level, lowest first. */
	private static final String[][] BINARY_OPERATORS = { { "||" }, { "&&" }, { "|" }, { "^" }, { "&" }, { "==", "!=" },
			{ "<", ">", "<=", ">=" }, { "<<", ">>" }, { "+", "-" }, { "*", "/", "%" } };

	/** Parses a binary expression of the given precedence level or higher. */
	private long parseBinary(int level, boolean evaluating) {
		if (level == BINARY_OPERATORS.length) {
			return parseUnary(evaluating);
		}
		long left = parseBinary(level + 1, evaluating);
		while (true) {
			String operator = acceptOneOf(BINARY_OPERATORS[level]);
			if (operator == null) {
				return left;
			}
			boolean evaluateRight = evaluating;
			if ("||".equals(operator)) {
				evaluateRight = evaluating && left == 0;
			} else if ("&&".equals(operator)) {
				evaluateRight = evaluating && left != 0;
			}
			long right = parseBinary(level + 1, evaluateRight);
			left = apply(operator, left, right, evaluateRight);
		}
	}

	/** Applies the given binary operator. */
	private static long apply(String operator, long left, long right, boolean evaluating) {
		return switch (operator) {
		case "||" -> left != 0 || right != 0 ? 1 : 0;
		case "&&" -> left != 0 && right != 0 ? 1 : 0;
		case "|" -> left | right;
		case "^" -> left ^ right;
		case "&" -> left & right;
		case "==" -> left == right ? 1 : 0;
		case "!=" -> left != right ? 1 : 0;
		case "<" -> left < right ? 1 : 0;
		case ">" -> left > right ? 1 : 0;
		case "<=" -> left <= right ? 1 : 0;
		case ">=" -> left >= right ? 1 : 0;
		case "<<" -> left << right;
		case ">>" -> left >> right;
		case "+" -> left + right;
		case "-" -> left - right;
		case "*" -> left * right;
		default -> divide(operator, left, right, evaluating);
		};
	}

	/** Applies "/" or "%"; division by zero is an error only where the operand is evaluated. */
	private static long divide(String operator, long left, long right, boolean evaluating) {
		if (right == 0) {
			if (evaluating) {
				throw new IllegalArgumentException("Division by zero in expression");
			}
			return 0;
		}
		if ("/".equals(operator)) {
			return left / right;
		}
		return left % right;
	}

	/** Parses a unary expression. */
	private long parseUnary(boolean evaluating) {
		String operator = acceptOneOf(new String[] { "!", "~", "-", "+" });
		if (operator == null) {
			return parsePrimary(evaluating);
		}
		long operand = parseUnary(evaluating);
		return switch (operator) {
		case "!" -> operand == 0 ? 1 : 0;
		case "~" -> ~operand;
		case "-" -> -operand;
		default -> operand;
		};
	}

	/** Parses a parenthesized expression or a number. */
	private long parsePrimary(boolean evaluating) {
		if (accept("(")) {
			long value = parseConditional(evaluating);
			expect(")");
			return value;
		}
		if (position >= tokens.size()) {
			throw new IllegalArgumentException("Unexpected end of expression");
		}
		String text = tokens.get(position++).getText();
		int quote = text.indexOf('\'');
		if (quote >= 0 && quote <= 2) {
			return parseCharacter(text.substring(quote));
		}
		if (!text.isEmpty() && Character.isDigit(text.charAt(0))) {
			return parseNumber(text);
		}
		throw new IllegalArgumentException("Unexpected '" + text + "' in expression");
	}

	/** Parses an integer literal (decimal, octal, hexadecimal or binary, with suffixes). */
	private static long parseNumber(String text) {
		String digits = text.replace("'", "").toLowerCase(Locale.ROOT).replaceAll("[ul]+$", "");
		try {
			if (digits.startsWith("0x")) {
				return Long.parseUnsignedLong(digits.substring(2), 16);
			}
			if (digits.startsWith("0b")) {
				return Long.parseUnsignedLong(digits.substring(2), 2);
			}
			if (digits.length() > 1 && digits.startsWith("0")) {
				return Long.parseUnsignedLong(digits.substring(1), 8);
			}
			return Long.parseUnsignedLong(digits);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid integer '" + text + "' in expression", e);
		}
	}

	/** Parses a character literal like 'a' or '\n' (starting at the quote). */
	private static long parseCharacter(String literal) {
		if (literal.length() < 3) {
			throw new IllegalArgumentException("Invalid character literal " + literal);
		}
		char first = literal.charAt(1);
		if (first != '\\') {
			return first;
		}
		char escaped = literal.charAt(2);
		return switch (escaped) {
		case 'n' -> '\n';
		case 't' -> '\t';
		case 'r' -> '\r';
		case 'a' -> 7;
		case 'b' -> '\b';
		case 'f' -> '\f';
		case 'v' -> 11;
		case 'x' -> Long.parseLong(literal.substring(3, literal.length() - 1), 16);
		default -> Character.isDigit(escaped) ? Long.parseLong(literal.substring(2, literal.length() - 1), 8) : escaped;
		};
	}

	/** Consumes the next token if it has the given text. */
	private boolean accept(String text) {
		if (position < tokens.size() && tokens.get(position).getText().equals(text)) {
			position++;
			return true;
		}
		return false;
	}

	/** Consumes the next token if it is one of the given operators and returns it, otherwise null. */
	private String acceptOneOf(String[] operators) {
		for (String operator : operators) {
			if (accept(operator)) {
				return operator;
			}
		}
		return null;
	}

	/** Consumes the next token, which must have the given text. */
	private void expect(String text) {
		if (!accept(text)) {
			throw new IllegalArgumentException("Expected '" + text + "' in expression");
		}
	}
}
