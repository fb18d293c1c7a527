/*
 * Authenticator that refuses password logins: authenticate always fails and allowsLogin reports
 * false, while switching stays allowed, unlike the base default.
 */
package com.melnevo.core.authenticate.melnevo;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;

/** Prohibits login except for SAML. */
public class SamlOnlyAuthenticator extends AuthenticatorBase {

	/** Identifier. */
	public static final String AUTHENTICATOR_IDENTIFIER = "SAML only";

	@Override
	public String getAuthenticatorIdentifier() {
		return AUTHENTICATOR_IDENTIFIER;
	}

	@Override
	public boolean allowsSwitching() {
		return true;
	}

	@Override
	public boolean allowsLogin() {
		return false;
	}

	/**
	 * Every argument is ignored, so even a correct password is rejected.
	 */
	@Override
	public boolean authenticate(User user, byte[] password, String authentication,
			ServerOptionIndex serverOptionIndex) {
		// This authenticator cannot authenticate
		return false;
	}
}
