package com.melnevo.index.apple.idms;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.apple.AppleIdmsA3AuthOption;
import com.melnevo.core.authenticate.apple.AppleIdmsAppIdentification;
import com.melnevo.core.authenticate.apple.AppleIdmsAppIdentificationOption;
import com.melnevo.core.authenticate.apple.EAppleEnvironment;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.apple.idms.model.AppleA3Token;
import com.melnevo.index.apple.idms.model.AppleA3TokenRequest;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Authenticator for Apple's A3 authentication.
 */
public class A3Authenticator {

	/**
	 * Separator for the token map key.
	 */
	private static final String SEPARATOR = "#-#";
	/**
	 * Cache for tokens; tokens are stored under the key built by makeTokenMapKey.
	 */
	private final AccessTokenIndex accessTokenIndex;
	private final AppleIdmsAppIdentification melnevoInIdms;
	private final AppleIdmsA3AuthOption a3Option;

	/**
	 * The A3 option and the identification option are both loaded and null-checked in create, so
	 * the fields are never null.
	 */
	private A3Authenticator(AccessTokenIndex accessTokenIndex, AppleIdmsAppIdentification melnevoIdentificationInIdmsOption,
							AppleIdmsA3AuthOption a3Option) {

		this.accessTokenIndex = accessTokenIndex;
		this.a3Option = a3Option;
		this.melnevoInIdms = melnevoIdentificationInIdmsOption;
	}

	/**
	 * Creates a new {@link A3Authenticator}.
	 */
	public static A3Authenticator create(
		AccessTokenIndex accessTokenIndex,
		ServerOptionIndex serverOptionIndex,
		@Nullable String appleA3MultiOptionIdentifier
	) throws StorageException {
		AppleIdmsA3AuthOption appleIdmsA3AuthOption = loadA3AuthOption(serverOptionIndex, appleA3MultiOptionIdentifier);
		// just in case we get a NULL, we want to fail in a nice way, not with a NullPointerException somewhere else.
		CCSMAssert.isNotNull(appleIdmsA3AuthOption, """
			Apple IdMS configuration invalid. The A3 option '%s' could not be loaded from the server options.""".formatted(appleA3MultiOptionIdentifier)
		);
		// The identification option is chosen by the environment configured in the A3 option, so
		// token requests and the IdMS endpoint always use the same environment.
		AppleIdmsAppIdentification identificationOption = loadIdmsIdentificationOption(serverOptionIndex,
			appleIdmsA3AuthOption.getConfiguredEnvironment());

		return new A3Authenticator(accessTokenIndex, identificationOption, appleIdmsA3AuthOption);
	}

	/**
	 * Requests a new A3 token for use in the Apple IdMS API from Apple.
	 *
	 * @param melnevoInIdms The {@link AppleIdmsAppIdentification} for Melnevo in Apple IdMS
	 * @param a3Option        The {@link AppleIdmsA3AuthOption} which configures what data the token should include
	 * @return The access token created from the received {@link AppleA3Token}
	 * @throws ServiceCallException         When interacting with Apple fails
	 */
	private static AccessTokenIndex.AccessToken requestNewTokenFromIdms(AppleIdmsAppIdentification melnevoInIdms,
																											AppleIdmsA3AuthOption a3Option) throws ServiceCallException {
		// A new client is built for every token request. This only happens when no cached token is
		// available.
		IAppleIdmsApi idms = IAppleIdmsApi.create(a3Option.getConfiguredEnvironment());
		AppleA3TokenRequest tokenRequest = AppleA3TokenRequest.from(melnevoInIdms, a3Option);
		// An empty service result is turned into a ServiceCallException, so callers never receive
		// a null token.
		AppleA3Token appleA3Token =
			Retrofit.executeServiceCall(idms.generateA3Token(tokenRequest))
				.orElseThrow(() -> new ServiceCallException("Could not request A3 token"));

		return appleA3Token.toAccessToken();
	}

	/**
	 * Builds a string from the attributes that uniquely define a specific A3 token.
	 * The attributes are separated by {@link A3Authenticator#SEPARATOR}.
	 */
	private static String makeTokenMapKey(AppleIdmsA3AuthOption a3AuthOption) {
		// Two options that differ in any of these four fields get separate cached tokens. A field
		// value that itself contains the separator could make two different options produce the
		// same key.
		return a3AuthOption.getOtherApplicationId()
			+ A3Authenticator.SEPARATOR + a3AuthOption.context
			+ A3Authenticator.SEPARATOR + a3AuthOption.personId
			+ A3Authenticator.SEPARATOR + a3AuthOption.isUat;
	}

	/**
	 * Loads the IdMS identification option for the given environment from the server options.
	 */
	private static AppleIdmsAppIdentification loadIdmsIdentificationOption(ServerOptionIndex serverOptionIndex,
																						EAppleEnvironment environment) throws StorageException {
		// A null multi-option identifier is passed here: there is exactly one identification
		// option per server, unlike the A3 option.
		AppleIdmsAppIdentificationOption option = ServerOptionRegistry.getInstance().getOption(
			EOptionType.SERVER.name().toLowerCase(), "apple.idms.application.identification", null, AppleIdmsAppIdentificationOption.class,
			serverOptionIndex
		);

		CCSMAssert.isNotNull(
			option, "Apple IdMS configuration invalid. The IdMS identification option could not be loaded from the server options."
		);

		// Returns the identification values for the requested environment only.
		return option.getValuesForEnvironment(environment);
	}

	/**
	 * A null identifier selects the option as the registry resolves it, and the result may be
	 * null.
	 */
	private static @Nullable AppleIdmsA3AuthOption loadA3AuthOption(ServerOptionIndex serverOptionIndex,
																	String appleA3MultiOptionIdentifier
	) throws StorageException {
		return ServerOptionRegistry.getInstance().getOption(
			EOptionType.SERVER.name().toLowerCase(), "apple.idms.a3.auth", appleA3MultiOptionIdentifier, AppleIdmsA3AuthOption.class,
			serverOptionIndex
		);
	}

	/**
	 * Creates or obtains a token for the given options. If a matching (and still valid) token is
	 * already in the cache, it will be returned.
	 *
	 * @return The A3 token
	 * @throws ServiceCallException If token creation fails on Apple's side
	 */
	public String requestA3Token() throws ServiceCallException, StorageException {
		// Tokens are shared across authenticators whose options produce the same key.
		String a3OptionKey = makeTokenMapKey(a3Option);
		// A cached token is reused for up to one hour. After that, or on a cache miss, a new one
		// is requested from IdMS.
		return accessTokenIndex.getOrCreateToken(a3OptionKey, Duration.ofHours(1),
			() -> requestNewTokenFromIdms(melnevoInIdms, a3Option));
	}

	public long getMelnevoAppleIdmsAppId() {
		return melnevoInIdms.applicationId();
	}

	public String getRadarBaseUrl() {
		// A testing URL, when set, overrides the environment's URL.
		String baseUrlForTesting = a3Option.getRadarBaseUrlForTesting();
		if (baseUrlForTesting != null) return baseUrlForTesting;
		return a3Option.getConfiguredEnvironment().getRadarBaseUrl();
	}

	/**
	 * May be null, since personId is not required in the option.
	 */
	public @Nullable String getA3IdmsPersonId() {
		return a3Option.personId;
	}
}
