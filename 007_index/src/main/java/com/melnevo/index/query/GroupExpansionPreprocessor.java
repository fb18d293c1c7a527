/*
 * Expands a group-members reference in a tokenized query into a sorted, bracketed list of literals
 * naming every member. The group is looked up in the global group index. Unless only validation is
 * wanted, each member adds its username plus the email address, aliases and full name found in the
 * global user index. An unknown group fails parsing in both modes; in validation mode the list is
 * empty.
 */
package com.melnevo.index.query;

import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Preprocesses tokenized query by replacing "membersof(...)" with all members of
 * the given group.
 */
public class GroupExpansionPreprocessor extends ReplacePreprocessorBase {

	private final GlobalStorageSystem globalStorageSystem;

	/**
	 * Opened lazily on first use and kept for later references in the same instance; it is never
	 * opened in validation mode.
	 */
	private UserIndex userIndex;

	/**
	 * Opened lazily on the first group lookup and reused afterwards.
	 */
	private UserGroupIndex groupIndex;

	/**
	 * When set, the group's existence is still checked, but no user lookups happen and the list
	 * stays empty.
	 */
	private final boolean validationOnly;

	private static final String GROUP_KEYWORD = "membersof";

	/**
	 * Creates preprocessor instance.
	 */
	public GroupExpansionPreprocessor(GlobalStorageSystem globalStorageSystem, boolean validationOnly) {
		this.globalStorageSystem = globalStorageSystem;
		this.validationOnly = validationOnly;
	}

	private UserGroup resolveGroup(String groupName, QueryToken token)
			throws QueryParsingException, StorageException {
		if (groupIndex == null) {
			groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
		}
		UserGroup group = groupIndex.getUserGroup(groupName);
		if (group == null) {
			throw new QueryParsingException("Group " + groupName + " does not exist!", token);
		}
		return group;
	}

	private Set<String> resolveUsers(UserGroup group) throws StorageException {
		if (validationOnly) {
			return Collections.emptySet();
		}
		if (userIndex == null) {
			userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class);
		}
		List<String> usernames = new ArrayList<>(group.getUserNames());
		// Seeding a set with the usernames drops duplicates, such as an alias equal to another
		// member's username.
		Set<String> result = new HashSet<>(usernames);

		// Null entries are skipped, leaving only the username already added from the group.
		for (User user : userIndex.getUsers(usernames)) {
			if (user == null) {
				continue;
			}
			result.add(user.getEmailAddress());
			result.addAll(user.getAliases());
			result.add(user.getFullName());
		}
		return result;
	}

	private static void insertUsernames(Collection<String> userNames, int tokenPosition, List<QueryToken> tokens) {
		tokens.add(new QueryToken(EQueryTokenType.BRACKET_OPEN, "[", tokenPosition));
		boolean first = true;
		for (String userName : userNames) {
			// Commas go only between literals; an empty collection yields just "[" and "]".
			if (!first) {
				tokens.add(new QueryToken(EQueryTokenType.COMMA, ",", tokenPosition));
			}
			first = false;
			tokens.add(new QueryToken(EQueryTokenType.LITERAL, userName, tokenPosition));
		}
		tokens.add(new QueryToken(EQueryTokenType.BRACKET_CLOSE, "]", tokenPosition));
	}

	@Override
	protected String getKeyword() {
		return GROUP_KEYWORD;
	}

	@Override
	protected int insertReplacement(int index, List<QueryToken> tokens, List<QueryToken> result,
			Set<String> encounteredValues) throws StorageException, QueryParsingException {
		String groupName = extractParameterName(tokens, index + 1, getKeyword());

		UserGroup group = resolveGroup(groupName, tokens.get(index));
		// The TreeSet orders names in natural string order. Members u2 and u1, with email e1 on
		// u1, come out as [e1, u1, u2].
		Set<String> userNames = new TreeSet<>(resolveUsers(group));
		insertUsernames(userNames, tokens.get(index).getPosition(), result);
		return 3;
	}
}
