package com.melnevo.core.authenticate.melnevo;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;

/** Use access key for login. */
public class AccessKeyOnlyAuthenticator extends AuthenticatorBase {

	/** The authenticator identifier. */
	public static final String AUTHENTICATOR_IDENTIFIER = "AccessKeyOnly";


	/** {@inheritDoc} */
	@Override
	public boolean allowsSwitching() {
		// Switching is enabled here, unlike the base default, so the authenticator of a user may
		// be changed to or from this one.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return AUTHENTICATOR_IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	public String getDisplayName(String authentication) {
		return "Access key only";
	}

	/** {@inheritDoc} */
	@Override
	public boolean authenticate(User user, byte[] hashedPassword, String authentication,
								ServerOptionIndex generalOptionIndex) {
		// Always false: these users never authenticate by password, only by access key, which the
		// base keeps enabled.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean allowsLogin() {
		return false;
	}

	/** Users of this authenticator never log in interactively, only by access key. */
	public boolean allowsInteractiveLogin() {
		return false;
	}

}
