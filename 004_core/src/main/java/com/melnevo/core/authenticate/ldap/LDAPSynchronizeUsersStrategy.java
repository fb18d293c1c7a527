/*
 * Synchronizes one local user with the LDAP server. It resolves the user's DN, then updates or
 * imports the user from that DN, and falls back to a lookup by username when the DN finds nothing.
 * It returns the username on success and empty when the DN or the LDAP entry cannot be found.
 * LDAPException is rethrown as AuthenticationToolException.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.SynchronizeUsersStrategyBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Synchronizes users with the configured LDAP server.
 */
/* package */ class LDAPSynchronizeUsersStrategy extends SynchronizeUsersStrategyBase<LDAPServerDescription> {

	private static final Logger LOGGER = LogManager.getLogger();
	private final ServerOptionIndex optionIndex;
	private final IMessageBroker messageBroker;

	public LDAPSynchronizeUsersStrategy(NamedServer<LDAPServerDescription> server, UserIndex userIndex,
			ServerOptionIndex optionIndex, IMessageBroker messageBroker) {
		super(server, userIndex);
		this.optionIndex = optionIndex;
		this.messageBroker = messageBroker;
	}

	@Override
	public Optional<String> synchronizeUser(User user) throws StorageException, AuthenticationToolException {
		try {

			// check if user exists in LDAP
			String uid = LDAPUtils.getUserDN(getServer().serverDescription(), user, getServer().name(), optionIndex);

			// A missing DN ends the sync with a warning, and no import is attempted.
			if (uid == null) {
				LOGGER.warn("LDAP: Error retrieving dn for: " + user.getUsername());
				return Optional.empty();
			}

			Optional<User> ldapUser = LDAPUtils.updateOrImportUser(uid, getServer().serverDescription(),
					getServer().name(), userIndex, optionIndex, messageBroker);

			if (ldapUser.isEmpty()) {
				LOGGER.warn(String.format("Could not find user '%s' under cached dn: '%s'. "
								+ "Falling back on search by username.",
						user.getUsername(), uid));
				// The first attempt passed the DN from getUserDN; this fallback passes the plain
				// username to the same method.
				ldapUser = LDAPUtils.updateOrImportUser(user.getUsername(), getServer().serverDescription(),
						getServer().name(), userIndex, optionIndex, messageBroker);
			}

			if (ldapUser.isEmpty()) {
				LOGGER.warn("LDAP: Trying to synchronize non-existing LDAP user: " + user.getUsername());
				return Optional.empty();
			}

			// The result is the local user's username, not a value read from ldapUser.
			return Optional.of(user.getUsername());
		} catch (LDAPException e) {
			throw new AuthenticationToolException("Synchronizing users failed: ", e);
		}
	}

	@Override
	protected String getAuthenticatorIdentifier() {
		return LDAPAuthenticator.IDENTIFIER;
	}
}
