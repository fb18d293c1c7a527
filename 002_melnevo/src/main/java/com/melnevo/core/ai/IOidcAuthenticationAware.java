package com.melnevo.core.ai;

import com.melnevo.core.authenticate.openid.OidcTokenManager;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Interface for AI engine providers that need OIDC authentication.
 */
@IndexValueClass(containedInBackup = true)
public interface IOidcAuthenticationAware {
	
	/**
	 * Provides access to OIDC token management.
	 * Providers should store this reference for use during model creation.
	 */
	void setOidcTokenManager(OidcTokenManager tokenManager);
}
