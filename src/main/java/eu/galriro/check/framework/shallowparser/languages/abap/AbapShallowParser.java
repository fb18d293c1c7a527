package eu.galriro.check.framework.shallowparser.languages.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserRunBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Shallow parser for ABAP. ABAP statements end with a period; the parser first splits the tokens
 * into statements (a native SQL block "EXEC ... ENDEXEC." and a macro definition "DEFINE ...
 * END-OF-DEFINITION." count as one statement) and then nests them:
 * <ul>
 * <li>types: "report"/"program" (the introducing statement only), "class definition", "class
 * implementation" and "interface" with their members;</li>
 * <li>methods: "method" (implementation), "method declaration" (METHODS, CLASS-METHODS), "form",
 * "function", "module" and the event blocks, whose sub type is the lower-case event keyword (e.g.
 * "start-of-selection", "initialization", "at selection-screen") and which last until the next
 * block;</li>
 * <li>attributes: "attribute" for DATA, CLASS-DATA, CONSTANTS, TYPES and STATICS in types;</li>
 * <li>meta entities: "macro" (DEFINE), "visibility" (section headers), "when" (the WHEN lines of a
 * CASE, whose statements are children of the CASE) and the lower-case keyword for ALIASES,
 * INTERFACES, EVENTS, INCLUDE and deferred class or interface definitions;</li>
 * <li>statements: block statements "if"/"elseif"/"else", "try"/"catch"/"cleanup", "case", "do",
 * "while", "loop", "at" and "provide"; the branches of an IF or TRY are consecutive siblings, each
 * but the last marked as continued, and the end keyword belongs to the last branch. EXEC SQL is
 * "native SQL", a lone period "empty statement". Other statements have the lower-case first
 * keyword as sub type ("data", "call", "perform", "authority-check", "break-point", ...), except
 * assignments and method calls, which are "simple statement".</li>
 * </ul>
 */
public class AbapShallowParser extends ShallowParserBase {

	/** The keywords that start an event block. */
	private static final Set<String> EVENT_KEYWORDS = Set.of("initialization", "start-of-selection",
			"end-of-selection", "top-of-page", "end-of-page", "load-of-program");

	/** The words after AT that make it an event block (and not a control level statement). */
	private static final Set<String> AT_EVENTS = Set.of("selection-screen", "line-selection", "user-command");

	/** The keywords that start a block ending an event block. */
	private static final Set<String> BLOCK_KEYWORDS = Set.of("report", "program", "function-pool", "class",
			"interface", "form", "function", "module");

	/** The keywords of attribute declarations in types. */
	private static final Set<String> ATTRIBUTE_KEYWORDS = Set.of("data", "class-data", "constants", "types",
			"statics");

	/** The keywords of declarations that become meta entities. */
	private static final Set<String> META_KEYWORDS = Set.of("aliases", "interfaces", "events", "class-events",
			"include");

	/** The token types that follow the first token of an assignment or method call. */
	private static final Set<ETokenType> ASSIGNMENT_OR_CALL_TYPES = Set.of(ETokenType.EQ, ETokenType.ARROW,
			ETokenType.EQGT, ETokenType.LPAREN, ETokenType.PLUSEQ, ETokenType.MINUSEQ, ETokenType.MULTEQ,
			ETokenType.DIVEQ, ETokenType.LBRACK, ETokenType.TILDE);

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseEntities(List<IToken> tokens) {
		return new Run(tokens).parseFile();
	}

	/**
	 * A statement: the tokens from start (inclusive) to end (exclusive) and the lower-case text of
	 * its first token.
	 */
	private record Statement(int start, int end, String word) {
	}

	/** One parse of a token list. */
	private static final class Run extends ShallowParserRunBase {

		/** The statements. */
		private final List<Statement> statements = new ArrayList<>();

		/** Constructor. */
		private Run(List<IToken> tokens) {
			super(tokens);
			splitStatements();
		}

		/** Splits the tokens into statements. */
		private void splitStatements() {
			int position = 0;
			while (position < tokens.size()) {
				String word = lowerText(position);
				int end = position;
				if (word.equals("exec")) {
					end = findWord(position, "endexec");
				} else if (word.equals("define")) {
					end = findWord(position, "end-of-definition");
				}
				while (end < tokens.size() && tokens.get(end).getType() != ETokenType.DOT) {
					end++;
				}
				end = Math.min(end + 1, tokens.size());
				statements.add(new Statement(position, end, word));
				position = end;
			}
		}

		/** Returns the index of the next token with the given lower-case text (or the end). */
		private int findWord(int start, String word) {
			int position = start;
			while (position < tokens.size() && !lowerText(position).equals(word)) {
				position++;
			}
			return position;
		}

		/** Returns the lower-case text of the token at the index or the empty string beyond the end. */
		private String lowerText(int index) {
			return textAt(index).toLowerCase(Locale.ROOT);
		}

		/** Parses all statements. */
		private List<ShallowEntity> parseFile() {
			int index = 0;
			while (index < statements.size()) {
				index = parseSequence(null, index, Set.of(), false);
				if (index < statements.size()) {
					index = parseStatement(null, index, Set.of());
				}
			}
			return topLevel;
		}

		/** Creates a completed entity consisting of the statement at the index. */
		private int createSingle(@Nullable ShallowEntity parent, EShallowEntityType type, String subtype,
				@Nullable String name, int index) {
			Statement statement = statements.get(index);
			ShallowEntity entity = create(parent, type, subtype, name, statement.start);
			endEntity(entity, statement.end, true);
			return index + 1;
		}

		/**
		 * Parses statements until one whose word is among the end words, or, within an event block,
		 * one starting another block. Returns the index of that statement (or the number of
		 * statements).
		 */
		private int parseSequence(@Nullable ShallowEntity parent, int start, Set<String> endWords,
				boolean eventBlock) {
			int index = start;
			while (index < statements.size() && !endWords.contains(statements.get(index).word)
					&& !(eventBlock && startsBlock(index))) {
				index = parseStatement(parent, index, endWords);
			}
			return index;
		}

		/** Returns whether the statement starts an event block or another top-level block. */
		private boolean startsBlock(int index) {
			return isEvent(index) || BLOCK_KEYWORDS.contains(statements.get(index).word);
		}

		/** Returns whether the statement starts an event block. */
		private boolean isEvent(int index) {
			Statement statement = statements.get(index);
			return EVENT_KEYWORDS.contains(statement.word) || statement.word.equals("at")
					&& (AT_EVENTS.contains(lowerText(statement.start + 1)) || lowerText(statement.start + 1)
							.startsWith("pf"));
		}

		/**
		 * Parses the statement at the index (with the block it opens) and returns the index of the
		 * next statement. The outer end words are those of the enclosing blocks.
		 */
		private int parseStatement(@Nullable ShallowEntity parent, int index, Set<String> outerEndWords) {
			Statement statement = statements.get(index);
			String word = statement.word;
			boolean inType = parent != null && parent.getType() == EShallowEntityType.TYPE;
			if (statement.end - statement.start == 1 && tokens.get(statement.start).getType() == ETokenType.DOT) {
				return createSingle(parent, EShallowEntityType.STATEMENT, "empty statement", null, index);
			}
			if (isEvent(index)) {
				return parseEventBlock(parent, index, outerEndWords);
			}
			switch (word) {
			case "report", "program", "function-pool":
				return createSingle(parent, EShallowEntityType.TYPE, word, name(statement), index);
			case "class":
				if (containsWord(statement, "deferred") || containsWord(statement, "load")) {
					return createSingle(parent, EShallowEntityType.META, "class definition", name(statement), index);
				}
				String subtype = containsWord(statement, "implementation") ? "class implementation"
						: "class definition";
				return parseBlock(parent, index, EShallowEntityType.TYPE, subtype, Set.of(), "endclass",
						outerEndWords);
			case "interface":
				if (containsWord(statement, "deferred") || containsWord(statement, "load")) {
					return createSingle(parent, EShallowEntityType.META, "interface", name(statement), index);
				}
				return parseBlock(parent, index, EShallowEntityType.TYPE, "interface", Set.of(), "endinterface",
						outerEndWords);
			case "method":
				return parseBlock(parent, index, EShallowEntityType.METHOD, "method", Set.of(), "endmethod",
						outerEndWords);
			case "form", "function", "module":
				return parseBlock(parent, index, EShallowEntityType.METHOD, word, Set.of(), "end" + word,
						outerEndWords);
			case "methods", "class-methods":
				return createSingle(parent, EShallowEntityType.METHOD, "method declaration", name(statement), index);
			case "define":
				return createSingle(parent, EShallowEntityType.META, "macro", name(statement), index);
			case "public", "protected", "private":
				return createSingle(parent, EShallowEntityType.META, "visibility", word, index);
			case "when":
				return createSingle(parent, EShallowEntityType.META, "when", null, index);
			case "exec":
				return createSingle(parent, EShallowEntityType.STATEMENT, "native SQL", null, index);
			case "if":
				return parseBlock(parent, index, EShallowEntityType.STATEMENT, word, Set.of("elseif", "else"),
						"endif", outerEndWords);
			case "try":
				return parseBlock(parent, index, EShallowEntityType.STATEMENT, word, Set.of("catch", "cleanup"),
						"endtry", outerEndWords);
			case "case", "do", "while", "loop", "at", "provide":
				return parseBlock(parent, index, EShallowEntityType.STATEMENT, word, Set.of(), "end" + word,
						outerEndWords);
			default:
				if (inType && ATTRIBUTE_KEYWORDS.contains(word)) {
					return createSingle(parent, EShallowEntityType.ATTRIBUTE, "attribute", name(statement), index);
				}
				if (META_KEYWORDS.contains(word)) {
					return createSingle(parent, EShallowEntityType.META, word, name(statement), index);
				}
				return createSingle(parent, EShallowEntityType.STATEMENT, simpleSubtype(statement), null, index);
			}
		}

		/**
		 * Parses a block: the statement at the index, the statements up to the end word (included)
		 * or up to a continuation word, which starts the next, continuing sibling block. A block
		 * cut short by an end word of an enclosing block or the end of the file is incomplete.
		 * Returns the index of the statement after the block.
		 */
		private int parseBlock(@Nullable ShallowEntity parent, int index, EShallowEntityType type, String subtype,
				Set<String> continuationWords, String endWord, Set<String> outerEndWords) {
			Statement statement = statements.get(index);
			ShallowEntity entity = create(parent, type, subtype,
					type == EShallowEntityType.STATEMENT ? null : name(statement), statement.start);
			Set<String> ownEndWords = new HashSet<>(continuationWords);
			ownEndWords.add(endWord);
			Set<String> allEndWords = new HashSet<>(ownEndWords);
			allEndWords.addAll(outerEndWords);
			int next = parseSequence(entity, index + 1, allEndWords, false);
			if (next >= statements.size()) {
				endEntity(entity, tokens.size(), false);
				return next;
			}
			Statement stop = statements.get(next);
			if (stop.word.equals(endWord)) {
				endEntity(entity, stop.end, true);
				return next + 1;
			}
			if (continuationWords.contains(stop.word)) {
				endEntity(entity, stop.start, true);
				markContinued(entity);
				return parseBlock(parent, next, type, stop.word, continuationWords, endWord, outerEndWords);
			}
			endEntity(entity, stop.start, false);
			return next;
		}

		/**
		 * Parses an event block: the event statement and the statements up to the next block (or an
		 * end word of an enclosing block, or the end of the file).
		 */
		private int parseEventBlock(@Nullable ShallowEntity parent, int index, Set<String> outerEndWords) {
			Statement statement = statements.get(index);
			String subtype = statement.word;
			if (subtype.equals("at")) {
				subtype += " " + lowerText(statement.start + 1);
			}
			ShallowEntity entity = create(parent, EShallowEntityType.METHOD, subtype, subtype, statement.start);
			int next = parseSequence(entity, index + 1, outerEndWords, true);
			int end = tokens.size();
			if (next < statements.size()) {
				end = statements.get(next).start;
			}
			endEntity(entity, end, true);
			return next;
		}

		/** Returns whether one of the tokens of the statement has the given lower-case text. */
		private boolean containsWord(Statement statement, String word) {
			for (int i = statement.start; i < statement.end; i++) {
				if (lowerText(i).equals(word)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns the name declared by the statement: the identifier (with interface prefixes like
		 * "zif~") after the keyword and an optional chain colon.
		 */
		private @Nullable String name(Statement statement) {
			int position = statement.start + 1;
			if (position < statement.end && tokens.get(position).getType() == ETokenType.COLON) {
				position++;
			}
			if (position >= statement.end || tokens.get(position).getType() == ETokenType.DOT) {
				return null;
			}
			StringBuilder name = new StringBuilder(tokens.get(position).getText());
			position++;
			while (position + 1 < statement.end && tokens.get(position).getType() == ETokenType.TILDE) {
				name.append('~').append(tokens.get(position + 1).getText());
				position += 2;
			}
			return name.toString();
		}

		/**
		 * Returns the sub type of a statement without block: "simple statement" for assignments and
		 * method calls, else the lower-case first keyword.
		 */
		private String simpleSubtype(Statement statement) {
			IToken first = tokens.get(statement.start);
			if (first.getType() != ETokenType.IDENTIFIER) {
				return statement.word;
			}
			if (statement.start + 1 < statement.end
					&& ASSIGNMENT_OR_CALL_TYPES.contains(tokens.get(statement.start + 1).getType())) {
				return "simple statement";
			}
			return statement.word;
		}
	}
}
