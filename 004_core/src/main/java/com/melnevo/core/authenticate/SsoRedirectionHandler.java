package com.melnevo.core.authenticate;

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

	/** Returns the URL to the SSO provider. */
	public Optional<String> getRedirectUrl(String encodedTarget, URI baseUri) {
		try {
			boolean isAutomaticSsoLoginRedirectEnabled =
					AutomaticSsoLoginRedirectOption.isAutomaticSsoLoginRedirectEnabled(serverOptionIndex);
			if (!isAutomaticSsoLoginRedirectEnabled) {
				return Optional.empty();
			}

			// The "#TARGET#" placeholder in the provider link is replaced by the already encoded
			// target, so the caller must encode it before passing it in.
			Optional<String> redirectUrl = getRedirectUrlFromSsoAuthenticators(baseUri);
			return redirectUrl.map(url -> url.replace("#TARGET#", encodedTarget));
		} catch (StorageException ignore) {
			return Optional.empty();
		}
	}

	/** In case there is only one SSO provider, it returns the URL to the SSO provider from the (unique) SSO authenticator. */
	private Optional<String> getRedirectUrlFromSsoAuthenticators(URI baseUri) throws StorageException {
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

				// A null target is passed here because the placeholder is substituted later by the
				// caller.
				Optional<String> currentAuthenticatorUrl = authenticatorOption.buildRedirectionLink(baseUri, null);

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
