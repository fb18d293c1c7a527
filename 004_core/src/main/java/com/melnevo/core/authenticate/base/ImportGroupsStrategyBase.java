/*
 * Imports one group from a server and stores it with its members. The subclass supplies the group
 * and maps each source server to member names. Each member is then looked up either in every
 * delegate user importer configured on this server or, when none are configured, through the
 * import-users strategy of that member's own server. Found users and the group are linked both
 * ways and saved in the user index. The previously stored group's membership is reconciled with
 * the new one, and only then is the group written to the group index.
 */
package com.melnevo.core.authenticate.base;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Base class for strategies that import groups and their members from a server.
 */
public abstract class ImportGroupsStrategyBase<ServerDescription extends ServerDescriptionBase>
        extends AuthenticationToolStrategyBase<ServerDescription> implements IImportGroupsStrategy {

	private static final Logger LOGGER = LogManager.getLogger();

	protected final UserGroupIndex groupIndex;

	protected final UserIndex userIndex;

	protected final IMessageBroker messageBroker;

	/**
	 * Maps an authentication tool to its provider, which creates a user import strategy bound to a
	 * named server; serves both the delegates and each member's own server.
	 */
	private final FunctionWithException<EAuthenticationTool, IAuthenticationToolProvider, StorageException> toolProviderFactory;

	/**
	 * @param toolProviderFactory factory to retrieve provider for tools that are used as user delegates.
	 */
	protected ImportGroupsStrategyBase(NamedServer<ServerDescription> server, UserGroupIndex groupIndex,
			UserIndex userIndex, IMessageBroker messageBroker,
			FunctionWithException<EAuthenticationTool, IAuthenticationToolProvider, StorageException> toolProviderFactory) {
		super(server);
		this.groupIndex = groupIndex;
		this.userIndex = userIndex;
		this.messageBroker = messageBroker;
		this.toolProviderFactory = toolProviderFactory;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<String> importGroup(String groupName) throws StorageException, AuthenticationToolException {
		// Members are added to this instance during the loop below; the stored version is read
		// separately afterwards and compared with it.
		UserGroup group = findGroup(groupName);
		ListMap<NamedServer<ServerDescription>, String> serverToUsersMapping = getUsersInGroup(group);
		// Delegates are resolved once per import and reused for every member of every server.
		List<IImportUsersStrategy> importDelegates = getUserImportDelegates();
		List<String> result = new ArrayList<>();
		// A member name listed under two servers is looked up twice and can appear twice in the
		// result.
		for (NamedServer<ServerDescription> targetServer : serverToUsersMapping.getKeys()) {
			List<String> users = serverToUsersMapping.getCollection(targetServer);
			result.addAll(importUsersFromServer(targetServer, group, users, importDelegates));
		}
		// Read only after the import so the previous membership can be compared with the newly
		// filled group; with no stored group there is nothing to reconcile.
		UserGroup oldGroup = groupIndex.getUserGroup(groupName);
		if (oldGroup != null) {
			UserGroupUtils.updateGroupMembership(oldGroup, group, userIndex, groupIndex, messageBroker);
		}
		// Writing the group last replaces the stored entry with the freshly built membership.
		groupIndex.setGroup(group);
		return result;
	}

	/**
	 * Imports the given users of the group from the target server, or from the user delegates if any are configured.
	 * Returns the names of the users that were found and imported.
	 */
	private List<String> importUsersFromServer(NamedServer<ServerDescription> targetServer, UserGroup group,
			List<String> users, List<IImportUsersStrategy> importDelegates)
			throws StorageException, AuthenticationToolException {
		ArrayList<String> result = new ArrayList<>();
		for (String userName : users) {
			List<User> matchingUsers;
			// When delegates exist, the member's target server is not used for the lookup at all.
			if (!importDelegates.isEmpty()) {
				LOGGER.debug("Looking for user '" + userName + "' using getUserFromDelegates");
				matchingUsers = getUsersFromDelegates(importDelegates, userName);
			} else {
				LOGGER.debug("Looking for user '" + userName + "' using getImportUsersStrategy");
				matchingUsers = getImportUsersStrategy(targetServer.serverDescription().getAuthenticationTool(),
						targetServer.name()).importUser(userName);
			}
			// Unknown members are logged and skipped, so they are neither linked to the group nor
			// returned.
			if (matchingUsers.isEmpty()) {
				LOGGER.warn("Tried synchronizing group member '" + userName + "' found in group '" + group.getName()
						+ "', but did not find the actual user on the server.");
				continue;
			}
			// Several matches are not an error: each one is linked and stored, but the name enters
			// the result once.
			if (matchingUsers.size() > 1) {
				LOGGER.warn("Found " + matchingUsers.size() + " users for username '" + userName + ": "
						+ matchingUsers.stream().map(User::toString).collect(Collectors.joining(", ")));
			}
			// Links are made in both directions before saving, so the stored users already carry
			// the group.
			matchingUsers.forEach(user -> {
				user.addGroup(group);
				group.addUser(user);
			});
			userIndex.setUsers(matchingUsers, messageBroker);
			result.add(userName);
		}
		return result;
	}

	/**
	 * Uses all user importers in given order and collects all users found by them in the result set.
	 */
	private static List<User> getUsersFromDelegates(List<IImportUsersStrategy> importStrategies, String userName)
			throws StorageException, AuthenticationToolException {
		// The set drops users found by more than one delegate, based on User equality, so the
		// returned order is not the delegate order.
		Set<User> users = new HashSet<>();
		for (IImportUsersStrategy importStrategy : importStrategies) {
			List<User> foundUsers = importStrategy.importUser(userName);
			users.addAll(foundUsers);
		}
		return new ArrayList<>(users);
	}

	/**
	 * Turns each userServer reference of this strategy's own server into an import strategy, in
	 * configured order; an empty result makes member lookups fall back to each member's own
	 * server.
	 */
	private List<IImportUsersStrategy> getUserImportDelegates() throws StorageException, AuthenticationToolException {
		List<ServerReference> userDelegateServers = getServer().serverDescription().getUserDelegateServers();
		if (userDelegateServers.isEmpty()) {
			return CollectionUtils.emptyList();
		}
		ArrayList<IImportUsersStrategy> result = new ArrayList<>();
		for (ServerReference userDelegateServer : userDelegateServers) {
			IImportUsersStrategy delegate = getImportUsersStrategy(userDelegateServer.authenticationTool(),
					userDelegateServer.serverName());
			result.add(delegate);
		}
		return result;
	}

	private IImportUsersStrategy getImportUsersStrategy(EAuthenticationTool authenticationTool, String serverName)
			throws StorageException, AuthenticationToolException {
		return toolProviderFactory.apply(authenticationTool).createImportUsersStrategy(serverName);
	}

	/** Retrieves the group with the given name from the index or creates a new group with that name */
	protected abstract UserGroup findGroup(String groupName) throws AuthenticationToolException;

	/**
	 * Returns all the usernames of users registered in the indicated group and the server that should import the
	 * group.
	 */
	protected abstract ListMap<NamedServer<ServerDescription>, String> getUsersInGroup(UserGroup group)
			throws StorageException, AuthenticationToolException;
}
