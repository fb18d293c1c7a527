/*
 * Identifies the OpenID Connect authenticator to the authenticator framework. It allows switching
 * and disallows password login.
 */
package com.melnevo.core.authenticate.openid;

import com.melnevo.core.authenticate.melnevo.AuthenticatorBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;

/**
 * Authenticates against an OpenID Connect provider.
 */
public class OpenIdAuthenticator extends AuthenticatorBase {

	/** Identifier for this authenticator. */
	public static final String AUTHENTICATOR_IDENTIFIER = "OpenID Connect";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAuthenticatorIdentifier() {
		return AUTHENTICATOR_IDENTIFIER;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean allowsSwitching() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean allowsPasswordLogin() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean authenticate(User user, byte[] password, String authentication, ServerOptionIndex optionIndex) {
		// Always returns false, so a password check never succeeds for users of this
		// authenticator.
		return false;
	}
}
