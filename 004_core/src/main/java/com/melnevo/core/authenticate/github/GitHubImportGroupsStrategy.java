/*
 * Supplies the two GitHub-specific steps this group-import base class needs: finding a team by
 * name and listing that team's member user names. Both are resolved through
 * GitHubAuthenticationUtils against the server from getServer(). The indexes, broker and
 * tool-provider factory are passed unchanged to the base constructor and are not used here.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.ImportGroupsStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import java.util.List;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.function.FunctionWithException;

/** Strategy for importing groups from GitHub */
class GitHubImportGroupsStrategy extends ImportGroupsStrategyBase<GitHubOrganizationDescription> {
	public GitHubImportGroupsStrategy(NamedServer<GitHubOrganizationDescription> server, UserGroupIndex groupIndex, UserIndex userIndex,
									  IMessageBroker messageBroker,
									  FunctionWithException<EAuthenticationTool, IAuthenticationToolProvider, StorageException> toolProviderFactory) {
		super(server, groupIndex, userIndex, messageBroker, toolProviderFactory);
	}

	/** Finds the group in the organization and throws if not found. */
	@Override
	protected UserGroup findGroup(String groupName) throws AuthenticationToolException {
		// Delegates to GitHubAuthenticationUtils.findTeam, so the name is looked up against the
		// server this strategy was built with. Failures surface as AuthenticationToolException.
		return GitHubAuthenticationUtils.findTeam(groupName, getServer());
	}

	/** Returns the users from the GitHub group. */
	@Override
	protected ListMap<NamedServer<GitHubOrganizationDescription>, String> getUsersInGroup(UserGroup group) throws AuthenticationToolException {
		ListMap<NamedServer<GitHubOrganizationDescription>, String> users = new ListMap<>();
		List<String> gitHubUsers = GitHubAuthenticationUtils.getUserNamesFromGroup(getServer(), group);
		// The result is keyed by server, but this method fills only one key. Every member name
		// goes under getServer(), so members alice and bob give one entry mapping this server to
		// [alice, bob].
		users.addAll(getServer(), gitHubUsers);
		return users;
	}
}
