package com.melnevo.core.authenticate.melnevo;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;

/**
 * {@link IUserAuthenticator} implementation that only allows authentication via SAML.
 */
public class SamlOnlyAuthenticator extends AuthenticatorBase {

	/**
	 * Identifies this authenticator when it is set in
	 * {@link IUserAuthenticator#getAuthenticatorIdentifier()}
	 */
	public static final String AUTHENTICATOR_IDENTIFIER = "SAML only";

	@Override
	public boolean allowsSwitching() {
		// Switching allowed, so users can be moved between SAML and other authenticators.
		return true;
	}

	@Override
	public String getAuthenticatorIdentifier() {
		return AUTHENTICATOR_IDENTIFIER;
	}

	@Override
	public boolean authenticate(User user, byte[] password, String authentication,
								ServerOptionIndex generalOptionIndex) {
		// always false because this authenticator is SAML-only
		return false;
	}

	@Override
	public boolean allowsPasswordLogin() {
		// Interactive login stays enabled from the base, as the SAML flow needs it; only password
		// login is closed.
		return false;
	}
}
