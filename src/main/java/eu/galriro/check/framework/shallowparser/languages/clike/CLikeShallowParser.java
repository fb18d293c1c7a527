package eu.galriro.check.framework.shallowparser.languages.clike;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserRunBase;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Shallow parser for the languages with braces for blocks and semicolons ending statements: C,
 * C++ (and its dialects), Java, C# and JavaScript/TypeScript. It recognises modules
 * (namespaces), types, methods, attributes, meta entities (imports, annotations, preprocessor
 * directives) and statements with their nesting, including block lambdas, local functions and
 * anonymous classes within statements. Sub types are the lower-case keywords of control
 * statements ("if", "else if", "for", "while", ...), type keywords ("class", "interface",
 * "enum", ...), "method", "function", "constructor", "destructor", "lambda", "local variable",
 * "simple statement" and the like; C++ access sections ("public:") have their access keyword as
 * subtype.
 * <p>
 * Objective-C and Objective-C++ are parsed as C++ with the Objective-C additions: "@interface",
 * "@implementation" and "@protocol" containers (types up to "@end"), methods ("- (void)set:(id)x"
 * with the selector as name, "method" with body, "method declaration" without), properties
 * (attributes with subtype "property"), block literals ("block expression" methods) and the
 * statements "@try"/"@catch"/"@finally" (subtypes "try", "catch", "finally"), "@synchronized" and
 * "@autoreleasepool".
 * <p>
 * Kotlin, Swift, Go, Groovy, Xtend and Gosu are parsed with the same rules, extended by statements
 * that end at a line end outside of brackets (a line ending with an operator, a comma or an open
 * bracket, or followed by a line starting with ".", "?.", "?:", "&&", "||" or "else", continues the
 * statement). Their declarations are recognised by keyword: types ("class", "interface", "enum",
 * "struct", "object", "protocol", "extension", "trait", ...), functions ("fun", "func", "def",
 * "function"; "function" at top level or in a block, "method" in a type, with " declaration"
 * without body), constructors ("init", "constructor", "new", "construct"), variables ("val",
 * "var", "let", "const": "local variable" statements in blocks, otherwise attributes; Go's "var"
 * and "const" are always attributes "variable" and "constant"), property accessors and the
 * statements "when" (with "case"/"default" labels for its entries), "guard", "repeat", "defer",
 * "select" and headers without parentheses ("if x {") in Swift and Go. Braces within expressions
 * open lambdas in Kotlin, Swift and Groovy, Go's function literals are "anonymous function"s and
 * Kotlin's object expressions "anonymous class"es.
 */
public class CLikeShallowParser extends ShallowParserBase {

	/** The keywords that introduce a type. */
	private static final Set<ETokenType> TYPE_KEYWORDS = EnumSet.of(ETokenType.CLASS, ETokenType.INTERFACE,
			ETokenType.ENUM, ETokenType.STRUCT, ETokenType.UNION, ETokenType.RECORD);

	/** Control statements of the form: keyword, optional parenthesised header, body. */
	private static final Set<ETokenType> HEADER_STATEMENT_KEYWORDS = EnumSet.of(ETokenType.FOR, ETokenType.FOREACH,
			ETokenType.WHILE, ETokenType.SWITCH, ETokenType.SYNCHRONIZED, ETokenType.LOCK, ETokenType.FIXED,
			ETokenType.CATCH, ETokenType.FINALLY, ETokenType.TRY, ETokenType.CHECKED, ETokenType.UNCHECKED,
			ETokenType.UNSAFE, ETokenType.WITH);

	/** The token types that end a case or default label (outside of parentheses and brackets). */
	private static final Set<ETokenType> CASE_LABEL_ENDS = EnumSet.of(ETokenType.COLON, ETokenType.ARROW,
			ETokenType.SEMICOLON, ETokenType.LBRACE, ETokenType.RBRACE);

	/** Token types that may end a JavaScript statement without semicolon at a line end. */
	private static final Set<ETokenType> JS_STATEMENT_END_TYPES = EnumSet.of(ETokenType.IDENTIFIER,
			ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.PLUSPLUS, ETokenType.MINUSMINUS,
			ETokenType.STRING_LITERAL, ETokenType.INTEGER_LITERAL, ETokenType.FLOATING_POINT_LITERAL,
			ETokenType.BOOLEAN_LITERAL, ETokenType.NULL_LITERAL, ETokenType.TEMPLATE_LITERAL, ETokenType.THIS,
			ETokenType.RETURN, ETokenType.BREAK, ETokenType.CONTINUE);

	/** Token types that continue an expression on the next line in JavaScript. */
	private static final Set<ETokenType> JS_CONTINUATION_TYPES = EnumSet.of(ETokenType.DOT, ETokenType.LPAREN,
			ETokenType.LBRACK, ETokenType.QUESTION, ETokenType.COLON, ETokenType.SAFECALL_OPERATOR,
			ETokenType.INSTANCEOF, ETokenType.IN, ETokenType.OF, ETokenType.AS, ETokenType.EQGT, ETokenType.ELSE,
			ETokenType.CATCH, ETokenType.FINALLY, ETokenType.TEMPLATE_LITERAL);

	/** The languages (besides JavaScript) whose statements may end at a line end. */
	private static final Set<ELanguage> LINE_END_LANGUAGES = EnumSet.of(ELanguage.KOTLIN, ELanguage.SWIFT,
			ELanguage.GO, ELanguage.GROOVY, ELanguage.XTEND, ELanguage.GOSU);

	/** Token types after which a line end continues the statement in the languages with line-end statements. */
	private static final Set<ETokenType> CONTINUING_LINE_ENDS = EnumSet.of(ETokenType.DOT,
			ETokenType.SAFECALL_OPERATOR, ETokenType.COMMA, ETokenType.EQ, ETokenType.PLUSEQ, ETokenType.MINUSEQ,
			ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.ANDEQ, ETokenType.OREQ,
			ETokenType.XOREQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ, ETokenType.URSHIFTEQ, ETokenType.COLON_EQ,
			ETokenType.PLUS, ETokenType.MINUS, ETokenType.MULT, ETokenType.DIV, ETokenType.MOD, ETokenType.ANDAND,
			ETokenType.OROR, ETokenType.AND, ETokenType.OR, ETokenType.XOR, ETokenType.LSHIFT, ETokenType.EQEQ,
			ETokenType.NOTEQ, ETokenType.EQEQEQ, ETokenType.NOTEQEQ, ETokenType.LTEQ, ETokenType.GTEQ,
			ETokenType.ELVIS, ETokenType.DOUBLE_QUESTION, ETokenType.DOUBLE_DOT, ETokenType.DOUBLE_DOT_LT,
			ETokenType.COLON, ETokenType.ARROW, ETokenType.LEFT_ARROW, ETokenType.IN, ETokenType.LPAREN,
			ETokenType.LBRACK, ETokenType.LBRACE, ETokenType.POWER, ETokenType.EQGT);

	/** Token types that continue the statement of the previous line when they start a line. */
	private static final Set<ETokenType> CONTINUING_LINE_STARTS = EnumSet.of(ETokenType.DOT,
			ETokenType.SAFECALL_OPERATOR, ETokenType.ELVIS, ETokenType.ANDAND, ETokenType.OROR,
			ETokenType.DOUBLE_QUESTION, ETokenType.COLON, ETokenType.QUESTION, ETokenType.ELSE);

	/** Keywords that modify a declaration in the languages with line-end statements. */
	private static final Set<ETokenType> MODIFIER_KEYWORDS = EnumSet.of(ETokenType.PUBLIC, ETokenType.PRIVATE,
			ETokenType.PROTECTED, ETokenType.INTERNAL, ETokenType.STATIC, ETokenType.FINAL, ETokenType.ABSTRACT,
			ETokenType.OVERRIDE, ETokenType.SEALED, ETokenType.INLINE, ETokenType.CONST, ETokenType.OPERATOR,
			ETokenType.SYNCHRONIZED, ETokenType.TRANSIENT, ETokenType.VOLATILE, ETokenType.NATIVE,
			ETokenType.STRICTFP, ETokenType.READONLY);

	/** Identifiers that modify a declaration in the languages with line-end statements ("data class"). */
	private static final Set<String> MODIFIER_WORDS = Set.of("data", "open", "inner", "companion", "lateinit",
			"suspend", "tailrec", "infix", "external", "annotation", "value", "expect", "actual", "fileprivate",
			"mutating", "nonmutating", "lazy", "weak", "unowned", "convenience", "required", "dynamic", "indirect",
			"optional", "nonisolated", "dispatch", "crossinline", "noinline", "vararg");

	/** The keywords (as identifiers) of Swift property accessors. */
	private static final Set<String> SWIFT_ACCESSORS = Set.of("get", "set", "willSet", "didSet");

	/** Token types after which a brace within an expression opens no lambda (but a block or a literal). */
	private static final Set<ETokenType> NO_LAMBDA_PREDECESSORS = EnumSet.of(ETokenType.ELSE, ETokenType.TRY,
			ETokenType.DO, ETokenType.FINALLY, ETokenType.WHEN, ETokenType.REPEAT, ETokenType.INTEGER_LITERAL,
			ETokenType.FLOATING_POINT_LITERAL, ETokenType.STRING_LITERAL, ETokenType.BOOLEAN_LITERAL,
			ETokenType.NULL_LITERAL, ETokenType.RBRACE);

	/** Keywords whose parenthesised header before a brace makes the brace a block, not a lambda. */
	private static final Set<ETokenType> HEADER_KEYWORDS = EnumSet.of(ETokenType.IF, ETokenType.WHEN,
			ETokenType.FOR, ETokenType.WHILE, ETokenType.CATCH, ETokenType.SWITCH, ETokenType.SYNCHRONIZED);

	/** The parsed language, C++ for Objective-C and Objective-C++ (whose C++ parts follow its rules). */
	private final ELanguage language;

	/** Whether the parsed language is Objective-C or Objective-C++. */
	private final boolean objectiveC;

	/** Whether statements of the parsed language may end at a line end (besides JavaScript). */
	private final boolean lineEnds;

	/** Constructor. */
	public CLikeShallowParser(ELanguage language) {
		objectiveC = language.isObjectiveCOrObjectiveCpp();
		this.language = objectiveC ? ELanguage.CPP : language;
		lineEnds = LINE_END_LANGUAGES.contains(language);
	}

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseEntities(List<IToken> tokens) {
		return new Run(tokens).parseFile();
	}

	/** The contexts in which entities are recognised. */
	private enum EContext {

		/** File or namespace level. */
		TOP,

		/** Body of a type. */
		TYPE,

		/** Body of a method or block. */
		METHOD
	}

	/** One parse of a token list. */
	private final class Run extends ShallowParserRunBase {

		/** Constructor. */
		private Run(List<IToken> tokens) {
			super(tokens);
		}

		/** Parses all tokens; a stray closing brace at top level becomes an incomplete statement. */
		private List<ShallowEntity> parseFile() {
			// scripts of these languages have statements at top level
			EContext context = language == ELanguage.JAVASCRIPT || language == ELanguage.GROOVY
					|| language == ELanguage.SWIFT || language == ELanguage.GOSU ? EContext.METHOD : EContext.TOP;
			return parseSequences(position -> parseSequence(null, position, context, null),
					position -> createStrayStatement("}", position, position + 1));
		}

		/**
		 * Parses entities until a closing brace (not consumed) or the end and returns the position
		 * reached.
		 */
		private int parseSequence(@Nullable ShallowEntity parent, int start, EContext context,
				@Nullable String typeName) {
			int position = start;
			while (position < tokens.size() && typeAt(position) != ETokenType.RBRACE) {
				if (typeAt(position) == ETokenType.EOL) {
					position++;
					continue;
				}
				int next = parseEntity(parent, position, context, typeName);
				position = Math.max(next, position + 1);
			}
			return position;
		}

		/**
		 * Parses the content of braces whose opening brace is at the given index into the entity
		 * and ends it after the closing brace. Returns the position after the closing brace.
		 */
		private int parseBraceBody(ShallowEntity entity, int openIndex, EContext context, @Nullable String typeName) {
			return endAfterClosing(entity, parseSequence(entity, openIndex + 1, context, typeName));
		}

		/** Parses one entity at the position and returns the position after it. */
		private int parseEntity(@Nullable ShallowEntity parent, int position, EContext context,
				@Nullable String typeName) {
			ETokenType type = typeAt(position);
			if (type == ETokenType.PREPROCESSOR_DIRECTIVE || type == ETokenType.PREPROCESSOR_INCLUDE
					|| type == ETokenType.PRAGMA_DIRECTIVE) {
				String subtype = switch (type) {
				case PREPROCESSOR_INCLUDE -> "include";
				case PRAGMA_DIRECTIVE -> "pragma directive";
				default -> "preprocessor directive";
				};
				ShallowEntity meta = create(parent, EShallowEntityType.META, subtype, textAt(position), position);
				return endEntity(meta, position + 1, true);
			}
			if (lineEnds) {
				int next = parseLineEndDeclaration(parent, position, context);
				if (next != -1) {
					return next;
				}
			}
			if (context == EContext.METHOD) {
				return parseStatement(parent, position);
			}
			return parseDeclaration(parent, position, context, typeName);
		}

		/** Creates a meta entity from the position up to and including the next semicolon. */
		private int parseMetaUpToSemicolon(@Nullable ShallowEntity parent, int position, String subtype) {
			int end = findStatementEnd(position);
			String name = concatenateNames(position + 1, end);
			ShallowEntity meta = create(parent, EShallowEntityType.META, subtype, name, position);
			boolean completed = typeAt(end) == ETokenType.SEMICOLON;
			return endEntity(meta, completed ? end + 1 : end, completed || language == ELanguage.JAVASCRIPT || lineEnds);
		}

		/** Returns the concatenated texts of the identifiers, dots and scope operators in the range. */
		private String concatenateNames(int start, int end) {
			StringBuilder name = new StringBuilder();
			for (int i = start; i < end && i < tokens.size(); i++) {
				ETokenType type = typeAt(i);
				if (type == ETokenType.IDENTIFIER || type == ETokenType.DOT || type == ETokenType.SCOPE
						|| type == ETokenType.MULT || type == ETokenType.STRING_LITERAL) {
					name.append(textAt(i));
				}
			}
			return name.toString();
		}

		/**
		 * Returns the index of the semicolon ending the statement starting at the position (nesting
		 * respected), or the index of an unmatched closing brace or the end. In the languages with
		 * line-end statements a statement ending at a line end ends before the index returned.
		 */
		private int findStatementEnd(int position) {
			int depth = 0;
			for (int i = position; i < tokens.size(); i++) {
				ETokenType type = typeAt(i);
				if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
					depth++;
				} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
					if (depth == 0) {
						return i;
					}
					depth--;
				} else if (type == ETokenType.SEMICOLON && depth == 0) {
					return i;
				}
				if (depth == 0 && lineEnds && endsStatementAtLineEnd(i)) {
					return i + 1;
				}
			}
			return tokens.size();
		}

		// ---------------------------------------------------------------- statements

		/** Parses a statement at the position and returns the position after it. */
		private int parseStatement(@Nullable ShallowEntity parent, int position) {
			ETokenType type = typeAt(position);
			if (type == null) {
				return position;
			}
			if (lineEnds) {
				int next = parseLineEndStatement(parent, position);
				if (next != -1) {
					return next;
				}
			}
			if (objectiveC && type == ETokenType.AT_OPERATOR) {
				int next = parseObjectiveCStatement(parent, position);
				if (next != -1) {
					return next;
				}
			}
			switch (type) {
			case SEMICOLON:
				ShallowEntity empty = create(parent, EShallowEntityType.STATEMENT, "empty statement", null, position);
				return endEntity(empty, position + 1, true);
			case LBRACE:
				ShallowEntity block = create(parent, EShallowEntityType.STATEMENT, "anonymous block", null, position);
				return parseBraceBody(block, position, EContext.METHOD, null);
			case IF:
				return parseControlStatement(parent, position, "if", position + 1);
			case ELSE:
				if (typeAt(position + 1) == ETokenType.IF) {
					return parseControlStatement(parent, position, "else if", position + 2);
				}
				return parseControlStatement(parent, position, "else", position + 1);
			case DO:
				return parseDo(parent, position, "do");
			case CASE:
			case DEFAULT:
				if (type == ETokenType.DEFAULT && typeAt(position + 1) != ETokenType.COLON
						&& typeAt(position + 1) != ETokenType.ARROW) {
					break;
				}
				return parseCaseLabel(parent, position, type == ETokenType.CASE ? "case" : "default");
			case PACKAGE:
				return parseMetaUpToSemicolon(parent, position, "package");
			case IMPORT:
				if (typeAt(position + 1) != ETokenType.LPAREN && typeAt(position + 1) != ETokenType.DOT) {
					return parseMetaUpToSemicolon(parent, position, "import");
				}
				break;
			case FUNCTION:
				return parseJsFunction(parent, position);
			case AT_OPERATOR:
				if (language == ELanguage.JAVA || language == ELanguage.JAVASCRIPT) {
					return parseAnnotation(parent, position);
				}
				break;
			default:
				break;
			}
			if (HEADER_STATEMENT_KEYWORDS.contains(type) && (type != ETokenType.USING)
					&& (typeAt(position + 1) == ETokenType.LPAREN || typeAt(position + 1) == ETokenType.LBRACE
							|| type == ETokenType.FOR && typeAt(position + 1) == ETokenType.AWAIT)) {
				String subtype = textAt(position).toLowerCase(Locale.ROOT);
				int headerStart = type == ETokenType.FOR && typeAt(position + 1) == ETokenType.AWAIT ? position + 2
						: position + 1;
				return parseControlStatement(parent, position, subtype, headerStart);
			}
			if (language == ELanguage.CS && (type == ETokenType.USING || type == ETokenType.LOCK)
					&& typeAt(position + 1) == ETokenType.LPAREN) {
				return parseControlStatement(parent, position, textAt(position), position + 1);
			}
			if (type == ETokenType.IDENTIFIER && typeAt(position + 1) == ETokenType.COLON
					&& typeAt(position + 2) != ETokenType.COLON) {
				ShallowEntity label = create(parent, EShallowEntityType.STATEMENT, "label", textAt(position),
						position);
				return endEntity(label, position + 2, true);
			}
			if (startsTypeDeclaration(position) || language == ELanguage.CS && isLocalFunction(position)) {
				return parseDeclaration(parent, position, EContext.METHOD, null);
			}
			return parseSimpleStatement(parent, position);
		}

		/** Returns whether a type declaration (with body) starts at the position. */
		private boolean startsTypeDeclaration(int position) {
			int i = position;
			while (typeAt(i) != null && (tokens.get(i).getType().isKeyword() && !TYPE_KEYWORDS.contains(typeAt(i))
					&& typeAt(i) != ETokenType.RETURN && typeAt(i) != ETokenType.NEW)) {
				i++;
			}
			if (!TYPE_KEYWORDS.contains(typeAt(i)) || typeAt(i + 1) != ETokenType.IDENTIFIER) {
				return false;
			}
			int end = findHeadEnd(i);
			return typeAt(end) == ETokenType.LBRACE;
		}

		/** Returns whether a C# local function ("Type Name(...) {" or "=>") starts at the position. */
		private boolean isLocalFunction(int position) {
			int end = findHeadEnd(position);
			int paren = firstTopLevel(position, end, ETokenType.LPAREN);
			if (paren < position + 2 || typeAt(paren - 1) != ETokenType.IDENTIFIER
					|| firstTopLevel(position, paren, ETokenType.EQ) != -1 || typeAt(position) == ETokenType.NEW
					|| typeAt(position) == ETokenType.RETURN || typeAt(position) == ETokenType.AWAIT) {
				return false;
			}
			int close = findClosing(paren);
			return typeAt(end) == ETokenType.LBRACE && end == close + 1
					|| typeAt(close + 1) == lambdaArrowType();
		}

		/**
		 * Parses a control statement: keyword(s), an optional parenthesised header starting at the
		 * given index, and a body (block or single statement).
		 */
		private int parseControlStatement(@Nullable ShallowEntity parent, int position, String subtype,
				int headerStart) {
			ShallowEntity statement = create(parent, EShallowEntityType.STATEMENT, subtype, null, position);
			int bodyStart = headerStart;
			if (hasHeaderWithoutParentheses(subtype)) {
				bodyStart = findHeaderBrace(headerStart);
				if (typeAt(bodyStart) != ETokenType.LBRACE) {
					return endEntity(statement, bodyStart, false);
				}
			} else if (typeAt(headerStart) == ETokenType.LPAREN) {
				bodyStart = findClosing(headerStart) + 1;
			}
			if (bodyStart >= tokens.size()) {
				return endEntity(statement, tokens.size(), false);
			}
			int end = parseBody(statement, bodyStart);
			int nextIndex = lineEnds ? skipLineEnds(end) : end;
			ETokenType next = typeAt(nextIndex);
			if ((subtype.equals("if") || subtype.equals("else if")) && next == ETokenType.ELSE
					|| (subtype.equals("try") || subtype.equals("catch") || subtype.equals("do") && lineEnds)
							&& (next == ETokenType.CATCH || next == ETokenType.FINALLY
									|| startsObjectiveCHandler(nextIndex))) {
				markContinued(statement);
			}
			return end;
		}

		/**
		 * Parses the body of a control statement at the position into the statement (a block's
		 * statements directly as children) and ends the statement. Returns the position after it.
		 */
		private int parseBody(ShallowEntity statement, int start) {
			int position = lineEnds ? skipLineEnds(start) : start;
			if (typeAt(position) == ETokenType.LBRACE) {
				return parseBraceBody(statement, position, EContext.METHOD, null);
			}
			if (typeAt(position) == ETokenType.SEMICOLON) {
				return endEntity(statement, position + 1, true);
			}
			int end = parseStatement(statement, position);
			return endEntity(statement, end, true);
		}

		/**
		 * Parses a do-while loop (or Swift's "repeat"-while loop with the given subtype), including
		 * the trailing "while (...);" (in Swift "while condition" up to the line end).
		 */
		private int parseDo(@Nullable ShallowEntity parent, int position, String subtype) {
			ShallowEntity statement = create(parent, EShallowEntityType.STATEMENT, subtype, null, position);
			int bodyEnd = parseBody(statement, position + 1);
			int whileIndex = lineEnds ? skipLineEnds(bodyEnd) : bodyEnd;
			int end;
			if (typeAt(whileIndex) == ETokenType.WHILE && typeAt(whileIndex + 1) == ETokenType.LPAREN) {
				end = findClosing(whileIndex + 1) + 1;
			} else if (typeAt(whileIndex) == ETokenType.WHILE && lineEnds) {
				end = findStatementEnd(whileIndex + 1);
			} else {
				return bodyEnd;
			}
			if (typeAt(end) == ETokenType.SEMICOLON) {
				end++;
			}
			return endEntity(statement, Math.min(end, tokens.size()), end <= tokens.size());
		}

		/** Parses a case or default label up to and including its colon (or arrow). */
		private int parseCaseLabel(@Nullable ShallowEntity parent, int position, String subtype) {
			int i = findOutsideParentheses(position + 1, CASE_LABEL_ENDS);
			ShallowEntity label = create(parent, EShallowEntityType.STATEMENT, subtype, null, position);
			boolean completed = typeAt(i) == ETokenType.COLON || typeAt(i) == ETokenType.ARROW;
			return endEntity(label, completed ? i + 1 : i, completed);
		}

		/** Parses a Java or JavaScript annotation/decorator "@Name(...)". */
		private int parseAnnotation(@Nullable ShallowEntity parent, int position) {
			int i = position + 1;
			if (language == ELanguage.KOTLIN && isWord(i) && typeAt(i + 1) == ETokenType.COLON) {
				// use-site target, e.g. "@file:JvmName(...)"
				i += 2;
			}
			while (typeAt(i) == ETokenType.IDENTIFIER && typeAt(i + 1) == ETokenType.DOT) {
				i += 2;
			}
			String name = textAt(i);
			i++;
			if (typeAt(i) == ETokenType.LPAREN) {
				i = findClosing(i) + 1;
			}
			i = Math.min(i, tokens.size());
			ShallowEntity annotation = create(parent, EShallowEntityType.META,
					language == ELanguage.JAVASCRIPT ? "decorator" : "annotation", name, position);
			return endEntity(annotation, i, true);
		}

		/** Parses a JavaScript function declaration or expression statement starting with "function". */
		private int parseJsFunction(@Nullable ShallowEntity parent, int position) {
			int paren = position + 1;
			if (typeAt(paren) == ETokenType.MULT) {
				paren++;
			}
			String name = null;
			if (typeAt(paren) != ETokenType.LPAREN) {
				name = textAt(paren);
				paren++;
			}
			if (typeAt(paren) != ETokenType.LPAREN) {
				return parseSimpleStatement(parent, position);
			}
			int brace = findClosing(paren) + 1;
			while (brace < tokens.size() && typeAt(brace) != ETokenType.LBRACE && typeAt(brace) != ETokenType.SEMICOLON) {
				brace++;
			}
			ShallowEntity function = create(parent, EShallowEntityType.METHOD,
					name == null ? "anonymous function" : "function", name, position);
			if (typeAt(brace) != ETokenType.LBRACE) {
				return endEntity(function, Math.min(brace + 1, tokens.size()), typeAt(brace) == ETokenType.SEMICOLON);
			}
			return parseBraceBody(function, brace, EContext.METHOD, null);
		}

		/**
		 * Parses a simple statement up to and including its semicolon, creating nested entities for
		 * lambdas, anonymous functions and anonymous classes with blocks.
		 */
		private int parseSimpleStatement(@Nullable ShallowEntity parent, int position) {
			String subtype = "simple statement";
			String name = textAt(position);
			int nameIndex = findLocalVariableName(position);
			if (language == ELanguage.GO) {
				nameIndex = findGoShortVariableName(position);
			}
			if (nameIndex != -1) {
				subtype = "local variable";
				name = textAt(nameIndex);
			}
			ShallowEntity statement = create(parent, EShallowEntityType.STATEMENT, subtype, name, position);
			return scanToStatementEnd(statement, position);
		}

		/**
		 * Scans from the position to the semicolon ending the entity's statement, parsing embedded
		 * entities as its children, and ends the entity. Returns the position after the entity.
		 */
		private int scanToStatementEnd(ShallowEntity statement, int position) {
			int depth = 0;
			// the "if"s of if-expressions still waiting for their "else" (languages with line-end statements)
			int pendingIfs = 0;
			int i = position;
			while (i < tokens.size()) {
				ETokenType type = typeAt(i);
				int next = -1;
				if (type == ETokenType.LBRACE) {
					next = parseEmbeddedEntity(statement, i);
				} else if (lineEnds && (type == ETokenType.FUNC || type == ETokenType.OBJECT)) {
					next = parseEmbeddedDeclaration(statement, i);
				}
				if (next != -1) {
					i = next;
					if (depth == 0 && lineEnds && endsStatementAtLineEnd(i - 1)) {
						return endEntity(statement, i, true);
					}
					continue;
				}
				if (type == ETokenType.LBRACE || type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
					depth++;
				} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
					if (depth == 0) {
						// missing semicolon before the end of the enclosing block
						return endEntity(statement, i, (language == ELanguage.JAVASCRIPT || lineEnds) && i > position);
					}
					depth--;
				} else if (type == ETokenType.SEMICOLON && depth == 0) {
					return endEntity(statement, i + 1, true);
				} else if (lineEnds && depth == 0 && type == ETokenType.IF) {
					pendingIfs++;
				} else if (lineEnds && depth == 0 && type == ETokenType.ELSE && i > position) {
					if (pendingIfs == 0) {
						// the "else" of the enclosing if statement
						return endEntity(statement, trimLineEnds(statement, i), true);
					}
					pendingIfs--;
				}
				if (depth == 0 && (language == ELanguage.JAVASCRIPT && endsJsStatementAtLineEnd(i)
						|| lineEnds && endsStatementAtLineEnd(i))) {
					return endEntity(statement, i + 1, true);
				}
				i++;
			}
			return endEntity(statement, tokens.size(), false);
		}

		/** Returns whether a JavaScript statement ends after the token at the index (no semicolon). */
		private boolean endsJsStatementAtLineEnd(int index) {
			if (index + 1 >= tokens.size()) {
				return true;
			}
			IToken current = tokens.get(index);
			IToken next = tokens.get(index + 1);
			if (next.getLineNumber() <= current.getLineNumber() + (int) current.getText().chars()
					.filter(character -> character == '\n').count()) {
				return false;
			}
			if (!JS_STATEMENT_END_TYPES.contains(current.getType())) {
				return false;
			}
			ETokenType nextType = next.getType();
			return !JS_CONTINUATION_TYPES.contains(nextType) && (nextType.isKeyword() || nextType.isIdentifier()
					|| nextType.isLiteral() || nextType == ETokenType.PLUSPLUS || nextType == ETokenType.MINUSMINUS
					|| nextType == ETokenType.NOT);
		}

		/**
		 * Parses the entity whose block opens at the given brace inside a statement (lambda,
		 * anonymous function or class) as child of the statement. Returns the position after it or
		 * -1 if the brace opens no such entity (e.g. an initializer).
		 */
		private int parseEmbeddedEntity(ShallowEntity statement, int braceIndex) {
			ETokenType previous = typeAt(braceIndex - 1);
			int start = -1;
			EShallowEntityType type = EShallowEntityType.METHOD;
			String subtype = "lambda";
			String name = null;
			int blockStart = objectiveC ? objectiveCBlockStart(braceIndex) : -1;
			if (blockStart != -1) {
				start = blockStart;
				subtype = "block expression";
			} else if ((previous == ETokenType.ARROW || previous == lambdaArrowType())
					&& language != ELanguage.KOTLIN && language != ELanguage.SWIFT) {
				start = lambdaStart(braceIndex - 2);
			} else if (previous == ETokenType.RBRACK && language.isCppOrC()) {
				start = findOpening(braceIndex - 1);
			} else if (previous == ETokenType.RPAREN || previous == ETokenType.MUTABLE) {
				int closeIndex = previous == ETokenType.MUTABLE ? braceIndex - 2 : braceIndex - 1;
				int open = findOpening(closeIndex);
				ETokenType beforeOpen = typeAt(open - 1);
				if (beforeOpen == ETokenType.RBRACK && language != ELanguage.CS) {
					start = findOpening(open - 1);
				} else if (beforeOpen == ETokenType.FUNCTION || beforeOpen == ETokenType.FUNC) {
					start = open - 1;
					subtype = "anonymous function";
				} else if (typeAt(open - 2) == ETokenType.FUNCTION) {
					start = open - 2;
					subtype = "function";
					name = textAt(open - 1);
				} else if (beforeOpen == ETokenType.DELEGATE) {
					start = open - 1;
					subtype = "anonymous method";
				} else if ((language == ELanguage.JAVA || language == ELanguage.GROOVY || language == ELanguage.GOSU
						|| language == ELanguage.XTEND) && isAnonymousClassCreation(open)) {
					start = open - 1;
					while (typeAt(start - 1) == ETokenType.DOT || typeAt(start - 1) == ETokenType.IDENTIFIER
							|| typeAt(start - 1) == ETokenType.GT || typeAt(start - 1) == ETokenType.LT) {
						start--;
					}
					type = EShallowEntityType.TYPE;
					subtype = "anonymous class";
					name = textAt(open - 1);
				} else if (language == ELanguage.JAVASCRIPT && typeAt(open - 1) == ETokenType.IDENTIFIER
						&& isJsObjectMethodStart(open - 1)) {
					start = open - 1;
					subtype = "method";
					name = textAt(open - 1);
				}
			} else if (language == ELanguage.JAVA && previous == ETokenType.RBRACK
					|| language == ELanguage.CS && previous == ETokenType.GT) {
				return -1;
			}
			if (start == -1 && opensLambda(braceIndex)) {
				start = braceIndex;
			}
			if (start == -1) {
				return -1;
			}
			start = Math.max(start, minimumChildStart(statement));
			ShallowEntity entity = createEntity(statement, type, subtype, name, tokens, start);
			return parseBraceBody(entity, braceIndex, type == EShallowEntityType.TYPE ? EContext.TYPE
					: EContext.METHOD, name);
		}

		/** Returns whether the parenthesis at the index belongs to "new Type(...)". */
		private boolean isAnonymousClassCreation(int openIndex) {
			int i = openIndex - 1;
			if (typeAt(i) == ETokenType.GT) {
				int depth = 0;
				while (i >= 0) {
					if (typeAt(i) == ETokenType.GT) {
						depth++;
					} else if (typeAt(i) == ETokenType.LT) {
						depth--;
						if (depth == 0) {
							break;
						}
					}
					i--;
				}
				i--;
			}
			while (typeAt(i) == ETokenType.IDENTIFIER && typeAt(i - 1) == ETokenType.DOT) {
				i -= 2;
			}
			return typeAt(i) == ETokenType.IDENTIFIER && typeAt(i - 1) == ETokenType.NEW;
		}

		/** Returns whether the identifier at the index starts a method of an object literal. */
		private boolean isJsObjectMethodStart(int index) {
			ETokenType before = typeAt(index - 1);
			return before == ETokenType.LBRACE || before == ETokenType.COMMA || before == ETokenType.ASYNC
					|| before == ETokenType.GET || before == ETokenType.SET;
		}

		/** Returns the index where the lambda whose parameters end at the given index starts. */
		private int lambdaStart(int parameterEnd) {
			ETokenType type = typeAt(parameterEnd);
			if (type == ETokenType.RPAREN) {
				int open = findOpening(parameterEnd);
				if (typeAt(open - 1) == ETokenType.ASYNC) {
					return open - 1;
				}
				return open;
			}
			if (type == ETokenType.IDENTIFIER || type != null && type.isKeyword()) {
				if (typeAt(parameterEnd - 1) == ETokenType.ASYNC) {
					return parameterEnd - 1;
				}
				return parameterEnd;
			}
			return parameterEnd + 1;
		}

		/**
		 * Returns the index of the variable name if a local variable declaration starts at the
		 * position, otherwise -1.
		 */
		private int findLocalVariableName(int position) {
			ETokenType first = typeAt(position);
			if (first == ETokenType.LET || first == ETokenType.CONST && language == ELanguage.JAVASCRIPT
					|| first == ETokenType.VAR && language == ELanguage.JAVASCRIPT) {
				return typeAt(position + 1) == ETokenType.IDENTIFIER ? position + 1 : -1;
			}
			if (first == null || first == ETokenType.RETURN || first == ETokenType.THROW || first == ETokenType.NEW
					|| first == ETokenType.DELETE || first == ETokenType.YIELD || first == ETokenType.AWAIT
					|| first == ETokenType.GOTO || first == ETokenType.BREAK || first == ETokenType.CONTINUE
					|| language == ELanguage.JAVASCRIPT || language == ELanguage.KOTLIN || language == ELanguage.SWIFT
					|| language == ELanguage.GO) {
				// Kotlin, Swift and Go declare local variables with keywords (see parseLineEndDeclaration)
				return -1;
			}
			int angleDepth = 0;
			int previousIndex = -1;
			for (int i = position; i < tokens.size(); i++) {
				ETokenType type = typeAt(i);
				if (type == ETokenType.LT) {
					angleDepth++;
				} else if (type == ETokenType.GT) {
					angleDepth--;
				} else if (type == ETokenType.RSHIFT) {
					angleDepth -= 2;
				} else if (angleDepth > 0) {
					continue;
				} else if (type == ETokenType.EQ || type == ETokenType.SEMICOLON || type == ETokenType.COMMA
						|| type == ETokenType.COLON && language == ELanguage.JAVA
						|| type == ETokenType.LBRACE && language.isCppOrC()) {
					return isDeclarationEnd(position, previousIndex) ? previousIndex : -1;
				} else if (type == ETokenType.LBRACK && typeAt(i + 1) != ETokenType.RBRACK) {
					return isDeclarationEnd(position, previousIndex) ? previousIndex : -1;
				} else if (type == ETokenType.LPAREN || type.isOperator() && type != ETokenType.DOT
						&& type != ETokenType.SCOPE && type != ETokenType.MULT && type != ETokenType.AND
						&& type != ETokenType.ANDAND && type != ETokenType.QUESTION && type != ETokenType.LBRACK
						&& type != ETokenType.RBRACK && type != ETokenType.AT_OPERATOR) {
					return -1;
				}
				if (type != ETokenType.LBRACK && type != ETokenType.RBRACK) {
					previousIndex = i;
				}
				if (lineEnds && endsStatementAtLineEnd(i)) {
					// a declaration without initializer, e.g. "String name"
					return isDeclarationEnd(position, previousIndex) && isTypedDeclarationEnd(previousIndex)
							? previousIndex : -1;
				}
			}
			return -1;
		}

		/** Returns whether the token at the name index can end "type name" starting at the position. */
		private boolean isDeclarationEnd(int position, int nameIndex) {
			if (nameIndex <= position || typeAt(nameIndex) != ETokenType.IDENTIFIER) {
				return false;
			}
			ETokenType before = typeAt(nameIndex - 1);
			return before == ETokenType.IDENTIFIER || before == ETokenType.GT || before == ETokenType.RSHIFT
					|| before == ETokenType.RBRACK || before == ETokenType.MULT || before == ETokenType.AND
					|| before == ETokenType.ANDAND || before == ETokenType.QUESTION
					|| before != null && before.isKeyword() && before != ETokenType.RETURN
							&& before != ETokenType.NEW && before != ETokenType.THROW;
		}

		// ---------------------------------------------------------------- declarations

		/**
		 * Returns the index of the first top-level LBRACE, SEMICOLON, RBRACE or EQ (outside parentheses
		 * and brackets) from the position, or the end.
		 */
		private int findHeadEnd(int position) {
			return findHeadEnd(position, true);
		}

		/**
		 * Returns the index of the first top-level LBRACE, SEMICOLON, RBRACE, (if asked for) EQ or
		 * Objective-C declaration directive (outside parentheses and brackets) from the position, or
		 * the index after the head ending at a line end (in the languages with line-end statements; a
		 * brace on the next line still opens the body), or the end.
		 */
		private int findHeadEnd(int position, boolean stopAtEq) {
			int depth = 0;
			for (int i = position; i < tokens.size(); i++) {
				ETokenType type = typeAt(i);
				if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
					depth++;
				} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK) {
					depth--;
				} else if (depth <= 0 && (type == ETokenType.LBRACE || type == ETokenType.SEMICOLON
						|| type == ETokenType.RBRACE || type == ETokenType.EQ && stopAtEq
						|| isObjectiveCDeclarationStop(i))) {
					return i;
				}
				if (depth <= 0 && lineEnds && endsHeadAtLineEnd(i)) {
					return i + 1;
				}
			}
			return tokens.size();
		}

		/** Returns the type of the "=>" token: the scanner gives it C# as DOUBLE_ARROW and JavaScript as EQGT. */
		private ETokenType lambdaArrowType() {
			return language == ELanguage.CS ? ETokenType.DOUBLE_ARROW : ETokenType.EQGT;
		}

		/** Returns the first top-level token of the type in the range or -1. */
		private int firstTopLevel(int start, int end, ETokenType searched) {
			int depth = 0;
			for (int i = start; i < end && i < tokens.size(); i++) {
				ETokenType type = typeAt(i);
				if (depth == 0 && type == searched) {
					return i;
				}
				if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
					depth++;
				} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK) {
					depth--;
				}
			}
			return -1;
		}

		/** Parses a declaration (type, method, attribute, meta) at the position. */
		private int parseDeclaration(@Nullable ShallowEntity parent, int position, EContext context,
				@Nullable String typeName) {
			ETokenType first = typeAt(position);
			if (first == null) {
				return position;
			}
			if (first == ETokenType.SEMICOLON) {
				return position + 1;
			}
			if (objectiveC && context != EContext.METHOD) {
				int next = parseObjectiveCDeclaration(parent, position);
				if (next != -1) {
					return next;
				}
			}
			if (first == ETokenType.AT_OPERATOR && typeAt(position + 1) != ETokenType.INTERFACE) {
				return parseAnnotation(parent, position);
			}
			if (first == ETokenType.LBRACK && language == ELanguage.CS) {
				int close = findClosing(position);
				ShallowEntity attribute = create(parent, EShallowEntityType.META, "attribute annotation",
						textAt(position + 1), position);
				return endEntity(attribute, Math.min(close + 1, tokens.size()), close < tokens.size());
			}
			if (first == ETokenType.PACKAGE) {
				return parseMetaUpToSemicolon(parent, position, "package");
			}
			if ((first == ETokenType.PUBLIC || first == ETokenType.PRIVATE || first == ETokenType.PROTECTED)
					&& typeAt(position + 1) == ETokenType.COLON) {
				// access sections ("public:") have the access keyword as subtype
				ShallowEntity visibility = create(parent, EShallowEntityType.META,
						textAt(position).toLowerCase(Locale.ROOT), textAt(position), position);
				return endEntity(visibility, position + 2, true);
			}
			if (first == ETokenType.IMPORT) {
				return parseMetaUpToSemicolon(parent, position, "import");
			}
			if (first == ETokenType.USING && context != EContext.METHOD) {
				String subtype = typeAt(position + 1) == ETokenType.NAMESPACE ? "using namespace" : "using";
				return parseMetaUpToSemicolon(parent, position, subtype);
			}
			if (first == ETokenType.TYPEDEF) {
				return parseMetaUpToSemicolon(parent, position, "typedef");
			}
			if ((first == ETokenType.NAMESPACE || first == ETokenType.MODULE && language == ELanguage.JAVASCRIPT)
					&& context != EContext.METHOD) {
				return parseNamespace(parent, position);
			}
			if (first == ETokenType.EXTERN && typeAt(position + 1) == ETokenType.STRING_LITERAL
					&& typeAt(position + 2) == ETokenType.LBRACE) {
				ShallowEntity module = create(parent, EShallowEntityType.MODULE, "extern C prefix",
						textAt(position + 1), position);
				return parseBraceBody(module, position + 2, EContext.TOP, null);
			}
			if (language == ELanguage.JAVA && first == ETokenType.STATIC && typeAt(position + 1) == ETokenType.LBRACE) {
				ShallowEntity initializer = create(parent, EShallowEntityType.METHOD, "static initializer", null,
						position);
				return parseBraceBody(initializer, position + 1, EContext.METHOD, null);
			}
			if (first == ETokenType.LBRACE) {
				ShallowEntity initializer = create(parent, EShallowEntityType.METHOD, "initializer", null, position);
				return parseBraceBody(initializer, position, EContext.METHOD, null);
			}

			int headEnd = findHeadEnd(position);
			int typeKeyword = -1;
			int paren = firstTopLevel(position, headEnd, ETokenType.LPAREN);
			for (int i = position; i < (paren == -1 ? headEnd : paren); i++) {
				if (TYPE_KEYWORDS.contains(typeAt(i)) && !(typeAt(i) == ETokenType.RECORD
						&& language != ELanguage.JAVA && language != ELanguage.CS)) {
					typeKeyword = i;
					break;
				}
			}
			if (typeKeyword != -1 && typeAt(headEnd) == ETokenType.LBRACE) {
				return parseType(parent, position, typeKeyword, headEnd);
			}
			if (paren != -1 && typeAt(headEnd) == ETokenType.LBRACE && isMethodHead(position, paren)
					|| paren != -1 && language.isCppOrC() && typeAt(findClosing(paren) + 1) == ETokenType.COLON) {
				return parseMethod(parent, position, paren, context, typeName);
			}
			if (paren != -1 && isMethodHead(position, paren) && (typeAt(headEnd) == ETokenType.SEMICOLON
					|| typeAt(headEnd) == ETokenType.EQ && firstTopLevel(position, paren, ETokenType.EQ) == -1)) {
				return parseMethodDeclaration(parent, position, paren, context, typeName);
			}
			if (lineEnds && paren != -1 && isMethodHead(position, paren) && typeAt(headEnd) != ETokenType.LBRACE
					&& typeAt(headEnd) != ETokenType.EQ && headEnd > findClosing(paren)) {
				// a method without body ending at the line end
				return parseMethodDeclaration(parent, position, paren, context, typeName);
			}
			return parseAttribute(parent, position, headEnd, context);
		}

		/** Returns whether the head from the position with the parenthesis at the index declares a method. */
		private boolean isMethodHead(int position, int paren) {
			if (paren == position) {
				return false;
			}
			ETokenType before = typeAt(paren - 1);
			return before == ETokenType.IDENTIFIER || before == ETokenType.GT || before != null
					&& (before.isOperator() || before.isKeyword()) && firstOperatorKeyword(position, paren) != -1
					|| language == ELanguage.JAVASCRIPT && before != null && before.isKeyword();
		}

		/** Returns the index of an "operator" keyword in the range or -1. */
		private int firstOperatorKeyword(int start, int end) {
			for (int i = start; i < end; i++) {
				if (typeAt(i) == ETokenType.OPERATOR) {
					return i;
				}
			}
			return -1;
		}

		/** Parses a namespace (or TypeScript module) with body or file-scoped. */
		private int parseNamespace(@Nullable ShallowEntity parent, int position) {
			int i = position + 1;
			while (i < tokens.size() && typeAt(i) != ETokenType.LBRACE && typeAt(i) != ETokenType.SEMICOLON) {
				i++;
			}
			String name = concatenateNames(position + 1, i);
			ShallowEntity module = create(parent, EShallowEntityType.MODULE, "namespace", name.isEmpty() ? null : name,
					position);
			if (typeAt(i) == ETokenType.LBRACE) {
				return parseBraceBody(module, i, EContext.TOP, null);
			}
			int end = parseSequence(module, Math.min(i + 1, tokens.size()), EContext.TOP, null);
			return endEntity(module, end, true);
		}

		/** Parses a type whose keyword is at the given index and whose body opens at the brace. */
		private int parseType(@Nullable ShallowEntity parent, int position, int keywordIndex, int braceIndex) {
			String subtype = textAt(keywordIndex).toLowerCase(Locale.ROOT);
			if (typeAt(keywordIndex - 1) == ETokenType.AT_OPERATOR) {
				subtype = "@interface";
			} else if (typeAt(keywordIndex) == ETokenType.ENUM
					&& (typeAt(keywordIndex + 1) == ETokenType.CLASS || typeAt(keywordIndex + 1) == ETokenType.STRUCT)) {
				subtype = "enum class";
				keywordIndex++;
			}
			String name = null;
			if (typeAt(keywordIndex + 1) == ETokenType.IDENTIFIER) {
				name = textAt(keywordIndex + 1);
			}
			ShallowEntity type = create(parent, EShallowEntityType.TYPE, subtype, name, position);
			int end;
			if (typeAt(keywordIndex) == ETokenType.ENUM) {
				end = parseEnumBody(type, braceIndex);
			} else {
				end = parseBraceBody(type, braceIndex, EContext.TYPE, name);
			}
			if (language.isCppOrC() || language == ELanguage.CPP_MS_CLI || language == ELanguage.OPEN_CL) {
				int semicolon = end;
				while (semicolon < tokens.size() && (typeAt(semicolon) == ETokenType.IDENTIFIER
						|| typeAt(semicolon) == ETokenType.COMMA || typeAt(semicolon) == ETokenType.MULT)) {
					semicolon++;
				}
				if (typeAt(semicolon) == ETokenType.SEMICOLON) {
					end = semicolon + 1;
					endEntity(type, end, type.isCompleted());
				}
			}
			return end;
		}

		/** Parses the body of an enum: literals separated by commas, then (Java) members. */
		private int parseEnumBody(ShallowEntity type, int braceIndex) {
			int i = braceIndex + 1;
			while (i < tokens.size() && typeAt(i) != ETokenType.RBRACE && typeAt(i) != ETokenType.SEMICOLON) {
				if (typeAt(i) == ETokenType.COMMA || typeAt(i) == ETokenType.EOL) {
					i++;
					continue;
				}
				if (typeAt(i) == ETokenType.AT_OPERATOR || typeAt(i) == ETokenType.LBRACK && language == ELanguage.CS
						|| typeAt(i) == ETokenType.PREPROCESSOR_DIRECTIVE) {
					i = parseEntity(type, i, EContext.TYPE, null);
					continue;
				}
				ShallowEntity literal = createEntity(type, EShallowEntityType.ATTRIBUTE, "enum literal", textAt(i),
						tokens, i);
				int j = i + 1;
				while (j < tokens.size() && typeAt(j) != ETokenType.COMMA && typeAt(j) != ETokenType.RBRACE
						&& typeAt(j) != ETokenType.SEMICOLON) {
					if (typeAt(j) == ETokenType.LPAREN || typeAt(j) == ETokenType.LBRACK) {
						j = findClosing(j);
					} else if (typeAt(j) == ETokenType.LBRACE) {
						j = parseBraceBody(createEntity(literal, EShallowEntityType.TYPE, "anonymous class", textAt(i),
								tokens, j), j, EContext.TYPE, null) - 1;
					}
					j++;
				}
				j = Math.min(j, tokens.size());
				endEntity(literal, trimLineEnds(literal, j), j < tokens.size());
				i = j;
			}
			if (typeAt(i) == ETokenType.SEMICOLON) {
				i = parseSequence(type, i + 1, EContext.TYPE, type.getName());
			}
			return endAfterClosing(type, i);
		}

		/** Returns the name of the method whose parameter list opens at the given index. */
		private String methodName(int position, int paren) {
			int operator = firstOperatorKeyword(position, paren);
			if (operator != -1) {
				int start = operator;
				while (start - 2 >= position && typeAt(start - 1) == ETokenType.SCOPE) {
					start -= 2;
				}
				StringBuilder name = new StringBuilder();
				for (int i = start; i < paren; i++) {
					name.append(textAt(i));
				}
				return name.toString();
			}
			int start = paren - 1;
			if (typeAt(start) == ETokenType.GT) {
				int open = start;
				int depth = 0;
				while (open > position) {
					if (typeAt(open) == ETokenType.GT) {
						depth++;
					} else if (typeAt(open) == ETokenType.LT && --depth == 0) {
						break;
					}
					open--;
				}
				start = open - 1;
			}
			int nameEnd = start + 1;
			if (language.isCppOrC() || language == ELanguage.CPP_MS_CLI || language == ELanguage.OPEN_CL
					|| language == ELanguage.CS) {
				while (start - 1 >= position && (typeAt(start - 1) == ETokenType.SCOPE
						|| typeAt(start - 1) == ETokenType.COMP)) {
					start -= typeAt(start - 1) == ETokenType.COMP ? 1 : 2;
				}
			}
			StringBuilder name = new StringBuilder();
			for (int i = Math.max(start, position); i < nameEnd; i++) {
				name.append(textAt(i));
			}
			return name.toString();
		}

		/** Returns the sub type of a method with the given name. */
		private String methodSubtype(String name, EContext context, @Nullable String typeName, boolean declaration) {
			String simpleName = name.substring(name.lastIndexOf(':') + 1);
			String qualifier = name.contains("::") ? name.substring(0, name.lastIndexOf("::")) : "";
			String qualifierSimple = qualifier.substring(qualifier.lastIndexOf(':') + 1);
			String subtype;
			if (simpleName.startsWith("~")) {
				subtype = "destructor";
			} else if (name.contains("operator")) {
				subtype = "operator";
			} else if (simpleName.equals(typeName) || simpleName.equals(qualifierSimple)
					|| language == ELanguage.JAVASCRIPT && simpleName.equals("constructor")) {
				subtype = "constructor";
			} else if (context == EContext.METHOD) {
				subtype = language == ELanguage.CS ? "local function" : "function";
			} else if (language.isCppOrC() || language == ELanguage.CPP_MS_CLI || language == ELanguage.OPEN_CL) {
				subtype = context == EContext.TYPE || !qualifier.isEmpty() ? "method" : "function";
			} else if (language == ELanguage.JAVASCRIPT && context == EContext.TOP) {
				subtype = "function";
			} else {
				subtype = "method";
			}
			if (declaration && !subtype.equals("local function")) {
				if (subtype.equals("method") && !language.isCppOrC() && language != ELanguage.CPP_MS_CLI
						&& language != ELanguage.OPEN_CL) {
					return "method declaration";
				}
				return subtype + " declaration";
			}
			return subtype;
		}

		/** Parses a method with body whose parameter list opens at the given index. */
		private int parseMethod(@Nullable ShallowEntity parent, int position, int paren, EContext context,
				@Nullable String typeName) {
			String name = methodName(position, paren);
			ShallowEntity method = create(parent, EShallowEntityType.METHOD,
					methodSubtype(name, context, typeName, false), name, position);
			int i = findClosing(paren) + 1;
			if (typeAt(i) == ETokenType.COLON && language != ELanguage.JAVASCRIPT && !lineEnds) {
				// constructor initializer list (or C# base call): items "name(...)" or "name{...}"
				i++;
				while (i < tokens.size() && typeAt(i) != ETokenType.SEMICOLON) {
					ETokenType type = typeAt(i);
					if (type == ETokenType.LPAREN) {
						i = findClosing(i);
					} else if (type == ETokenType.LBRACE) {
						if (!isInitializerItemEnd(i - 1)) {
							break;
						}
						i = findClosing(i);
					}
					i++;
				}
			}
			while (i < tokens.size() && typeAt(i) != ETokenType.LBRACE && typeAt(i) != ETokenType.SEMICOLON) {
				i++;
			}
			if (typeAt(i) != ETokenType.LBRACE) {
				return endEntity(method, Math.min(i + 1, tokens.size()), i < tokens.size());
			}
			return parseBraceBody(method, i, EContext.METHOD, null);
		}

		/**
		 * Returns whether the token at the index (before a brace) ends the name of a brace-initialized
		 * item of an initializer list, e.g. "b" in ": a(1), b{2} {".
		 */
		private boolean isInitializerItemEnd(int index) {
			int i = index;
			if (typeAt(i) == ETokenType.GT) {
				while (i > 0 && typeAt(i) != ETokenType.LT) {
					i--;
				}
				i--;
			}
			while (typeAt(i) == ETokenType.IDENTIFIER && typeAt(i - 1) == ETokenType.SCOPE) {
				i -= 2;
			}
			ETokenType before = typeAt(i - 1);
			return typeAt(i) == ETokenType.IDENTIFIER && (before == ETokenType.COLON || before == ETokenType.COMMA);
		}

		/** Parses a method declaration without body (ending with a semicolon). */
		private int parseMethodDeclaration(@Nullable ShallowEntity parent, int position, int paren, EContext context,
				@Nullable String typeName) {
			String name = methodName(position, paren);
			int close = findClosing(paren);
			boolean expressionBody = firstTopLevel(close, findStatementEnd(close), lambdaArrowType()) != -1;
			String subtype = methodSubtype(name, context, typeName, !expressionBody);
			ShallowEntity method = create(parent, EShallowEntityType.METHOD, subtype, name, position);
			if (lineEnds && endsStatementAtLineEnd(close)) {
				return endEntity(method, close + 1, true);
			}
			return scanToStatementEnd(method, close + 1);
		}

		/** Parses an attribute (field, global variable, property) whose head ends at the given index. */
		private int parseAttribute(@Nullable ShallowEntity parent, int position, int headEnd, EContext context) {
			int nameIndex = headEnd - 1;
			while (nameIndex > position && typeAt(nameIndex) != ETokenType.IDENTIFIER) {
				if (typeAt(nameIndex) == ETokenType.RBRACK || typeAt(nameIndex) == ETokenType.RPAREN) {
					nameIndex = findOpening(nameIndex);
				}
				nameIndex--;
			}
			String name = nameIndex >= position ? textAt(nameIndex) : null;
			if (language == ELanguage.GO && typeAt(position) == ETokenType.IDENTIFIER) {
				// Go names come first: "Name string"
				name = textAt(position);
			}
			String subtype;
			if (context == EContext.TYPE) {
				subtype = "attribute";
			} else if (context == EContext.METHOD) {
				subtype = "local variable";
			} else {
				subtype = language.isCppOrC() || language == ELanguage.CPP_MS_CLI ? "global variable" : "variable";
			}
			if (language == ELanguage.CS && typeAt(headEnd) == ETokenType.LBRACE
					|| language == ELanguage.CS && typeAt(headEnd - 1) != null
							&& firstTopLevel(position, headEnd, lambdaArrowType()) != -1) {
				subtype = "property";
			}
			ShallowEntity attribute = create(parent, EShallowEntityType.ATTRIBUTE, subtype, name, position);
			if (subtype.equals("property") && typeAt(headEnd) == ETokenType.LBRACE) {
				int close = findClosing(headEnd);
				parseAccessors(attribute, headEnd + 1, close);
				int end = Math.min(close + 1, tokens.size());
				if (typeAt(end) == ETokenType.EQ) {
					return scanToStatementEnd(attribute, end);
				}
				return endEntity(attribute, end, close < tokens.size());
			}
			if (typeAt(headEnd) == ETokenType.RBRACE || headEnd >= tokens.size()) {
				endEntity(attribute, headEnd, language == ELanguage.JAVASCRIPT || lineEnds);
				return Math.max(headEnd, position + 1);
			}
			return scanToStatementEnd(attribute, position);
		}

		/** Parses the accessors ("get", "set", "init", "add", "remove") of a C# property. */
		private void parseAccessors(ShallowEntity property, int start, int end) {
			int i = start;
			while (i < end) {
				int accessorStart = i;
				while (i < end && typeAt(i) != ETokenType.LBRACE && typeAt(i) != ETokenType.SEMICOLON
						&& typeAt(i) != lambdaArrowType()) {
					i++;
				}
				String name = textAt(i - 1);
				if (i >= end) {
					return;
				}
				ShallowEntity accessor = createEntity(property, EShallowEntityType.METHOD, name, name, tokens,
						accessorStart);
				if (typeAt(i) == ETokenType.LBRACE) {
					i = parseBraceBody(accessor, i, EContext.METHOD, null);
				} else {
					i = scanToStatementEnd(accessor, i);
				}
			}
		}

		// ---------------------------------------------------------------- statements ending at line ends

		/** Returns whether a line break follows the token at the index (an EOL token, a later line or the end). */
		private boolean isLineBreakAfter(int index) {
			if (index + 1 >= tokens.size() || typeAt(index + 1) == ETokenType.EOL) {
				return true;
			}
			IToken current = tokens.get(index);
			int endLine = current.getLineNumber() + (int) current.getText().chars().filter(c -> c == '\n').count();
			return tokens.get(index + 1).getLineNumber() > endLine;
		}

		/** Returns the index of the first token from the index on that is no {@link ETokenType#EOL}. */
		private int skipLineEnds(int index) {
			int i = index;
			while (typeAt(i) == ETokenType.EOL) {
				i++;
			}
			return i;
		}

		/**
		 * Returns whether a statement of a language with line-end statements ends after the token at
		 * the index: a line break follows, the token does not ask for more (operator, comma, open
		 * bracket) and the next line does not continue the expression (".", "?.", "&&", ...).
		 */
		private boolean endsStatementAtLineEnd(int index) {
			ETokenType type = typeAt(index);
			if (type == null || type == ETokenType.EOL || !isLineBreakAfter(index)) {
				return false;
			}
			if (CONTINUING_LINE_ENDS.contains(type) && !(type == ETokenType.MULT && typeAt(index - 1) == ETokenType.DOT)) {
				// "import a.*" ends at the star
				return false;
			}
			ETokenType next = typeAt(skipLineEnds(index + 1));
			return next == null || !CONTINUING_LINE_STARTS.contains(next);
		}

		/**
		 * Returns whether the head of a declaration ends at a line end after the token at the index; a
		 * brace on the next line still opens its body (except in Go, where it cannot).
		 */
		private boolean endsHeadAtLineEnd(int index) {
			return endsStatementAtLineEnd(index)
					&& (language == ELanguage.GO || typeAt(skipLineEnds(index + 1)) != ETokenType.LBRACE);
		}

		/**
		 * Returns whether the control statement with the subtype has a header that is not (necessarily)
		 * parenthesised and ends at the brace of its body ("if x > 0 {" in Swift and Go, "when {").
		 */
		private boolean hasHeaderWithoutParentheses(String subtype) {
			if (!lineEnds) {
				return false;
			}
			if (subtype.equals("switch") || subtype.equals("when") || subtype.equals("select")) {
				return true;
			}
			return (language == ELanguage.SWIFT || language == ELanguage.GO) && (subtype.equals("if")
					|| subtype.equals("else if") || subtype.equals("for") || subtype.equals("while")
					|| subtype.equals("catch"));
		}

		/**
		 * Returns the index of the brace opening the body after a header starting at the index (the
		 * first brace outside of parentheses and brackets), or of an unmatched closing bracket or the
		 * end if there is none.
		 */
		private int findHeaderBrace(int start) {
			return findUnnested(start, i -> typeAt(i) == ETokenType.LBRACE && !isGoCompositeLiteral(i));
		}

		/**
		 * Returns whether the brace at the index opens a Go composite literal whose type is a slice,
		 * array or map type ("[]int{1, 2}", "map[string]int{...}"), which may occur in headers.
		 */
		private boolean isGoCompositeLiteral(int braceIndex) {
			if (language != ELanguage.GO) {
				return false;
			}
			int i = braceIndex - 1;
			if (typeAt(i) != ETokenType.IDENTIFIER) {
				return false;
			}
			while (typeAt(i) == ETokenType.IDENTIFIER && typeAt(i - 1) == ETokenType.DOT) {
				i -= 2;
			}
			while (typeAt(i - 1) == ETokenType.MULT) {
				i--;
			}
			return typeAt(i - 1) == ETokenType.RBRACK;
		}

		/**
		 * Returns whether the brace at the index within an expression opens a lambda (closure) in
		 * Kotlin, Swift or Groovy, i.e. it does not follow a keyword or the header of a control
		 * statement ("if (a) {" in an if-expression) or a literal.
		 */
		private boolean opensLambda(int braceIndex) {
			if (language != ELanguage.KOTLIN && language != ELanguage.SWIFT && language != ELanguage.GROOVY) {
				return false;
			}
			ETokenType previous = typeAt(braceIndex - 1);
			if (previous == null || NO_LAMBDA_PREDECESSORS.contains(previous)) {
				return false;
			}
			if (previous == ETokenType.RPAREN) {
				return !HEADER_KEYWORDS.contains(typeAt(findOpening(braceIndex - 1) - 1));
			}
			return true;
		}

		/**
		 * Parses a Go function literal ("func(x int) {...}") or a Kotlin object expression ("object :
		 * Runnable {...}") starting at the index within the statement as its child. Returns the
		 * position after it or -1 if there is none.
		 */
		private int parseEmbeddedDeclaration(ShallowEntity statement, int index) {
			int headStart;
			EShallowEntityType type;
			String subtype;
			if (language == ELanguage.GO && typeAt(index) == ETokenType.FUNC && typeAt(index + 1) == ETokenType.LPAREN) {
				headStart = findClosing(index + 1) + 1;
				type = EShallowEntityType.METHOD;
				subtype = "anonymous function";
			} else if (language == ELanguage.KOTLIN && typeAt(index) == ETokenType.OBJECT
					&& index > statement.getStartTokenIndex()) {
				headStart = index + 1;
				type = EShallowEntityType.TYPE;
				subtype = "anonymous class";
			} else {
				return -1;
			}
			int brace = findHeadEnd(headStart);
			if (typeAt(brace) != ETokenType.LBRACE) {
				return -1;
			}
			ShallowEntity entity = createEntity(statement, type, subtype, null, tokens,
					Math.max(index, minimumChildStart(statement)));
			return parseBraceBody(entity, brace, type == EShallowEntityType.TYPE ? EContext.TYPE : EContext.METHOD,
					null);
		}

		/**
		 * Returns whether the name at the index of a declaration without initializer follows a type:
		 * in Groovy, where "println x" is a call, the type must be a keyword, start with an upper-case
		 * letter or end with a generic or array bracket.
		 */
		private boolean isTypedDeclarationEnd(int nameIndex) {
			if (language != ELanguage.GROOVY) {
				return true;
			}
			ETokenType before = typeAt(nameIndex - 1);
			String typeText = textAt(nameIndex - 1);
			return before != ETokenType.IDENTIFIER || !typeText.isEmpty() && Character.isUpperCase(typeText.charAt(0));
		}

		/** Returns the index of the first variable name of a Go short variable declaration ("a, b := ..."), or -1. */
		private int findGoShortVariableName(int position) {
			int i = position;
			while (typeAt(i) == ETokenType.IDENTIFIER && typeAt(i + 1) == ETokenType.COMMA) {
				i += 2;
			}
			if (typeAt(i) == ETokenType.IDENTIFIER && typeAt(i + 1) == ETokenType.COLON_EQ) {
				return position;
			}
			return -1;
		}

		/**
		 * Parses a statement that only the languages with line-end statements have (Kotlin "when"
		 * entries and labels, "guard", "repeat", Swift's "do" and "defer", headers without
		 * parentheses). Returns the position after it or -1 if there is none at the position.
		 */
		private int parseLineEndStatement(@Nullable ShallowEntity parent, int position) {
			ETokenType type = typeAt(position);
			if (language == ELanguage.KOTLIN && parent != null && parent.getType() == EShallowEntityType.STATEMENT
					&& parent.getSubtype().equals("when")) {
				int next = parseWhenEntry(parent, position);
				if (next != -1) {
					return next;
				}
			}
			if (language == ELanguage.KOTLIN && type == ETokenType.IDENTIFIER
					&& typeAt(position + 1) == ETokenType.AT_OPERATOR && !isLineBreakAfter(position + 1)) {
				// "loop@ for (...)"
				ShallowEntity label = create(parent, EShallowEntityType.STATEMENT, "label", textAt(position), position);
				return endEntity(label, position + 2, true);
			}
			if (type == ETokenType.GUARD) {
				return parseGuard(parent, position);
			}
			if (language == ELanguage.SWIFT && type == ETokenType.REPEAT) {
				return parseDo(parent, position, "repeat");
			}
			if (language == ELanguage.SWIFT && (type == ETokenType.DO
					|| type == ETokenType.IDENTIFIER && textAt(position).equals("defer"))
					&& typeAt(position + 1) == ETokenType.LBRACE) {
				return parseControlStatement(parent, position, textAt(position), position + 1);
			}
			if (type == ETokenType.WHEN && language == ELanguage.KOTLIN || type == ETokenType.SELECT
					&& language == ELanguage.GO || type == ETokenType.SWITCH
					|| (language == ELanguage.SWIFT || language == ELanguage.GO) && (type == ETokenType.FOR
							|| type == ETokenType.WHILE || type == ETokenType.CATCH && language == ELanguage.SWIFT)) {
				return parseControlStatement(parent, position, textAt(position), position + 1);
			}
			return -1;
		}

		/**
		 * Parses the condition of an entry of a Kotlin "when" ("1, 2 ->", "is String ->", "else ->")
		 * as a "case" (or "default") label up to and including the arrow. Returns the position after
		 * it or -1 if there is no entry at the position.
		 */
		private int parseWhenEntry(ShallowEntity parent, int position) {
			List<ShallowEntity> siblings = parent.getChildren();
			if (typeAt(position) == ETokenType.LBRACE || !siblings.isEmpty()
					&& siblings.getLast().getEndTokenIndex() == position) {
				// the body of the previous entry
				return -1;
			}
			int depth = 0;
			for (int i = position; i < tokens.size(); i++) {
				ETokenType type = typeAt(i);
				if (OPENING_BRACKETS.contains(type)) {
					depth++;
				} else if (CLOSING_BRACKETS.contains(type)) {
					if (depth == 0) {
						return -1;
					}
					depth--;
				} else if (depth == 0 && type == ETokenType.ARROW) {
					String subtype = typeAt(position) == ETokenType.ELSE && i == position + 1 ? "default" : "case";
					ShallowEntity label = create(parent, EShallowEntityType.STATEMENT, subtype, null, position);
					return endEntity(label, i + 1, true);
				}
				if (depth == 0 && endsStatementAtLineEnd(i)) {
					return -1;
				}
			}
			return -1;
		}

		/** Parses a Swift "guard condition else {...}" statement, whose body is the block after "else". */
		private int parseGuard(@Nullable ShallowEntity parent, int position) {
			ShallowEntity statement = create(parent, EShallowEntityType.STATEMENT, "guard", null, position);
			int elseIndex = findUnnested(position + 1, i -> typeAt(i) == ETokenType.ELSE);
			if (typeAt(elseIndex) == ETokenType.ELSE) {
				return parseBody(statement, elseIndex + 1);
			}
			return endEntity(statement, elseIndex, false);
		}

		/**
		 * Parses the declaration (annotation, import, type, function, constructor, variable, enum
		 * case) that a language with line-end statements introduces by a keyword at the position
		 * (after modifiers). Returns the position after it or -1 if there is none.
		 */
		private int parseLineEndDeclaration(@Nullable ShallowEntity parent, int position, EContext context) {
			ETokenType first = typeAt(position);
			String firstText = textAt(position);
			if (first == ETokenType.AT_OPERATOR && isWord(position + 1) && typeAt(position + 1) != ETokenType.INTERFACE) {
				return parseAnnotation(parent, position);
			}
			if (first == ETokenType.PACKAGE) {
				return parseMetaUpToSemicolon(parent, position, "package");
			}
			if (first == ETokenType.IMPORT || language == ELanguage.GOSU && firstText.equals("uses")) {
				return parseMetaUpToSemicolon(parent, position, "import");
			}
			if (first == ETokenType.IDENTIFIER && (firstText.equals("typealias") || firstText.equals("associatedtype"))
					&& typeAt(position + 1) == ETokenType.IDENTIFIER) {
				return parseMetaUpToSemicolon(parent, position, firstText);
			}
			int k = skipModifiers(position);
			ETokenType type = typeAt(k);
			String text = textAt(k);
			String typeSubtype = typeKeywordSubtype(k);
			if (typeSubtype != null) {
				return parseLineEndType(parent, position, k, typeSubtype);
			}
			if (language == ELanguage.GO && type == ETokenType.TYPE && isWord(k + 1)) {
				return parseGoType(parent, position, k);
			}
			boolean functionKeyword = type == ETokenType.FUNC || type == ETokenType.FUNCTION
					|| type == ETokenType.DEF && (language == ELanguage.XTEND
							|| typeAt(k + 1) == ETokenType.IDENTIFIER && typeAt(k + 2) == ETokenType.LPAREN)
					|| language == ELanguage.GOSU && text.equals("property")
							&& (textAt(k + 1).equals("get") || textAt(k + 1).equals("set"));
			if (functionKeyword && !(context == EContext.METHOD && typeAt(k + 1) == ETokenType.LPAREN)) {
				return parseLineEndFunction(parent, position, k, context, null, null);
			}
			if (language == ELanguage.XTEND && k > position && typeAt(k - 1) == ETokenType.OVERRIDE
					&& typeAt(k) == ETokenType.IDENTIFIER && typeAt(k + 1) == ETokenType.LPAREN) {
				return parseLineEndFunction(parent, position, k - 1, context, null, null);
			}
			int next = parseSpecialMember(parent, position, k, context);
			if (next != -1) {
				return next;
			}
			boolean variableKeyword = switch (language) {
			case KOTLIN, XTEND -> type == ETokenType.VAL || type == ETokenType.VAR;
			case SWIFT -> type == ETokenType.LET || type == ETokenType.VAR;
			case GO -> type == ETokenType.VAR || type == ETokenType.CONST;
			case GOSU -> type == ETokenType.VAR;
			case GROOVY -> type == ETokenType.DEF;
			default -> false;
			};
			if (variableKeyword) {
				return parseLineEndVariable(parent, position, k, context);
			}
			if (language == ELanguage.SWIFT && type == ETokenType.CASE && context == EContext.TYPE) {
				String name = isWord(k + 1) ? textAt(k + 1) : null;
				ShallowEntity literal = create(parent, EShallowEntityType.ATTRIBUTE, "enum literal", name, position);
				return scanToStatementEnd(literal, k + 1);
			}
			if (language == ELanguage.GROOVY && context == EContext.METHOD && isGroovyMethodHead(position)) {
				return parseDeclaration(parent, position, context, null);
			}
			return -1;
		}

		/**
		 * Parses the constructors, destructors and initializers introduced by a word at the index
		 * ("init", "deinit", "subscript", "constructor", "new", "construct"). Returns the position
		 * after it or -1 if there is none.
		 */
		private int parseSpecialMember(@Nullable ShallowEntity parent, int position, int k, EContext context) {
			String text = textAt(k);
			ETokenType next = typeAt(k + 1);
			boolean parameters = next == ETokenType.LPAREN;
			String subtype = switch (language) {
			case KOTLIN -> text.equals("constructor") && parameters ? "constructor"
					: text.equals("init") && next == ETokenType.LBRACE ? "initializer" : null;
			case SWIFT -> text.equals("init") && (parameters || (next == ETokenType.QUESTION
					|| next == ETokenType.NOT) && typeAt(k + 2) == ETokenType.LPAREN) ? "constructor"
							: text.equals("deinit") && next == ETokenType.LBRACE ? "destructor"
									: text.equals("subscript") && parameters ? "method" : null;
			case XTEND -> typeAt(k) == ETokenType.NEW && parameters && context == EContext.TYPE ? "constructor" : null;
			case GOSU -> text.equals("construct") && parameters ? "constructor" : null;
			default -> null;
			};
			if (subtype == null) {
				return -1;
			}
			return parseLineEndFunction(parent, position, k, context, text, subtype);
		}

		/**
		 * Returns the index of the first token from the position that is no modifier ("public",
		 * "data", "override", Swift's "private(set)" and "class func", ...).
		 */
		private int skipModifiers(int position) {
			if (language == ELanguage.GO) {
				return position;
			}
			int i = position;
			while (i < tokens.size()) {
				ETokenType type = typeAt(i);
				boolean modifier = MODIFIER_KEYWORDS.contains(type)
						|| type == ETokenType.IDENTIFIER && MODIFIER_WORDS.contains(textAt(i))
						|| language == ELanguage.XTEND && textAt(i).equals("extension")
						|| language == ELanguage.SWIFT && type == ETokenType.CLASS && (typeAt(i + 1) == ETokenType.FUNC
								|| typeAt(i + 1) == ETokenType.VAR || typeAt(i + 1) == ETokenType.LET
								|| MODIFIER_KEYWORDS.contains(typeAt(i + 1)));
				if (!modifier || isLineBreakAfter(i)) {
					return i;
				}
				int next = i + 1;
				if (typeAt(next) == ETokenType.LPAREN && language == ELanguage.SWIFT) {
					// "private(set)"
					next = findClosing(next) + 1;
				}
				if (!isWord(next)) {
					return i;
				}
				i = next;
			}
			return i;
		}

		/**
		 * Returns the subtype of the type whose keyword is at the index ("class", "interface", "enum",
		 * "struct", "object", "protocol", "extension", "trait", ...), or null if no type declaration
		 * starts there.
		 */
		private @Nullable String typeKeywordSubtype(int index) {
			ETokenType type = typeAt(index);
			ETokenType next = typeAt(index + 1);
			if (language == ELanguage.KOTLIN) {
				if (type == ETokenType.ENUM && next == ETokenType.CLASS) {
					return "enum";
				}
				if (type == ETokenType.FUNC && next == ETokenType.INTERFACE) {
					return "interface";
				}
				if (type == ETokenType.OBJECT) {
					return "object";
				}
			}
			if (type == ETokenType.AT_OPERATOR && next == ETokenType.INTERFACE && typeAt(index + 2) == ETokenType.IDENTIFIER) {
				return "@interface";
			}
			if (next != ETokenType.IDENTIFIER) {
				return null;
			}
			if (type == ETokenType.CLASS || type == ETokenType.INTERFACE || type == ETokenType.ENUM
					|| type == ETokenType.STRUCT && language == ELanguage.SWIFT
					|| type == ETokenType.RECORD && language == ELanguage.GROOVY) {
				return textAt(index).toLowerCase(Locale.ROOT);
			}
			if (type != ETokenType.IDENTIFIER) {
				return null;
			}
			String text = textAt(index);
			boolean typeWord = switch (language) {
			case SWIFT -> text.equals("protocol") || text.equals("extension") || text.equals("actor");
			case GROOVY -> text.equals("trait");
			case XTEND -> text.equals("annotation");
			case GOSU -> text.equals("structure") || text.equals("enhancement");
			default -> false;
			};
			return typeWord ? text : null;
		}

		/**
		 * Parses a type whose keyword is at the index (with or without body), named by the (dotted)
		 * name after the keyword.
		 */
		private int parseLineEndType(@Nullable ShallowEntity parent, int position, int keywordIndex, String subtype) {
			int nameIndex = keywordIndex + 1;
			if (typeAt(keywordIndex) == ETokenType.AT_OPERATOR || typeAt(keywordIndex + 1) == ETokenType.CLASS
					|| typeAt(keywordIndex + 1) == ETokenType.INTERFACE) {
				nameIndex++;
			}
			String name = null;
			if (typeAt(nameIndex) == ETokenType.IDENTIFIER) {
				int nameEnd = nameIndex + 1;
				while (typeAt(nameEnd) == ETokenType.DOT && typeAt(nameEnd + 1) == ETokenType.IDENTIFIER) {
					nameEnd += 2;
				}
				name = concatenateNames(nameIndex, nameEnd);
			}
			int headEnd = findHeadEnd(nameIndex, false);
			ShallowEntity type = create(parent, EShallowEntityType.TYPE, subtype, name, position);
			if (typeAt(headEnd) == ETokenType.LBRACE) {
				if (typeAt(keywordIndex) == ETokenType.ENUM && language != ELanguage.SWIFT) {
					return parseEnumBody(type, headEnd);
				}
				return parseBraceBody(type, headEnd, EContext.TYPE, name);
			}
			if (typeAt(headEnd) == ETokenType.SEMICOLON) {
				return endEntity(type, headEnd + 1, true);
			}
			return endEntity(type, headEnd, headEnd > position);
		}

		/**
		 * Parses a Go type declaration "type Name struct {...}", "type Name interface {...}" (subtypes
		 * "struct", "interface") or "type Name Other" (subtype "type"), or a group "type (...)".
		 */
		private int parseGoType(@Nullable ShallowEntity parent, int position, int keywordIndex) {
			if (typeAt(keywordIndex + 1) == ETokenType.LPAREN) {
				int close = findClosing(keywordIndex + 1);
				ShallowEntity group = create(parent, EShallowEntityType.TYPE, "type", null, position);
				return endEntity(group, Math.min(close + 1, tokens.size()), close < tokens.size());
			}
			int i = keywordIndex + 2;
			if (typeAt(i) == ETokenType.LBRACK) {
				// type parameters
				i = findClosing(i) + 1;
			}
			if (typeAt(i) == ETokenType.EQ) {
				i++;
			}
			ETokenType kind = typeAt(i);
			boolean body = (kind == ETokenType.STRUCT || kind == ETokenType.INTERFACE)
					&& typeAt(i + 1) == ETokenType.LBRACE;
			String subtype = body ? textAt(i) : "type";
			ShallowEntity type = create(parent, EShallowEntityType.TYPE, subtype, textAt(keywordIndex + 1), position);
			if (body) {
				return parseBraceBody(type, i + 1, EContext.TYPE, type.getName());
			}
			int end = findStatementEnd(i);
			return endEntity(type, typeAt(end) == ETokenType.SEMICOLON ? end + 1 : end, true);
		}

		/**
		 * Parses a function whose keyword ("fun", "func", "def", "function", "init", ...) is at the
		 * index: named by the given name or the name before its parameters, with a block body, a
		 * Kotlin expression body ("= ...") or no body (subtype with " declaration").
		 */
		private int parseLineEndFunction(@Nullable ShallowEntity parent, int position, int keywordIndex,
				EContext context, @Nullable String fixedName, @Nullable String fixedSubtype) {
			int start = keywordIndex + 1;
			boolean receiver = false;
			if (fixedName == null && language == ELanguage.GO && typeAt(start) == ETokenType.LPAREN) {
				// the receiver of a method: "func (r *T) Name()"
				start = findClosing(start) + 1;
				receiver = true;
			}
			int headEnd = findHeadEnd(start);
			String name = fixedName;
			int paren = firstTopLevel(start, headEnd, ETokenType.LPAREN);
			if (name == null && paren != -1) {
				int nameIndex = paren - 1;
				if (typeAt(nameIndex) == ETokenType.GT) {
					while (nameIndex > start && typeAt(nameIndex) != ETokenType.LT) {
						nameIndex--;
					}
					nameIndex--;
				} else if (typeAt(nameIndex) == ETokenType.RBRACK) {
					nameIndex = findOpening(nameIndex) - 1;
				}
				name = nameIndex >= start ? textAt(nameIndex) : null;
			}
			String subtype = fixedSubtype;
			if (subtype == null) {
				subtype = context == EContext.TYPE || receiver ? "method" : "function";
			}
			ETokenType end = typeAt(headEnd);
			if (end != ETokenType.LBRACE && end != ETokenType.EQ) {
				subtype += " declaration";
			}
			ShallowEntity function = create(parent, EShallowEntityType.METHOD, subtype, name, position);
			if (end == ETokenType.LBRACE) {
				return parseBraceBody(function, headEnd, EContext.METHOD, null);
			}
			if (end == ETokenType.EQ) {
				return scanToStatementEnd(function, headEnd);
			}
			return endEntity(function, end == ETokenType.SEMICOLON ? headEnd + 1 : headEnd, headEnd > position);
		}

		/**
		 * Parses a variable declared by the keyword at the index ("val", "var", "let", "const", "def"):
		 * a "local variable" statement in a block, otherwise an attribute ("attribute" in a type,
		 * "variable" elsewhere; Go's "variable" and "constant" always), with Swift's accessor block and
		 * Kotlin's accessors on the following lines as its methods.
		 */
		private int parseLineEndVariable(@Nullable ShallowEntity parent, int position, int keywordIndex,
				EContext context) {
			EShallowEntityType type = EShallowEntityType.ATTRIBUTE;
			String subtype;
			if (language == ELanguage.GO) {
				subtype = typeAt(keywordIndex) == ETokenType.CONST ? "constant" : "variable";
			} else if (context == EContext.METHOD) {
				type = EShallowEntityType.STATEMENT;
				subtype = "local variable";
			} else {
				subtype = context == EContext.TYPE ? "attribute" : "variable";
			}
			ShallowEntity variable = create(parent, type, subtype, variableName(keywordIndex), position);
			if (language == ELanguage.GO && typeAt(keywordIndex + 1) == ETokenType.LPAREN) {
				// a group: "var ( ... )"
				int close = findClosing(keywordIndex + 1);
				return endEntity(variable, Math.min(close + 1, tokens.size()), close < tokens.size());
			}
			if (language == ELanguage.SWIFT) {
				int headEnd = findHeadEnd(keywordIndex + 1);
				if (typeAt(headEnd) == ETokenType.LBRACE) {
					return parseSwiftAccessors(variable, headEnd);
				}
			}
			int end = scanToStatementEnd(variable, position);
			if (language == ELanguage.KOTLIN && context != EContext.METHOD) {
				return parseKotlinAccessors(variable, end);
			}
			return end;
		}

		/**
		 * Returns the name of the variable declared by the keyword at the index: the first name in Go
		 * ("var a, b int") and in destructuring ("val (a, b) = pair"), otherwise the last name before
		 * the type annotation, the initializer or the line end ("val List<String> names = ...").
		 */
		private @Nullable String variableName(int keywordIndex) {
			String name = null;
			int angleDepth = 0;
			for (int i = keywordIndex + 1; i < tokens.size() && !isLineBreakAfter(i - 1); i++) {
				ETokenType type = typeAt(i);
				if (type == ETokenType.LT) {
					angleDepth++;
				} else if (type == ETokenType.GT) {
					angleDepth--;
				} else if (type == ETokenType.IDENTIFIER && angleDepth == 0) {
					name = textAt(i);
					if (language == ELanguage.GO || typeAt(keywordIndex + 1) == ETokenType.LPAREN) {
						return name;
					}
				} else if (!isWord(i) && type != ETokenType.DOT && type != ETokenType.QUESTION
						&& type != ETokenType.LBRACK && type != ETokenType.RBRACK && type != ETokenType.COMMA
						&& type != ETokenType.LPAREN) {
					return name;
				}
			}
			return name;
		}

		/**
		 * Parses the block of a Swift property at the brace: accessors ("get", "set", "willSet",
		 * "didSet"; with body "method", without "method declaration") or the body of a read-only
		 * computed property (a "get" method), and ends the property after the block.
		 */
		private int parseSwiftAccessors(ShallowEntity property, int braceIndex) {
			int close = findClosing(braceIndex);
			int i = skipLineEnds(braceIndex + 1);
			int accessor = skipModifiers(i);
			if (SWIFT_ACCESSORS.contains(textAt(accessor)) && typeAt(accessor + 1) != ETokenType.DOT
					&& typeAt(accessor + 1) != ETokenType.EQ && typeAt(accessor + 1) != ETokenType.LPAREN
					|| SWIFT_ACCESSORS.contains(textAt(accessor)) && typeAt(accessor + 1) == ETokenType.LPAREN
							&& typeAt(findClosing(accessor + 1) + 1) == ETokenType.LBRACE) {
				while (i < close) {
					int start = i;
					String name = textAt(skipModifiers(i));
					i = skipModifiers(i) + 1;
					if (typeAt(i) == ETokenType.LPAREN) {
						i = findClosing(i) + 1;
					}
					while (i < close && isWord(i) && !SWIFT_ACCESSORS.contains(textAt(i))) {
						// effects such as "async throws"
						i++;
					}
					if (typeAt(i) == ETokenType.LBRACE) {
						ShallowEntity method = createEntity(property, EShallowEntityType.METHOD, "method", name, tokens,
								start);
						i = parseBraceBody(method, i, EContext.METHOD, null);
					} else {
						ShallowEntity method = createEntity(property, EShallowEntityType.METHOD, "method declaration",
								name, tokens, start);
						endEntity(method, i, true);
					}
					i = skipLineEnds(Math.max(i, start + 1));
					if (typeAt(i) == ETokenType.SEMICOLON) {
						i = skipLineEnds(i + 1);
					}
				}
			} else {
				ShallowEntity getter = createEntity(property, EShallowEntityType.METHOD, "method", "get", tokens,
						braceIndex);
				parseBraceBody(getter, braceIndex, EContext.METHOD, null);
			}
			return endEntity(property, Math.min(close + 1, tokens.size()), close < tokens.size());
		}

		/**
		 * Parses the accessors ("get() = ...", "set(value) {...}", "private set") on the lines after a
		 * Kotlin property that ended at the given position as its methods and returns the position
		 * after the property.
		 */
		private int parseKotlinAccessors(ShallowEntity property, int end) {
			int result = end;
			for (int count = 0; count < 2; count++) {
				int start = skipLineEnds(result);
				int i = start;
				while (MODIFIER_KEYWORDS.contains(typeAt(i)) || typeAt(i) == ETokenType.AT_OPERATOR && isWord(i + 1)) {
					i += typeAt(i) == ETokenType.AT_OPERATOR ? 2 : 1;
				}
				String name = textAt(i);
				if (start == result || typeAt(i) != ETokenType.IDENTIFIER || !name.equals("get") && !name.equals("set")
						|| typeAt(i + 1) != ETokenType.LPAREN && !isLineBreakAfter(i)) {
					break;
				}
				if (typeAt(i + 1) != ETokenType.LPAREN) {
					ShallowEntity accessor = createEntity(property, EShallowEntityType.METHOD, "method declaration",
							name, tokens, start);
					result = endEntity(accessor, i + 1, true);
					continue;
				}
				int headEnd = findHeadEnd(findClosing(i + 1) + 1);
				ETokenType bodyStart = typeAt(headEnd);
				ShallowEntity accessor = createEntity(property, EShallowEntityType.METHOD,
						bodyStart == ETokenType.LBRACE || bodyStart == ETokenType.EQ ? "method" : "method declaration",
						name, tokens, start);
				if (bodyStart == ETokenType.LBRACE) {
					result = parseBraceBody(accessor, headEnd, EContext.METHOD, null);
				} else if (bodyStart == ETokenType.EQ) {
					result = scanToStatementEnd(accessor, headEnd);
				} else {
					result = endEntity(accessor, headEnd, true);
				}
			}
			if (result != end) {
				endEntity(property, result, true);
			}
			return result;
		}

		/**
		 * Returns whether a Groovy method with Java syntax ("void run(args) {", "static String f() {")
		 * starts at the position in a script, where a call with a closure ("f(args) {") may look alike:
		 * at least two words must precede the parameters.
		 */
		private boolean isGroovyMethodHead(int position) {
			ETokenType first = typeAt(position);
			if (first == null || first == ETokenType.RETURN || first == ETokenType.NEW || first == ETokenType.THROW
					|| first == ETokenType.ASSERT || first == ETokenType.ELSE) {
				return false;
			}
			int paren = firstTopLevel(position, findHeadEnd(position), ETokenType.LPAREN);
			if (paren < position + 2 || typeAt(paren - 1) != ETokenType.IDENTIFIER) {
				return false;
			}
			for (int i = position; i < paren - 1; i++) {
				ETokenType type = typeAt(i);
				if (!isWord(i) && type != ETokenType.LT && type != ETokenType.GT && type != ETokenType.COMMA
						&& type != ETokenType.DOT && type != ETokenType.LBRACK && type != ETokenType.RBRACK
						&& type != ETokenType.QUESTION) {
					return false;
				}
			}
			int i = findClosing(paren) + 1;
			if (typeAt(i) == ETokenType.THROWS) {
				while (i < tokens.size() && typeAt(i) != ETokenType.LBRACE && (isWord(i) || typeAt(i) == ETokenType.COMMA
						|| typeAt(i) == ETokenType.DOT)) {
					i++;
				}
			}
			return typeAt(skipLineEnds(i)) == ETokenType.LBRACE;
		}

		// ---------------------------------------------------------------- Objective-C

		/** Returns whether the token at the index is an identifier or a keyword. */
		private boolean isWord(int index) {
			ETokenType type = typeAt(index);
			return type == ETokenType.IDENTIFIER || type != null && type.isKeyword();
		}

		/**
		 * Returns the keyword of the Objective-C directive ("interface" for "@interface", "end",
		 * "try", ...) starting at the index, or null if there is none.
		 */
		private @Nullable String objectiveCDirectiveAt(int index) {
			if (!objectiveC || typeAt(index) != ETokenType.AT_OPERATOR || !isWord(index + 1)) {
				return null;
			}
			return textAt(index + 1);
		}

		/**
		 * Returns whether an Objective-C directive that starts a declaration or ends a container
		 * ("@interface", "@end", "@property", ...) starts at the index. Declaration heads end there.
		 */
		private boolean isObjectiveCDeclarationStop(int index) {
			String directive = objectiveCDirectiveAt(index);
			if (directive == null) {
				return false;
			}
			return switch (directive) {
			case "interface", "implementation", "end", "property", "synthesize", "dynamic", "optional",
					"required" -> true;
			case "protocol" -> typeAt(index + 2) != ETokenType.LPAREN;
			default -> false;
			};
		}

		/** Returns whether an "@catch" or "@finally" starts at the index. */
		private boolean startsObjectiveCHandler(int index) {
			String directive = objectiveCDirectiveAt(index);
			return "catch".equals(directive) || "finally".equals(directive);
		}

		/** Returns whether an Objective-C method ("- (type)name" or "+ name") starts at the index. */
		private boolean startsObjectiveCMethod(int index) {
			ETokenType type = typeAt(index);
			return (type == ETokenType.MINUS || type == ETokenType.PLUS)
					&& (typeAt(index + 1) == ETokenType.LPAREN || isWord(index + 1));
		}

		/**
		 * Parses the Objective-C declaration (container, method, property, directive) at the
		 * position, or skips a macro invocation without semicolon (such as
		 * "NS_ASSUME_NONNULL_BEGIN") before one. Returns the position after it or -1 if there is
		 * no Objective-C declaration at the position.
		 */
		private int parseObjectiveCDeclaration(@Nullable ShallowEntity parent, int position) {
			String directive = objectiveCDirectiveAt(position);
			if (directive != null) {
				switch (directive) {
				case "interface", "implementation":
					return parseObjectiveCContainer(parent, position, directive);
				case "protocol":
					if (typeAt(position + 3) == ETokenType.SEMICOLON || typeAt(position + 3) == ETokenType.COMMA) {
						// forward declaration
						return parseObjectiveCMeta(parent, position, "@protocol");
					}
					return parseObjectiveCContainer(parent, position, directive);
				case "property":
					return parseObjectiveCProperty(parent, position);
				case "class", "synthesize", "dynamic", "compatibility_alias":
					return parseObjectiveCMeta(parent, position, "@" + directive);
				case "import":
					return parseObjectiveCMeta(parent, position, "import");
				case "public", "private", "protected", "package", "optional", "required", "end":
					// visibility of instance variables, sections of protocols, a stray end
					String subtype = directive.equals("optional") || directive.equals("required")
							|| directive.equals("end") ? "@" + directive : directive;
					ShallowEntity section = create(parent, EShallowEntityType.META, subtype, directive, position);
					return endEntity(section, position + 2, true);
				default:
					return -1;
				}
			}
			if (startsObjectiveCMethod(position)) {
				return parseObjectiveCMethod(parent, position);
			}
			int next = position + 1;
			if (typeAt(next) == ETokenType.LPAREN) {
				next = findClosing(next) + 1;
			}
			ETokenType nextType = typeAt(next);
			if (typeAt(position) == ETokenType.IDENTIFIER && (next >= tokens.size()
					|| nextType == ETokenType.PREPROCESSOR_DIRECTIVE || nextType == ETokenType.PREPROCESSOR_INCLUDE
					|| nextType == ETokenType.PRAGMA_DIRECTIVE || startsObjectiveCMethod(next))) {
				return Math.min(next, tokens.size());
			}
			int headEnd = findHeadEnd(position);
			if (isObjectiveCDeclarationStop(headEnd)) {
				return headEnd;
			}
			return -1;
		}

		/**
		 * Creates a meta entity for the directive at the position up to and including the next
		 * semicolon, named by the first name after the directive.
		 */
		private int parseObjectiveCMeta(@Nullable ShallowEntity parent, int position, String subtype) {
			int end = findStatementEnd(position);
			int nameEnd = position + 2;
			while (nameEnd < end && typeAt(nameEnd) != ETokenType.COMMA && typeAt(nameEnd) != ETokenType.EQ) {
				nameEnd++;
			}
			String name = concatenateNames(position + 2, nameEnd);
			ShallowEntity meta = create(parent, EShallowEntityType.META, subtype, name.isEmpty() ? null : name,
					position);
			boolean completed = typeAt(end) == ETokenType.SEMICOLON;
			return endEntity(meta, completed ? end + 1 : end, completed);
		}

		/**
		 * Parses an "@interface", "@implementation" or "@protocol" container: the header (name,
		 * super class, protocols, category), optional instance variables in braces and the members
		 * up to and including "@end".
		 */
		private int parseObjectiveCContainer(@Nullable ShallowEntity parent, int position, String keyword) {
			String name = isWord(position + 2) ? textAt(position + 2) : null;
			ShallowEntity container = create(parent, EShallowEntityType.TYPE, "@" + keyword, name, position);
			int i = name == null ? position + 2 : position + 3;
			int angleDepth = 0;
			while (i < tokens.size()) {
				ETokenType type = typeAt(i);
				if (type == ETokenType.LPAREN) {
					i = findClosing(i) + 1;
					continue;
				}
				if (type == ETokenType.LT) {
					angleDepth++;
				} else if (type == ETokenType.GT) {
					angleDepth--;
				} else if (type == ETokenType.RSHIFT) {
					angleDepth -= 2;
				} else if (type != ETokenType.COLON && type != ETokenType.COMMA
						&& !(type == ETokenType.MULT && angleDepth > 0) && !(isWord(i) && (angleDepth > 0
								|| typeAt(i - 1) == ETokenType.COLON || typeAt(i - 1) == ETokenType.COMMA))) {
					break;
				}
				i++;
			}
			if (typeAt(i) == ETokenType.LBRACE) {
				// instance variables
				i = parseSequence(container, i + 1, EContext.TYPE, name);
				if (i < tokens.size()) {
					i++;
				}
			}
			while (i < tokens.size() && !"end".equals(objectiveCDirectiveAt(i))) {
				if (typeAt(i) == ETokenType.RBRACE) {
					i++;
					continue;
				}
				i = Math.max(parseEntity(container, i, EContext.TYPE, name), i + 1);
			}
			return endEntity(container, Math.min(i + 2, tokens.size()), i < tokens.size());
		}

		/**
		 * Parses an Objective-C method with body ("method") or without ("method declaration"),
		 * named by its selector, e.g. "setValue:forKey:" for "- (void)setValue:(id)value
		 * forKey:(NSString *)key".
		 */
		private int parseObjectiveCMethod(@Nullable ShallowEntity parent, int position) {
			int i = position + 1;
			if (typeAt(i) == ETokenType.LPAREN) {
				i = findClosing(i) + 1;
			}
			StringBuilder selector = new StringBuilder();
			while (i < tokens.size()) {
				if (isWord(i) && typeAt(i + 1) == ETokenType.COLON) {
					selector.append(textAt(i)).append(':');
					i += 2;
				} else if (typeAt(i) == ETokenType.COLON) {
					selector.append(':');
					i++;
				} else {
					break;
				}
				boolean typed = typeAt(i) == ETokenType.LPAREN;
				if (typed) {
					i = findClosing(i) + 1;
				}
				if (isWord(i) && (typed || typeAt(i + 1) != ETokenType.COLON)) {
					// the parameter name (without type it could be the next part of the selector)
					i++;
				}
			}
			if (selector.isEmpty() && isWord(i)) {
				selector.append(textAt(i));
				i++;
			}
			// attributes and macros up to the body or the semicolon
			int end = i;
			while (end < tokens.size() && typeAt(end) != ETokenType.LBRACE && typeAt(end) != ETokenType.SEMICOLON
					&& typeAt(end) != ETokenType.RBRACE && !isObjectiveCDeclarationStop(end)) {
				if (typeAt(end) == ETokenType.LPAREN || typeAt(end) == ETokenType.LBRACK) {
					end = findClosing(end);
				}
				end++;
			}
			if (typeAt(end) == ETokenType.SEMICOLON && typeAt(end + 1) == ETokenType.LBRACE) {
				// a definition may have a semicolon before its body
				end++;
			}
			String name = selector.isEmpty() ? null : selector.toString();
			if (typeAt(end) == ETokenType.LBRACE) {
				ShallowEntity method = create(parent, EShallowEntityType.METHOD, "method", name, position);
				return parseBraceBody(method, end, EContext.METHOD, null);
			}
			ShallowEntity method = create(parent, EShallowEntityType.METHOD, "method declaration", name, position);
			boolean completed = typeAt(end) == ETokenType.SEMICOLON;
			return endEntity(method, Math.min(completed ? end + 1 : end, tokens.size()), completed);
		}

		/**
		 * Parses an "@property" declaration, named by the declared variable (also in a block
		 * declarator such as "(^handler)").
		 */
		private int parseObjectiveCProperty(@Nullable ShallowEntity parent, int position) {
			int end = findStatementEnd(position);
			int i = position + 2;
			if (typeAt(i) == ETokenType.LPAREN) {
				// the attributes
				i = findClosing(i) + 1;
			}
			String name = null;
			for (; i < end; i++) {
				if (typeAt(i) == ETokenType.LPAREN || typeAt(i) == ETokenType.LBRACK) {
					if (typeAt(i + 1) == ETokenType.XOR && typeAt(i + 2) == ETokenType.IDENTIFIER) {
						name = textAt(i + 2);
					}
					i = findClosing(i);
				} else if (typeAt(i) == ETokenType.IDENTIFIER && typeAt(i + 1) != ETokenType.LPAREN) {
					name = textAt(i);
				}
			}
			ShallowEntity property = create(parent, EShallowEntityType.ATTRIBUTE, "property", name, position);
			boolean completed = typeAt(end) == ETokenType.SEMICOLON;
			return endEntity(property, completed ? end + 1 : end, completed);
		}

		/**
		 * Parses the Objective-C statement ("@try", "@catch", "@finally", "@synchronized",
		 * "@autoreleasepool", "@throw") at the position and returns the position after it, or -1
		 * if there is none.
		 */
		private int parseObjectiveCStatement(@Nullable ShallowEntity parent, int position) {
			String directive = objectiveCDirectiveAt(position);
			if (directive == null) {
				return -1;
			}
			switch (directive) {
			case "try", "catch", "finally", "synchronized", "autoreleasepool":
				return parseControlStatement(parent, position, directive, position + 2);
			case "throw":
				ShallowEntity statement = create(parent, EShallowEntityType.STATEMENT, "simple statement", directive,
						position);
				return scanToStatementEnd(statement, position + 2);
			default:
				return -1;
			}
		}

		/**
		 * Returns the index of the caret starting the Objective-C block literal whose body opens at
		 * the brace ("^{", "^(int x) {", "^BOOL (id x) {"), or -1 if the brace opens none.
		 */
		private int objectiveCBlockStart(int braceIndex) {
			if (typeAt(braceIndex - 1) == ETokenType.XOR) {
				return braceIndex - 1;
			}
			if (typeAt(braceIndex - 1) != ETokenType.RPAREN) {
				return -1;
			}
			int i = findOpening(braceIndex - 1) - 1;
			while (i > 0 && (isWord(i) || typeAt(i) == ETokenType.MULT)) {
				i--;
			}
			return typeAt(i) == ETokenType.XOR ? i : -1;
		}
	}
}
