package com.melnevo.core.authenticate.base;

import com.melnevo.core.user.User;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Strategy for importing users for a remote server.
 */
public interface IImportUsersStrategy {

	/**
	 * Creates a user and stores it in Melnevo. The user authentication information
	 * is provided through the external authentication server (e.g. Crowd).
	 * <p>
	 * The returned list might be empty if no user could be fetched from the external authentication server.
	 *
	 * @param username
	 * 		The username identifier of the user to be imported. This username
	 * 		is equivalent to the ID.
	 * @return The imported users.
	 */
	List<User> importUser(String username) throws StorageException,
			AuthenticationToolException;
}
