package com.melnevo.core.authenticate.openid;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when an OIDC-backed call needs the user to authenticate again; the config ID, when
 * present, tells which provider to use.
 */
public class OidcStepUpAuthenticationRequiredException extends Exception {

	private static final long serialVersionUID = 1L;

	private final @Nullable String openIdConfigId;

	/**
	 * Constructor for step up authentication failures where the config ID is known.
	 *
	 * @param message        the exception message
	 * @param openIdConfigId the ID of the OIDC config that requires step up authentication
	 */
	public OidcStepUpAuthenticationRequiredException(String message, @Nullable String openIdConfigId) {
		super(message);
		this.openIdConfigId = openIdConfigId;
	}

	/**
	 * Constructor for general errors where step up authentication cannot be performed.
	 *
	 * @param message the exception message
	 * @param cause   the underlying cause
	 */
	public OidcStepUpAuthenticationRequiredException(String message, Throwable cause) {
		super(message, cause);
		// Null here means no step up can be offered for this failure.
		this.openIdConfigId = null;
	}

	public @Nullable String getOpenIdConfigId() {
		return openIdConfigId;
	}
}
