package eu.galriro.check.framework.preprocessor.swift;

/**
 * Evaluates the condition of a Swift "#if" or "#elseif" directive: "true", "false", custom
 * compilation flags, platform conditions such as "os(iOS)" or "swift(&gt;=5.9)", combined with "!",
 * "&amp;&amp;", "||" and parentheses.
 */
/* package */ final class SwiftConditionEvaluator {

	/** The configuration giving the enabled flags and platform conditions. */
	private final SwiftCompilerControlConfig config;

	/** The condition text. */
	private final String condition;

	/** The current position in the condition text. */
	private int position;

	/** Constructor. */
	private SwiftConditionEvaluator(SwiftCompilerControlConfig config, String condition) {
		this.config = config;
		this.condition = condition;
	}

	/**
	 * Evaluates the given condition text with the given configuration.
	 *
	 * @throws IllegalArgumentException
	 *             if the condition is malformed.
	 */
	/* package */ static boolean evaluate(SwiftCompilerControlConfig config, String condition) {
		SwiftConditionEvaluator evaluator = new SwiftConditionEvaluator(config, condition);
		boolean value = evaluator.parseOr();
		evaluator.skipWhitespace();
		if (evaluator.position < condition.length()) {
			throw new IllegalArgumentException("Unexpected '" + condition.substring(evaluator.position) + "'");
		}
		return value;
	}

	/** Parses a disjunction. */
	private boolean parseOr() {
		boolean value = parseAnd();
		while (consume("||")) {
			// both operands are parsed, so errors in the right one are reported
			value |= parseAnd();
		}
		return value;
	}

	/** Parses a conjunction. */
	private boolean parseAnd() {
		boolean value = parseUnary();
		while (consume("&&")) {
			value &= parseUnary();
		}
		return value;
	}

	/** Parses a negation or a primary expression. */
	private boolean parseUnary() {
		if (consume("!")) {
			return !parseUnary();
		}
		if (consume("(")) {
			boolean value = parseOr();
			expect(")");
			return value;
		}
		String name = parseIdentifier();
		if (!consume("(")) {
			return switch (name) {
			case "true" -> true;
			case "false" -> false;
			default -> config.isFlagEnabled(name);
			};
		}
		int argumentStart = position;
		int close = condition.indexOf(')', argumentStart);
		if (close < 0) {
			throw new IllegalArgumentException("Missing ')' after " + name + "(");
		}
		position = close + 1;
		return config.getPlatformConditions().isSatisfied(name, condition.substring(argumentStart, close));
	}

	/** Parses an identifier. */
	private String parseIdentifier() {
		skipWhitespace();
		int start = position;
		while (position < condition.length() && (Character.isLetterOrDigit(condition.charAt(position))
				|| condition.charAt(position) == '_')) {
			position++;
		}
		if (start == position) {
			throw new IllegalArgumentException(position < condition.length()
					? "Unexpected '" + condition.charAt(position) + "'"
					: "Missing operand at the end of the condition");
		}
		return condition.substring(start, position);
	}

	/** Consumes the given operator if it comes next (after whitespace) and returns whether it did. */
	private boolean consume(String operator) {
		skipWhitespace();
		if (condition.startsWith(operator, position)) {
			position += operator.length();
			return true;
		}
		return false;
	}

	/** Consumes the given operator, which must come next. */
	private void expect(String operator) {
		if (!consume(operator)) {
			throw new IllegalArgumentException("Missing '" + operator + "'");
		}
	}

	/** Skips whitespace. */
	private void skipWhitespace() {
		while (position < condition.length() && Character.isWhitespace(condition.charAt(position))) {
			position++;
		}
	}
}
