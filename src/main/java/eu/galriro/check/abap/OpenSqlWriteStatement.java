package eu.galriro.check.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * An ABAP statement starting with INSERT, UPDATE, MODIFY or DELETE, which writes either to a database table (Open
 * SQL) or to an internal table, with the token naming the written table. The statement targets an internal table if
 * its form is one of internal tables only (e.g. "INSERT wa INTO TABLE itab", "MODIFY TABLE itab", "DELETE ADJACENT
 * DUPLICATES FROM itab"), if the target is a field symbol, a component or a dereference, or if the target is a
 * variable known to the type resolution.
 */
public class OpenSqlWriteStatement {

	/** The token naming the written table. */
	private final IToken tableNameToken;

	/** Whether the written table is an internal table. */
	private final boolean targetsInternalTable;

	/** Constructor. */
	private OpenSqlWriteStatement(IToken tableNameToken, boolean targetsInternalTable) {
		this.tableNameToken = tableNameToken;
		this.targetsInternalTable = targetsInternalTable;
	}

	/**
	 * Interprets the given tokens (the start tokens of the statement entity, beginning with the write keyword).
	 * Returns null if the written table cannot be determined. The type resolution (may be null) tells variables from
	 * database tables.
	 */
	public static @Nullable OpenSqlWriteStatement create(ShallowEntity statement, List<IToken> tokens,
			@Nullable ITypeResolution typeResolution) {
		if (tokens.size() < 2) {
			return null;
		}
		String keyword = word(tokens, 0);
		int nameIndex;
		boolean internalForm = false;
		switch (keyword) {
		case "INSERT":
			int into = indexOfWord(tokens, "INTO");
			if (into == 1) {
				// INSERT INTO dbtab VALUES wa
				nameIndex = 2;
			} else if (into > 1) {
				// INSERT wa INTO [TABLE] itab [INDEX idx]
				internalForm = true;
				nameIndex = word(tokens, into + 1).equals("TABLE") ? into + 2 : into + 1;
			} else {
				// INSERT dbtab FROM wa / INSERT itab_line INDEX idx
				nameIndex = 1;
				internalForm = indexOfWord(tokens, "INDEX") > 0;
			}
			break;
		case "UPDATE":
			nameIndex = 1;
			break;
		case "MODIFY":
			internalForm = word(tokens, 1).equals("TABLE") || indexOfWord(tokens, "INDEX") > 0
					|| indexOfWord(tokens, "TRANSPORTING") > 0;
			nameIndex = word(tokens, 1).equals("TABLE") ? 2 : 1;
			break;
		case "DELETE":
			if (word(tokens, 1).equals("FROM")) {
				// DELETE FROM dbtab WHERE ...
				nameIndex = 2;
			} else if (word(tokens, 1).equals("TABLE")) {
				internalForm = true;
				nameIndex = 2;
			} else if (word(tokens, 1).equals("ADJACENT")) {
				internalForm = true;
				nameIndex = indexOfWord(tokens, "FROM") + 1;
			} else {
				nameIndex = 1;
				internalForm = indexOfWord(tokens, "INDEX") > 0;
			}
			break;
		default:
			return null;
		}
		if (nameIndex <= 0 || nameIndex >= tokens.size() || !isName(tokens.get(nameIndex))) {
			return null;
		}
		IToken nameToken = tokens.get(nameIndex);
		boolean internal = internalForm || isFieldSymbolOrComponent(tokens, nameIndex)
				|| isKnownVariable(statement, nameToken, typeResolution);
		return new OpenSqlWriteStatement(nameToken, internal);
	}

	/** Returns whether the token can name a table (an identifier or a keyword used as name). */
	private static boolean isName(IToken token) {
		return token.getType() == ETokenType.IDENTIFIER || token.getType().isKeyword()
				|| token.getText().startsWith("<");
	}

	/**
	 * Returns whether the name at the index is a field symbol ("&lt;fs&gt;") or is followed by a component or
	 * dereference ("ls_data-items", "me->mt_items"), which both only denote internal tables.
	 */
	private static boolean isFieldSymbolOrComponent(List<IToken> tokens, int nameIndex) {
		if (tokens.get(nameIndex).getText().startsWith("<")) {
			return true;
		}
		if (nameIndex + 1 >= tokens.size()) {
			return false;
		}
		IToken next = tokens.get(nameIndex + 1);
		boolean adjacent = next.getOffset() == tokens.get(nameIndex).getEndOffset() + 1;
		return adjacent && (next.getType() == ETokenType.MINUS || next.getType() == ETokenType.ARROW);
	}

	/** Returns whether the type resolution knows the name as a variable in the scope of the statement. */
	private static boolean isKnownVariable(ShallowEntity statement, IToken nameToken,
			@Nullable ITypeResolution typeResolution) {
		return typeResolution != null && typeResolution.getTypeLookup(statement).containsVariable(nameToken.getText());
	}

	/** Returns the upper-case text of the token at the index, or "" beyond the end. */
	private static String word(List<IToken> tokens, int index) {
		if (index >= tokens.size()) {
			return "";
		}
		return tokens.get(index).getText().toUpperCase(Locale.ROOT);
	}

	/** Returns the index of the first token with the given (upper-case) text, or -1. */
	private static int indexOfWord(List<IToken> tokens, String text) {
		for (int i = 0; i < tokens.size(); i++) {
			if (word(tokens, i).equals(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the token naming the written table. */
	public IToken getTableNameToken() {
		return tableNameToken;
	}

	/** Returns whether the statement writes to an internal table rather than to a database table. */
	public boolean targetsInternalTable() {
		return targetsInternalTable;
	}
}
