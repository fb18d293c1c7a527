package eu.galriro.check.framework.shallowparser.languages.php;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserRunBase;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Shallow parser for PHP. Only the code within the PHP tags is parsed: the inline HTML outside of
 * them and the opening tags ("&lt;?php", "&lt;?=", "&lt;?") are dropped with the comments; a closing
 * tag ("?&gt;") ends a statement like a semicolon (a file without any opening tag is parsed as code
 * throughout). The parser recognises:
 * <ul>
 * <li>modules: "namespace", named by the namespace name (e.g. "Foo\Bar", the empty string for the
 * global namespace block), holding its braced body or, for "namespace Name;", the entities up to the
 * next namespace;</li>
 * <li>meta entities: "use" (imports and trait uses up to their semicolon or block), "require",
 * "require_once", "include" and "include_once" (up to their semicolon), "declare" (without block)
 * and "attribute" (#[...], named by the attribute name);</li>
 * <li>types: "class", "interface", "trait" and "enum", named by their name, and "anonymous class"
 * within statements;</li>
 * <li>methods: "method" (in types, "method declaration" without body), "function" (elsewhere) and
 * "anonymous function" for closures with their body within statements;</li>
 * <li>attributes: "attribute" for properties and class constants (named by the first declared name,
 * with the "$" of properties) and "enum literal" for enum cases;</li>
 * <li>statements: "if", "elseif", "else if", "else" (consecutive siblings, each but the last
 * continued), "while", "do", "for", "foreach", "switch" with "case" and "default" labels as
 * children, "declare" with block, "try", "catch" and "finally" (continued like the ifs), "anonymous
 * block", "label", "empty statement", "local variable" for assignments to a plain variable, "static"
 * and "global" variables and constants outside of types (named by the variable or constant), and
 * "simple statement" for all others (named by their first token).</li>
 * </ul>
 * Control statements in the alternative syntax ("if (...): ... endif;") hold the statements up to
 * their next branch or end keyword; the end keyword and its semicolon belong to the last branch.
 * Entities include their terminating semicolon.
 */
public class PhpShallowParser extends ShallowParserBase {

	/** The modifiers that may precede a type keyword. */
	private static final Set<ETokenType> TYPE_MODIFIERS = EnumSet.of(ETokenType.ABSTRACT, ETokenType.FINAL,
			ETokenType.READONLY);

	/** The modifiers that may precede a member of a type. */
	private static final Set<ETokenType> MEMBER_MODIFIERS = EnumSet.of(ETokenType.PUBLIC, ETokenType.PROTECTED,
			ETokenType.PRIVATE, ETokenType.STATIC, ETokenType.ABSTRACT, ETokenType.FINAL, ETokenType.READONLY,
			ETokenType.VAR);

	/** The control statement keywords that are followed by a parenthesised header and a body. */
	private static final Set<ETokenType> HEADER_STATEMENT_KEYWORDS = EnumSet.of(ETokenType.IF, ETokenType.ELSEIF,
			ETokenType.WHILE, ETokenType.FOR, ETokenType.FOREACH, ETokenType.SWITCH, ETokenType.DECLARE,
			ETokenType.CATCH);

	/** The words (lower case) of the statements including a file, which are meta entities. */
	private static final Set<String> REQUIRE_WORDS = Set.of("require", "require_once", "include", "include_once");

	/** The token types that end a case or default label (outside of parentheses and brackets). */
	private static final Set<ETokenType> CASE_LABEL_ENDS = EnumSet.of(ETokenType.COLON, ETokenType.SEMICOLON,
			ETokenType.LBRACE, ETokenType.RBRACE);

	/** The token types that may form the return type of a closure. */
	private static final Set<ETokenType> RETURN_TYPE_TOKENS = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.QUESTION,
			ETokenType.BACKSLASH, ETokenType.OR, ETokenType.STATIC, ETokenType.NULL_LITERAL);

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseEntities(List<IToken> tokens) {
		return new Run(withoutInlineHtml(tokens)).parseFile();
	}

	/**
	 * Returns the tokens without the opening tags and the inline HTML outside of the PHP tags (kept
	 * are the closing tags). Tokens of a file without opening tag are returned unchanged.
	 */
	private static List<IToken> withoutInlineHtml(List<IToken> tokens) {
		boolean hasOpeningTag = false;
		for (int i = 0; i < tokens.size() && !hasOpeningTag; i++) {
			hasOpeningTag = openingTagLength(tokens, i) > 0;
		}
		if (!hasOpeningTag) {
			return tokens;
		}
		List<IToken> code = new ArrayList<>();
		boolean inCode = false;
		int i = 0;
		while (i < tokens.size()) {
			if (!inCode) {
				int tagLength = openingTagLength(tokens, i);
				inCode = tagLength > 0;
				i += Math.max(1, tagLength);
			} else if (isClosingTag(tokens, i)) {
				code.add(tokens.get(i));
				code.add(tokens.get(i + 1));
				inCode = false;
				i += 2;
			} else {
				code.add(tokens.get(i));
				i++;
			}
		}
		return code;
	}

	/** Returns whether the two tokens at the index are adjacent and of the given types. */
	private static boolean isAdjacentPair(List<IToken> tokens, int index, ETokenType first, ETokenType second) {
		return index + 1 < tokens.size() && tokens.get(index).getType() == first
				&& tokens.get(index + 1).getType() == second
				&& tokens.get(index + 1).getOffset() == tokens.get(index).getEndOffset() + 1;
	}

	/** Returns the number of tokens of the opening tag at the index, or 0 if there is none. */
	private static int openingTagLength(List<IToken> tokens, int index) {
		if (!isAdjacentPair(tokens, index, ETokenType.LT, ETokenType.QUESTION)) {
			return 0;
		}
		if (isAdjacentPair(tokens, index + 1, ETokenType.QUESTION, ETokenType.EQ)
				|| isAdjacentPair(tokens, index + 1, ETokenType.QUESTION, ETokenType.IDENTIFIER)
						&& tokens.get(index + 2).getText().equalsIgnoreCase("php")) {
			return 3;
		}
		return 2;
	}

	/** Returns whether a closing tag ("?&gt;") starts at the index. */
	private static boolean isClosingTag(List<IToken> tokens, int index) {
		return isAdjacentPair(tokens, index, ETokenType.QUESTION, ETokenType.GT);
	}

	/** The contexts in which entities are recognised. */
	private enum EContext {

		/** Code: the file, a namespace, a function body or a block. */
		CODE,

		/** The body of a type. */
		TYPE
	}

	/** One parse of a token list. */
	private static final class Run extends ShallowParserRunBase {

		/** Constructor. */
		private Run(List<IToken> tokens) {
			super(tokens);
		}

		/** Parses all tokens; a stray closing brace becomes an incomplete statement. */
		private List<ShallowEntity> parseFile() {
			return parseSequences(position -> parseStatements(null, position, EContext.CODE, Set.of()),
					position -> createStrayStatement("}", position, position + 1));
		}

		/** Returns the lower-case text of the token at the index (the empty string outside of the tokens). */
		private String lowerAt(int index) {
			return textAt(index).toLowerCase(Locale.ROOT);
		}

		/** Returns whether a closing tag starts at the index. */
		private boolean isClosingTagAt(int index) {
			return isClosingTag(tokens, index);
		}

		/**
		 * Parses entities until a closing brace (not consumed), one of the given words (lower case)
		 * ending a statement sequence (not consumed, see {@link #endsSequence(int, Set)}) or the end,
		 * and returns the position reached. Closing tags between statements are skipped.
		 */
		private int parseStatements(@Nullable ShallowEntity parent, int start, EContext context,
				Set<String> endWords) {
			int position = start;
			while (position < tokens.size() && typeAt(position) != ETokenType.RBRACE
					&& !endsSequence(position, endWords)) {
				if (isClosingTagAt(position)) {
					position += 2;
				} else {
					position = Math.max(parseEntity(parent, position, context), position + 1);
				}
			}
			return position;
		}

		/**
		 * Returns whether the token at the position is one of the given end words: a branch of the
		 * alternative syntax ("else:", "elseif (...):"), an end keyword ("endif") or the keyword of
		 * the next namespace.
		 */
		private boolean endsSequence(int position, Set<String> endWords) {
			String word = lowerAt(position);
			if (!endWords.contains(word)) {
				return false;
			}
			return switch (word) {
			case "else" -> typeAt(position + 1) == ETokenType.COLON;
			case "elseif" -> typeAt(position + 1) == ETokenType.LPAREN
					&& typeAt(findClosing(position + 1) + 1) == ETokenType.COLON;
			case "namespace" -> typeAt(position + 1) != ETokenType.BACKSLASH;
			default -> true;
			};
		}

		/** Parses the entity at the position in the given context and returns the position after it. */
		private int parseEntity(@Nullable ShallowEntity parent, int position, EContext context) {
			if (typeAt(position) == ETokenType.HASH && typeAt(position + 1) == ETokenType.LBRACK) {
				int end = Math.min(findClosing(position + 1) + 1, tokens.size());
				ShallowEntity attribute = create(parent, EShallowEntityType.META, "attribute",
						concatenateNames(position + 2, end), position);
				return endEntity(attribute, end, end <= tokens.size() && typeAt(end - 1) == ETokenType.RBRACK);
			}
			if (context == EContext.TYPE) {
				return parseMember(parent, position);
			}
			return parseStatement(parent, position);
		}

		/**
		 * Returns the index of the semicolon or closing tag ending the statement starting at the
		 * position (nesting respected), or the index of an unmatched closing bracket or the end.
		 */
		private int findStatementEnd(int position) {
			return findUnnested(position, i -> typeAt(i) == ETokenType.SEMICOLON || isClosingTagAt(i));
		}

		/**
		 * Returns the position after a declaration starting at the position: after its semicolon or,
		 * if a block opens at its top level (e.g. of a trait use or property hooks), after that
		 * block; before an unmatched closing bracket or a closing tag; or the end.
		 */
		private int findDeclarationEnd(int position) {
			int end = findUnnested(position, i -> typeAt(i) == ETokenType.LBRACE && typeAt(i - 1) != ETokenType.BACKSLASH
					|| typeAt(i) == ETokenType.SEMICOLON || isClosingTagAt(i));
			if (typeAt(end) == ETokenType.LBRACE) {
				return Math.min(findClosing(end) + 1, tokens.size());
			}
			return typeAt(end) == ETokenType.SEMICOLON ? end + 1 : end;
		}

		/** Ends the entity at the given end and marks it completed if it ends with a semicolon or block. */
		private int endDeclaration(ShallowEntity entity, int end) {
			ETokenType last = typeAt(end - 1);
			return endEntity(entity, end, end > entity.getStartTokenIndex()
					&& (last == ETokenType.SEMICOLON || last == ETokenType.RBRACE || isClosingTagAt(end)));
		}

		/** Returns the concatenated texts of the identifiers and backslashes in the range. */
		private String concatenateNames(int start, int end) {
			StringBuilder name = new StringBuilder();
			for (int i = start; i < end && i < tokens.size(); i++) {
				if (typeAt(i) == ETokenType.IDENTIFIER || typeAt(i) == ETokenType.BACKSLASH) {
					name.append(textAt(i));
				} else if (name.length() > 0) {
					break;
				}
			}
			return name.toString();
		}

		/** Creates a meta entity from the position up to and including the end of its statement. */
		private int parseMeta(@Nullable ShallowEntity parent, int position, String subtype) {
			ShallowEntity meta = create(parent, EShallowEntityType.META, subtype, null, position);
			int end = findStatementEnd(position);
			if (isClosingTagAt(end)) {
				return endEntity(meta, end, true);
			}
			return endAfterSemicolon(meta, end);
		}

		// ---------------------------------------------------------------- statements

		/** Parses a statement (or declaration) at the position and returns the position after it. */
		private int parseStatement(@Nullable ShallowEntity parent, int position) {
			ETokenType type = typeAt(position);
			if (type == null) {
				return position;
			}
			switch (type) {
			case SEMICOLON:
				ShallowEntity empty = create(parent, EShallowEntityType.STATEMENT, "empty statement", null, position);
				return endEntity(empty, position + 1, true);
			case LBRACE:
				ShallowEntity block = create(parent, EShallowEntityType.STATEMENT, "anonymous block", null, position);
				return parseBraceBody(block, position, EContext.CODE);
			case ELSE:
				if (typeAt(position + 1) == ETokenType.IF) {
					return parseControlStatement(parent, position, "else if", position + 2);
				}
				return parseControlStatement(parent, position, "else", position + 1);
			case DO:
				return parseDo(parent, position);
			case TRY, FINALLY:
				return parseControlStatement(parent, position, lowerAt(position), position + 1);
			case CASE:
				return parseCaseLabel(parent, position, "case");
			case DEFAULT:
				if (typeAt(position + 1) == ETokenType.COLON || typeAt(position + 1) == ETokenType.SEMICOLON) {
					return parseCaseLabel(parent, position, "default");
				}
				break;
			case NAMESPACE:
				if (typeAt(position + 1) != ETokenType.BACKSLASH) {
					return parseNamespace(parent, position);
				}
				break;
			case USE:
				return parseMeta(parent, position, "use");
			case FUNCTION:
				int nameIndex = typeAt(position + 1) == ETokenType.AND ? position + 2 : position + 1;
				if (typeAt(nameIndex) != ETokenType.LPAREN && typeAt(nameIndex + 1) == ETokenType.LPAREN) {
					return parseFunction(parent, position, position, "function");
				}
				break;
			default:
				break;
			}
			if (HEADER_STATEMENT_KEYWORDS.contains(type)) {
				if (type == ETokenType.DECLARE && typeAt(findClosing(position + 1) + 1) == ETokenType.SEMICOLON) {
					return parseMeta(parent, position, "declare");
				}
				return parseControlStatement(parent, position, lowerAt(position), position + 1);
			}
			if (REQUIRE_WORDS.contains(lowerAt(position))) {
				return parseMeta(parent, position, lowerAt(position));
			}
			int typeKeyword = findTypeKeyword(position);
			if (typeKeyword != -1) {
				return parseType(parent, position, typeKeyword);
			}
			if (type == ETokenType.IDENTIFIER && !textAt(position).startsWith("$")
					&& typeAt(position + 1) == ETokenType.COLON) {
				ShallowEntity label = create(parent, EShallowEntityType.STATEMENT, "label", textAt(position),
						position);
				return endEntity(label, position + 2, true);
			}
			return parseSimpleStatement(parent, position);
		}

		/**
		 * Parses a control statement: keyword(s), an optional parenthesised header starting at the
		 * given index, and a body (block, single statement or the statements of the alternative
		 * syntax after a colon).
		 */
		private int parseControlStatement(@Nullable ShallowEntity parent, int position, String subtype,
				int headerStart) {
			ShallowEntity statement = create(parent, EShallowEntityType.STATEMENT, subtype, null, position);
			int bodyStart = headerStart;
			if (typeAt(headerStart) == ETokenType.LPAREN) {
				bodyStart = findClosing(headerStart) + 1;
			}
			if (bodyStart >= tokens.size()) {
				return endEntity(statement, tokens.size(), false);
			}
			int end;
			if (typeAt(bodyStart) == ETokenType.COLON) {
				end = parseAlternativeBody(statement, bodyStart + 1);
			} else {
				end = parseBody(statement, bodyStart);
			}
			ETokenType next = typeAt(end);
			boolean ifBranch = subtype.equals("if") || subtype.equals("elseif") || subtype.equals("else if");
			boolean tryBranch = subtype.equals("try") || subtype.equals("catch");
			if (ifBranch && (next == ETokenType.ELSE || next == ETokenType.ELSEIF)
					|| tryBranch && (next == ETokenType.CATCH || next == ETokenType.FINALLY)) {
				markContinued(statement);
			}
			return end;
		}

		/**
		 * Parses the body of a control statement at the position into the statement (a block's
		 * statements directly as children) and ends the statement. Returns the position after it.
		 */
		private int parseBody(ShallowEntity statement, int position) {
			if (typeAt(position) == ETokenType.LBRACE) {
				return parseBraceBody(statement, position, EContext.CODE);
			}
			if (typeAt(position) == ETokenType.SEMICOLON) {
				return endEntity(statement, position + 1, true);
			}
			int end = parseStatement(statement, position);
			return endEntity(statement, end, true);
		}

		/**
		 * Parses the statements of a control statement in the alternative syntax from the position up
		 * to its next branch (not consumed) or its end keyword (consumed with its semicolon) and ends
		 * the statement. Returns the position after it.
		 */
		private int parseAlternativeBody(ShallowEntity statement, int position) {
			Set<String> endWords = switch (statement.getSubtype()) {
			case "if", "elseif", "else if" -> Set.of("elseif", "else", "endif");
			case "else" -> Set.of("endif");
			case "switch" -> Set.of("endswitch");
			case "declare" -> Set.of("enddeclare");
			default -> Set.of("end" + statement.getSubtype());
			};
			int next = parseStatements(statement, position, EContext.CODE, endWords);
			String word = lowerAt(next);
			if (!endWords.contains(word) || next >= tokens.size()) {
				return endEntity(statement, next, false);
			}
			if (!word.startsWith("end")) {
				return endEntity(statement, next, true);
			}
			int end = next + 1;
			if (typeAt(end) == ETokenType.SEMICOLON) {
				end++;
			}
			return endEntity(statement, end, true);
		}

		/**
		 * Parses the content of braces whose opening brace is at the given index into the entity and
		 * ends it after the closing brace. Returns the position after the closing brace.
		 */
		private int parseBraceBody(ShallowEntity entity, int openIndex, EContext context) {
			return endAfterClosing(entity, parseStatements(entity, openIndex + 1, context, Set.of()));
		}

		/** Parses a do-while loop, including the trailing "while (...);". */
		private int parseDo(@Nullable ShallowEntity parent, int position) {
			ShallowEntity statement = create(parent, EShallowEntityType.STATEMENT, "do", null, position);
			int end = parseBody(statement, position + 1);
			if (typeAt(end) == ETokenType.WHILE && typeAt(end + 1) == ETokenType.LPAREN) {
				end = findClosing(end + 1) + 1;
				if (typeAt(end) == ETokenType.SEMICOLON) {
					end++;
				}
				return endEntity(statement, Math.min(end, tokens.size()), end <= tokens.size());
			}
			return end;
		}

		/** Parses a case or default label up to and including its colon (or semicolon). */
		private int parseCaseLabel(@Nullable ShallowEntity parent, int position, String subtype) {
			int i = findOutsideParentheses(position + 1, CASE_LABEL_ENDS);
			ShallowEntity label = create(parent, EShallowEntityType.STATEMENT, subtype, null, position);
			boolean completed = typeAt(i) == ETokenType.COLON || typeAt(i) == ETokenType.SEMICOLON;
			return endEntity(label, completed ? i + 1 : i, completed);
		}

		/** Parses a namespace with its braced body or, without braces, up to the next namespace. */
		private int parseNamespace(@Nullable ShallowEntity parent, int position) {
			int i = position + 1;
			while (i < tokens.size() && typeAt(i) != ETokenType.LBRACE && typeAt(i) != ETokenType.SEMICOLON
					&& !isClosingTagAt(i)) {
				i++;
			}
			ShallowEntity module = create(parent, EShallowEntityType.MODULE, "namespace",
					concatenateNames(position + 1, i), position);
			if (typeAt(i) == ETokenType.LBRACE) {
				return parseBraceBody(module, i, EContext.CODE);
			}
			int end = parseStatements(module, Math.min(i + 1, tokens.size()), EContext.CODE, Set.of("namespace"));
			return endEntity(module, end, typeAt(i) == ETokenType.SEMICOLON);
		}

		/**
		 * Returns the index of the type keyword of a type declaration starting at the position (after
		 * modifiers), or -1 if none starts there.
		 */
		private int findTypeKeyword(int position) {
			int i = position;
			while (TYPE_MODIFIERS.contains(typeAt(i))) {
				i++;
			}
			ETokenType type = typeAt(i);
			boolean keyword = type == ETokenType.CLASS || type == ETokenType.INTERFACE || type == ETokenType.ENUM
					|| type == ETokenType.IDENTIFIER && lowerAt(i).equals("trait");
			if (keyword && typeAt(i + 1) == ETokenType.IDENTIFIER) {
				return i;
			}
			return -1;
		}

		/** Parses a type whose keyword is at the given index, with its body. */
		private int parseType(@Nullable ShallowEntity parent, int position, int keywordIndex) {
			ShallowEntity type = create(parent, EShallowEntityType.TYPE, lowerAt(keywordIndex),
					textAt(keywordIndex + 1), position);
			int brace = keywordIndex + 1;
			while (brace < tokens.size() && typeAt(brace) != ETokenType.LBRACE && typeAt(brace) != ETokenType.SEMICOLON
					&& typeAt(brace) != ETokenType.RBRACE) {
				brace++;
			}
			if (typeAt(brace) != ETokenType.LBRACE) {
				return endEntity(type, brace, false);
			}
			return parseBraceBody(type, brace, EContext.TYPE);
		}

		/**
		 * Parses a function or method whose "function" keyword is at the given index: with its body,
		 * or up to its semicolon (abstract and interface methods, as "method declaration").
		 */
		private int parseFunction(@Nullable ShallowEntity parent, int position, int keywordIndex, String subtype) {
			int nameIndex = typeAt(keywordIndex + 1) == ETokenType.AND ? keywordIndex + 2 : keywordIndex + 1;
			int i = Math.min(findClosing(nameIndex + 1) + 1, tokens.size());
			int depth = 0;
			while (i < tokens.size() && (depth > 0 || typeAt(i) != ETokenType.LBRACE && typeAt(i) != ETokenType.SEMICOLON
					&& typeAt(i) != ETokenType.RBRACE)) {
				if (typeAt(i) == ETokenType.LPAREN) {
					depth++;
				} else if (typeAt(i) == ETokenType.RPAREN) {
					depth--;
				}
				i++;
			}
			boolean hasBody = typeAt(i) == ETokenType.LBRACE;
			String fullSubtype = subtype;
			if (!hasBody && subtype.equals("method")) {
				fullSubtype = "method declaration";
			}
			ShallowEntity method = create(parent, EShallowEntityType.METHOD, fullSubtype, textAt(nameIndex), position);
			if (hasBody) {
				return parseBraceBody(method, i, EContext.CODE);
			}
			return endAfterSemicolon(method, i);
		}

		/** Parses a member of a type (method, property, constant, enum case, trait use or attribute). */
		private int parseMember(@Nullable ShallowEntity parent, int position) {
			ETokenType first = typeAt(position);
			if (first == ETokenType.SEMICOLON) {
				ShallowEntity empty = create(parent, EShallowEntityType.STATEMENT, "empty statement", null, position);
				return endEntity(empty, position + 1, true);
			}
			if (first == ETokenType.USE) {
				ShallowEntity use = create(parent, EShallowEntityType.META, "use", null, position);
				return endDeclaration(use, findDeclarationEnd(position));
			}
			if (first == ETokenType.CASE) {
				ShallowEntity literal = create(parent, EShallowEntityType.ATTRIBUTE, "enum literal",
						textAt(position + 1), position);
				return endDeclaration(literal, findDeclarationEnd(position));
			}
			int i = position;
			while (MEMBER_MODIFIERS.contains(typeAt(i))) {
				i++;
			}
			if (typeAt(i) == ETokenType.FUNCTION) {
				return parseFunction(parent, position, i, "method");
			}
			int end = findDeclarationEnd(position);
			ShallowEntity attribute = create(parent, EShallowEntityType.ATTRIBUTE, "attribute",
					declaredName(i, end), position);
			return endDeclaration(attribute, end);
		}

		/**
		 * Returns the name declared by a property or constant declaration from the index to the end:
		 * the first variable, else the identifier before the first "=", else the text at the index.
		 */
		private String declaredName(int start, int end) {
			for (int i = start; i < end; i++) {
				if (typeAt(i) == ETokenType.IDENTIFIER && textAt(i).startsWith("$")) {
					return textAt(i);
				}
				if (typeAt(i) == ETokenType.EQ && i > start) {
					return textAt(i - 1);
				}
			}
			return textAt(start);
		}

		/**
		 * Parses a simple statement up to and including its semicolon, creating nested entities for
		 * closures and anonymous classes with bodies. Assignments to a plain variable, "static" and
		 * "global" variables and constants are local variables.
		 */
		private int parseSimpleStatement(@Nullable ShallowEntity parent, int position) {
			String subtype = "simple statement";
			String name = textAt(position);
			ETokenType type = typeAt(position);
			ETokenType next = typeAt(position + 1);
			if (type == ETokenType.IDENTIFIER && name.startsWith("$") && next == ETokenType.EQ) {
				subtype = "local variable";
			} else if ((type == ETokenType.STATIC || type == ETokenType.GLOBAL) && next == ETokenType.IDENTIFIER
					&& textAt(position + 1).startsWith("$")) {
				subtype = "local variable";
				name = textAt(position + 1);
			} else if (type == ETokenType.CONST) {
				subtype = "local variable";
				name = declaredName(position + 1, findStatementEnd(position));
			}
			ShallowEntity statement = create(parent, EShallowEntityType.STATEMENT, subtype, name, position);
			return scanToStatementEnd(statement, position);
		}

		/**
		 * Scans from the position to the semicolon (or closing tag) ending the entity's statement,
		 * parsing embedded closures and anonymous classes as its children, and ends the entity.
		 * Returns the position after the entity (before a closing tag).
		 */
		private int scanToStatementEnd(ShallowEntity statement, int position) {
			int depth = 0;
			int i = position;
			while (i < tokens.size()) {
				ETokenType type = typeAt(i);
				if (type == ETokenType.LBRACE) {
					int next = parseEmbeddedEntity(statement, i);
					if (next != -1) {
						i = next;
						continue;
					}
					depth++;
				} else if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
					depth++;
				} else if (CLOSING_BRACKETS.contains(type)) {
					if (depth == 0) {
						// missing semicolon before the end of the enclosing block
						return endEntity(statement, i, false);
					}
					depth--;
				} else if (depth == 0 && type == ETokenType.SEMICOLON) {
					return endEntity(statement, i + 1, true);
				} else if (depth == 0 && isClosingTagAt(i)) {
					return endEntity(statement, i, true);
				}
				i++;
			}
			return endEntity(statement, tokens.size(), false);
		}

		/**
		 * Parses the closure or anonymous class whose body opens at the given brace inside a
		 * statement as child of the statement. Returns the position after it or -1 if the brace opens
		 * no such entity.
		 */
		private int parseEmbeddedEntity(ShallowEntity statement, int braceIndex) {
			int start = closureStart(braceIndex);
			EShallowEntityType type = EShallowEntityType.METHOD;
			String subtype = "anonymous function";
			if (start == -1) {
				start = anonymousClassStart(braceIndex, statement.getStartTokenIndex());
				type = EShallowEntityType.TYPE;
				subtype = "anonymous class";
			}
			if (start == -1) {
				return -1;
			}
			ShallowEntity entity = createEntity(statement, type, subtype, null, tokens,
					Math.max(start, minimumChildStart(statement)));
			return parseBraceBody(entity, braceIndex, type == EShallowEntityType.TYPE ? EContext.TYPE : EContext.CODE);
		}

		/**
		 * Returns the start of the closure ("[static] function [&amp;](...) [use (...)] [: type]")
		 * whose body opens at the brace, or -1.
		 */
		private int closureStart(int braceIndex) {
			int close = braceIndex - 1;
			int typeStart = close;
			while (RETURN_TYPE_TOKENS.contains(typeAt(typeStart))) {
				typeStart--;
			}
			if (typeStart < close && typeAt(typeStart) == ETokenType.COLON) {
				close = typeStart - 1;
			}
			if (typeAt(close) != ETokenType.RPAREN) {
				return -1;
			}
			int open = findOpening(close);
			if (typeAt(open - 1) == ETokenType.USE && typeAt(open - 2) == ETokenType.RPAREN) {
				open = findOpening(open - 2);
			}
			int start = open - 1;
			if (typeAt(start) == ETokenType.AND) {
				start--;
			}
			if (open < 0 || typeAt(start) != ETokenType.FUNCTION) {
				return -1;
			}
			if (typeAt(start - 1) == ETokenType.STATIC) {
				start--;
			}
			return start;
		}

		/**
		 * Returns the index of the "new" of the anonymous class ("new class(...) extends ... {") whose
		 * body opens at the brace, searching back to the given start of the statement, or -1.
		 */
		private int anonymousClassStart(int braceIndex, int statementStart) {
			int i = braceIndex - 1;
			while (i > statementStart) {
				ETokenType type = typeAt(i);
				if (type == ETokenType.RPAREN) {
					i = findOpening(i) - 1;
				} else if (type == ETokenType.CLASS) {
					return typeAt(i - 1) == ETokenType.NEW ? i - 1 : -1;
				} else if (type == ETokenType.IDENTIFIER || type == ETokenType.BACKSLASH || type == ETokenType.COMMA
						|| type == ETokenType.EXTENDS || type == ETokenType.IMPLEMENTS
						|| type == ETokenType.READONLY) {
					i--;
				} else {
					return -1;
				}
			}
			return -1;
		}
	}
}
