/*
 * Authenticator that fails every credential check and reports that login is not allowed, while
 * overriding the base default so that switching is allowed.
 */
package com.melnevo.core.authenticate.melnevo;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;

/**
 * Authenticator which rejects every login.
 */
public class DenyAllAuthenticator extends AuthenticatorBase {

	/** Identifier. */
	public static final String AUTHENTICATOR_IDENTIFIER = "DenyAll";

	@Override
	public String getAuthenticatorIdentifier() {
		return AUTHENTICATOR_IDENTIFIER;
	}

	@Override
	public boolean allowsSwitching() {
		return true;
	}

	@Override
	public boolean authenticate(User user, byte[] password, String authentication,
			ServerOptionIndex serverOptionIndex) {
		return false;
	}

	/**
	 * This authenticator does not allow login.
	 */
	@Override
	public boolean allowsLogin() {
		// This overrides the base default of true, so it agrees with authenticate, which never
		// succeeds.
		return false;
	}
}
