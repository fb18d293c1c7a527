package com.melnevo.core.authenticate.melnevo;

import com.melnevo.core.authenticate.IUserAuthenticator;
import com.melnevo.core.option.server.ServerOptionIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for user authenticators providing common defaults.
 */
public abstract class AuthenticatorBase implements IUserAuthenticator {

	/**
	 * Most authenticators do not allow changes.
	 */
	@Override
	public boolean allowsPasswordChanges() {
		return false;
	}

	/**
	 * Most Authenticators do not allow switching.
	 */
	@Override
	public boolean allowsSwitching() {
		return false;
	}

	/**
	 * Most authenticators do not profit from the generation of a new
	 * authentication.
	 */
	@Override
	public String generateNewAuthenticator(byte[] password) {
		return null;
	}

	/**
	 * Most authenticators just return a single name.
	 */
	@Override
	public List<String> getAllNames(ServerOptionIndex serverOptionIndex) throws StorageException {
		List<String> names = new ArrayList<>();
		names.add(getAuthenticatorIdentifier());
		return names;
	}

	@Override
	public String getDisplayName(String authentication) {
		return getAuthenticatorIdentifier();
	}

	/**
	 * By default all Authenticators allow login.
	 */
	@Override
	public boolean allowsLogin() {
		return true;
	}

	@Override
	public String sanitizeAuthenticator(String authenticationParameters) {
		return authenticationParameters;
	}

}
