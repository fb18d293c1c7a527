package eu.galriro.check.framework.shallowparser.languages.plsql;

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
 * Shallow parser for PL/SQL. Statements and declarations end with a semicolon outside of
 * parentheses; keywords are matched by their text (case-insensitive), as several PL/SQL keywords
 * (e.g. "MERGE", "FORALL", "REPLACE") are scanned as identifiers. The parser recognises:
 * <ul>
 * <li>modules: "package" and "package body" ([CREATE [OR REPLACE]] PACKAGE [BODY] name IS|AS, the
 * declarations, an optional BEGIN with initialisation statements and the closing END), named by the
 * package name without schema;</li>
 * <li>types: "type" and "type body" for CREATE TYPE [BODY] (the body holding the member methods),
 * and "type"/"subtype" for TYPE and SUBTYPE declarations, named by the type name;</li>
 * <li>methods: "procedure" and "function" (definitions with IS|AS, declarations, BEGIN, statements
 * and END, as well as declarations ending with a semicolon), and "trigger", named by the name
 * without schema;</li>
 * <li>attributes: "variable", "constant", "exception" and "cursor" declarations, named by the
 * declared name; meta entities "pragma";</li>
 * <li>statements: "block" (an anonymous block of [DECLARE] BEGIN ... END), "if"/"elsif"/"else"
 * (consecutive siblings, each but the last continued, the "END IF" belonging to the last), the
 * loops "loop", "while" and "for", "case" with the children "when" and "else", "exception" (the
 * exception section of a block, method or package) with a "when" child per handler, "label"
 * (&lt;&lt;name&gt;&gt;), "SQL" for SQL statements (named by their lower-case leading keyword, e.g.
 * "select", "insert", "update", "delete", "merge" or "create table"), statements named by their
 * keyword as sub type ("fetch", "open", "close", "goto", "exit", "continue", "return", "raise",
 * "forall", "execute") and "simple statement" for all others (e.g. assignments and calls).</li>
 * </ul>
 * Entities include their terminating semicolon. Lone slashes (ending units in SQL*Plus scripts)
 * are skipped.
 */
public class PlsqlShallowParser extends ShallowParserBase {

	/** Leading keywords of SQL statements (upper case). */
	private static final Set<String> SQL_KEYWORDS = Set.of("SELECT", "INSERT", "UPDATE", "DELETE", "MERGE",
			"WITH", "COMMIT", "ROLLBACK", "SAVEPOINT", "LOCK", "TRUNCATE", "GRANT", "REVOKE");

	/** Leading keywords of data definition statements, named with their object kind (upper case). */
	private static final Set<String> DDL_KEYWORDS = Set.of("CREATE", "ALTER", "DROP");

	/** Leading keywords of statements that are named by their keyword as sub type (upper case). */
	private static final Set<String> KEYWORD_STATEMENTS = Set.of("FETCH", "OPEN", "CLOSE", "GOTO", "EXIT",
			"CONTINUE", "RETURN", "RAISE", "FORALL", "EXECUTE");

	/** Keywords ending the statements of a block or branch (upper case). */
	private static final Set<String> STATEMENT_END_KEYWORDS = Set.of("END", "ELSE", "ELSIF", "WHEN", "EXCEPTION");

	/** Keywords ending a declaration section (upper case). */
	private static final Set<String> DECLARATION_END_KEYWORDS = Set.of("BEGIN", "END");

	/** Keywords that may precede PROCEDURE or FUNCTION in a type body (upper case). */
	private static final Set<String> METHOD_PREFIXES = Set.of("MEMBER", "STATIC", "CONSTRUCTOR", "MAP", "ORDER",
			"OVERRIDING", "FINAL", "INSTANTIABLE", "NOT");

	/** Keywords that may stand between CREATE [OR REPLACE] and the kind of the created object (upper case). */
	private static final Set<String> CREATE_MODIFIERS = Set.of("EDITIONABLE", "NONEDITIONABLE", "EDITIONING");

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

		/** Parses all tokens; a block keyword without its block becomes an incomplete statement. */
		private List<ShallowEntity> parseFile() {
			return parseSequences(position -> parseStatements(null, position),
					position -> createStrayStatement(null, position, findStatementEnd(position + 1)));
		}

		/** Returns whether the token at the index is a separator to skip between statements. */
		private boolean isSeparator(int index) {
			ETokenType type = typeAt(index);
			return type == ETokenType.SEMICOLON || type == ETokenType.DIV;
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
				} else if (wordAt(i).equals("CASE")) {
					caseDepth++;
				} else if (wordAt(i).equals("END")) {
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
		 * Returns the index of the first token with one of the given words outside of parentheses and
		 * CASE expressions, searching from the position up to the end of the statement (its
		 * semicolon), or -1.
		 */
		private int findWord(int position, Set<String> words) {
			int depth = 0;
			int caseDepth = 0;
			for (int i = position; i < tokens.size(); i++) {
				ETokenType type = tokens.get(i).getType();
				String word = wordAt(i);
				if (type == ETokenType.LPAREN) {
					depth++;
				} else if (type == ETokenType.RPAREN) {
					depth = Math.max(0, depth - 1);
				} else if (depth == 0 && type == ETokenType.SEMICOLON) {
					return -1;
				} else if (depth == 0 && caseDepth == 0 && words.contains(word)) {
					return i;
				} else if (word.equals("CASE") && i > position) {
					caseDepth++;
				} else if (word.equals("END") && caseDepth > 0) {
					caseDepth--;
				}
			}
			return -1;
		}

		/**
		 * Parses statements until a keyword ending a statement sequence (not consumed) or the end and
		 * returns the position reached. Lone semicolons and slashes between statements are skipped.
		 */
		private int parseStatements(@Nullable ShallowEntity parent, int start) {
			int position = start;
			while (position < tokens.size()) {
				if (isSeparator(position)) {
					position++;
				} else if (STATEMENT_END_KEYWORDS.contains(wordAt(position))) {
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
			int unitKeyword = skipCreate(position);
			if (unitKeyword > position || isUnitKeyword(word)) {
				int next = parseUnit(parent, position, unitKeyword);
				if (next >= 0) {
					return next;
				}
			}
			switch (word) {
			case "BEGIN", "DECLARE":
				return parseBlock(parent, position);
			case "IF":
				return parseIf(parent, position, "if");
			case "LOOP":
				return parseLoop(parent, position, "loop", position);
			case "WHILE", "FOR":
				return parseLoop(parent, position, word.toLowerCase(Locale.ROOT), findWord(position + 1, Set.of("LOOP")));
			case "CASE":
				return parseCase(parent, position);
			default:
				break;
			}
			if (typeAt(position) == ETokenType.LT && typeAt(position + 1) == ETokenType.LT
					&& typeAt(position + 3) == ETokenType.GT && typeAt(position + 4) == ETokenType.GT) {
				ShallowEntity label = create(parent, EShallowEntityType.STATEMENT, "label",
						tokens.get(position + 2).getText(), position);
				return endEntity(label, position + 5, true);
			}
			if (SQL_KEYWORDS.contains(word)) {
				return parseSimple(parent, position, EShallowEntityType.STATEMENT, "SQL", word.toLowerCase(Locale.ROOT));
			}
			if (DDL_KEYWORDS.contains(word)) {
				String kind = wordAt(skipCreate(position));
				return parseSimple(parent, position, EShallowEntityType.STATEMENT, "SQL",
						(word + " " + kind).toLowerCase(Locale.ROOT));
			}
			if (KEYWORD_STATEMENTS.contains(word)) {
				return parseSimple(parent, position, EShallowEntityType.STATEMENT, word.toLowerCase(Locale.ROOT), null);
			}
			return parseSimple(parent, position, EShallowEntityType.STATEMENT, "simple statement", null);
		}

		/** Returns whether the word starts a unit (without CREATE). */
		private static boolean isUnitKeyword(String word) {
			return Set.of("PACKAGE", "PROCEDURE", "FUNCTION", "TRIGGER").contains(word);
		}

		/**
		 * Returns the index of the object kind after "CREATE [OR REPLACE] [EDITIONABLE ...]" at the
		 * position ("CREATE", "ALTER" and "DROP" are followed by their object kind), or the position
		 * if there is no such keyword.
		 */
		private int skipCreate(int position) {
			if (!DDL_KEYWORDS.contains(wordAt(position))) {
				return position;
			}
			int kind = position + 1;
			if (wordAt(kind).equals("OR") && wordAt(kind + 1).equals("REPLACE")) {
				kind += 2;
			}
			while (CREATE_MODIFIERS.contains(wordAt(kind))) {
				kind++;
			}
			return kind;
		}

		/**
		 * Parses a program unit (package, procedure, function, trigger or type) whose kind keyword is
		 * at the given index and which starts at the position (e.g. at its CREATE). Returns the
		 * position after it, or -1 if the statement is no such unit (e.g. "DROP PACKAGE" or "CREATE
		 * TABLE").
		 */
		private int parseUnit(@Nullable ShallowEntity parent, int position, int kindIndex) {
			if (wordAt(position).equals("ALTER") || wordAt(position).equals("DROP")) {
				return -1;
			}
			switch (wordAt(kindIndex)) {
			case "PACKAGE":
				return parseContainer(parent, position, kindIndex, EShallowEntityType.MODULE, "package");
			case "TYPE":
				if (wordAt(kindIndex + 1).equals("BODY")) {
					return parseContainer(parent, position, kindIndex, EShallowEntityType.TYPE, "type");
				}
				ShallowEntity type = create(parent, EShallowEntityType.TYPE, "type",
						qualifiedNameEnd(kindIndex + 1), position);
				int end = findStatementEnd(position);
				return endEntity(type, end, typeAt(end - 1) == ETokenType.SEMICOLON);
			case "PROCEDURE", "FUNCTION":
				return parseMethod(parent, position, kindIndex);
			case "TRIGGER":
				return parseTrigger(parent, position, kindIndex);
			default:
				return -1;
			}
		}

		/**
		 * Parses a package or type (spec or body): the header up to IS|AS, the declarations, an
		 * optional BEGIN with statements and exception section, and the closing END.
		 */
		private int parseContainer(@Nullable ShallowEntity parent, int position, int kindIndex,
				EShallowEntityType type, String subtype) {
			int nameIndex = kindIndex + 1;
			String fullSubtype = subtype;
			if (wordAt(nameIndex).equals("BODY")) {
				nameIndex++;
				fullSubtype = subtype + " body";
			}
			ShallowEntity container = create(parent, type, fullSubtype, qualifiedNameEnd(nameIndex), position);
			int is = findWord(nameIndex, Set.of("IS", "AS"));
			if (is < 0) {
				return endEntity(container, findStatementEnd(position), false);
			}
			if (type == EShallowEntityType.TYPE && !fullSubtype.endsWith("body")) {
				int end = findStatementEnd(position);
				return endEntity(container, end, typeAt(end - 1) == ETokenType.SEMICOLON);
			}
			return parseDeclarationsAndBody(container, is + 1);
		}

		/**
		 * Parses a procedure or function: a declaration ending with a semicolon (or a call
		 * specification), or a definition with IS|AS, declarations, BEGIN, statements, exception
		 * section and END.
		 */
		private int parseMethod(@Nullable ShallowEntity parent, int position, int kindIndex) {
			ShallowEntity method = create(parent, EShallowEntityType.METHOD,
					wordAt(kindIndex).toLowerCase(Locale.ROOT), qualifiedNameEnd(kindIndex + 1), position);
			int is = findWord(kindIndex + 1, Set.of("IS", "AS"));
			while (is >= 0 && wordAt(is).equals("AS") && wordAt(is + 1).equals("RESULT")) {
				is = findWord(is + 2, Set.of("IS", "AS"));
			}
			String afterIs = wordAt(is + 1);
			if (is < 0 || afterIs.equals("LANGUAGE") || afterIs.equals("EXTERNAL")) {
				int end = findStatementEnd(position);
				return endEntity(method, end, typeAt(end - 1) == ETokenType.SEMICOLON);
			}
			return parseDeclarationsAndBody(method, is + 1);
		}

		/**
		 * Parses a trigger: the header up to DECLARE or BEGIN, the declarations, the statements, the
		 * exception section and END.
		 */
		private int parseTrigger(@Nullable ShallowEntity parent, int position, int kindIndex) {
			ShallowEntity trigger = create(parent, EShallowEntityType.METHOD, "trigger",
					qualifiedNameEnd(kindIndex + 1), position);
			int bodyStart = findWord(kindIndex + 1, Set.of("DECLARE", "BEGIN"));
			if (bodyStart < 0) {
				return endEntity(trigger, findStatementEnd(position), false);
			}
			return parseDeclarationsAndBody(trigger, wordAt(bodyStart).equals("DECLARE") ? bodyStart + 1 : bodyStart);
		}

		/**
		 * Parses the declarations of a unit from the start up to BEGIN or END, the body after an
		 * optional BEGIN and the closing END, and returns the position after the unit.
		 */
		private int parseDeclarationsAndBody(ShallowEntity unit, int start) {
			int next = parseDeclarations(unit, start);
			if (wordAt(next).equals("BEGIN")) {
				next = parseBody(unit, next + 1);
			}
			return endWithEnd(unit, next, Set.of());
		}

		/**
		 * Returns the last part of the (possibly schema-qualified) name starting at the index, or
		 * null if there is no name.
		 */
		private @Nullable String qualifiedNameEnd(int start) {
			if (start >= tokens.size() || typeAt(start) != ETokenType.IDENTIFIER) {
				return null;
			}
			int nameIndex = start;
			while (typeAt(nameIndex + 1) == ETokenType.DOT && nameIndex + 2 < tokens.size()) {
				nameIndex += 2;
			}
			return tokens.get(nameIndex).getText();
		}

		/**
		 * Parses declarations (of a declaration section) until BEGIN or END (not consumed) and returns
		 * the position reached.
		 */
		private int parseDeclarations(ShallowEntity parent, int start) {
			int position = start;
			while (position < tokens.size()) {
				String word = wordAt(position);
				if (isSeparator(position)) {
					position++;
				} else if (DECLARATION_END_KEYWORDS.contains(word)) {
					return position;
				} else {
					position = parseDeclaration(parent, position);
				}
			}
			return position;
		}

		/** Parses the declaration at the position and returns the position after it. */
		private int parseDeclaration(ShallowEntity parent, int position) {
			int keyword = position;
			while (METHOD_PREFIXES.contains(wordAt(keyword))) {
				keyword++;
			}
			String word = wordAt(keyword);
			switch (word) {
			case "PROCEDURE", "FUNCTION":
				return parseMethod(parent, position, keyword);
			case "CURSOR":
				return parseSimple(parent, position, EShallowEntityType.ATTRIBUTE, "cursor",
						tokens.get(Math.min(position + 1, tokens.size() - 1)).getText());
			case "TYPE", "SUBTYPE":
				return parseSimple(parent, position, EShallowEntityType.TYPE, word.toLowerCase(Locale.ROOT),
						tokens.get(Math.min(position + 1, tokens.size() - 1)).getText());
			case "PRAGMA":
				return parseSimple(parent, position, EShallowEntityType.META, "pragma", null);
			default:
				String subtype = "variable";
				if (wordAt(position + 1).equals("CONSTANT")) {
					subtype = "constant";
				} else if (wordAt(position + 1).equals("EXCEPTION")) {
					subtype = "exception";
				}
				return parseSimple(parent, position, EShallowEntityType.ATTRIBUTE, subtype,
						tokens.get(position).getText());
			}
		}

		/** Parses an entity ending at its semicolon, without children. */
		private int parseSimple(@Nullable ShallowEntity parent, int position, EShallowEntityType type, String subtype,
				@Nullable String name) {
			ShallowEntity entity = create(parent, type, subtype, name, position);
			int end = findStatementEnd(position);
			return endEntity(entity, end, typeAt(end - 1) == ETokenType.SEMICOLON);
		}

		/**
		 * Parses the statements of a body (after its BEGIN) and its exception section, up to the END
		 * (not consumed), and returns the position reached.
		 */
		private int parseBody(ShallowEntity parent, int start) {
			int next = parseStatements(parent, start);
			if (!wordAt(next).equals("EXCEPTION")) {
				return next;
			}
			ShallowEntity section = create(parent, EShallowEntityType.STATEMENT, "exception", null, next);
			next++;
			while (wordAt(next).equals("WHEN")) {
				next = parseBranch(section, next, "when");
			}
			return endEntity(section, next, true);
		}

		/**
		 * Parses an anonymous block: [DECLARE declarations] BEGIN statements [EXCEPTION handlers] END.
		 */
		private int parseBlock(@Nullable ShallowEntity parent, int position) {
			ShallowEntity block = create(parent, EShallowEntityType.STATEMENT, "block", null, position);
			return parseDeclarationsAndBody(block, wordAt(position).equals("DECLARE") ? position + 1 : position);
		}

		/**
		 * Parses a branch (a "when" of a CASE or exception section, or an "else") with its header up to
		 * THEN (none for "else") and its statements; the branch ends before the next branch or END.
		 */
		private int parseBranch(ShallowEntity parent, int position, String subtype) {
			ShallowEntity branch = create(parent, EShallowEntityType.STATEMENT, subtype, null, position);
			int bodyStart = position;
			if (!subtype.equals("else")) {
				bodyStart = findWord(position + 1, Set.of("THEN"));
				if (bodyStart < 0) {
					return endEntity(branch, findStatementEnd(position), false);
				}
			}
			int end = parseStatements(branch, bodyStart + 1);
			return endEntity(branch, end, true);
		}

		/**
		 * Parses a loop whose LOOP keyword is at the given index (-1 if missing), its statements and
		 * the closing "END LOOP".
		 */
		private int parseLoop(@Nullable ShallowEntity parent, int position, String subtype, int loopKeyword) {
			ShallowEntity loop = create(parent, EShallowEntityType.STATEMENT, subtype, null, position);
			if (loopKeyword < 0) {
				return endEntity(loop, findStatementEnd(position), false);
			}
			int next = parseStatements(loop, loopKeyword + 1);
			return endWithEnd(loop, next, Set.of("LOOP"));
		}

		/** Parses an "if", "elsif" or "else" branch and the branches that follow it. */
		private int parseIf(@Nullable ShallowEntity parent, int position, String subtype) {
			ShallowEntity branch = create(parent, EShallowEntityType.STATEMENT, subtype, null, position);
			int bodyStart = position;
			if (!subtype.equals("else")) {
				bodyStart = findWord(position + 1, Set.of("THEN"));
				if (bodyStart < 0) {
					return endEntity(branch, findStatementEnd(position), false);
				}
			}
			int next = parseStatements(branch, bodyStart + 1);
			String word = wordAt(next);
			if (word.equals("ELSIF") || word.equals("ELSE")) {
				endEntity(branch, next, true);
				markContinued(branch);
				return parseIf(parent, next, word.toLowerCase(Locale.ROOT));
			}
			return endWithEnd(branch, next, Set.of("IF"));
		}

		/** Parses a CASE statement with its "when" and "else" branches and the closing "END CASE". */
		private int parseCase(@Nullable ShallowEntity parent, int position) {
			ShallowEntity caseStatement = create(parent, EShallowEntityType.STATEMENT, "case", null, position);
			int next = findWord(position + 1, Set.of("WHEN"));
			if (next < 0) {
				return endEntity(caseStatement, findStatementEnd(position), false);
			}
			while (wordAt(next).equals("WHEN")) {
				next = parseBranch(caseStatement, next, "when");
			}
			if (wordAt(next).equals("ELSE")) {
				next = parseBranch(caseStatement, next, "else");
			}
			return endWithEnd(caseStatement, next, Set.of("CASE"));
		}

		/**
		 * Ends the entity after the "END" at the position (with one of the given qualifiers, e.g. "IF"
		 * for "END IF", an optional label or unit name and its semicolon) and returns the position
		 * after it. If there is no "END" at the position, the entity ends before the position as
		 * incomplete.
		 */
		private int endWithEnd(ShallowEntity entity, int position, Set<String> qualifiers) {
			if (!wordAt(position).equals("END")) {
				return endEntity(entity, position, false);
			}
			int end = position + 1;
			if (qualifiers.contains(wordAt(end))) {
				end++;
			}
			if (typeAt(end) == ETokenType.IDENTIFIER && typeAt(end + 1) == ETokenType.SEMICOLON) {
				end++;
			}
			if (typeAt(end) == ETokenType.SEMICOLON) {
				end++;
			}
			return endEntity(entity, end, true);
		}
	}
}
