/*
 * Supplies SAML's user-management support, where importing users is the only working operation. An
 * import strategy looks up a name in the global user index and, if that finds nothing and the name
 * contains "@", falls back to a lookup by e-mail. It then keeps only users whose authenticator
 * text starts with "SAML only". Group import and all synchronization strategies throw "Not
 * supported", and both auto-completion strategies return empty strategies. The server list comes
 * from the server option index, filtered for the SAML tool.
 */
package com.melnevo.core.authenticate.saml;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.IAutoCompletionStrategy;
import com.melnevo.core.authenticate.base.IImportGroupsStrategy;
import com.melnevo.core.authenticate.base.IImportUsersStrategy;
import com.melnevo.core.authenticate.base.ISynchronizeGroupsStrategy;
import com.melnevo.core.authenticate.base.ISynchronizeUserGroupsStrategy;
import com.melnevo.core.authenticate.base.ISynchronizeUsersStrategy;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Authentication tool provider for SAML, which only supports importing existing SAML users. */
public class SamlAuthenticationProvider implements IAuthenticationToolProvider {

	/**
	 * Used to open the user index and the server option index on demand rather than holding them.
	 */
	private final GlobalStorageSystem globalStorageSystem;

	public SamlAuthenticationProvider(GlobalStorageSystem globalStorageSystem) {
		this.globalStorageSystem = globalStorageSystem;
	}

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.SAML;
	}

	@Override
	public IImportUsersStrategy createImportUsersStrategy(String serverName) throws StorageException {
		// The index is opened once per strategy and reused for every lookup; serverName plays no
		// part in the result.
		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class);
		return userName -> getUsers(userName, userIndex);
	}

	/**
	 * Returns the SAML users with the given user name or, if there is none and the name looks like an e-mail
	 * address, the SAML users with that e-mail address.
	 */
	private static List<User> getUsers(String userName, UserIndex userIndex) throws StorageException {
		List<User> result = new ArrayList<>();
		User user = userIndex.getUser(userName);
		if (user == null && userName.contains("@")) {
			List<User> usersForMail = userIndex.getUsersForMail(userName);
			result.addAll(CollectionUtils.filterNullEntries(CollectionUtils.emptyIfNull(usersForMail)));
		}
		if (user != null) {
			result.add(user);
		}

		// A null authenticator counts as empty and is dropped. An exact name match that is not
		// "SAML only" therefore yields an empty list, because the mail fallback was skipped.
		return result.stream()
				.filter(u -> StringUtils.emptyIfNull(u.getAuthenticator()).startsWith("SAML only"))
				.toList();
	}

	@Override
	public IImportGroupsStrategy createImportGroupsStrategy(String serverName) throws StorageException, AuthenticationToolException {
		// notSupported is generic, so one helper serves every strategy type returned here.
		return notSupported();
	}

	@Override
	public ISynchronizeUsersStrategy createSynchronizeUsersStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		return notSupported();
	}

	@Override
	public ISynchronizeGroupsStrategy createSynchronizeGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		return notSupported();
	}

	@Override
	public ISynchronizeUserGroupsStrategy createSynchronizeUserGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		return notSupported();
	}

	@Override
	public IAutoCompletionStrategy createUserAutoCompletionStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		// Returns empty strategies rather than throwing, so callers of auto-completion get no
		// suggestions instead of an error.
		return IAutoCompletionStrategy.empty();
	}

	@Override
	public IAutoCompletionStrategy createGroupAutoCompletionStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		return IAutoCompletionStrategy.empty();
	}

	@Override
	public List<String> getServerList() throws StorageException {
		return AuthenticationToolUtils.getServerNames(
				getAuthenticationTool(), globalStorageSystem.openGlobalIndex(
						ServerOptionIndex.class));
	}

	/** Always throws an exception stating that the operation is not supported. */
	private static <T> T notSupported() throws AuthenticationToolException {
		throw new AuthenticationToolException("Not supported");
	}
}
