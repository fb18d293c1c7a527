package com.melnevo.core.authenticate.melnevo;

import com.melnevo.core.authenticate.IUserAuthenticator;
import com.melnevo.core.option.server.ServerOptionIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** Base class for {@link IUserAuthenticator}. */
public abstract class AuthenticatorBase implements IUserAuthenticator {

	/**
	 * {@inheritDoc}
	 * <p>
	 * Not supported by default.
	 */
	@Override
	public boolean allowsPasswordChanges() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Not supported by default.
	 */
	@Override
	public boolean allowsSwitching() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String generateNewAuthenticator(byte[] hashedPassword) {
		// default implementation returns null
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getAllNames(ServerOptionIndex generalOptionIndex) throws StorageException {
		// A new mutable list on each call, holding only the identifier, so a subclass may add
		// further names.
		List<String> names = new ArrayList<>();
		names.add(getAuthenticatorIdentifier());
		return names;
	}

	/** {@inheritDoc} */
	@Override
	public String getDisplayName(String authentication) {
		// Falls back to the identifier when a subclass gives no readable name.
		return getAuthenticatorIdentifier();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see IUserAuthenticator#allowsPasswordLogin()
	 */
	@Override
	public boolean allowsPasswordLogin() {
		// Base defaults allow password, interactive and access key login; restricted
		// authenticators override these to false.
		return true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see IUserAuthenticator#allowsInteractiveLogin()
	 */
	@Override
	public boolean allowsInteractiveLogin() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean canLoginViaAccessKey() {
		// DenyAllAuthenticator is the only one shown that turns this off.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public String sanitizeAuthenticator(String authentication) {
		// To be overridden by authenticator's if needed
		return authentication;
	}
}
