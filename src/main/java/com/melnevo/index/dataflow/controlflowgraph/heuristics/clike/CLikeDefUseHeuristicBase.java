package com.melnevo.index.dataflow.controlflowgraph.heuristics.clike;

import com.melnevo.index.dataflow.controlflowgraph.VariableReadWriteInfo;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite.EVariableWriteType;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DefUseHeuristicUtils;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.IDefUseHeuristic;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Def-use heuristic for C-like languages. A statement defines variables if it starts with a declaration (optional
 * modifiers, a type and one or more declarators with optional initializers); it assigns a known variable that is
 * followed by an assignment operator or incremented or decremented; all other occurrences of known variables are
 * reads, unless the identifier is a member name (after a member access operator) or a called function. A known
 * variable followed by a dereference operator of the language is dereferenced. The value of a definition or plain
 * assignment determines the kind of the write (null, another variable, a literal or new object, or other).
 */
public abstract class CLikeDefUseHeuristicBase implements IDefUseHeuristic {

	/** The plain assignment operator. */
	public static final ETokenType ASSIGNMENT_OPERATOR = ETokenType.EQ;

	/** The compound assignment operators, which read and write their target. */
	protected static final Set<ETokenType> COMPOUND_ASSIGNMENT_OPERATORS = EnumSet.of(ETokenType.PLUSEQ,
			ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.ANDEQ,
			ETokenType.OREQ, ETokenType.XOREQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ, ETokenType.URSHIFTEQ);

	/** Increment and decrement operators. */
	private static final Set<ETokenType> INCREMENT_DECREMENT_OPERATORS = EnumSet.of(ETokenType.PLUSPLUS,
			ETokenType.MINUSMINUS);

	/** Keywords that start statements which are no declarations. */
	private static final Set<ETokenType> NON_DECLARATION_STARTS = EnumSet.of(ETokenType.RETURN, ETokenType.THROW,
			ETokenType.GOTO, ETokenType.BREAK, ETokenType.CONTINUE, ETokenType.NEW, ETokenType.DELETE,
			ETokenType.CASE, ETokenType.AWAIT, ETokenType.YIELD, ETokenType.ELSE, ETokenType.DO);

	/** Modifiers that may precede the type of a declaration. */
	private static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.FINAL, ETokenType.CONST,
			ETokenType.STATIC, ETokenType.VOLATILE, ETokenType.REGISTER, ETokenType.EXTERN, ETokenType.MUTABLE,
			ETokenType.CONSTEXPR, ETokenType.READONLY, ETokenType.STRUCT, ETokenType.ENUM, ETokenType.UNION,
			ETokenType.TYPENAME);

	/** Keywords that name (built-in) types. */
	private static final Set<ETokenType> TYPE_KEYWORDS = EnumSet.of(ETokenType.INT, ETokenType.LONG,
			ETokenType.SHORT, ETokenType.BYTE, ETokenType.CHAR, ETokenType.FLOAT, ETokenType.DOUBLE,
			ETokenType.BOOLEAN, ETokenType.BOOL, ETokenType.UNSIGNED, ETokenType.SIGNED, ETokenType.VOID,
			ETokenType.VAR, ETokenType.AUTO, ETokenType.DYNAMIC, ETokenType.OBJECT, ETokenType.STRING,
			ETokenType.DECIMAL, ETokenType.SBYTE, ETokenType.UINT, ETokenType.ULONG, ETokenType.USHORT);

	/** Tokens that may follow the type name (arrays, pointers, references, nullable types). */
	private static final Set<ETokenType> TYPE_SUFFIXES = EnumSet.of(ETokenType.LBRACK, ETokenType.MULT,
			ETokenType.AND, ETokenType.ANDAND, ETokenType.QUESTION, ETokenType.CONST);

	/** Opening brackets. */
	private static final Set<ETokenType> OPENING = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE);

	/** Closing brackets. */
	private static final Set<ETokenType> CLOSING = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE);

	/** Literal texts of the default values of variables. */
	private static final Set<String> DEFAULT_VALUE_TEXTS = Set.of("0", "0L", "0l", "0u", "0U", "0.0", "0.0f",
			"0.0F", "0f", "0F", "0.0d", "0d", "false", "\"\"", "'\\0'", "null", "nullptr", "NULL", "default");

	/** The scopes of nested blocks, innermost first. */
	private final Deque<Set<String>> scopes = new ArrayDeque<>();

	/** The variables visible in the whole file. */
	private final Set<String> fileScope = new HashSet<>();

	/** Constructor. */
	protected CLikeDefUseHeuristicBase() {
		scopes.push(new HashSet<>());
	}

	/** Returns the operators after which an identifier is a member name rather than a variable. */
	protected abstract Set<ETokenType> getMemberAccessOperators();

	/** Returns the operators that dereference the variable before them. */
	protected abstract Set<ETokenType> getDereferenceOperators();

	/** Returns whether a unary '*' dereferences the variable after it (C and C++). */
	protected boolean dereferencesWithUnaryStar() {
		return false;
	}

	/** Returns whether a declaration may initialize with a constructor call, e.g. <code>T x(1, 2);</code>. */
	protected boolean allowsConstructorCallInitialization() {
		return false;
	}

	/** Returns whether the value tokens denote the null value. */
	protected boolean isNullValue(List<IToken> value) {
		if (value.size() != 1) {
			return false;
		}
		ETokenType type = value.get(0).getType();
		return type == ETokenType.NULL || type == ETokenType.NULL_LITERAL || type == ETokenType.NULLPTR;
	}

	@Override
	public VariableReadWriteInfo getReadWriteInfo(List<IToken> statementTokens) {
		List<IToken> tokens = DefUseHeuristicUtils.cloneWithoutParenthesesAroundAssignedVar(statementTokens);
		VariableReadWriteInfo info = new VariableReadWriteInfo();
		Set<Integer> handledIndices = new HashSet<>();
		for (int[] declarator : findDeclarators(tokens)) {
			String name = tokens.get(declarator[0]).getText();
			List<IToken> value = null;
			if (declarator[1] != -1) {
				value = tokens.subList(declarator[1], declarator[2]);
			}
			info.getDefinitions().add(createWrite(name, value, false));
			addToScope(name);
			handledIndices.add(declarator[0]);
		}

		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.IDENTIFIER || handledIndices.contains(i)) {
				continue;
			}
			String name = token.getText();
			ETokenType previous = typeAt(tokens, i - 1);
			ETokenType next = typeAt(tokens, i + 1);
			if (isPatternDefinition(tokens, i)) {
				info.getDefinitions().add(new VariableWrite(name, EVariableWriteType.OTHER, null, null, false, false));
				addToScope(name);
				continue;
			}
			boolean thisQualified = i >= 2 && getMemberAccessOperators().contains(previous)
					&& typeAt(tokens, i - 2) == ETokenType.THIS;
			if (!thisQualified && previous != null && getMemberAccessOperators().contains(previous)) {
				continue;
			}
			if (!isKnownVariableName(name) || next == ETokenType.LPAREN) {
				continue;
			}
			boolean unaryStar = dereferencesWithUnaryStar() && previous == ETokenType.MULT
					&& isUnaryPosition(tokens, i - 1);
			processVariableOccurrence(tokens, i, unaryStar, info);
			if (unaryStar || next != null && getDereferenceOperators().contains(next)) {
				info.getDereferenceInfo().addDereference(name, token.getOffset());
			}
		}
		return info;
	}

	/** Records the write and/or read of the known variable at the given index. */
	private void processVariableOccurrence(List<IToken> tokens, int index, boolean throughPointer,
			VariableReadWriteInfo info) {
		String name = tokens.get(index).getText();
		ETokenType previous = typeAt(tokens, index - 1);
		ETokenType next = typeAt(tokens, index + 1);
		if (next == ETokenType.EQ) {
			List<IToken> value = expressionFrom(tokens, index + 2);
			VariableWrite write = createWrite(name, value, throughPointer);
			info.getAssignments().add(write);
			if (throughPointer) {
				// writing through a pointer uses its value
				info.getReads().add(name);
			}
		} else if (next != null && COMPOUND_ASSIGNMENT_OPERATORS.contains(next)) {
			String value = TokenStreamTextUtils.concatTokenTexts(expressionFrom(tokens, index + 2));
			info.getAssignments().add(new VariableWrite(name, EVariableWriteType.OTHER, value, null, false,
					throughPointer));
			info.getReads().add(name);
		} else if (INCREMENT_DECREMENT_OPERATORS.contains(next) || INCREMENT_DECREMENT_OPERATORS.contains(previous)) {
			info.getAssignments().add(new VariableWrite(name, EVariableWriteType.OTHER, null, null, false,
					throughPointer));
			info.getReads().add(name);
		} else if (previous == ETokenType.OUT) {
			info.getAssignments().add(new VariableWrite(name, EVariableWriteType.OTHER, null, null, false, false));
		} else if (previous == ETokenType.REF) {
			info.getAssignments().add(new VariableWrite(name, EVariableWriteType.OTHER, null, null, false, false));
			info.getReads().add(name);
		} else {
			info.getReads().add(name);
		}
	}

	/**
	 * Returns whether the identifier at the index is defined by a pattern: <code>out var x</code>, <code>out T
	 * x</code>, <code>is T x</code> or <code>instanceof T x</code>.
	 */
	private static boolean isPatternDefinition(List<IToken> tokens, int index) {
		if (index < 2) {
			return false;
		}
		ETokenType keyword = typeAt(tokens, index - 2);
		ETokenType type = typeAt(tokens, index - 1);
		boolean typeBefore = type == ETokenType.IDENTIFIER || TYPE_KEYWORDS.contains(type);
		return typeBefore && (keyword == ETokenType.OUT || keyword == ETokenType.IS
				|| keyword == ETokenType.INSTANCEOF);
	}

	/** Returns whether the operator at the index is a prefix operator. */
	private static boolean isUnaryPosition(List<IToken> tokens, int operatorIndex) {
		ETokenType before = typeAt(tokens, operatorIndex - 1);
		return before == null || before.isOperator() || before.isKeyword() || OPENING.contains(before);
	}

	/**
	 * Returns the declarators of the declaration the tokens start with, each as the index of the name and the start and
	 * end index of the initializer (-1 if there is none). Returns none if the tokens start no declaration.
	 */
	private List<int[]> findDeclarators(List<IToken> tokens) {
		List<int[]> declarators = new ArrayList<>();
		if (tokens.isEmpty() || NON_DECLARATION_STARTS.contains(tokens.get(0).getType())) {
			return declarators;
		}
		int start = 0;
		while (start < tokens.size() && MODIFIERS.contains(tokens.get(start).getType())) {
			start++;
		}
		int nameIndex = parseType(tokens, start);
		if (nameIndex == -1 || typeAt(tokens, nameIndex) != ETokenType.IDENTIFIER
				|| !isDeclaratorEnd(tokens, nameIndex + 1)) {
			return declarators;
		}
		while (true) {
			int end = nameIndex + 1;
			while (typeAt(tokens, end) == ETokenType.LBRACK) {
				end = closingIndex(tokens, end) + 1;
			}
			int valueStart = -1;
			int valueEnd = -1;
			ETokenType afterName = typeAt(tokens, end);
			if (afterName == ETokenType.EQ) {
				valueStart = end + 1;
				valueEnd = valueStart + expressionFrom(tokens, valueStart).size();
				end = valueEnd;
			} else if (afterName == ETokenType.LBRACE
					|| afterName == ETokenType.LPAREN && allowsConstructorCallInitialization()) {
				valueStart = end;
				valueEnd = closingIndex(tokens, end) + 1;
				end = valueEnd;
			}
			declarators.add(new int[] { nameIndex, valueStart, valueEnd });
			if (typeAt(tokens, end) != ETokenType.COMMA) {
				break;
			}
			nameIndex = end + 1;
			while (TYPE_SUFFIXES.contains(typeAt(tokens, nameIndex))) {
				nameIndex++;
			}
			if (typeAt(tokens, nameIndex) != ETokenType.IDENTIFIER || !isDeclaratorEnd(tokens, nameIndex + 1)) {
				break;
			}
		}
		return declarators;
	}

	/** Returns the index after the type starting at the given index, or -1 if no type starts there. */
	private static int parseType(List<IToken> tokens, int start) {
		int index = start;
		if (typeAt(tokens, index) == ETokenType.SCOPE) {
			index++;
		}
		ETokenType first = typeAt(tokens, index);
		if (first != null && TYPE_KEYWORDS.contains(first)) {
			while (TYPE_KEYWORDS.contains(typeAt(tokens, index))) {
				index++;
			}
		} else if (first == ETokenType.IDENTIFIER) {
			index++;
			while ((typeAt(tokens, index) == ETokenType.DOT || typeAt(tokens, index) == ETokenType.SCOPE)
					&& typeAt(tokens, index + 1) == ETokenType.IDENTIFIER) {
				index += 2;
			}
		} else {
			return -1;
		}
		if (typeAt(tokens, index) == ETokenType.LT) {
			int closing = TokenStreamUtils.findMatchingClosingToken(tokens, index + 1, ETokenType.LT, ETokenType.GT);
			if (closing == -1) {
				return -1;
			}
			index = closing + 1;
		}
		while (TYPE_SUFFIXES.contains(typeAt(tokens, index))) {
			if (typeAt(tokens, index) == ETokenType.LBRACK) {
				if (typeAt(tokens, index + 1) != ETokenType.RBRACK) {
					break;
				}
				index++;
			}
			index++;
		}
		return index;
	}

	/** Returns whether a declarator name may be followed by the token at the index. */
	private boolean isDeclaratorEnd(List<IToken> tokens, int index) {
		ETokenType type = typeAt(tokens, index);
		return type == null || type == ETokenType.EQ || type == ETokenType.SEMICOLON || type == ETokenType.COMMA
				|| type == ETokenType.COLON || type == ETokenType.LBRACK || type == ETokenType.LBRACE
				|| type == ETokenType.LPAREN && allowsConstructorCallInitialization();
	}

	/**
	 * Returns the tokens of the expression starting at the index, up to a comma or semicolon on its nesting level or
	 * the bracket closing it.
	 */
	private static List<IToken> expressionFrom(List<IToken> tokens, int start) {
		int depth = 0;
		int end = Math.min(start, tokens.size());
		while (end < tokens.size()) {
			ETokenType type = tokens.get(end).getType();
			if (depth == 0 && (type == ETokenType.COMMA || type == ETokenType.SEMICOLON)) {
				break;
			}
			if (OPENING.contains(type)) {
				depth++;
			} else if (CLOSING.contains(type)) {
				if (depth == 0) {
					break;
				}
				depth--;
			}
			end++;
		}
		return tokens.subList(Math.min(start, end), end);
	}

	/** Returns the index of the bracket closing the one at the index, or the last index if there is none. */
	private static int closingIndex(List<IToken> tokens, int openingIndex) {
		ETokenType opening = tokens.get(openingIndex).getType();
		ETokenType closing = opening == ETokenType.LPAREN ? ETokenType.RPAREN
				: opening == ETokenType.LBRACK ? ETokenType.RBRACK : ETokenType.RBRACE;
		int index = TokenStreamUtils.findMatchingClosingToken(tokens, openingIndex + 1, opening, closing);
		if (index == -1) {
			return tokens.size() - 1;
		}
		return index;
	}

	/** Returns the type of the token at the index, or <code>null</code> if the index is out of range. */
	private static ETokenType typeAt(List<IToken> tokens, int index) {
		if (index < 0 || index >= tokens.size()) {
			return null;
		}
		return tokens.get(index).getType();
	}

	/**
	 * Creates the write of the given value (<code>null</code> for a declaration without initializer) to the
	 * variable.
	 */
	private VariableWrite createWrite(String variable, List<IToken> value, boolean throughPointer) {
		if (value == null) {
			return new VariableWrite(variable, EVariableWriteType.EMPTY, null, null, false, throughPointer);
		}
		List<IToken> expression = value;
		while (expression.size() >= 2 && expression.get(0).getType() == ETokenType.LPAREN
				&& closingIndex(expression, 0) == expression.size() - 1) {
			expression = expression.subList(1, expression.size() - 1);
		}
		String text = TokenStreamTextUtils.concatTokenTexts(expression);
		boolean defaultValue = DEFAULT_VALUE_TEXTS.contains(text);
		if (expression.isEmpty()) {
			return new VariableWrite(variable, EVariableWriteType.OTHER, text, null, false, throughPointer);
		}
		if (isNullValue(expression)) {
			return new VariableWrite(variable, EVariableWriteType.NULL, text, null, true, throughPointer);
		}
		IToken first = expression.get(0);
		if (expression.size() == 1 && first.getType() == ETokenType.IDENTIFIER && isKnownVariableName(text)) {
			return new VariableWrite(variable, EVariableWriteType.VARIABLE, text, text, false, throughPointer);
		}
		boolean literal = expression.size() == 1 && isLiteral(first)
				|| expression.size() == 2 && first.getType() == ETokenType.MINUS && isLiteral(expression.get(1));
		boolean newObject = first.getType() == ETokenType.NEW && !TokenStreamUtils.containsAny(expression,
				ETokenType.QUESTION, ETokenType.COLON);
		if (literal || newObject || first.getType() == ETokenType.LBRACE) {
			return new VariableWrite(variable, EVariableWriteType.VALUE, text, null, defaultValue, throughPointer);
		}
		return new VariableWrite(variable, EVariableWriteType.OTHER, text, null, defaultValue, throughPointer);
	}

	/** Returns whether the token is a literal (other than null). */
	private static boolean isLiteral(IToken token) {
		ETokenType type = token.getType();
		return type.isLiteral() && type != ETokenType.NULL_LITERAL || type == ETokenType.TRUE
				|| type == ETokenType.FALSE;
	}

	@Override
	public VariableReadWriteInfo parseParameterList(List<IToken> parameterTokens, ShallowEntity methodEntity) {
		VariableReadWriteInfo info = new VariableReadWriteInfo();
		for (List<IToken> parameter : splitTopLevel(parameterTokens)) {
			String name = extractParameterName(parameter);
			if (name != null) {
				info.getDefinitions().add(new VariableWrite(name, EVariableWriteType.OTHER, null, null, false, false));
				addToScope(name);
			}
		}
		return info;
	}

	/** Returns the name of the parameter with the given tokens, or <code>null</code> if it has none. */
	private static String extractParameterName(List<IToken> parameter) {
		int end = TokenStreamUtils.findFirstTopLevel(parameter, ETokenType.EQ,
				TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES, TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
		if (end != -1) {
			parameter = parameter.subList(0, end);
		}
		int functionPointer = TokenStreamUtils.firstTokenOfTypeSequence(parameter, 0, ETokenType.LPAREN,
				ETokenType.MULT, ETokenType.IDENTIFIER);
		if (functionPointer != -1) {
			return parameter.get(functionPointer + 2).getText();
		}
		int index = parameter.size() - 1;
		while (index > 0 && (parameter.get(index).getType() == ETokenType.RBRACK
				|| parameter.get(index).getType() == ETokenType.LBRACK
				|| parameter.get(index).getType().isLiteral())) {
			index--;
		}
		if (index < 0 || parameter.get(index).getType() != ETokenType.IDENTIFIER) {
			return null;
		}
		return parameter.get(index).getText();
	}

	/** Splits the tokens at the commas outside of brackets (including angle brackets). */
	private static List<List<IToken>> splitTopLevel(List<IToken> tokens) {
		List<List<IToken>> parts = new ArrayList<>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (OPENING.contains(type) || type == ETokenType.LT) {
				depth++;
			} else if (CLOSING.contains(type) || type == ETokenType.GT) {
				depth--;
			} else if (type == ETokenType.COMMA && depth == 0) {
				parts.add(tokens.subList(start, i));
				start = i + 1;
			}
		}
		if (start < tokens.size()) {
			parts.add(tokens.subList(start, tokens.size()));
		}
		return parts;
	}

	@Override
	public boolean isKnownVariableName(String name) {
		if (fileScope.contains(name)) {
			return true;
		}
		for (Set<String> scope : scopes) {
			if (scope.contains(name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void addToScope(String name) {
		scopes.peek().add(name);
	}

	@Override
	public void addToFileScope(String name) {
		fileScope.add(name);
	}

	@Override
	public void openNewScope() {
		scopes.push(new HashSet<>());
	}

	@Override
	public void closeCurrentScope() {
		// the outermost scope stays open
		if (scopes.size() > 1) {
			scopes.pop();
		}
	}
}
