package eu.galriro.check.framework.shallowparser.languages.python;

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
 * Shallow parser for Python. Logical lines are separated by {@link ETokenType#EOL} tokens (the
 * scanner emits none within brackets or after a line-joining backslash); blocks are found by the
 * indentation of their lines, which is derived from the token offsets. The parser recognises:
 * <ul>
 * <li>meta entities: "import" (import ...), "from" (from ... import ...) and "decorator" (a line
 * starting with "@", a sibling before the decorated function or class);</li>
 * <li>types: "class", named by the class name;</li>
 * <li>methods: "method" (a def directly within a class) and "function" (all other defs), named by
 * the function name;</li>
 * <li>attributes: "attribute" for assignments and annotated names directly within a class, named
 * by the assigned name;</li>
 * <li>statements: "if"/"elif"/"else", the loops "for" and "while" (with an optional "else"),
 * "try"/"except"/"else"/"finally" (consecutive siblings, each but the last continued), "with",
 * "match" with its "case" children, and "simple statement" for all others (several simple
 * statements on one line are separate entities).</li>
 * </ul>
 * Compound statements (incl. "async" ones) start with their keyword; their own start tokens run
 * through the colon ending the header (and the line end after it) and they end with their last
 * child (or after the colon if the body is only a documentation string, which is dropped with the
 * comments). Entities do not include the line end after them; a simple statement includes a semicolon
 * separating it from the next one. Lines whose indentation cannot be told exactly (the scanner
 * emits one line end for a run of line breaks) are assumed to follow empty blank lines.
 */
public class PythonShallowParser extends ShallowParserBase {

	/** The keywords starting compound statements (besides "def", "class" and the soft keywords). */
	private static final Set<ETokenType> COMPOUND_KEYWORDS = EnumSet.of(ETokenType.IF, ETokenType.ELIF,
			ETokenType.ELSE, ETokenType.WHILE, ETokenType.FOR, ETokenType.TRY, ETokenType.EXCEPT,
			ETokenType.FINALLY, ETokenType.WITH, ETokenType.DEF, ETokenType.CLASS);

	/** The keywords that may follow "async" to start a compound statement. */
	private static final Set<ETokenType> ASYNC_KEYWORDS = EnumSet.of(ETokenType.DEF, ETokenType.FOR,
			ETokenType.WITH);

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseEntities(List<IToken> tokens) {
		return new Run(tokens).parseFile();
	}

	/** One parse of a token list. */
	private static final class Run extends ShallowParserRunBase {

		/** Constructor. */
		private Run(List<IToken> tokens) {
			super(tokens);
		}

		/** Parses all tokens. */
		private List<ShallowEntity> parseFile() {
			int position = skipLineEnds(0);
			while (position < tokens.size()) {
				position = parseBlock(null, position, -1);
			}
			return topLevel;
		}

		/** Returns the index of the first line end at or after the position (or the end of the tokens). */
		private int lineEnd(int position) {
			int end = position;
			while (end < tokens.size() && typeAt(end) != ETokenType.EOL) {
				end++;
			}
			return end;
		}

		/** Returns the index of the first token at or after the position that is no line end. */
		private int skipLineEnds(int position) {
			int next = position;
			while (next < tokens.size() && typeAt(next) == ETokenType.EOL) {
				next++;
			}
			return next;
		}

		/**
		 * Returns the indentation (column) of the line starting with the token at the given index,
		 * which is the first token of the file or follows a line end. Blank lines between the line end
		 * and the token are assumed to be empty.
		 */
		private int column(int lineStart) {
			IToken token = tokens.get(lineStart);
			int lineStartOffset = 0;
			int lineStartLine = 0;
			int breakLength = 1;
			if (lineStart > 0) {
				IToken lineEnd = tokens.get(lineStart - 1);
				lineStartOffset = lineEnd.getEndOffset() + 1;
				lineStartLine = lineEnd.getLineNumber() + 1;
				breakLength = lineEnd.getText().length();
			}
			int blankLines = Math.max(0, token.getLineNumber() - lineStartLine);
			return Math.max(0, token.getOffset() - lineStartOffset - blankLines * breakLength);
		}

		/**
		 * Parses the lines from the given line start whose indentation is greater than the given
		 * column (the column of the header owning the block) and returns the start of the first line
		 * not belonging to the block (or the end of the tokens). Continuations of compound statements
		 * (e.g. "else" after "if") at the same indentation are marked.
		 */
		private int parseBlock(@Nullable ShallowEntity parent, int start, int headerColumn) {
			int position = start;
			String chainStart = "";
			while (position < tokens.size()) {
				int lineColumn = column(position);
				if (lineColumn <= headerColumn) {
					return position;
				}
				String compound = compoundSubtype(parent, position);
				if (compound == null || !isContinuation(compound)) {
					chainStart = String.valueOf(compound);
				}
				int next = parseLine(parent, position, compound);
				if (compound != null && next < tokens.size() && column(next) == lineColumn) {
					String following = compoundSubtype(parent, next);
					if (following != null && continues(chainStart, compound, following)) {
						markContinued(siblings(parent).getLast());
					}
				}
				position = next;
			}
			return position;
		}

		/** Returns whether the compound statement sub type continues a preceding one. */
		private static boolean isContinuation(String subtype) {
			return Set.of("elif", "else", "except", "finally").contains(subtype);
		}

		/**
		 * Returns whether a compound statement of the sub type "following" continues the one of the
		 * given sub type, in a chain started by a statement of the sub type "chainStart".
		 */
		private static boolean continues(String chainStart, String current, String following) {
			return switch (current) {
			case "if", "elif" -> following.equals("elif") || following.equals("else");
			case "for", "while" -> following.equals("else");
			case "try", "except" -> following.equals("except") || following.equals("else")
					|| following.equals("finally");
			case "else" -> chainStart.equals("try") && following.equals("finally");
			default -> false;
			};
		}

		/**
		 * Returns the sub type of the compound statement starting at the position ("def" for
		 * functions and methods), or null if the line holds simple statements.
		 */
		private @Nullable String compoundSubtype(@Nullable ShallowEntity parent, int position) {
			ETokenType type = typeAt(position);
			int keyword = position;
			if (type == ETokenType.ASYNC && ASYNC_KEYWORDS.contains(typeAt(position + 1))) {
				keyword = position + 1;
			}
			if (COMPOUND_KEYWORDS.contains(typeAt(keyword))) {
				return textAt(keyword).toLowerCase(Locale.ROOT);
			}
			if (type == ETokenType.IDENTIFIER && isBlockHeaderLine(position)) {
				String word = textAt(position);
				if (word.equals("match") || word.equals("case") && parent != null
						&& parent.getSubtype().equals("match")) {
					return word;
				}
			}
			return null;
		}

		/**
		 * Returns whether the line starting at the position ends with a colon outside of brackets
		 * that opens an indented block (as the soft keyword headers "match" and "case" do).
		 */
		private boolean isBlockHeaderLine(int position) {
			int end = lineEnd(position);
			return end > position + 1 && findHeaderColon(position, end) == end - 1 && end < tokens.size()
					&& skipLineEnds(end) < tokens.size() && column(skipLineEnds(end)) > column(position);
		}

		/**
		 * Returns the index of the first colon outside of brackets between the start and the end, or
		 * -1.
		 */
		private int findHeaderColon(int start, int end) {
			return findOutsideBrackets(start, end, Set.of(ETokenType.COLON));
		}

		/**
		 * Parses the line starting at the position (a compound statement with its block if the
		 * compound sub type is given) and returns the start of the next line.
		 */
		private int parseLine(@Nullable ShallowEntity parent, int position, @Nullable String compound) {
			int end = lineEnd(position);
			if (typeAt(position) == ETokenType.AT_OPERATOR) {
				ShallowEntity decorator = create(parent, EShallowEntityType.META, "decorator", null, position);
				endEntity(decorator, end, true);
				return skipLineEnds(end);
			}
			if (compound != null) {
				return parseCompound(parent, position, compound);
			}
			parseSimpleStatements(parent, position, end);
			return skipLineEnds(end);
		}

		/**
		 * Parses a compound statement (or function or class) starting at the position with its
		 * header and its block (on the same line after the colon or on the following, further
		 * indented lines). Returns the start of the next line after it.
		 */
		private int parseCompound(@Nullable ShallowEntity parent, int position, String compound) {
			int end = lineEnd(position);
			int keyword = typeAt(position) == ETokenType.ASYNC ? position + 1 : position;
			ShallowEntity entity = createCompound(parent, position, keyword, compound);
			int colon = findHeaderColon(keyword, end);
			if (colon < 0) {
				endEntity(entity, end, false);
				return skipLineEnds(end);
			}
			if (colon + 1 < end) {
				parseSimpleStatements(entity, colon + 1, end);
				endEntity(entity, entity.getChildren().getLast().getEndTokenIndex(), true);
				return skipLineEnds(end);
			}
			int next = parseBlock(entity, skipLineEnds(end), column(position));
			if (entity.hasChildren()) {
				endEntity(entity, entity.getChildren().getLast().getEndTokenIndex(), true);
			} else {
				// two line ends in a row enclosed a (removed) documentation string forming the body
				endEntity(entity, colon + 1, typeAt(colon + 2) == ETokenType.EOL);
			}
			return next;
		}

		/** Creates the entity of a compound statement, function or class. */
		private ShallowEntity createCompound(@Nullable ShallowEntity parent, int position, int keyword,
				String compound) {
			if (compound.equals("class")) {
				return create(parent, EShallowEntityType.TYPE, "class", nameAfter(keyword), position);
			}
			if (compound.equals("def")) {
				String subtype = "function";
				if (parent != null && parent.getType() == EShallowEntityType.TYPE) {
					subtype = "method";
				}
				return create(parent, EShallowEntityType.METHOD, subtype, nameAfter(keyword), position);
			}
			return create(parent, EShallowEntityType.STATEMENT, compound, null, position);
		}

		/** Returns the text of the identifier after the keyword at the index, or null. */
		private @Nullable String nameAfter(int keyword) {
			if (typeAt(keyword + 1) != ETokenType.IDENTIFIER) {
				return null;
			}
			return textAt(keyword + 1);
		}

		/**
		 * Parses the simple statements between the start and the end (of a line), separated by
		 * semicolons outside of brackets.
		 */
		private void parseSimpleStatements(@Nullable ShallowEntity parent, int start, int end) {
			int statementStart = start;
			int semicolon = findOutsideBrackets(start, end, Set.of(ETokenType.SEMICOLON));
			while (semicolon >= 0) {
				createSimpleStatement(parent, statementStart, semicolon + 1);
				statementStart = semicolon + 1;
				semicolon = findOutsideBrackets(statementStart, end, Set.of(ETokenType.SEMICOLON));
			}
			if (statementStart < end) {
				createSimpleStatement(parent, statementStart, end);
			}
		}

		/**
		 * Creates the entity of a simple statement: an import, an attribute of a class or another
		 * statement.
		 */
		private void createSimpleStatement(@Nullable ShallowEntity parent, int start, int end) {
			ETokenType type = typeAt(start);
			ShallowEntity entity;
			if (type == ETokenType.IMPORT || type == ETokenType.FROM) {
				entity = create(parent, EShallowEntityType.META, textAt(start), null, start);
			} else if (parent != null && parent.getType() == EShallowEntityType.TYPE
					&& type == ETokenType.IDENTIFIER
					&& (typeAt(start + 1) == ETokenType.EQ || typeAt(start + 1) == ETokenType.COLON)) {
				entity = create(parent, EShallowEntityType.ATTRIBUTE, "attribute", textAt(start), start);
			} else {
				entity = create(parent, EShallowEntityType.STATEMENT, "simple statement", null, start);
			}
			endEntity(entity, end, true);
		}
	}
}
