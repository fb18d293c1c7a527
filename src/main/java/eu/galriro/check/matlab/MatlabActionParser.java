package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Recursive descent parser building a {@link MatlabActionAstNode} tree from MATLAB tokens
 * ({@link eu.galriro.check.framework.scanner.ELanguage#MATLAB}) of action code: Stateflow state and transition
 * actions, conditions and the scripts of MATLAB functions. Comments are skipped. Statements are separated by
 * {@code ;}, {@code ,} or line ends; a separator followed by nothing yields an
 * {@link EMatlabActionEntityType#EMPTY_STATEMENT}. The root is the single statement of the code, or a
 * {@link EMatlabActionEntityType#STATEMENT_LIST} if there are several (or none).
 */
public class MatlabActionParser {

	/** The types of the statement separators. */
	private static final Set<ETokenType> SEPARATORS = EnumSet.of(ETokenType.SEMICOLON, ETokenType.COMMA,
			ETokenType.EOL);

	/** The types of the comparison operators. */
	private static final Set<ETokenType> COMPARISON_OPERATORS = EnumSet.of(ETokenType.EQEQ, ETokenType.NOTEQ,
			ETokenType.LT, ETokenType.LTEQ, ETokenType.GT, ETokenType.GTEQ);

	/** The types of the multiplicative operators. */
	private static final Set<ETokenType> MULTIPLICATIVE_OPERATORS = EnumSet.of(ETokenType.MULT, ETokenType.DIV,
			ETokenType.MATRIX_RIGHT_DIV, ETokenType.BACKSLASH);

	/** The types of the literal tokens. */
	private static final Set<ETokenType> LITERALS = EnumSet.of(ETokenType.INTEGER_LITERAL,
			ETokenType.FLOATING_POINT_LITERAL, ETokenType.STRING_LITERAL, ETokenType.BOOLEAN_LITERAL);

	/** The keywords ending the body of an {@code if} branch. */
	private static final Set<ETokenType> IF_BODY_END = EnumSet.of(ETokenType.ELSEIF, ETokenType.ELSE,
			ETokenType.END);

	/** The keywords ending the body of a {@code switch} branch. */
	private static final Set<ETokenType> CASE_BODY_END = EnumSet.of(ETokenType.CASE, ETokenType.OTHERWISE,
			ETokenType.END);

	/** The keywords ending the body of a {@code try} block. */
	private static final Set<ETokenType> TRY_BODY_END = EnumSet.of(ETokenType.CATCH, ETokenType.END);

	/** The keywords ending the body of a function (the next function if functions have no {@code end}). */
	private static final Set<ETokenType> FUNCTION_BODY_END = EnumSet.of(ETokenType.END, ETokenType.FUNCTION);

	/** The keyword ending a loop body or the last branch of a statement. */
	private static final Set<ETokenType> BLOCK_END = EnumSet.of(ETokenType.END);

	/** The parsed tokens: without comments, line ends only where they separate statements. */
	private final List<IToken> tokens;

	/** The index of the next token to parse. */
	private int position;

	/** The nesting depth of index argument lists (in which {@code end} and a lone {@code :} are operands). */
	private int indexDepth;

	/** The trace of shifted tokens and built nodes, or {@code null} if not debugging. */
	private final @Nullable StringBuilder debugOutput;

	/** Constructor. */
	private MatlabActionParser(List<IToken> tokens, @Nullable StringBuilder debugOutput) {
		this.tokens = filterTokens(tokens);
		this.debugOutput = debugOutput;
	}

	/** Parses the tokens of MATLAB action code and returns the root of the syntax tree. */
	public static MatlabActionAstNode parse(List<IToken> tokens) throws MatlabActionParserException {
		return new MatlabActionParser(tokens, null).parseRoot();
	}

	/**
	 * Parses the tokens like {@link #parse(List)} and returns the root of the syntax tree together with the
	 * parser's trace: one line per consumed token ("shift") and per built node ("reduce").
	 */
	public static Pair<MatlabActionAstNode, String> debugParse(List<IToken> tokens)
			throws MatlabActionParserException {
		StringBuilder debugOutput = new StringBuilder();
		MatlabActionAstNode root = new MatlabActionParser(tokens, debugOutput).parseRoot();
		return Pair.createPair(root, debugOutput.toString());
	}

	/**
	 * Removes comments and the line ends that separate nothing: leading, trailing, repeated ones and those
	 * directly after a {@code ;} or {@code ,}.
	 */
	private static List<IToken> filterTokens(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() == ETokenClass.COMMENT) {
				continue;
			}
			if (token.getType() == ETokenType.EOL && (result.isEmpty() || SEPARATORS.contains(last(result)))) {
				continue;
			}
			result.add(token);
		}
		while (!result.isEmpty() && last(result) == ETokenType.EOL) {
			result.remove(result.size() - 1);
		}
		return result;
	}

	/** Returns the type of the last token of the list. */
	private static ETokenType last(List<IToken> tokens) {
		return tokens.get(tokens.size() - 1).getType();
	}

	/** Parses all tokens. */
	private MatlabActionAstNode parseRoot() throws MatlabActionParserException {
		MatlabActionAstNode statements = parseStatementList(EnumSet.noneOf(ETokenType.class));
		if (position < tokens.size()) {
			throw unexpected("a statement");
		}
		if (statements.getChildren().size() == 1) {
			return statements.getChildren().get(0);
		}
		return statements;
	}

	/** Parses statements and separators up to one of the given keywords or the end of the tokens. */
	private MatlabActionAstNode parseStatementList(Set<ETokenType> terminators) throws MatlabActionParserException {
		int start = position;
		List<MatlabActionAstNode> statements = new ArrayList<>();
		while (true) {
			boolean atStatementEnd = atEnd() || SEPARATORS.contains(peekType()) || terminators.contains(peekType());
			MatlabActionAstNode statement = atStatementEnd ? node(EMatlabActionEntityType.EMPTY_STATEMENT, position,
					List.of()) : parseStatement();
			statements.add(statement);
			if (consumeSeparator()) {
				continue;
			}
			if (atEnd() || terminators.contains(peekType())) {
				break;
			}
			if (statement.getType() == EMatlabActionEntityType.STATEMENT) {
				throw unexpected("a statement separator");
			}
			// a block statement (ending with "end") may be followed directly by the next statement
		}
		return node(EMatlabActionEntityType.STATEMENT_LIST, start, statements);
	}

	/** Parses one non-empty statement. */
	private MatlabActionAstNode parseStatement() throws MatlabActionParserException {
		int start = position;
		switch (peekType()) {
		case IF:
			return parseIf();
		case WHILE:
			return parseConditionalBlock(EMatlabActionEntityType.WHILE);
		case FOR, PARFOR:
			return parseFor();
		case SWITCH:
			return parseSwitch();
		case TRY:
			return parseTry();
		case FUNCTION:
			return parseFunctionDefinition();
		case BREAK:
			consume();
			return node(EMatlabActionEntityType.BREAK, start, List.of());
		case CONTINUE:
			consume();
			return node(EMatlabActionEntityType.CONTINUE, start, List.of());
		case RETURN:
			consume();
			return node(EMatlabActionEntityType.RETURN, start, List.of());
		case GLOBAL, PERSISTENT:
			return parseDeclaration();
		default:
			MatlabActionAstNode expression = parseExpression();
			if (peekType() == ETokenType.EQ) {
				consume();
				MatlabActionAstNode value = parseExpression();
				expression = node(EMatlabActionEntityType.ASSIGNMENT, start, List.of(expression, value));
			}
			return node(EMatlabActionEntityType.STATEMENT, start, List.of(expression));
		}
	}

	/** Parses an {@code if} statement with its {@code elseif} and {@code else} branches. */
	private MatlabActionAstNode parseIf() throws MatlabActionParserException {
		int start = position;
		consume();
		List<MatlabActionAstNode> children = new ArrayList<>();
		children.add(parseExpression());
		consumeSeparator();
		children.add(parseStatementList(IF_BODY_END));
		while (peekType() == ETokenType.ELSEIF) {
			children.add(parseConditionalBlock(EMatlabActionEntityType.ELSEIF, IF_BODY_END, false));
		}
		if (peekType() == ETokenType.ELSE) {
			int elseStart = position;
			consume();
			consumeSeparator();
			children.add(node(EMatlabActionEntityType.ELSE, elseStart, List.of(parseStatementList(BLOCK_END))));
		}
		expect(ETokenType.END);
		return node(EMatlabActionEntityType.IF, start, children);
	}

	/** Parses a {@code while} loop. */
	private MatlabActionAstNode parseConditionalBlock(EMatlabActionEntityType type)
			throws MatlabActionParserException {
		return parseConditionalBlock(type, BLOCK_END, true);
	}

	/**
	 * Parses a keyword, a condition and a body ending at one of the given keywords; the final {@code end} is
	 * consumed if requested.
	 */
	private MatlabActionAstNode parseConditionalBlock(EMatlabActionEntityType type, Set<ETokenType> bodyEnd,
			boolean consumeEnd) throws MatlabActionParserException {
		int start = position;
		consume();
		MatlabActionAstNode condition = parseExpression();
		consumeSeparator();
		MatlabActionAstNode body = parseStatementList(bodyEnd);
		if (consumeEnd) {
			expect(ETokenType.END);
		}
		return node(type, start, List.of(condition, body));
	}

	/** Parses a {@code for} loop: {@code for var = expression}, optionally in parentheses. */
	private MatlabActionAstNode parseFor() throws MatlabActionParserException {
		int start = position;
		consume();
		boolean parenthesized = consumeIf(ETokenType.LPAREN);
		MatlabActionAstNode variable = parseIdentifier();
		expect(ETokenType.EQ);
		MatlabActionAstNode range = parseExpression();
		if (parenthesized) {
			expect(ETokenType.RPAREN);
		}
		consumeSeparator();
		MatlabActionAstNode body = parseStatementList(BLOCK_END);
		expect(ETokenType.END);
		return node(EMatlabActionEntityType.FOR, start, List.of(variable, range, body));
	}

	/** Parses a {@code switch} statement with its {@code case} and {@code otherwise} branches. */
	private MatlabActionAstNode parseSwitch() throws MatlabActionParserException {
		int start = position;
		consume();
		List<MatlabActionAstNode> children = new ArrayList<>();
		children.add(parseExpression());
		while (consumeSeparator()) {
			// separators between the switch expression and the first case
		}
		while (peekType() == ETokenType.CASE) {
			children.add(parseConditionalBlock(EMatlabActionEntityType.CASE, CASE_BODY_END, false));
		}
		if (peekType() == ETokenType.OTHERWISE) {
			int otherwiseStart = position;
			consume();
			consumeSeparator();
			children.add(node(EMatlabActionEntityType.OTHERWISE, otherwiseStart,
					List.of(parseStatementList(BLOCK_END))));
		}
		expect(ETokenType.END);
		return node(EMatlabActionEntityType.SWITCH, start, children);
	}

	/** Parses a {@code try} statement with an optional {@code catch} branch. */
	private MatlabActionAstNode parseTry() throws MatlabActionParserException {
		int start = position;
		consume();
		consumeSeparator();
		List<MatlabActionAstNode> children = new ArrayList<>();
		children.add(parseStatementList(TRY_BODY_END));
		if (peekType() == ETokenType.CATCH) {
			int catchStart = position;
			IToken catchToken = consume();
			List<MatlabActionAstNode> catchChildren = new ArrayList<>();
			// an identifier on the line of "catch" names the exception
			if (peekType() == ETokenType.IDENTIFIER && tokens.get(position).getLineNumber() == catchToken
					.getLineNumber()) {
				catchChildren.add(parseIdentifier());
			}
			consumeSeparator();
			catchChildren.add(parseStatementList(BLOCK_END));
			children.add(node(EMatlabActionEntityType.CATCH, catchStart, catchChildren));
		}
		expect(ETokenType.END);
		return node(EMatlabActionEntityType.TRY, start, children);
	}

	/** Parses a {@code global} or {@code persistent} declaration of names up to the end of the statement. */
	private MatlabActionAstNode parseDeclaration() throws MatlabActionParserException {
		int start = position;
		consume();
		List<MatlabActionAstNode> names = new ArrayList<>();
		while (peekType() == ETokenType.IDENTIFIER) {
			names.add(parseIdentifier());
		}
		return node(EMatlabActionEntityType.DECLARATION, start, names);
	}

	/**
	 * Parses a function definition: {@code function [outputs] = name(parameters)}, the body and an optional
	 * {@code end}.
	 */
	private MatlabActionAstNode parseFunctionDefinition() throws MatlabActionParserException {
		int start = position;
		consume();
		int outputStart = position;
		List<MatlabActionAstNode> outputs = new ArrayList<>();
		boolean hasOutputs = false;
		if (peekType() == ETokenType.LBRACK) {
			consume();
			while (peekType() != ETokenType.RBRACK) {
				if (!consumeIf(ETokenType.COMMA) && !consumeIf(ETokenType.ARRAY_SEPARATOR)) {
					outputs.add(parseIdentifier());
				}
			}
			consume();
			hasOutputs = true;
		} else if (peekType() == ETokenType.IDENTIFIER && peekType(1) == ETokenType.EQ) {
			outputs.add(parseIdentifier());
			hasOutputs = true;
		}
		MatlabActionAstNode outputList = node(EMatlabActionEntityType.OUTPUT_LIST, outputStart, outputs);
		if (hasOutputs) {
			expect(ETokenType.EQ);
		}
		MatlabActionAstNode name = parseIdentifier();
		MatlabActionAstNode parameters = parseParameterList();
		consumeSeparator();
		MatlabActionAstNode body = parseStatementList(FUNCTION_BODY_END);
		consumeIf(ETokenType.END);
		return node(EMatlabActionEntityType.FUNCTION_DEFINITION, start, List.of(outputList, name, parameters, body));
	}

	/** Parses an optional parameter list {@code (a, b, ~)} of a function definition or anonymous function. */
	private MatlabActionAstNode parseParameterList() throws MatlabActionParserException {
		int start = position;
		List<MatlabActionAstNode> parameters = new ArrayList<>();
		if (consumeIf(ETokenType.LPAREN)) {
			while (peekType() != ETokenType.RPAREN) {
				if (!parameters.isEmpty()) {
					expect(ETokenType.COMMA);
				}
				parameters.add(parseIdentifierOrPlaceholder());
			}
			consume();
		}
		return node(EMatlabActionEntityType.PARAMETER_LIST, start, parameters);
	}

	/** Parses an identifier or the placeholder {@code ~} of an ignored parameter or output. */
	private MatlabActionAstNode parseIdentifierOrPlaceholder() throws MatlabActionParserException {
		if (peekType() == ETokenType.COMP) {
			int start = position;
			consume();
			return node(EMatlabActionEntityType.IDENTIFIER, start, List.of());
		}
		return parseIdentifier();
	}

	/** Parses a single identifier. */
	private MatlabActionAstNode parseIdentifier() throws MatlabActionParserException {
		int start = position;
		expect(ETokenType.IDENTIFIER);
		return node(EMatlabActionEntityType.IDENTIFIER, start, List.of());
	}

	/** Parses an expression (lowest precedence: {@code ||}). */
	private MatlabActionAstNode parseExpression() throws MatlabActionParserException {
		return parseBinary(0);
	}

	/**
	 * Parses the left-associative binary operations of the given precedence level and above: 0 {@code ||},
	 * 1 {@code &&}, 2 {@code |}, 3 {@code &}, 4 comparisons, 5 ranges (handled separately), 6 additive,
	 * 7 multiplicative operators.
	 */
	private MatlabActionAstNode parseBinary(int level) throws MatlabActionParserException {
		if (level == 5) {
			return parseRange();
		}
		if (level > 7) {
			return parseUnary();
		}
		int start = position;
		MatlabActionAstNode left = parseBinary(level + 1);
		while (!atEnd()) {
			EMatlabActionEntityType type = binaryOperationType(level, tokens.get(position));
			if (type == null) {
				break;
			}
			consume();
			MatlabActionAstNode right = parseBinary(level + 1);
			left = node(type, start, List.of(left, right));
		}
		return left;
	}

	/** Returns the node type of the token as binary operator of the given precedence level, or null. */
	private static @Nullable EMatlabActionEntityType binaryOperationType(int level, IToken token) {
		ETokenType type = token.getType();
		return switch (level) {
		case 0 -> type == ETokenType.OROR ? EMatlabActionEntityType.BOOL_OPERATION : null;
		case 1 -> type == ETokenType.ANDAND ? EMatlabActionEntityType.BOOL_OPERATION : null;
		case 2 -> type == ETokenType.OR ? EMatlabActionEntityType.BOOL_OPERATION : null;
		case 3 -> type == ETokenType.AND ? EMatlabActionEntityType.BOOL_OPERATION : null;
		case 4 -> COMPARISON_OPERATORS.contains(type) ? EMatlabActionEntityType.COMPARISON : null;
		case 6 -> additiveOperationType(type);
		default -> multiplicativeOperationType(token);
		};
	}

	/** Returns the node type of an additive operator, or null. */
	private static @Nullable EMatlabActionEntityType additiveOperationType(ETokenType type) {
		if (type == ETokenType.PLUS) {
			return EMatlabActionEntityType.ADDITION;
		}
		if (type == ETokenType.MINUS) {
			return EMatlabActionEntityType.SUBTRACTION;
		}
		return null;
	}

	/** Returns the node type of a multiplicative operator, or null. */
	private static @Nullable EMatlabActionEntityType multiplicativeOperationType(IToken token) {
		if (!MULTIPLICATIVE_OPERATORS.contains(token.getType())) {
			return null;
		}
		if (token.getType() != ETokenType.MULT) {
			return EMatlabActionEntityType.DIVISION;
		}
		if (token.getText().equals("*")) {
			return EMatlabActionEntityType.MATRIX_MULTIPLICATION;
		}
		return EMatlabActionEntityType.MULTIPLICATION;
	}

	/** Parses a range {@code a:b} or {@code a:step:b}, or a single additive expression. */
	private MatlabActionAstNode parseRange() throws MatlabActionParserException {
		int start = position;
		MatlabActionAstNode first = parseBinary(6);
		if (peekType() != ETokenType.COLON) {
			return first;
		}
		List<MatlabActionAstNode> bounds = new ArrayList<>();
		bounds.add(first);
		while (bounds.size() < 3 && consumeIf(ETokenType.COLON)) {
			bounds.add(parseBinary(6));
		}
		return node(EMatlabActionEntityType.RANGE, start, bounds);
	}

	/** Parses a unary plus, minus or negation, or a power expression. */
	private MatlabActionAstNode parseUnary() throws MatlabActionParserException {
		int start = position;
		EMatlabActionEntityType type = unaryOperationType();
		if (type == null) {
			return parsePower();
		}
		consume();
		return node(type, start, List.of(parseUnary()));
	}

	/** Returns the node type of the next token as prefix operator, or null. */
	private @Nullable EMatlabActionEntityType unaryOperationType() {
		ETokenType type = peekType();
		if (type == ETokenType.MINUS || type == ETokenType.PLUS) {
			return EMatlabActionEntityType.UNARY_OPERATION;
		}
		if (type == ETokenType.COMP || type == ETokenType.NOT) {
			return EMatlabActionEntityType.BOOL_OPERATION;
		}
		return null;
	}

	/** Parses left-associative powers; the exponent may carry a prefix operator ({@code 2^-1}). */
	private MatlabActionAstNode parsePower() throws MatlabActionParserException {
		int start = position;
		MatlabActionAstNode base = parsePostfix();
		while (peekType() == ETokenType.POWER) {
			consume();
			int exponentStart = position;
			EMatlabActionEntityType prefixType = unaryOperationType();
			MatlabActionAstNode exponent;
			if (prefixType == null) {
				exponent = parsePostfix();
			} else {
				consume();
				exponent = node(prefixType, exponentStart, List.of(parsePostfix()));
			}
			base = node(EMatlabActionEntityType.POWER, start, List.of(base, exponent));
		}
		return base;
	}

	/** Parses a primary expression followed by calls, indexing, field accesses and transposes. */
	private MatlabActionAstNode parsePostfix() throws MatlabActionParserException {
		int start = position;
		MatlabActionAstNode expression = parsePrimary();
		while (!atEnd()) {
			ETokenType type = peekType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACE) {
				expression = parseIndexOrCall(start, expression);
			} else if (type == ETokenType.DOT) {
				consume();
				MatlabActionAstNode field;
				if (peekType() == ETokenType.LPAREN) {
					int fieldStart = position;
					consume();
					MatlabActionAstNode fieldName = parseExpression();
					expect(ETokenType.RPAREN);
					field = node(EMatlabActionEntityType.PARENTHESES, fieldStart, List.of(fieldName));
				} else {
					field = parseIdentifier();
				}
				expression = node(EMatlabActionEntityType.FIELD_ACCESS, start, List.of(expression, field));
			} else if (type == ETokenType.TRANSPOSE) {
				consume();
				expression = node(EMatlabActionEntityType.TRANSPOSE, start, List.of(expression));
			} else {
				break;
			}
		}
		return expression;
	}

	/**
	 * Parses the argument list of a call or index: a plain name with {@code (...)} gives a
	 * {@link EMatlabActionEntityType#FUNCTION} node (a call of {@code mod} or {@code rem} a
	 * {@link EMatlabActionEntityType#MODULO} node), everything else an {@link EMatlabActionEntityType#INDEX} node.
	 */
	private MatlabActionAstNode parseIndexOrCall(int start, MatlabActionAstNode target)
			throws MatlabActionParserException {
		boolean parentheses = consume().getType() == ETokenType.LPAREN;
		ETokenType closing = parentheses ? ETokenType.RPAREN : ETokenType.RBRACE;
		List<MatlabActionAstNode> arguments = new ArrayList<>();
		indexDepth++;
		while (peekType() != closing) {
			if (!arguments.isEmpty()) {
				expect(ETokenType.COMMA);
			}
			arguments.add(parseExpression());
		}
		indexDepth--;
		consume();
		if (!parentheses || target.getType() != EMatlabActionEntityType.IDENTIFIER) {
			List<MatlabActionAstNode> children = new ArrayList<>();
			children.add(target);
			children.addAll(arguments);
			return node(EMatlabActionEntityType.INDEX, start, children);
		}
		String name = target.getTokens().get(0).getText();
		if (name.equals("mod") || name.equals("rem")) {
			return node(EMatlabActionEntityType.MODULO, start, arguments);
		}
		return node(EMatlabActionEntityType.FUNCTION, start, arguments);
	}

	/** Parses a name, literal, parenthesized expression, matrix, cell array or function handle. */
	private MatlabActionAstNode parsePrimary() throws MatlabActionParserException {
		int start = position;
		if (atEnd()) {
			throw unexpected("an expression");
		}
		ETokenType type = peekType();
		if (type == ETokenType.IDENTIFIER || type == ETokenType.END && indexDepth > 0) {
			consume();
			return node(EMatlabActionEntityType.IDENTIFIER, start, List.of());
		}
		if (LITERALS.contains(type)) {
			consume();
			return node(EMatlabActionEntityType.LITERAL, start, List.of());
		}
		if (type == ETokenType.COLON && indexDepth > 0 && (peekType(1) == ETokenType.COMMA
				|| peekType(1) == ETokenType.RPAREN || peekType(1) == ETokenType.RBRACE)) {
			consume();
			return node(EMatlabActionEntityType.COLON, start, List.of());
		}
		switch (type) {
		case LPAREN:
			consume();
			MatlabActionAstNode inner = parseExpression();
			expect(ETokenType.RPAREN);
			return node(EMatlabActionEntityType.PARENTHESES, start, List.of(inner));
		case LBRACK:
			return parseArray(EMatlabActionEntityType.MATRIX, ETokenType.RBRACK);
		case LBRACE:
			return parseArray(EMatlabActionEntityType.CELL_ARRAY, ETokenType.RBRACE);
		case AT_OPERATOR:
			return parseFunctionHandle();
		default:
			throw unexpected("an expression");
		}
	}

	/**
	 * Parses the elements of a matrix or cell array up to the closing bracket; elements are separated by
	 * {@code ,} or blanks, rows by {@code ;}. A {@code ~} alone is an ignored output ({@code [~, b] = f()}).
	 */
	private MatlabActionAstNode parseArray(EMatlabActionEntityType type, ETokenType closing)
			throws MatlabActionParserException {
		int start = position;
		consume();
		List<MatlabActionAstNode> elements = new ArrayList<>();
		int outerIndexDepth = indexDepth;
		indexDepth = 0;
		while (peekType() != closing) {
			if (consumeIf(ETokenType.COMMA) || consumeIf(ETokenType.ARRAY_SEPARATOR)
					|| consumeIf(ETokenType.SEMICOLON)) {
				continue;
			}
			if (peekType() == ETokenType.COMP && (peekType(1) == ETokenType.COMMA
					|| peekType(1) == ETokenType.ARRAY_SEPARATOR || peekType(1) == closing)) {
				elements.add(parseIdentifierOrPlaceholder());
			} else {
				elements.add(parseExpression());
			}
		}
		indexDepth = outerIndexDepth;
		consume();
		return node(type, start, elements);
	}

	/** Parses a function handle {@code @name} or an anonymous function {@code @(params) expression}. */
	private MatlabActionAstNode parseFunctionHandle() throws MatlabActionParserException {
		int start = position;
		consume();
		if (peekType() == ETokenType.IDENTIFIER) {
			return node(EMatlabActionEntityType.FUNCTION_HANDLE, start, List.of(parseIdentifier()));
		}
		MatlabActionAstNode parameters = parseParameterList();
		MatlabActionAstNode body = parseExpression();
		return node(EMatlabActionEntityType.FUNCTION_HANDLE, start, List.of(parameters, body));
	}

	/** Consumes a statement separator (a {@code ;} or {@code ,} with a following line end). */
	private boolean consumeSeparator() {
		if (atEnd() || !SEPARATORS.contains(peekType())) {
			return false;
		}
		if (consume().getType() != ETokenType.EOL) {
			consumeIf(ETokenType.EOL);
		}
		return true;
	}

	/** Returns whether all tokens have been consumed. */
	private boolean atEnd() {
		return position >= tokens.size();
	}

	/** Returns the type of the next token, or null at the end. */
	private @Nullable ETokenType peekType() {
		return peekType(0);
	}

	/** Returns the type of the token the given number of tokens after the next one, or null. */
	private @Nullable ETokenType peekType(int lookahead) {
		if (position + lookahead >= tokens.size()) {
			return null;
		}
		return tokens.get(position + lookahead).getType();
	}

	/** Consumes the next token. */
	private IToken consume() {
		IToken token = tokens.get(position++);
		if (debugOutput != null) {
			debugOutput.append("shift ").append(token.getType()).append(" '").append(token.getText())
					.append("' (line ").append(token.getLineNumber() + 1).append(")\n");
		}
		return token;
	}

	/** Consumes the next token if it has the given type. */
	private boolean consumeIf(ETokenType type) {
		if (peekType() != type) {
			return false;
		}
		consume();
		return true;
	}

	/** Consumes the next token, which must have the given type. */
	private void expect(ETokenType type) throws MatlabActionParserException {
		if (peekType() != type) {
			throw unexpected(type.name());
		}
		consume();
	}

	/** Creates the exception for an unexpected next token (or end of the tokens). */
	private MatlabActionParserException unexpected(String expected) {
		String message;
		if (atEnd()) {
			message = "Unexpected end of MATLAB code, expected " + expected;
		} else {
			IToken token = tokens.get(position);
			message = "Unexpected " + token.getType() + " '" + token.getText() + "' in line "
					+ (token.getLineNumber() + 1) + ", expected " + expected;
		}
		if (debugOutput != null) {
			debugOutput.append("error: ").append(message).append('\n');
		}
		return new MatlabActionParserException(message);
	}

	/** Creates a node covering the tokens from start to the current position. */
	private MatlabActionAstNode node(EMatlabActionEntityType type, int start, List<MatlabActionAstNode> children) {
		MatlabActionAstNode node = new MatlabActionAstNode(type, tokens.subList(start, position), children);
		if (debugOutput != null) {
			debugOutput.append("reduce ").append(type);
			for (IToken token : node.getTokens()) {
				debugOutput.append(' ').append(token.getText());
			}
			debugOutput.append('\n');
		}
		return node;
	}
}
