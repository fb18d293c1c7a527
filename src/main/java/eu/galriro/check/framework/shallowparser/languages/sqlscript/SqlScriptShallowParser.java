package eu.galriro.check.framework.shallowparser.languages.sqlscript;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserRunBase;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Shallow parser for HANA SQLScript. Statements end with a semicolon outside of parentheses; keywords
 * are matched by their text (case-insensitive), as several SQLScript keywords (e.g. "DO", "ELSEIF",
 * "UPSERT") are scanned as identifiers. The parser recognises:
 * <ul>
 * <li>methods: "procedure" and "function" ([CREATE] PROCEDURE/FUNCTION header up to its "BEGIN", the
 * body statements and the closing "END"), named by the (possibly qualified) name in the header;</li>
 * <li>attributes: "cursor" (DECLARE CURSOR name ...), "handler" (DECLARE EXIT/CONTINUE HANDLER ...,
 * with its handling statement as child) and "variable" (all other DECLAREs), named by the declared
 * name;</li>
 * <li>statements: "if"/"elseif"/"else" (consecutive siblings, each but the last continued, the
 * "END IF" belonging to the last), the loops "while", "for" and "loop", "block" (BEGIN ... END, also
 * as "DO BEGIN ... END"), "exec" and "execute" for dynamic SQL, "SQL" for SQL statements (named by
 * their lower-case leading keyword, e.g. "select", "insert" or "create view"; table variable
 * assignments of a query are named "assignment" and returned queries "return"), and "simple
 * statement" for all others.</li>
 * </ul>
 * Entities include their terminating semicolon.
 */
public class SqlScriptShallowParser extends ShallowParserBase {

	/** Leading keywords of SQL statements (upper case). */
	private static final Set<String> SQL_KEYWORDS = Set.of("SELECT", "INSERT", "UPDATE", "DELETE", "UPSERT",
			"REPLACE", "MERGE", "WITH", "TRUNCATE");

	/** Leading keywords of data definition statements, named with their object kind (upper case). */
	private static final Set<String> DDL_KEYWORDS = Set.of("CREATE", "ALTER", "DROP");

	/** Keywords that start a query (upper case). */
	private static final Set<String> QUERY_KEYWORDS = Set.of("SELECT", "WITH");

	/** Keywords ending the statements of a block (upper case). */
	private static final Set<String> BLOCK_END_KEYWORDS = Set.of("END", "ELSE", "ELSEIF");

	/** Keywords closing a control structure after "END" (upper case). */
	private static final Set<String> END_QUALIFIERS = Set.of("IF", "WHILE", "FOR", "LOOP");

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

		/** Parses all tokens; a block end keyword without its block becomes an incomplete statement. */
		private List<ShallowEntity> parseFile() {
			return parseSequences(position -> parseSequence(null, position),
					position -> createStrayStatement(null, position, findStatementEnd(position + 1)));
		}

		/**
		 * Returns the index after the statement starting at the position: after its first semicolon
		 * outside of parentheses, or before an "END" outside of parentheses and CASE expressions (a
		 * statement missing its semicolon), or the end of the tokens.
		 */
		private int findStatementEnd(int position) {
			int depth = 0;
			int caseDepth = 0;
			for (int i = position; i < tokens.size(); i++) {
				ETokenType type = tokens.get(i).getType();
				if (type == ETokenType.LPAREN) {
					depth++;
				} else if (type == ETokenType.RPAREN) {
					depth = Math.max(0, depth - 1);
				} else if (depth == 0 && type == ETokenType.SEMICOLON) {
					return i + 1;
				} else if (type == ETokenType.CASE) {
					caseDepth++;
				} else if (type == ETokenType.END) {
					if (caseDepth > 0) {
						caseDepth--;
					} else if (depth == 0 && i > position) {
						return i;
					}
				}
			}
			return tokens.size();
		}

		/**
		 * Returns the index of the first token with one of the given words outside of parentheses,
		 * searching from the position up to the end of the statement, or -1.
		 */
		private int findWord(int position, Set<String> words) {
			int depth = 0;
			for (int i = position; i < tokens.size(); i++) {
				ETokenType type = tokens.get(i).getType();
				if (type == ETokenType.LPAREN) {
					depth++;
				} else if (type == ETokenType.RPAREN) {
					depth = Math.max(0, depth - 1);
				} else if (depth == 0 && type == ETokenType.SEMICOLON) {
					return -1;
				} else if (depth == 0 && words.contains(wordAt(i))) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Parses statements until a block end keyword (not consumed) or the end and returns the
		 * position reached. Lone semicolons between statements are skipped.
		 */
		private int parseSequence(@Nullable ShallowEntity parent, int start) {
			int position = start;
			while (position < tokens.size()) {
				if (typeAt(position) == ETokenType.SEMICOLON) {
					position++;
				} else if (BLOCK_END_KEYWORDS.contains(wordAt(position))) {
					return position;
				} else {
					position = parseStatement(parent, position);
				}
			}
			return position;
		}

		/** Parses the statement or block at the position and returns the position after it. */
		private int parseStatement(@Nullable ShallowEntity parent, int position) {
			String word = wordAt(position);
			int methodKeyword = position;
			if (word.equals("CREATE") || word.equals("ALTER")) {
				methodKeyword = position + 1;
				if (wordAt(methodKeyword).equals("OR") && wordAt(methodKeyword + 1).equals("REPLACE")) {
					methodKeyword += 2;
				}
			}
			String methodWord = wordAt(methodKeyword);
			if ((methodWord.equals("PROCEDURE") || methodWord.equals("FUNCTION"))
					&& findWord(methodKeyword, Set.of("BEGIN")) >= 0) {
				return parseMethod(parent, position, methodKeyword);
			}
			switch (word) {
			case "BEGIN":
				return parseBlock(parent, position, position);
			case "DO":
				if (wordAt(position + 1).equals("BEGIN")) {
					return parseBlock(parent, position, position + 1);
				}
				break;
			case "IF":
				return parseIf(parent, position, "if");
			case "WHILE", "FOR":
				return parseLoop(parent, position, word.toLowerCase(Locale.ROOT), "DO");
			case "LOOP":
				return parseLoop(parent, position, "loop", "LOOP");
			case "DECLARE":
				return parseDeclaration(parent, position);
			case "EXEC", "EXECUTE":
				return parseSimple(parent, position, word.toLowerCase(Locale.ROOT), null);
			default:
				break;
			}
			String sqlName = sqlStatementName(position);
			if (sqlName != null) {
				return parseSimple(parent, position, "SQL", sqlName);
			}
			return parseSimple(parent, position, "simple statement", null);
		}

		/**
		 * Returns the name of the SQL statement at the position (its lower-case leading keyword,
		 * "assignment" for a query assigned to a table variable, "return" for a returned query), or
		 * null if the statement is no SQL statement.
		 */
		private @Nullable String sqlStatementName(int position) {
			String word = wordAt(position);
			if (SQL_KEYWORDS.contains(word)) {
				return word.toLowerCase(Locale.ROOT);
			}
			if (DDL_KEYWORDS.contains(word)) {
				return (word + " " + wordAt(position + 1)).toLowerCase(Locale.ROOT);
			}
			if (word.equals("RETURN") && QUERY_KEYWORDS.contains(wordAt(position + 1))) {
				return "return";
			}
			int value = position + 1;
			if (typeAt(position) == ETokenType.IDENTIFIER && typeAt(value) == ETokenType.EQ
					&& QUERY_KEYWORDS.contains(wordAt(value + 1))) {
				return "assignment";
			}
			return null;
		}

		/** Parses a statement ending at its semicolon, without children. */
		private int parseSimple(@Nullable ShallowEntity parent, int position, String subtype,
				@Nullable String name) {
			ShallowEntity statement = create(parent, EShallowEntityType.STATEMENT, subtype, name, position);
			int end = findStatementEnd(position);
			return endEntity(statement, end, typeAt(end - 1) == ETokenType.SEMICOLON);
		}

		/**
		 * Parses a procedure or function: the header up to and including its "BEGIN", the body
		 * statements and the closing "END".
		 */
		private int parseMethod(@Nullable ShallowEntity parent, int position, int methodKeyword) {
			int begin = findWord(methodKeyword, Set.of("BEGIN"));
			ShallowEntity method = create(parent, EShallowEntityType.METHOD,
					wordAt(methodKeyword).toLowerCase(Locale.ROOT), methodName(methodKeyword + 1, begin), position);
			int next = parseSequence(method, begin + 1);
			return endWithEnd(method, next, Set.of());
		}

		/** Returns the qualified name starting at the position (before the parameters), or null. */
		private @Nullable String methodName(int start, int end) {
			StringBuilder name = new StringBuilder();
			for (int i = start; i < end; i++) {
				ETokenType type = typeAt(i);
				if (type == ETokenType.LPAREN || type != ETokenType.IDENTIFIER && type != ETokenType.DOT
						&& !tokens.get(i).getText().equals("\"")) {
					break;
				}
				name.append(tokens.get(i).getText());
			}
			if (name.isEmpty()) {
				return null;
			}
			return name.toString();
		}

		/**
		 * Parses a block of statements opened by the "BEGIN" at the given index and closed by "END";
		 * the block starts at the position (e.g. at a preceding "DO").
		 */
		private int parseBlock(@Nullable ShallowEntity parent, int position, int begin) {
			ShallowEntity block = create(parent, EShallowEntityType.STATEMENT, "block", null, position);
			int next = parseSequence(block, begin + 1);
			return endWithEnd(block, next, Set.of());
		}

		/**
		 * Parses a loop: its header up to the given keyword (e.g. "DO"), its statements and the
		 * closing "END &lt;keyword&gt;".
		 */
		private int parseLoop(@Nullable ShallowEntity parent, int position, String subtype, String headerEnd) {
			ShallowEntity loop = create(parent, EShallowEntityType.STATEMENT, subtype, null, position);
			int bodyStart = findWord(position, Set.of(headerEnd));
			if (bodyStart < 0) {
				return endEntity(loop, findStatementEnd(position), false);
			}
			int next = parseSequence(loop, bodyStart + 1);
			return endWithEnd(loop, next, END_QUALIFIERS);
		}

		/** Parses an "if", "elseif" or "else" branch and the branches that follow it. */
		private int parseIf(@Nullable ShallowEntity parent, int position, String subtype) {
			ShallowEntity branch = create(parent, EShallowEntityType.STATEMENT, subtype, null, position);
			int bodyStart = position;
			if (!subtype.equals("else")) {
				bodyStart = findWord(position, Set.of("THEN"));
				if (bodyStart < 0) {
					return endEntity(branch, findStatementEnd(position), false);
				}
			}
			int next = parseSequence(branch, bodyStart + 1);
			String word = wordAt(next);
			if (word.equals("ELSEIF") || word.equals("ELSE")) {
				endEntity(branch, next, true);
				markContinued(branch);
				return parseIf(parent, next, word.toLowerCase(Locale.ROOT));
			}
			return endWithEnd(branch, next, END_QUALIFIERS);
		}

		/**
		 * Parses a DECLARE: a cursor, an exception handler (with its handling statement as child) or
		 * a variable, condition or other declaration.
		 */
		private int parseDeclaration(@Nullable ShallowEntity parent, int position) {
			String next = wordAt(position + 1);
			if (next.equals("CURSOR")) {
				ShallowEntity cursor = create(parent, EShallowEntityType.ATTRIBUTE, "cursor",
						tokens.get(Math.min(position + 2, tokens.size() - 1)).getText(), position);
				int end = findStatementEnd(position);
				return endEntity(cursor, end, typeAt(end - 1) == ETokenType.SEMICOLON);
			}
			if ((next.equals("EXIT") || next.equals("CONTINUE")) && wordAt(position + 2).equals("HANDLER")) {
				return parseHandler(parent, position);
			}
			ShallowEntity variable = create(parent, EShallowEntityType.ATTRIBUTE, "variable",
					position + 1 < tokens.size() ? tokens.get(position + 1).getText() : null, position);
			int end = findStatementEnd(position);
			return endEntity(variable, end, typeAt(end - 1) == ETokenType.SEMICOLON);
		}

		/**
		 * Parses an exception handler "DECLARE EXIT|CONTINUE HANDLER FOR conditions statement": the
		 * conditions (SQLEXCEPTION, SQLWARNING, NOT FOUND, SQL_ERROR_CODE n or a condition name) are
		 * separated by commas, the handling statement (a BEGIN block or a single statement) follows
		 * them.
		 */
		private int parseHandler(@Nullable ShallowEntity parent, int position) {
			ShallowEntity handler = create(parent, EShallowEntityType.ATTRIBUTE, "handler", null, position);
			int statementStart = position + 4;
			while (statementStart < tokens.size()) {
				String word = wordAt(statementStart);
				if (word.equals("SQL_ERROR_CODE") || word.equals("NOT")) {
					statementStart += 2;
				} else {
					statementStart++;
				}
				if (typeAt(statementStart) != ETokenType.COMMA) {
					break;
				}
				statementStart++;
			}
			if (statementStart >= tokens.size()) {
				return endEntity(handler, tokens.size(), false);
			}
			int end = parseStatement(handler, statementStart);
			return endEntity(handler, end, true);
		}

		/**
		 * Ends the entity after the "END" at the position (with one of the given qualifiers, e.g. "IF"
		 * for "END IF", and its semicolon) and returns the position after it. If there is no "END" at
		 * the position, the entity ends before the position as incomplete.
		 */
		private int endWithEnd(ShallowEntity entity, int position, Set<String> qualifiers) {
			if (!wordAt(position).equals("END")) {
				return endEntity(entity, position, false);
			}
			int end = position + 1;
			if (qualifiers.contains(wordAt(end))) {
				end++;
			}
			if (typeAt(end) == ETokenType.SEMICOLON) {
				end++;
			}
			return endEntity(entity, end, true);
		}
	}
}
