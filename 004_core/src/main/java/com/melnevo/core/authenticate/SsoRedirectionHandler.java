package com.melnevo.core.authenticate;

import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.AutomaticSsoLoginRedirectOption;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Returns the link to redirect to the SSO provider. */
public class SsoRedirectionHandler {

	private static final Logger LOGGER = LogManager.getLogger();
	private final ServerOptionIndex serverOptionIndex;

	/** Constructor */
	public SsoRedirectionHandler(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	/**
	 * Returns the URL to the SSO provider, which leads back to the given target after the sign-in. The state of the
	 * sign-in flow is stored for the session with the given token in the given index.
	 */
	public Optional<String> getRedirectUrl(String target, URI baseUri, String sessionToken,
			OAuthStateIndex oAuthStateIndex) {
		try {
			boolean isAutomaticSsoLoginRedirectEnabled =
					AutomaticSsoLoginRedirectOption.isAutomaticSsoLoginRedirectEnabled(serverOptionIndex);
			if (!isAutomaticSsoLoginRedirectEnabled) {
				return Optional.empty();
			}

			// The authenticators put the target into the state of the request themselves.
			return getRedirectUrlFromSsoAuthenticators(baseUri, target, sessionToken, oAuthStateIndex);
		} catch (StorageException ignore) {
			return Optional.empty();
		}
	}

	/** In case there is only one SSO provider, it returns the URL to the SSO provider from the (unique) SSO authenticator. */
	private Optional<String> getRedirectUrlFromSsoAuthenticators(URI baseUri, String target, String sessionToken,
			OAuthStateIndex oAuthStateIndex) throws StorageException {
		// Every SSO authenticator type is checked, and every configured instance of each type.
		List<String> ssoAuthenticatorNames = CollectionUtils.map(ESsoAuthenticatorType.values(),
				ESsoAuthenticatorType::getOptionId);

		Optional<String> redirectUrl = Optional.empty();
		for (String ssoAuthenticatorName : ssoAuthenticatorNames) {
			Map<String, IOption> options =
					ServerOptionRegistry.getServerMultiOptionAll(ssoAuthenticatorName, serverOptionIndex);
			for (IOption value : options.values()) {
				ISsoAuthenticatorOption authenticatorOption =
						(ISsoAuthenticatorOption) CCSMAssert.checkedCast(value, ISsoAuthenticatorOption.class);

				Optional<String> currentAuthenticatorUrl = authenticatorOption.buildRedirectionLink(baseUri, target,
						sessionToken, oAuthStateIndex);

				// Redirecting only works with exactly one provider that yields a link; a second
				// one that yields a link cancels the redirect. Authenticators that yield no link
				// are ignored.
				if (redirectUrl.isPresent() && currentAuthenticatorUrl.isPresent()) {
					LOGGER.error("There are multiple SSO authenticators defined, cannot redirect to SSO login page.");
					return Optional.empty();
				} else if (currentAuthenticatorUrl.isPresent()) {
					redirectUrl = currentAuthenticatorUrl;
				}
			}
		}

		// This is also reached when authenticators exist but none produces a link.
		if (redirectUrl.isEmpty()) {
			LOGGER.error("There are no SSO authenticators defined, cannot redirect to SSO login page.");
		}

		return redirectUrl;
	}
}
