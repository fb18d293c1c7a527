/*
 * Holds the settings for one OpenID Connect login provider and checks them, turns them into the
 * browser redirect that starts an authorization-code login, and derives the audiences a token must
 * carry. validate walks the fields in a fixed order and returns the first problem it finds as a
 * message, or null when all pass. Every URI it checks goes through validateEndpointUri, which sets
 * the scheme, host and fragment rules. buildRedirectionLink and getRequiredAudiences read the same
 * fields, so they rely on a configuration that validate has accepted.
 */
package com.melnevo.core.authenticate.openid;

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

/** Configuration of an OpenID Connect authentication provider. */
@ExportToTypeScript
@Option(id = "auth.openid", name = "OpenID Connect", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AUTH, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class OpenIdAuthenticationOption implements ISsoAuthenticatorOption {

	private static final long serialVersionUID = 1L;

	/**
	 * Sent as response_type; the value "code" asks the provider for an authorization code, not for
	 * tokens directly in the redirect.
	 */
	private static final String RESPONSE_TYPE = "code";

	/** Hostnames that are allowed to use HTTP. */
	private static final Set<String> LOCALHOST_HOSTS = Set.of("localhost", "127.0.0.1", "[::1]");

	// --- Basic Configuration Group ---

	@JsonProperty("displayName")
	@OptionFieldDescription(name = "Display name for the login button")
	public String displayName;

	/**
	 * Checked by validateEndpointUri, so it needs a scheme and a host and must use HTTPS unless
	 * the HTTP exception applies.
	 */
	@JsonProperty("issuer")
	@OptionFieldDescription(name = "URL to the OpenID Connect provider")
	public String issuer;

	/**
	 * Used as the base of the login URL in buildRedirectionLink, with the query appended directly
	 * after it.
	 */
	@JsonProperty("authorizationEndpoint")
	@OptionFieldDescription(name = "URI of the authorization endpoint")
	private String authorizationEndpoint;

	@JsonProperty("tokenEndpoint")
	@OptionFieldDescription(name = "URI of the token endpoint")
	public String tokenEndpoint;

	/**
	 * Starts as an empty string; validate checks it as a URI only when it is non-empty.
	 */
	@JsonProperty("jwksUri")
	@OptionFieldDescription(name = "URI of the JWKS endpoint (required)", description = "Used to fetch public keys for JWT signature verification. Required for security - without this, JWT signatures cannot be verified.")
	public String jwksUri = "";

	/**
	 * When false, validate neither requires nor checks endSessionEndpoint, so any stored value
	 * there is ignored.
	 */
	@JsonProperty("useEndSessionEndpoint")
	@OptionFieldDescription(name = "Use end session endpoint for logout. (Might not be defined for all OpenID Connect providers.)", dependentOptions = "endSessionEndpoint")
	private boolean useEndSessionEndpoint;

	@JsonProperty("endSessionEndpoint")
	@OptionFieldDescription(name = "URI of the end session endpoint for logout")
	private String endSessionEndpoint;

	/**
	 * Sent unencoded as redirect_uri, and validate applies the same HTTPS rules to it as to the
	 * endpoints.
	 */
	@JsonProperty("redirectUri")
	@OptionFieldDescription(name = "Redirect URI", description = "Must be in the form of https://<your-melnevo-server>/api/auth/openid/<authenticator-id>. The authenticator id can be omitted if only one OpenID Connect is set.")
	public String redirectUri;

	// --- Client Credentials Group ---

	@JsonProperty("clientId")
	@OptionFieldDescription(name = "Client ID")
	public String clientId = "";

	/**
	 * Not checked by validate; hasClientSecret reports whether a value is set.
	 */
	@JsonProperty("clientSecret")
	@PasswordOption
	@OptionFieldDescription(name = "Client secret")
	public String clientSecret = "";

	// --- User Configuration Group ---

	@JsonProperty("usernameField")
	@OptionFieldDescription(name = "Username field")
	public String usernameField = "sub";

	@JsonProperty("autoCreateUsers")
	@OptionFieldDescription(name = "Automatically create authenticated users.", dependentOptions = {
			"newUserGroup",
			"userinfoEndpoint" })
	public boolean autoCreateUsers;

	/**
	 * Optional in validate and checked as a URI only when non-empty.
	 */
	@JsonProperty("userinfoEndpoint")
	@OptionFieldDescription(name = "URI of the userinfo endpoint. If this is not provided, only information from the id token will be used when creating new users.")
	public String userinfoEndpoint;

	@JsonProperty("newUserGroup")
	@OptionFieldDescription(name = "Default group for automatically created users.")
	private String newUserGroup;

	// --- Advanced Configuration Group ---

	@JsonProperty("useCustomAudiences")
	@OptionFieldDescription(name = "Validate custom audience claim instead of client ID", description = "When enabled, validates custom audiences instead of the client ID. When disabled (default), validates that the client ID is present in the token's audience claim.", dependentOptions = "audiencesToValidate")
	public boolean useCustomAudiences = false;

	/**
	 * Read only by getRequiredAudiences, and only when useCustomAudiences is true.
	 */
	@JsonProperty("audiencesToValidate")
	@OptionFieldDescription(name = "Custom audiences to validate", description = "Comma-separated list of audience values to validate in the token's aud claim. All listed audiences must be present in the token. If empty, audience validation is skipped entirely.")
	public String audiencesToValidate = "";

	/**
	 * The default asks for the openid, email and profile scopes; validate rejects an empty value.
	 */
	@JsonProperty("scope")
	@OptionFieldDescription(name = "Scope", description = "Space-separated list of scopes to request.")
	public String scope = "openid email profile";

	@JsonProperty("extendedProfileClaims")
	@OptionFieldDescription(name = "Extended profile claims", description = "Comma-separated list of extended profile claim names to request from the userinfo endpoint. When set, the userinfo endpoint will be called via POST with these claims.", visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES)
	public String extendedProfileClaims = "";

	/**
	 * Sent whole as a single audience parameter, commas included, and only when non-empty.
	 */
	@JsonProperty("requestedAudiences")
	@OptionFieldDescription(name = "Requested audiences", description = "Comma-separated list of audience values to request from the IdP in the authorization request. This is useful when Melnevo communicates (on a user's behalf) with other systems and uses an OIDC token for authentication.", visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES)
	public String requestedAudiences = "";

	// --- Validation and Logic ---

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Each check returns right away, so the caller sees only the first failing field, in this
		// order: display name, issuer, authorization, token, JWKS, end session, redirect, client
		// ID, userinfo, scope.
		if (StringUtils.isEmpty(displayName)) {
			return "Provide value for the display name of the login button!";
		}
		if (StringUtils.isEmpty(issuer)) {
			return "Provide value for OpenID Connect provider!";
		}
		String issuerError = validateEndpointUri(issuer, "Issuer");
		if (issuerError != null) {
			return issuerError;
		}
		if (StringUtils.isEmpty(authorizationEndpoint)) {
			return "Provide value for authorization endpoint!";
		}
		String authError = validateEndpointUri(authorizationEndpoint, "Authorization endpoint");
		if (authError != null) {
			return authError;
		}
		if (StringUtils.isEmpty(tokenEndpoint)) {
			return "Provide value for token endpoint!";
		}
		String tokenError = validateEndpointUri(tokenEndpoint, "Token endpoint");
		if (tokenError != null) {
			return tokenError;
		}
		if (!StringUtils.isEmpty(jwksUri)) {
			String jwksError = validateEndpointUri(jwksUri, "JWKS endpoint");
			if (jwksError != null) {
				return jwksError;
			}
		}
		// A missing end session endpoint is an error only when its use is switched on.
		if (useEndSessionEndpoint && StringUtils.isEmpty(endSessionEndpoint)) {
			return "Provide value for end session endpoint!";
		}
		if (useEndSessionEndpoint && !StringUtils.isEmpty(endSessionEndpoint)) {
			String endSessionError = validateEndpointUri(endSessionEndpoint, "End session endpoint");
			if (endSessionError != null) {
				return endSessionError;
			}
		}
		if (StringUtils.isEmpty(redirectUri)) {
			return "Provide value for redirect URI!";
		}
		String redirectError = validateEndpointUri(redirectUri, "Redirect URI");
		if (redirectError != null) {
			return redirectError;
		}
		// The client ID is checked only for emptiness, not for form.
		if (StringUtils.isEmpty(clientId)) {
			return "Provide value for client ID!";
		}
		if (!StringUtils.isEmpty(userinfoEndpoint)) {
			String userinfoError = validateEndpointUri(userinfoEndpoint, "Userinfo endpoint");
			if (userinfoError != null) {
				return userinfoError;
			}
		}
		if (StringUtils.isEmpty(scope)) {
			return "Scope must not be empty!";
		}
		return null;
	}

	/**
	 * Validates that the given value is a valid URI with a scheme and host. Returns null if valid, or an error message
	 * describing the problem.
	 *
	 * <p>
	 * HTTPS is required by default. The only exceptions are:
	 * <ul>
	 * <li>Localhost URIs (localhost, 127.0.0.1, [::1]) which may always use HTTP.</li>
	 * <li>Any host may use HTTP if test mode is enabled.</li>
	 * </ul>
	 *
	 * <p>
	 * Fragments (#) are rejected.
	 */
	private static @Nullable String validateEndpointUri(String value, String fieldName) {
		URI uri;
		try {
			// A value the URI parser rejects returns the parser's message behind the field name.
			uri = new URI(value);
		} catch (URISyntaxException e) {
			return fieldName + " is not a valid URI: " + e.getMessage();
		}
		String scheme = uri.getScheme();
		// A value such as "example.com/cb" parses as a relative URI with no scheme and fails here.
		if (scheme == null) {
			return fieldName + " must include a scheme (e.g. https://).";
		}
		String host = uri.getHost();
		if (host == null) {
			return fieldName + " must include a host.";
		}
		boolean isLocalhost = LOCALHOST_HOSTS.contains(host.toLowerCase());
		// HTTPS always passes. HTTP passes only for a localhost host or when test mode is on. Any
		// other scheme fails.
		if (!"https".equalsIgnoreCase(scheme)
				&& !("http".equalsIgnoreCase(scheme) && (isLocalhost || EFeatureToggle.ENABLE_TEST_MODE.isEnabled()))) {
			// HTTP gets its own message, while a scheme like "ftp" gives "must use HTTPS (found:
			// ftp)".
			if ("http".equalsIgnoreCase(scheme)) {
				return fieldName + " must use HTTPS. HTTP is only allowed for localhost.";
			}
			return fieldName + " must use HTTPS (found: " + scheme + ").";
		}
		// The fragment check runs only after the scheme check has passed.
		if (uri.getFragment() != null) {
			return fieldName + " must not contain a fragment (#).";
		}
		return null;
	}

	@Override
	public Optional<String> buildRedirectionLink(URI baseUri, @Nullable String redirectionTarget, String sessionToken,
			OAuthStateIndex oAuthStateIndex) {
		// The parameters begin with "?", so the authorization endpoint is expected to have no
		// query of its own.
		StringBuilder urlBuilder = new StringBuilder(authorizationEndpoint);
		urlBuilder.append("?response_type=" + RESPONSE_TYPE);
		// The scope goes through the path-segment encoder, while state and audience below use the
		// query-parameter encoder.
		urlBuilder.append("&scope=" + UrlUtils.encodePathSegment(scope));
		// The client ID and redirect URI are appended as they are, so any characters they hold
		// reach the URL unencoded.
		urlBuilder.append("&client_id=" + clientId);
		urlBuilder.append("&redirect_uri=" + redirectUri);
		// The state parameter carries the redirection target, and a null target becomes an empty
		// state.
		urlBuilder.append("&state=" + UrlUtils.encodeQueryParameter(StringUtils.emptyIfNull(redirectionTarget)));
		if (!StringUtils.isEmpty(requestedAudiences)) {
			urlBuilder.append("&audience=").append(UrlUtils.encodeQueryParameter(requestedAudiences));
		}
		// The result is always present: this provider always produces a link.
		return Optional.of(urlBuilder.toString());
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public String getIssuer() {
		return issuer;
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

	public boolean getUseCustomAudiences() {
		return useCustomAudiences;
	}

	public String getAudiencesToValidate() {
		return audiencesToValidate;
	}

	public String getExtendedProfileClaims() {
		return extendedProfileClaims;
	}

	/**
	 * Returns the set of audiences that must be present in the token, based on configuration. When using custom
	 * audiences, returns the parsed list from the configuration. Otherwise, returns a set containing just the client ID.
	 */
	public Set<String> getRequiredAudiences() {
		// With custom audiences off, the token must name the client ID; Set.of throws on null, so
		// clientId must be non-null here.
		if (!useCustomAudiences) {
			return Set.of(clientId);
		}
		// Entries are split on commas and trimmed, and the set drops duplicates, so " a, b ,a"
		// gives {"a", "b"}.
		return Arrays.stream(getAudiencesToValidate().split(",")).map(String::trim).collect(Collectors.toSet());
	}

	/**
	 * True for any non-empty secret; the secret defaults to an empty string, so an unset one reads
	 * as false.
	 */
	public boolean hasClientSecret() {
		return !StringUtils.isEmpty(clientSecret);
	}

}
