/*
 * Holds the settings for one OpenID Connect provider, checks them, and builds the authorization
 * request URL for the login redirect. validate runs three groups of checks in a fixed order:
 * endpoints, then client settings, then access-token settings. It returns the first error message
 * it finds, or null when every check passes. Every endpoint check ends in validateEndpointUri,
 * which parses the value as a URI and enforces the rules for scheme, host and fragment. The
 * getters, matchesIssuer and getRequiredAudiences give other code read access to the stored
 * values.
 */
package com.melnevo.core.authenticate.openid;

import static org.solmerio.engine.core.configuration.EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES;
import static org.solmerio.lib.commons.string.StringUtils.isEmpty;
import static org.solmerio.lib.commons.string.StringUtils.stripSuffix;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.ISsoAuthenticatorOption;
import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Stores the OpenID Connect options in the Melnevo configuration.
 */
@ExportToTypeScript
@Option(id = "auth.openid", name = "OpenID Connect", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AUTH, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class OpenIdAuthenticationOption implements ISsoAuthenticatorOption {

	private static final long serialVersionUID = 1L;

	/**
	 * Sent as response_type in buildRedirectionLink, which asks the provider for an OAuth
	 * authorization code rather than tokens.
	 */
	private static final String RESPONSE_TYPE = "code";

	/**
	 * Compared against the lower-cased URI host. The IPv6 loopback keeps its brackets because
	 * java.net.URI.getHost returns IPv6 literals enclosed in brackets.
	 */
	private static final Set<String> LOCALHOST_HOSTS = Set.of("localhost", "127.0.0.1", "[::1]");

	@JsonProperty
	@OptionFieldDescription(name = "Display name for the login button")
	public String displayName;

	@JsonProperty
	@OptionFieldDescription(name = "URL to the OpenID Connect provider")
	public String issuer;

	@JsonProperty
	@OptionFieldDescription(name = "URI of the authorization endpoint")
	private String authorizationEndpoint;

	@JsonProperty
	@OptionFieldDescription(name = "URI of the token endpoint")
	public String tokenEndpoint;

	@JsonProperty
	@OptionFieldDescription(name = "URI of the JWKS endpoint (required)", description = "Used to fetch public keys for JWT signature verification. Required for security - without this, JWT signatures cannot be verified.")
	public String jwksUri = "";

	@JsonProperty
	@OptionFieldDescription(name = "Use end session endpoint for logout. (Might not be defined for all OpenID Connect providers.)", dependentOptions = "endSessionEndpoint")
	private boolean useEndSessionEndpoint;

	@JsonProperty
	@OptionFieldDescription(name = "URI of the end session endpoint for logout")
	private String endSessionEndpoint;

	@JsonProperty
	@OptionFieldDescription(name = "Redirect URI", description = "Must be in the form of https://<your-melnevo-server>/api/auth/openid/<authenticator-id>. The authenticator id can be omitted if only one OpenID Connect is set.")
	public String redirectUri;

	@JsonProperty
	@OptionFieldDescription(name = "Client ID")
	public String clientId = "";

	@JsonProperty
	@PasswordOption
	@OptionFieldDescription(name = "Client secret")
	public String clientSecret = "";

	@JsonProperty
	@OptionFieldDescription(name = "Username field")
	public String usernameField = "sub";

	@JsonProperty
	@OptionFieldDescription(name = "Automatically create authenticated users.", dependentOptions = { "newUserGroup",
			"userinfoEndpoint" })
	public boolean autoCreateUsers;

	@JsonProperty
	@OptionFieldDescription(name = "URI of the userinfo endpoint. If this is not provided, only information from the id token will be used when creating new users.")
	public String userinfoEndpoint;

	@JsonProperty
	@OptionFieldDescription(name = "Default group for automatically created users.")
	private String newUserGroup;

	@JsonProperty
	@OptionFieldDescription(name = "Validate custom audience claim instead of client ID", description = "When enabled, validates custom audiences instead of the client ID. When disabled (default), validates that the client ID is present in the token's audience claim.", dependentOptions = {
			"audiencesToValidate" })
	public boolean useCustomAudiences = false;

	@JsonProperty
	@OptionFieldDescription(name = "Custom audiences to validate", description = "Comma-separated list of audience values to validate in the token's aud claim. All listed audiences must be present in the token. If empty, audience validation is skipped entirely.")
	public String audiencesToValidate = "";

	@JsonProperty
	@OptionFieldDescription(name = "Scope", description = "Space-separated list of scopes to request.")
	public String scope = "openid email profile";

	@JsonProperty
	@OptionFieldDescription(name = "Extended profile claims", description = "Comma-separated list of extended profile claim names to request from the userinfo endpoint. When set, the userinfo endpoint will be called via POST with these claims.", visibilityFeatureToggle = ENABLE_APPLE_SPECIFIC_FEATURES)
	public String extendedProfileClaims = "";

	@JsonProperty
	@OptionFieldDescription(name = "Requested audiences", description = "Comma-separated list of audience values to request from the IdP in the authorization request. This is useful when Melnevo communicates (on a user's behalf) with other systems and uses an OIDC token for authentication.", visibilityFeatureToggle = ENABLE_APPLE_SPECIFIC_FEATURES)
	public String requestedAudiences = "";

	@JsonProperty("enableAccessTokenAuth")
	@OptionFieldDescription(name = "Enable API authentication with JWT Bearer access tokens", description = "When enabled, Melnevo accepts OAuth2 JWT access tokens (RFC 9068) issued by this provider as Bearer credentials for API requests. If the user named in the token subject does not yet exist, they are created on the fly only when 'Automatically create authenticated users.' is enabled; otherwise the user must already exist.", dependentOptions = {
			"apiAudience", "accessTokenFormat" })
	public boolean enableAccessTokenAuth = false;

	@JsonProperty("apiAudience")
	@OptionFieldDescription(name = "API audience", description = "The audience value that identifies this Melnevo server as the OAuth resource server. It must be present in the access token's 'aud' claim. Configure the same value in your IdP as the resource/audience for Melnevo.")
	public String apiAudience = "";

	@JsonProperty("accessTokenFormat")
	@OptionFieldDescription(name = "Access token format", visibilityFeatureToggle = ENABLE_APPLE_SPECIFIC_FEATURES, description = "Format of the access tokens this provider issues. Use 'STANDARD' for RFC 9068 tokens (typ=at+jwt, client_id claim). Use 'APPLE' for Apple's token variant (typ=jwt with a token_type=A claim, azp claim).")
	public EAccessTokenFormat accessTokenFormat = EAccessTokenFormat.STANDARD;

	@Override
	public @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Each group returns on its first failure, and later groups are not evaluated, so only one
		// message is reported at a time.
		String endpointError = validateEndpoints();
		if (endpointError != null) {
			return endpointError;
		}
		String clientError = validateClientSettings();
		if (clientError != null) {
			return clientError;
		}
		return validateAccessAuthToken();
	}

	private @Nullable String validateEndpoints() {
		// The display name is checked before any endpoint, so an empty name hides every endpoint
		// error.
		if (isEmpty(displayName)) {
			return "Provide a value for the display name of the login button!";
		}

		// Issuer, authorization, token and redirect endpoints are mandatory: an empty value gets
		// its own message, and a non-empty value goes through the full URI rules.
		String issuerError = validateRequiredEndpoint(issuer, "Issuer", "Provide a value for OpenID Connect provider!");
		if (issuerError != null) {
			return issuerError;
		}
		String authError = validateRequiredEndpoint(authorizationEndpoint, "Authorization endpoint",
				"Provide a value for authorization endpoint!");
		if (authError != null) {
			return authError;
		}
		String tokenError = validateRequiredEndpoint(tokenEndpoint, "Token endpoint",
				"Provide a value for token endpoint!");
		if (tokenError != null) {
			return tokenError;
		}
		String jwksError = validateJwksUri();
		if (jwksError != null) {
			return jwksError;
		}
		// The end session endpoint is checked only when useEndSessionEndpoint is set, so a
		// malformed value stays unnoticed while the option is off.
		String endSessionError = validateEndSessionEndpoint();
		if (endSessionError != null) {
			return endSessionError;
		}
		return validateRequiredEndpoint(redirectUri, "Redirect URI", "Provide a value for redirect URI!");
	}

	private @Nullable String validateClientSettings() {
		if (isEmpty(clientId)) {
			return "Provide a value for client ID!";
		}
		// The userinfo endpoint is optional; only a non-empty value has to satisfy the URI rules.
		if (!isEmpty(userinfoEndpoint)) {
			String userinfoError = validateEndpointUri(userinfoEndpoint, "Userinfo endpoint");
			if (userinfoError != null) {
				return userinfoError;
			}
		}

		if (isEmpty(scope)) {
			return "Scope must not be empty!";
		}

		return null;
	}

	/**
	 * Validates the configuration of the API authentication with JWT Bearer access
	 * tokens.
	 *
	 * @return An error message, if one of the validations fail. {@code null}
	 *         otherwise.
	 */
	private @Nullable String validateAccessAuthToken() {
		// When access-token auth is off, apiAudience and accessTokenFormat are not checked at all.
		// The JWKS requirement is still enforced separately in validateJwksUri.
		if (!enableAccessTokenAuth) {
			return null;
		}

		if (isEmpty(apiAudience)) {
			return "Provide a value for API audience! It is required when accepting access tokens for API "
					+ "authentication.";
		}

		// The APPLE format is rejected whenever its feature toggle is off, even though the field
		// itself can still hold it.
		if (accessTokenFormat == EAccessTokenFormat.APPLE && !EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES.isEnabled()) {
			return "Invalid access token format!";
		}

		return null;
	}

	/**
	 * Validates the JWKS endpoint: it must be present and a valid HTTPS URI.
	 *
	 * @return An error message, if one of the validations fail. {@code null}
	 *         otherwise.
	 */
	private @Nullable String validateJwksUri() {
		// Both branches return a message, so an empty jwksUri always fails validation. Only the
		// wording differs, depending on whether Bearer access tokens are enabled.
		if (isEmpty(jwksUri)) {
			if (enableAccessTokenAuth) {
				return "A JWKS endpoint is required to accept access tokens for API authentication; without it, "
						+ "Bearer tokens cannot be verified and are rejected. Enter the provider's JWKS endpoint URL, "
						+ "listed as the \"jwks_uri\" value in the provider's OpenID configuration document.";
			}
			return "No JWKS endpoint is configured. This is insecure. Melnevo cannot verify the signatures of the "
					+ "tokens issued by your OpenID Connect provider. Enter the provider's JWKS endpoint URL. It is "
					+ "listed as the \"jwks_uri\" value in the provider's OpenID configuration document. You can save "
					+ "the configuration as-is to continue without signature verification, but it will be mandatory in "
					+ "a future Melnevo release.";
		}
		return validateEndpointUri(jwksUri, "JWKS endpoint");
	}

	/**
	 * Validates the end session endpoint, if it is enabled.
	 *
	 * @return An error message, if one of the validations fail. {@code null}
	 *         otherwise.
	 */
	private @Nullable String validateEndSessionEndpoint() {
		if (!useEndSessionEndpoint) {
			return null;
		}
		if (isEmpty(endSessionEndpoint)) {
			return "Provide a value for end session endpoint!";
		}
		return validateEndpointUri(endSessionEndpoint, "End session endpoint");
	}

	/**
	 * Shared helper for the mandatory endpoints: it gives the caller's own message for an empty
	 * value and the generic URI checks otherwise.
	 */
	private static @Nullable String validateRequiredEndpoint(String value, String fieldName, String emptyMessage) {
		if (isEmpty(value)) {
			return emptyMessage;
		}
		return validateEndpointUri(value, fieldName);
	}

	/**
	 * Validates that the given value is a syntactically valid URI with a scheme, a
	 * host and no fragment. The scheme must be {@code https}; plain {@code http} is
	 * only allowed for localhost or in test mode
	 * ({@link EFeatureToggle#ENABLE_TEST_MODE}).
	 *
	 * @return An error message, if the URI is invalid. {@code null} otherwise.
	 */
	private static @Nullable String validateEndpointUri(String value, String fieldName) {
		URI uri;
		try {
			// A parse failure reports the exception text prefixed with the field name. Callers
			// only reach this with a non-empty value.
			uri = new URI(value);
		} catch (URISyntaxException e) {
			return fieldName + " is not a valid URI: " + e.getMessage();
		}

		// A relative value such as "idp.example/auth" parses fine but has no scheme, so it fails
		// here.
		String scheme = uri.getScheme();
		if (scheme == null) {
			return fieldName + " must include a scheme (e.g. https://).";
		}

		String host = uri.getHost();
		if (host == null) {
			return fieldName + " must include a host.";
		}

		boolean isLocalhost = LOCALHOST_HOSTS.contains(host.toLowerCase());

		boolean isAllowed = "https".equalsIgnoreCase(scheme)
				|| "http".equalsIgnoreCase(scheme) && (isLocalhost || EFeatureToggle.ENABLE_TEST_MODE.isEnabled());
		if (!isAllowed) {
			if ("http".equalsIgnoreCase(scheme)) {
				return fieldName + " must use HTTPS. HTTP is only allowed for localhost.";
			}
			return fieldName + " must use HTTPS (found: " + scheme + ").";
		}

		// The fragment is checked only after the scheme and host checks, so a URI failing those
		// never reports its fragment.
		if (uri.getFragment() != null) {
			return fieldName + " must not contain a fragment (#).";
		}

		return null;
	}

	@Override
	public Optional<String> buildRedirectionLink(URI baseUri, @Nullable String redirectionTarget, String sessionToken,
			OAuthStateIndex oAuthStateIndex) {
		// The query starts with '?' appended directly to the configured authorization endpoint.
		// client_id and redirect_uri are appended exactly as configured. scope is encoded as a
		// path segment, and state is encoded as a query parameter.
		StringBuilder urlBuilder = new StringBuilder(authorizationEndpoint);
		urlBuilder.append("?response_type=" + RESPONSE_TYPE);
		urlBuilder.append("&scope=" + UrlUtils.encodePathSegment(scope));
		urlBuilder.append("&client_id=" + clientId);
		urlBuilder.append("&redirect_uri=" + redirectUri);
		// state carries the redirection target, or an empty string when there is none.
		urlBuilder.append("&state=" + UrlUtils.encodeQueryParameter(StringUtils.emptyIfNull(redirectionTarget)));
		// The audience parameter is added only when requested audiences are configured. It is sent
		// as one encoded value, commas included.
		if (!StringUtils.isEmpty(requestedAudiences)) {
			urlBuilder.append("&audience=").append(UrlUtils.encodeQueryParameter(requestedAudiences));
		}
		// The result is never empty for this option type.
		return Optional.of(urlBuilder.toString());
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public String getIssuer() {
		return issuer;
	}

	/**
	 * Returns whether this corresponds to the expected issuer.
	 */
	public boolean matchesIssuer(@Nullable String otherIssuer) {
		// An empty value on either side never matches, so an unconfigured issuer rejects every
		// token issuer.
		if (isEmpty(otherIssuer) || isEmpty(issuer)) {
			return false;
		}
		return (stripSuffix(otherIssuer, "/").equals(stripSuffix(issuer, "/")));
	}

	@Override
	public ESsoAuthenticatorType getAuthenticatorType() {
		return ESsoAuthenticatorType.OPENID_CONNECT;
	}

	public String getAuthorizationEndpoint() {
		return authorizationEndpoint;
	}

	public String getTokenEndpoint() {
		return tokenEndpoint;
	}

	public String getJwksUri() {
		return jwksUri;
	}

	public boolean getUseEndSessionEndpoint() {
		return useEndSessionEndpoint;
	}

	public String getEndSessionEndpoint() {
		return endSessionEndpoint;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public boolean getAutoCreateUsers() {
		return autoCreateUsers;
	}

	public String getUserinfoEndpoint() {
		return userinfoEndpoint;
	}

	public String getNewUserGroup() {
		return newUserGroup;
	}

	public String getUsernameField() {
		return usernameField;
	}

	public String getRequestedAudiences() {
		return requestedAudiences;
	}

	public boolean getEnableAccessTokenAuth() {
		return enableAccessTokenAuth;
	}

	public String getApiAudience() {
		return apiAudience;
	}

	public EAccessTokenFormat getAccessTokenFormat() {
		return accessTokenFormat;
	}

	public boolean getUseCustomAudiences() {
		return useCustomAudiences;
	}

	public String getAudiencesToValidate() {
		return audiencesToValidate;
	}

	/**
	 * Returns the comma-separated list of extended profile claims to request from
	 * the userinfo endpoint. If set, the userinfo endpoint will be called via POST
	 * instead of GET.
	 */
	public String getExtendedProfileClaims() {
		return extendedProfileClaims;
	}

	public Set<String> getRequiredAudiences() {
		// By default the only required audience is the client ID.
		if (!useCustomAudiences) {
			return Set.of(clientId);
		}

		// For "a, b,a" the trim and set collection yield {"a","b"}. For an empty string, split
		// returns one empty element, so the result is {""}.
		return Arrays.stream(getAudiencesToValidate().split(",")).map(String::trim).collect(Collectors.toSet());
	}

	/**
	 * If a client secret is configured.
	 */
	public boolean hasClientSecret() {
		// Lets callers tell whether a secret was entered; the empty default counts as none.
		return !isEmpty(clientSecret);
	}

}
