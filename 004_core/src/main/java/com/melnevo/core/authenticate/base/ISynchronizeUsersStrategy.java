package com.melnevo.core.authenticate.base;

import com.melnevo.core.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Strategy for synchronizing users of a remote server.
 */
public interface ISynchronizeUsersStrategy {

	/**
	 * Synchronizes all users of this server returned by {@link #getUsersForServer()}.
	 *
	 * @return List of IDs of the synchronized users.
	 */
	default List<String> synchronizeUsers() throws StorageException, AuthenticationToolException {
		// The full server user list is used, with no group filtering as the trigger applies.
		List<User> usersForServer = getUsersForServer();
		return synchronizeUsers(usersForServer);
	}

	/**
	 * Synchronizes the given users for a server.
	 *
	 * @param users
	 * 		Users to be synchronized. Should be previously filtered by {@link ISynchronizeUsersStrategy#getUsersForServer()}.
	 * @return A list of IDs of the synchronized users.
	 */
	default List<String> synchronizeUsers(List<User> users)
			throws StorageException, AuthenticationToolException {
		List<String> result = new ArrayList<>();
		// Users are processed in order and any exception aborts the rest, so earlier users stay
		// synchronized.
		for (User user : users) {
			Optional<String> userID = synchronizeUser(user);
			// Users that were not synchronized are left out, so the result may be shorter than the
			// input.
			userID.ifPresent(result::add);
		}
		return result;
	}

	/**
	 * Synchronizes one user.
	 *
	 * @param user
	 * 		The user to synchronize with the external authentication server.
	 * @return The user id if the user was synchronized, otherwise {@link Optional#empty()}.
	 */
	Optional<String> synchronizeUser(User user) throws StorageException, AuthenticationToolException;

	/** Gets users from the server based on the selected options */
	List<User> getUsersForServer() throws StorageException;
}
