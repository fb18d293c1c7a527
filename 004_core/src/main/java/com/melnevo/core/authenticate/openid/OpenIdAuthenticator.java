package com.melnevo.core.authenticate.openid;

import com.melnevo.core.authenticate.melnevo.AuthenticatorBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;

/**
 * Authenticator that authenticates against a user repository using OpenID Connect.
 */
public class OpenIdAuthenticator extends AuthenticatorBase {

	/** Identifier of this authenticator. */
	public static final String AUTHENTICATOR_IDENTIFIER = "OpenID Connect";

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return AUTHENTICATOR_IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	public boolean allowsSwitching() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean allowsLogin() {
		return false;
	}

	/**
	 * This always returns false, whatever the user, password or options, matching allowsLogin
	 * returning false.
	 */
	@Override
	public boolean authenticate(User user, byte[] password, String authentication, ServerOptionIndex optionIndex) {
		// should never be requested
		return false;
	}

}
