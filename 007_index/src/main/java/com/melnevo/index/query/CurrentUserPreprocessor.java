/*
 * Replaces the current-user keyword and the operator before it with an "in" list of every name the
 * calling user is known by. The comparison then matches the username, full name, email address or
 * any alias.
 */
package com.melnevo.index.query;

import com.melnevo.core.user.User;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

/**
 * Replaces "currentUser()" with the parameters of the calling user.
 */
public class CurrentUserPreprocessor extends ReplacePreprocessorBase {

	private final User currentUser;

	private static final String CURRENT_USER_KEYWORD = "currentUser()";

	/**
	 * Creates preprocessor instance.
	 */
	public CurrentUserPreprocessor(User currentUser) {
		this.currentUser = currentUser;
	}

	/**
	 * The username always comes first with no leading comma, so each later name brings its own
	 * comma. For username u1, an empty full name and email e1, the list becomes [u1, e1].
	 */
	private void insertUserNames(List<QueryToken> result, int tokenPosition) {
		result.add(new QueryToken(EQueryTokenType.BRACKET_OPEN, "[", tokenPosition));
		result.add(new QueryToken(EQueryTokenType.LITERAL, currentUser.getUsername(), tokenPosition));
		insertUserName(currentUser.getFullName(), result, tokenPosition);
		insertUserName(currentUser.getEmailAddress(), result, tokenPosition);
		for (String alias : currentUser.getAliases()) {
			insertUserName(alias, result, tokenPosition);
		}
		result.add(new QueryToken(EQueryTokenType.BRACKET_CLOSE, "]", tokenPosition));
	}

	private static void insertUserName(String userName, List<QueryToken> result, int tokenPosition) {
		// Empty names are skipped, so no empty literal enters the list.
		if (!userName.isEmpty()) {
			result.add(new QueryToken(EQueryTokenType.COMMA, ",", tokenPosition));
			result.add(new QueryToken(EQueryTokenType.LITERAL, userName, tokenPosition));
		}
	}

	@Override
	protected String getKeyword() {
		return CURRENT_USER_KEYWORD;
	}

	@Override
	protected int insertReplacement(int index, List<QueryToken> tokens, List<QueryToken> result,
			Set<String> encounteredValues) {
		// Replace "author <operator> currentUser()" with "author in [...]", regardless of the operator used
		result.remove(result.size() - 1);
		// The operator was already copied into result, so the last token is dropped before "in" is
		// added. This relies on index being at least 1 and result being non-empty. The "in" token
		// keeps the operator's source position.
		result.add(new QueryToken(EQueryTokenType.IN, "in", tokens.get(index - 1).getPosition()));

		insertUserNames(result, tokens.get(index).getPosition());

		// No tokens after the keyword are read here, unlike the baseline and group cases, which
		// return 3.
		return 0;
	}
}
