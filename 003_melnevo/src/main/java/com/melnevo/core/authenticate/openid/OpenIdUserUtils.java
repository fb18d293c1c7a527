package com.melnevo.core.authenticate.openid;

import static com.melnevo.core.authenticate.openid.OpenIdAuthenticator.AUTHENTICATOR_IDENTIFIER;
import static org.solmerio.lib.commons.string.StringUtils.emptyIfNull;
import static org.solmerio.lib.commons.string.StringUtils.isEmpty;

import com.nimbusds.jwt.JWTClaimsSet;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.service.authenticate.IAppleOpenIdRestClient;
import com.melnevo.service.authenticate.IOpenIdRestClient;
import com.melnevo.service.authenticate.IOpenIdUserInfo;

import java.text.ParseException;
import java.time.Duration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Utilities for creating and fetching OpenID Connect users.
 */
public final class OpenIdUserUtils {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final Duration USERINFO_REQUEST_TIMEOUT = Duration.ofSeconds(10);

	private OpenIdUserUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Creates a new Melnevo user with the username and authenticator from the
	 * arguments. Assigns groups according to the configuration of the given
	 * authenticator option.
	 */
	public static @NonNull User createNewUser(String userName, JWTClaimsSet claims, @Nullable IOpenIdUserInfo userInfo,
			OpenIdAuthenticationOption connectOption, UserGroupIndex groupIndex) throws StorageException,
			ParseException {
		// Claims from the ID token serve as fallbacks. A claim that is present but not a string
		// throws ParseException to the caller.
		String email = claims.getStringClaim("email");
		String firstName = claims.getStringClaim("given_name");
		String lastName = claims.getStringClaim("family_name");

		if (userInfo != null) {
			// A non-empty userinfo value overrides the matching token claim; an empty one keeps
			// the token value.
			email = StringUtils.isEmptyOrElse(userInfo.email(), email);
			firstName = StringUtils.isEmptyOrElse(userInfo.givenName(), firstName);
			lastName = StringUtils.isEmptyOrElse(userInfo.familyName(), lastName);
		}
		// Missing names or email become empty strings, so the user never holds nulls for them.
		User user = new User(userName, emptyIfNull(firstName), emptyIfNull(lastName), emptyIfNull(email),
				AUTHENTICATOR_IDENTIFIER);

		// The new user group may list several comma-separated groups.
		List<String> groups = StringUtils.splitToList(connectOption.getNewUserGroup(), ",");
		UserGroupUtils.addUserToGroups(user, groups, groupIndex);

		return user;
	}

	/**
	 * Returns the string claim for the given name, or null if the claim is missing
	 * or not a string. Avoids the checked ParseException from
	 * {@link JWTClaimsSet#getStringClaim(String)}.
	 */
	public static @Nullable String getStringClaimOrNull(JWTClaimsSet claims, String claimName) {
		try {
			return claims.getStringClaim(claimName);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Calls the given UserInfo endpoint with the provided access token to extract
	 * additional identity claims. If extended profile claims are configured, the
	 * endpoint is called via POST with the configured claims, otherwise via GET.
	 *
	 * @return The user information as sent by the userinfo endpoint. If no
	 *         userinfo endpoint is configured, {@code null} is returned.
	 */
	public static @Nullable IOpenIdUserInfo fetchUserInfo(OpenIdAuthenticationOption connectOption, String accessToken)
			throws ServiceCallException {
		String userinfoEndpoint = connectOption.getUserinfoEndpoint();
		if (isEmpty(userinfoEndpoint)) {
			return null;
		}

		String extendedClaimsConfig = connectOption.getExtendedProfileClaims();
		// The extended POST request is used only when claims are configured and the Apple feature
		// toggle is on; otherwise the plain GET request below is used.
		if (!StringUtils.isEmpty(extendedClaimsConfig) && EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES.isEnabled()) {
			List<String> claimsList = StringUtils.splitToList(extendedClaimsConfig, ",").stream().map(String::trim)
					.filter(s -> !s.isEmpty()).toList();

			// A value made only of commas and spaces leaves the list empty and falls through to
			// GET.
			if (!claimsList.isEmpty()) {
				// No bearer header is sent here: the access token, client ID and client secret
				// travel in the request body instead.
				IAppleOpenIdRestClient client = Retrofit.builder(connectOption.getIssuer())
						.withReadTimeout(USERINFO_REQUEST_TIMEOUT).withInteractionLogger(LOGGER).withNoAuthentication()
						.create(IAppleOpenIdRestClient.class);

				IAppleOpenIdRestClient.AppleUserInfoExtendedRequest request = new IAppleOpenIdRestClient.AppleUserInfoExtendedRequest(
						connectOption.clientId, connectOption.clientSecret, accessToken, claimsList);

				return client.getUserInfoExtended(userinfoEndpoint, request);
			}
		}

		// The client's base URL is the issuer, but the userinfo endpoint passed to the call
		// decides where the request goes. Reads time out after 10 seconds.
		IOpenIdRestClient client = Retrofit.builder(connectOption.getIssuer())
				.withReadTimeout(USERINFO_REQUEST_TIMEOUT).withInteractionLogger(LOGGER)
				.withBearerAuthentication(accessToken).create(IOpenIdRestClient.class);
		return client.getUserInfo(userinfoEndpoint);
	}

}
