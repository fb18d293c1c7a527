package eu.galriro.check.framework.shallowparser.languages.rust;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserRunBase;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * Shallow parser for Rust. Several Rust keywords (e.g. "fn", "impl", "trait", "match", "mut") are
 * scanned as identifiers and matched by their text. The parser recognises:
 * <ul>
 * <li>modules: "module" (mod name { ... } or mod name;), named by the module name, and "extern
 * block" (extern "ABI" { ... }), named by the ABI string;</li>
 * <li>meta entities: "attribute directive" (#[...] and #![...], siblings before the item or
 * statement they apply to, named by the attribute path), "use", "extern crate", "type alias" (named
 * by the alias) and "macro definition" (macro_rules!, named by the macro);</li>
 * <li>types: "struct", "enum", "union" and "trait", named by their name, with "attribute" children
 * for the fields of structs and unions and "enum literal" children for the variants of enums, and
 * "impl", named by the implementing type (the type after "for" in trait implementations);</li>
 * <li>methods: "method" (in impls and traits), "function" (elsewhere), "method declaration" and
 * "function declaration" (without body, e.g. in traits or extern blocks), and "lambda" for closures
 * with a block body within statements;</li>
 * <li>attributes: "global variable" for const and static items at module level, "attribute" for
 * associated consts in impls and traits;</li>
 * <li>statements: "if", "else if", "else" (consecutive siblings, each but the last continued),
 * "loop", "while", "for", "match" with a "case" child per arm (its block's statements as children,
 * or its expression up to its comma), "unsafe" and "anonymous block" blocks, "label" (a loop label),
 * "local variable" (let, and const and static items within functions, named by the first bound
 * name), "empty statement" and "simple statement" for all others (named by their first token).</li>
 * </ul>
 * Entities include their terminating semicolon; expressions ending a block without semicolon are
 * simple statements ending before the closing brace. Macro calls with braces ("name! { ... }") end
 * with their closing brace.
 */
public class RustShallowParser extends ShallowParserBase {

	/** The qualifiers that may precede "fn" (besides "extern" with its ABI string). */
	private static final Set<String> FUNCTION_QUALIFIERS = Set.of("const", "async", "unsafe", "default", "safe");

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseEntities(List<IToken> tokens) {
		return new Run(tokens).parseFile();
	}

	/** The contexts in which entities are recognised. */
	private enum EContext {

		/** File, module or extern block level. */
		ITEM,

		/** Body of an impl or trait. */
		TYPE,

		/** Body of a function, closure or block. */
		STATEMENT
	}

	/** One parse of a token list. */
	private static final class Run extends ShallowParserRunBase {

		/** Constructor. */
		private Run(List<IToken> tokens) {
			super(tokens);
		}

		/** Parses all tokens; a stray closing brace becomes an incomplete statement. */
		private List<ShallowEntity> parseFile() {
			return parseSequences(position -> parseSequence(null, position, EContext.ITEM),
					position -> createStrayStatement("}", position, position + 1));
		}

		/**
		 * Parses entities until a closing brace (not consumed) or the end and returns the position
		 * reached.
		 */
		private int parseSequence(@Nullable ShallowEntity parent, int start, EContext context) {
			int position = start;
			while (position < tokens.size() && typeAt(position) != ETokenType.RBRACE) {
				position = Math.max(parseEntity(parent, position, context), position + 1);
			}
			return position;
		}

		/**
		 * Parses the content of braces whose opening brace is at the given index into the entity
		 * and ends it after the closing brace. Returns the position after the closing brace.
		 */
		private int parseBraceBody(ShallowEntity entity, int openIndex, EContext context) {
			return endAfterClosing(entity, parseSequence(entity, openIndex + 1, context));
		}

		/** Parses one entity at the position and returns the position after it. */
		private int parseEntity(@Nullable ShallowEntity parent, int position, EContext context) {
			if (isAttributeStart(position)) {
				return parseAttribute(parent, position);
			}
			int end = parseItem(parent, position, context);
			if (end != -1) {
				return end;
			}
			if (context == EContext.STATEMENT) {
				return parseStatement(parent, position);
			}
			return parseSimpleStatement(parent, position, "simple statement", textAt(position));
		}

		/**
		 * Returns the index of the first opening brace or semicolon outside of parentheses and
		 * brackets from the position (the end of the head of an item or control statement), or of an
		 * unmatched closing bracket, or the end.
		 */
		private int findHeadEnd(int position) {
			return findUnnested(position, i -> typeAt(i) == ETokenType.LBRACE || typeAt(i) == ETokenType.SEMICOLON);
		}

		/** Returns whether the identifier at the index has the given text (a keyword scanned as identifier). */
		private boolean isWord(int index, String word) {
			return typeAt(index) == ETokenType.IDENTIFIER && textAt(index).equals(word);
		}

		/** Returns whether an attribute ("#[" or "#![") starts at the position. */
		private boolean isAttributeStart(int position) {
			return typeAt(position) == ETokenType.HASH && (typeAt(position + 1) == ETokenType.LBRACK
					|| typeAt(position + 1) == ETokenType.NOT && typeAt(position + 2) == ETokenType.LBRACK);
		}

		/** Parses an attribute directive, named by its path (e.g. "test" or "tokio::test"). */
		private int parseAttribute(@Nullable ShallowEntity parent, int position) {
			int bracket = typeAt(position + 1) == ETokenType.LBRACK ? position + 1 : position + 2;
			StringBuilder name = new StringBuilder();
			for (int i = bracket + 1; typeAt(i) == ETokenType.IDENTIFIER || typeAt(i) == ETokenType.SCOPE; i++) {
				name.append(textAt(i));
			}
			ShallowEntity attribute = create(parent, EShallowEntityType.META, "attribute directive",
					name.toString(), position);
			return endAfterClosing(attribute, findClosing(bracket));
		}

		/** Returns the index after the visibility ("pub", "pub(crate)", ...) at the position, or the position. */
		private int skipVisibility(int position) {
			if (typeAt(position) != ETokenType.PUB) {
				return position;
			}
			if (typeAt(position + 1) == ETokenType.LPAREN) {
				return findClosing(position + 1) + 1;
			}
			return position + 1;
		}

		/**
		 * Parses the item (declaration) starting at the position and returns the position after it,
		 * or -1 if no item starts there.
		 */
		private int parseItem(@Nullable ShallowEntity parent, int position, EContext context) {
			int i = skipVisibility(position);
			ETokenType type = typeAt(i);
			if ((type == ETokenType.CONST || type == ETokenType.STATIC) && (typeAt(i + 1) == ETokenType.IDENTIFIER
					&& !FUNCTION_QUALIFIERS.contains(textAt(i + 1)) && !isWord(i + 1, "fn")
					&& !isWord(i + 1, "move"))) {
				return parseConstant(parent, position, i, context);
			}
			while (FUNCTION_QUALIFIERS.contains(textAt(i)) && typeAt(i + 1) != ETokenType.LBRACE
					|| typeAt(i) == ETokenType.EXTERN && typeAt(i + 1) != ETokenType.CRATE) {
				i++;
				if (typeAt(i - 1) == ETokenType.EXTERN && typeAt(i) == ETokenType.STRING_LITERAL) {
					i++;
				}
			}
			if (isWord(i, "fn") && typeAt(i + 1) == ETokenType.IDENTIFIER) {
				return parseFunction(parent, position, i, context);
			}
			if (typeAt(i) == ETokenType.LBRACE && typeAt(i - 1) == ETokenType.EXTERN
					|| typeAt(i) == ETokenType.LBRACE && typeAt(i - 2) == ETokenType.EXTERN
							&& typeAt(i - 1) == ETokenType.STRING_LITERAL) {
				String abi = typeAt(i - 1) == ETokenType.STRING_LITERAL ? textAt(i - 1) : null;
				ShallowEntity block = create(parent, EShallowEntityType.MODULE, "extern block", abi, position);
				return parseBraceBody(block, i, EContext.ITEM);
			}
			int keyword = i;
			if (isWord(i, "auto") && isWord(i + 1, "trait")) {
				keyword++;
			}
			if ((typeAt(keyword) == ETokenType.STRUCT || typeAt(keyword) == ETokenType.ENUM || isWord(keyword, "union")
					|| isWord(keyword, "trait")) && typeAt(keyword + 1) == ETokenType.IDENTIFIER) {
				return parseType(parent, position, keyword);
			}
			if (isWord(i, "impl") && typeAt(i + 1) != ETokenType.LPAREN) {
				return parseImpl(parent, position, i);
			}
			if (typeAt(i) == ETokenType.MODULE && typeAt(i + 1) == ETokenType.IDENTIFIER) {
				ShallowEntity module = create(parent, EShallowEntityType.MODULE, "module", textAt(i + 1), position);
				return parseBodyOrSemicolon(module, findHeadEnd(i), EContext.ITEM);
			}
			if (typeAt(i) == ETokenType.USE) {
				return parseMeta(parent, position, "use", null);
			}
			if (typeAt(i) == ETokenType.EXTERN && typeAt(i + 1) == ETokenType.CRATE) {
				return parseMeta(parent, position, "extern crate", textAt(i + 2));
			}
			if (typeAt(i) == ETokenType.TYPE && typeAt(i + 1) == ETokenType.IDENTIFIER) {
				return parseMeta(parent, position, "type alias", textAt(i + 1));
			}
			if (typeAt(i) == ETokenType.MACRO_RULES && typeAt(i + 1) == ETokenType.NOT) {
				return parseMacroDefinition(parent, position, i);
			}
			return -1;
		}

		/** Creates a meta entity from the position up to and including the next semicolon. */
		private int parseMeta(@Nullable ShallowEntity parent, int position, String subtype, @Nullable String name) {
			ShallowEntity meta = create(parent, EShallowEntityType.META, subtype, name, position);
			return endAfterSemicolon(meta, findStatementEnd(position));
		}

		/**
		 * Returns the index of the semicolon ending the statement starting at the position (nesting
		 * respected), or the index of an unmatched closing bracket or the end.
		 */
		private int findStatementEnd(int position) {
			return findUnnested(position, i -> typeAt(i) == ETokenType.SEMICOLON);
		}

		/**
		 * Parses the body opening at the given head end into the entity (a brace body in the given
		 * context), or ends the entity after the semicolon there. Returns the position after it.
		 */
		private int parseBodyOrSemicolon(ShallowEntity entity, int headEnd, EContext context) {
			if (typeAt(headEnd) == ETokenType.LBRACE) {
				return parseBraceBody(entity, headEnd, context);
			}
			return endAfterSemicolon(entity, headEnd);
		}

		/** Parses a macro_rules! definition with its rules (and the semicolon after parentheses or brackets). */
		private int parseMacroDefinition(@Nullable ShallowEntity parent, int position, int keywordIndex) {
			ShallowEntity macro = create(parent, EShallowEntityType.META, "macro definition", textAt(keywordIndex + 2),
					position);
			int open = keywordIndex + 3;
			if (!OPENING_BRACKETS.contains(typeAt(open))) {
				return endEntity(macro, Math.min(open, tokens.size()), false);
			}
			int end = findClosing(open) + 1;
			if (end > tokens.size()) {
				return endEntity(macro, tokens.size(), false);
			}
			if (typeAt(open) != ETokenType.LBRACE && typeAt(end) == ETokenType.SEMICOLON) {
				end++;
			}
			return endEntity(macro, end, true);
		}

		/**
		 * Parses a const or static item whose keyword is at the given index: a global variable at
		 * module level, an attribute in impls and traits, a local variable in functions.
		 */
		private int parseConstant(@Nullable ShallowEntity parent, int position, int keywordIndex, EContext context) {
			int nameIndex = isWord(keywordIndex + 1, "mut") ? keywordIndex + 2 : keywordIndex + 1;
			String name = textAt(nameIndex);
			if (context == EContext.STATEMENT) {
				return parseSimpleStatement(parent, position, "local variable", name);
			}
			String subtype = context == EContext.TYPE ? "attribute" : "global variable";
			return parseSimpleStatement(parent, position, EShallowEntityType.ATTRIBUTE, subtype, name);
		}

		/**
		 * Parses a function whose "fn" is at the given index, with its body or (as declaration) up to
		 * its semicolon.
		 */
		private int parseFunction(@Nullable ShallowEntity parent, int position, int fnIndex, EContext context) {
			int headEnd = findHeadEnd(fnIndex);
			String subtype = context == EContext.TYPE ? "method" : "function";
			if (typeAt(headEnd) != ETokenType.LBRACE) {
				subtype += " declaration";
			}
			ShallowEntity function = create(parent, EShallowEntityType.METHOD, subtype, textAt(fnIndex + 1), position);
			return parseBodyOrSemicolon(function, headEnd, EContext.STATEMENT);
		}

		/** Parses a struct, union, enum or trait whose keyword is at the given index. */
		private int parseType(@Nullable ShallowEntity parent, int position, int keywordIndex) {
			String subtype = textAt(keywordIndex);
			ShallowEntity type = create(parent, EShallowEntityType.TYPE, subtype, textAt(keywordIndex + 1), position);
			int headEnd = findHeadEnd(keywordIndex);
			if (subtype.equals("trait") || typeAt(headEnd) != ETokenType.LBRACE) {
				return parseBodyOrSemicolon(type, headEnd, EContext.TYPE);
			}
			return parseFields(type, headEnd, subtype.equals("enum") ? "enum literal" : "attribute");
		}

		/**
		 * Parses the fields of a struct or union, or the variants of an enum, in the braces opening at
		 * the given index as attributes of the given sub type, and ends the type after the braces.
		 */
		private int parseFields(ShallowEntity type, int braceIndex, String subtype) {
			return parseBracedList(type, braceIndex, position -> {
				int nameIndex = skipVisibility(position);
				ShallowEntity field = create(type, EShallowEntityType.ATTRIBUTE, subtype, textAt(nameIndex), position);
				int end = findFieldEnd(nameIndex);
				return endEntity(field, Math.max(end, position + 1), end > position);
			});
		}

		/**
		 * Parses the comma-separated items (each by the given operator, returning the position after
		 * it) and attributes in the braces opening at the given index as children of the entity, and
		 * ends the entity after the braces.
		 */
		private int parseBracedList(ShallowEntity entity, int braceIndex, IntUnaryOperator parseItem) {
			int i = braceIndex + 1;
			while (i < tokens.size() && typeAt(i) != ETokenType.RBRACE) {
				if (typeAt(i) == ETokenType.COMMA) {
					i++;
				} else if (isAttributeStart(i)) {
					i = parseAttribute(entity, i);
				} else {
					i = parseItem.applyAsInt(i);
				}
			}
			return endAfterClosing(entity, i);
		}

		/**
		 * Returns the index of the comma or closing brace ending the field or variant starting at the
		 * position. Angle brackets of generic types are respected up to a "=" (a discriminant).
		 */
		private int findFieldEnd(int position) {
			int depth = 0;
			int angleDepth = 0;
			boolean inExpression = false;
			for (int i = position; i < tokens.size(); i++) {
				ETokenType type = typeAt(i);
				if (OPENING_BRACKETS.contains(type)) {
					depth++;
				} else if (CLOSING_BRACKETS.contains(type)) {
					if (depth == 0) {
						return i;
					}
					depth--;
				} else if (depth == 0 && type == ETokenType.EQ) {
					inExpression = true;
				} else if (!inExpression && depth == 0 && type == ETokenType.LT) {
					angleDepth++;
				} else if (!inExpression && depth == 0 && type == ETokenType.GT) {
					angleDepth = Math.max(0, angleDepth - 1);
				} else if (!inExpression && depth == 0 && type == ETokenType.RSHIFT) {
					angleDepth = Math.max(0, angleDepth - 2);
				} else if (depth == 0 && angleDepth == 0 && type == ETokenType.COMMA) {
					return i;
				}
			}
			return tokens.size();
		}

		/** Parses an impl block whose "impl" is at the given index, named by the implementing type. */
		private int parseImpl(@Nullable ShallowEntity parent, int position, int implIndex) {
			int headEnd = findHeadEnd(implIndex);
			int typeStart = implIndex + 1;
			if (typeAt(typeStart) == ETokenType.LT) {
				typeStart = skipGenerics(typeStart);
			}
			for (int i = typeStart; i < headEnd; i++) {
				if (typeAt(i) == ETokenType.FOR) {
					typeStart = i + 1;
					break;
				}
				if (typeAt(i) == ETokenType.WHERE) {
					break;
				}
			}
			ShallowEntity impl = create(parent, EShallowEntityType.TYPE, "impl", typeName(typeStart, headEnd), position);
			return parseBodyOrSemicolon(impl, headEnd, EContext.TYPE);
		}

		/** Returns the index after the generic parameters ("&lt;...&gt;") opening at the index. */
		private int skipGenerics(int openIndex) {
			int depth = 0;
			for (int i = openIndex; i < tokens.size(); i++) {
				ETokenType type = typeAt(i);
				if (type == ETokenType.LT) {
					depth++;
				} else if (type == ETokenType.GT) {
					depth--;
				} else if (type == ETokenType.RSHIFT) {
					depth -= 2;
				} else if (type == ETokenType.LBRACE || type == ETokenType.SEMICOLON) {
					return i;
				}
				if (depth <= 0) {
					return i + 1;
				}
			}
			return tokens.size();
		}

		/**
		 * Returns the name of the type (the last segment of its path, without references and
		 * generics) starting at the index, or null if there is none before the end.
		 */
		private @Nullable String typeName(int start, int end) {
			int i = start;
			while (i < end && (typeAt(i) == ETokenType.AND || typeAt(i) == ETokenType.NOT || isWord(i, "mut")
					|| isWord(i, "dyn") || typeAt(i) == ETokenType.SCOPE)) {
				i++;
			}
			if (i >= end || typeAt(i) != ETokenType.IDENTIFIER && typeAt(i) != ETokenType.CRATE
					&& typeAt(i) != ETokenType.SELF && typeAt(i) != ETokenType.SUPER) {
				return null;
			}
			while (typeAt(i + 1) == ETokenType.SCOPE && typeAt(i + 2) == ETokenType.IDENTIFIER && i + 2 < end) {
				i += 2;
			}
			return textAt(i);
		}

		// ---------------------------------------------------------------- statements

		/** Parses a statement at the position and returns the position after it. */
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
				return parseBraceBody(block, position, EContext.STATEMENT);
			case UNSAFE:
				if (typeAt(position + 1) == ETokenType.LBRACE) {
					ShallowEntity unsafe = create(parent, EShallowEntityType.STATEMENT, "unsafe", null, position);
					return parseBraceBody(unsafe, position + 1, EContext.STATEMENT);
				}
				break;
			case IF:
				return parseControlStatement(parent, position, "if", position + 1);
			case ELSE:
				if (typeAt(position + 1) == ETokenType.IF) {
					return parseControlStatement(parent, position, "else if", position + 2);
				}
				return parseControlStatement(parent, position, "else", position + 1);
			case WHILE, FOR, LOOP:
				return parseControlStatement(parent, position, textAt(position), position + 1);
			case LET:
				return parseSimpleStatement(parent, position, "local variable", boundName(position + 1));
			case IDENTIFIER:
				if (textAt(position).startsWith("'") && typeAt(position + 1) == ETokenType.COLON) {
					ShallowEntity label = create(parent, EShallowEntityType.STATEMENT, "label", textAt(position),
							position);
					return endEntity(label, position + 2, true);
				}
				if (textAt(position).equals("match") && typeAt(position + 1) != ETokenType.NOT
						&& typeAt(position + 1) != ETokenType.EQ && typeAt(position + 1) != ETokenType.DOT) {
					return parseMatch(parent, position);
				}
				break;
			default:
				break;
			}
			return parseSimpleStatement(parent, position, "simple statement", textAt(position));
		}

		/**
		 * Returns the first name bound by the pattern starting at the index (skipping "mut" and the
		 * paths of enum variants and structs), or null.
		 */
		private @Nullable String boundName(int start) {
			int end = findStatementEnd(start);
			for (int i = start; i < end; i++) {
				if (typeAt(i) == ETokenType.EQ || typeAt(i) == ETokenType.COLON) {
					break;
				}
				ETokenType next = typeAt(i + 1);
				if (typeAt(i) == ETokenType.IDENTIFIER && !isWord(i, "mut") && next != ETokenType.LPAREN
						&& next != ETokenType.LBRACE && next != ETokenType.SCOPE) {
					return textAt(i);
				}
			}
			return null;
		}

		/**
		 * Parses a control statement: keyword(s), the header from the given index (without
		 * parentheses) and the block, which opens at the first brace outside of parentheses and
		 * brackets.
		 */
		private int parseControlStatement(@Nullable ShallowEntity parent, int position, String subtype,
				int headerStart) {
			ShallowEntity statement = create(parent, EShallowEntityType.STATEMENT, subtype, null, position);
			int brace = findHeadEnd(headerStart);
			if (typeAt(brace) != ETokenType.LBRACE) {
				return endEntity(statement, brace, false);
			}
			int end = parseBraceBody(statement, brace, EContext.STATEMENT);
			if ((subtype.equals("if") || subtype.equals("else if")) && typeAt(end) == ETokenType.ELSE) {
				markContinued(statement);
			}
			return end;
		}

		/**
		 * Parses a match with its arms: a "case" per arm, holding the statements of its block or its
		 * expression up to the comma.
		 */
		private int parseMatch(@Nullable ShallowEntity parent, int position) {
			ShallowEntity match = create(parent, EShallowEntityType.STATEMENT, "match", null, position);
			int brace = findHeadEnd(position + 1);
			if (typeAt(brace) != ETokenType.LBRACE) {
				return endEntity(match, brace, false);
			}
			return parseBracedList(match, brace, armStart -> parseArm(match, armStart));
		}

		/** Parses a match arm starting at the position and returns the position after it. */
		private int parseArm(ShallowEntity match, int position) {
			ShallowEntity arm = create(match, EShallowEntityType.STATEMENT, "case", null, position);
			int arrow = findUnnested(position, i -> typeAt(i) == ETokenType.EQGT);
			if (CLOSING_BRACKETS.contains(typeAt(arrow))) {
				return endEntity(arm, Math.max(arrow, position + 1), false);
			}
			if (arrow >= tokens.size()) {
				return endEntity(arm, tokens.size(), false);
			}
			if (typeAt(arrow + 1) == ETokenType.LBRACE) {
				int end = parseBraceBody(arm, arrow + 1, EContext.STATEMENT);
				if (typeAt(end) == ETokenType.COMMA) {
					end = endEntity(arm, end + 1, arm.isCompleted());
				}
				return end;
			}
			return scanToEnd(arm, arrow + 1, true);
		}

		/** Parses a simple statement (up to its end, see {@link #scanToEnd(ShallowEntity, int, boolean)}). */
		private int parseSimpleStatement(@Nullable ShallowEntity parent, int position, String subtype,
				@Nullable String name) {
			return parseSimpleStatement(parent, position, EShallowEntityType.STATEMENT, subtype, name);
		}

		/** Parses an entity of the given type ending like a simple statement. */
		private int parseSimpleStatement(@Nullable ShallowEntity parent, int position, EShallowEntityType type,
				String subtype, @Nullable String name) {
			ShallowEntity statement = create(parent, type, subtype, name, position);
			return scanToEnd(statement, position, false);
		}

		/**
		 * Scans from the position to the end of the entity, parsing closures with a block body as
		 * its children, and ends the entity. The entity ends after a semicolon (or, for a match arm,
		 * a comma) outside of brackets, after the braces of a macro call "name! { ... }" starting the
		 * entity (and a semicolon after them), or before an unmatched closing bracket (an expression
		 * ending a block). Returns the position after the entity.
		 */
		private int scanToEnd(ShallowEntity entity, int position, boolean arm) {
			int depth = 0;
			int i = position;
			while (i < tokens.size()) {
				ETokenType type = typeAt(i);
				if (type == ETokenType.LBRACE) {
					int next = parseClosure(entity, i);
					if (next != -1) {
						i = next;
						continue;
					}
					if (depth == 0 && !arm && isMacroCall(entity.getStartTokenIndex(), i)) {
						int end = Math.min(findClosing(i) + 1, tokens.size());
						if (typeAt(end) == ETokenType.SEMICOLON) {
							end++;
						}
						return endEntity(entity, end, typeAt(end - 1) == ETokenType.RBRACE
								|| typeAt(end - 1) == ETokenType.SEMICOLON);
					}
					depth++;
				} else if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
					depth++;
				} else if (CLOSING_BRACKETS.contains(type)) {
					if (depth == 0) {
						return endEntity(entity, i, i > entity.getStartTokenIndex());
					}
					depth--;
				} else if (depth == 0 && (type == ETokenType.SEMICOLON && !arm || type == ETokenType.COMMA && arm)) {
					return endEntity(entity, i + 1, true);
				}
				i++;
			}
			return endEntity(entity, tokens.size(), false);
		}

		/**
		 * Returns whether the tokens from the start up to the brace at the given index are a macro
		 * call with braces ("path::name!" directly followed by the brace).
		 */
		private boolean isMacroCall(int start, int braceIndex) {
			if (typeAt(braceIndex - 1) != ETokenType.NOT || braceIndex - 2 < start) {
				return false;
			}
			for (int i = start; i < braceIndex - 1; i++) {
				ETokenType type = typeAt(i);
				if (type != ETokenType.IDENTIFIER && type != ETokenType.SCOPE && type != ETokenType.CRATE
						&& type != ETokenType.SELF && type != ETokenType.SUPER) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Parses the closure ("[move] |params| [-&gt; Type] { ... }") whose block opens at the given
		 * brace as child "lambda" of the entity. Returns the position after it, or -1 if the brace
		 * opens no closure body.
		 */
		private int parseClosure(ShallowEntity entity, int braceIndex) {
			int paramsEnd = braceIndex - 1;
			if (typeAt(paramsEnd) == ETokenType.IDENTIFIER && typeAt(paramsEnd - 1) == ETokenType.POINTERTO) {
				paramsEnd -= 2;
			}
			int minimumStart = minimumChildStart(entity);
			int start = -1;
			if (typeAt(paramsEnd) == ETokenType.OROR) {
				start = paramsEnd;
			} else if (typeAt(paramsEnd) == ETokenType.OR) {
				start = findParameterStart(paramsEnd - 1, minimumStart);
			}
			if (start == -1) {
				return -1;
			}
			while (start > minimumStart && (isWord(start - 1, "move") || typeAt(start - 1) == ETokenType.ASYNC)) {
				start--;
			}
			ShallowEntity closure = createEntity(entity, EShallowEntityType.METHOD, "lambda", null, tokens, start);
			return parseBraceBody(closure, braceIndex, EContext.STATEMENT);
		}

		/**
		 * Returns the index of the "|" opening the closure parameters that end before the given index
		 * (searching back outside of brackets, not before the minimum), or -1.
		 */
		private int findParameterStart(int index, int minimum) {
			int i = index;
			while (i >= minimum) {
				ETokenType type = typeAt(i);
				if (type == ETokenType.OR) {
					return i;
				}
				if (CLOSING_BRACKETS.contains(type)) {
					i = findOpening(i);
				} else if (OPENING_BRACKETS.contains(type) || type == ETokenType.SEMICOLON) {
					return -1;
				}
				i--;
			}
			return -1;
		}
	}
}
