/*
 * Authenticator that refuses every form of login. authenticate always returns false, and password,
 * interactive and access-key login are all switched off, while switching to or from it stays
 * allowed. Its display name falls back to the base class, which returns the identifier "DenyAll".
 */
package com.melnevo.core.authenticate.melnevo;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;

/**
 * Authenticator blocking all logins and authentication.
 */
public class DenyAllAuthenticator extends AuthenticatorBase {

	/**
	 * Identifies this authenticator when it is set in
	 * {@link IUserAuthenticator#getAuthenticatorIdentifier()}
	 */
	public static final String AUTHENTICATOR_IDENTIFIER = "DenyAll";

	@Override
	public boolean allowsSwitching() {
		return true;
	}

	@Override
	public String getAuthenticatorIdentifier() {
		return AUTHENTICATOR_IDENTIFIER;
	}

	@Override
	public boolean authenticate(User user, byte[] hashedPassword, String authentication,
								ServerOptionIndex generalOptionIndex) {
		// Rejects the attempt whatever the user, password or option values are.
		return false;
	}

	@Override
	public boolean allowsPasswordLogin() {
		return false;
	}

	@Override
	public boolean allowsInteractiveLogin() {
		return false;
	}

	@Override
	public boolean canLoginViaAccessKey() {
		return false;
	}
}
