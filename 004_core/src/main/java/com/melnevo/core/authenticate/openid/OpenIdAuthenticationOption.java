package com.melnevo.core.authenticate.openid;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.ISsoAuthenticatorOption;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import java.net.URI;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains the information required to setup OpenID Connect authentication.
 */
@ExportToTypeScript
@Option(id = "auth.openid", name = "OpenID Connect", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AUTH, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class OpenIdAuthenticationOption implements ISsoAuthenticatorOption {

	/**
	 * Instances are serialized and included in backups, so field changes must stay readable for
	 * data stored with this version.
	 */
	private static final long serialVersionUID = 1L;

	/** The response type of the authorization request. */
	private static final String RESPONSE_TYPE = "code";

	/**
	 * The scope is encoded once, as a path segment, so the spaces between the three scopes are
	 * escaped in the query string.
	 */
	private static final String SCOPE = UrlUtils.encodePathSegment("openid email profile");

	/** Display name of the login button */
	@JsonProperty("displayName")
	@OptionFieldDescription(name = "Display name for the login button")
	public String displayName;

	/** The URI of the OpenID Connect provider. */
	@JsonProperty("issuer")
	@OptionFieldDescription(name = "URL to the OpenID Connect provider")
	public String issuer;

	@JsonProperty("authorizationEndpoint")
	@OptionFieldDescription(name = "URI of the authorization endpoint")
	private String authorizationEndpoint;

	@JsonProperty("tokenEndpoint")
	@OptionFieldDescription(name = "URI of the token endpoint")
	public String tokenEndpoint;

	@JsonProperty("useEndSessionEndpoint")
	@OptionFieldDescription(name = "Use end session endpoint for logout. (Might not be defined for all OpenID Connect providers.)", dependentOptions = "endSessionEndpoint")
	private boolean useEndSessionEndpoint;

	@JsonProperty("endSessionEndpoint")
	@OptionFieldDescription(name = "URI of the end session endpoint for logout")
	private String endSessionEndpoint;

	@JsonProperty("redirectUri")
	@OptionFieldDescription(name = "Redirect URI", description = "Must be in the form of https://<your-melnevo-server>/api/auth/openid/<authenticator-id>. The authenticator id can be omitted if only one OpenID Connect is set.")
	public String redirectUri;

	/** Client id for OpenID Connect authentication. */
	@JsonProperty("clientId")
	@OptionFieldDescription(name = "Client ID")
	public String clientId = "";

	/** Client secret for OpenID Connect authentication. */
	@JsonProperty("clientSecret")
	@PasswordOption
	@OptionFieldDescription(name = "Client secret")
	public String clientSecret = "";

	/** Optional field from which the username is extracted. (Default = "sub") */
	@JsonProperty("usernameField")
	@OptionFieldDescription(name = "Username field (optional, defaults to \"sub\")")
	public String usernameField = "";

	/** Whether to create users that are not yet in the Melnevo user base. (Default = false) */
	@JsonProperty("autoCreateUsers")
	@OptionFieldDescription(name = "Automatically create authenticated users.", dependentOptions = {"newUserGroup", "userinfoEndpoint"})
	public boolean autoCreateUsers;

	/** URI of the userinfo endpoint. This is used when automatically creating new users. */
	@JsonProperty("userinfoEndpoint")
	@OptionFieldDescription(name = "URI of the userinfo endpoint. If this is not provided, only information from the id token will be used when creating new users.")
	public String userinfoEndpoint;

	/** Name of the group to which new users will be added upon creation. */
	@JsonProperty("newUserGroup")
	@OptionFieldDescription(name = "Default group for automatically created users.")
	private String newUserGroup;

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// The first missing required field is reported, in this order, and null means valid.
		// usernameField, userinfoEndpoint and newUserGroup are never checked here.
		if (StringUtils.isEmpty(displayName)) {
			return "Provide value for the display name of the login button!";
		}
		if (StringUtils.isEmpty(issuer)) {
			return "Provide value for OpenID Connect provider!";
		}

		if (StringUtils.isEmpty(authorizationEndpoint)) {
			return "Provide value for authorization endpoint!";
		}
		if (StringUtils.isEmpty(tokenEndpoint)) {
			return "Provide value for token endpoint!";
		}
		// The end session endpoint is only required when its use is switched on.
		if (useEndSessionEndpoint && StringUtils.isEmpty(endSessionEndpoint)) {
			return "Provide value for end session endpoint!";
		}
		if (StringUtils.isEmpty(redirectUri)) {
			return "Provide value for redirect URI!";
		}
		if (StringUtils.isEmpty(clientId)) {
			return "Provide value for client ID!";
		}
		if (StringUtils.isEmpty(clientSecret)) {
			return "Provide value for client secret!";
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> buildRedirectionLink(
			URI baseUri, @Nullable String redirectionTarget
	) {
		// This always returns a present value and ignores baseUri and redirectionTarget. The state
		// is the literal placeholder "#TARGET#". With endpoint E and client id C, the result is
		// "E?response_type=code&scope=<encoded
		// scope>&client_id=C&redirect_uri=<redirectUri>&state=#TARGET#".
		return Optional.of(
				authorizationEndpoint +
						"?response_type=" + RESPONSE_TYPE
						+ "&scope=" + SCOPE
						+ "&client_id=" + clientId
						+ "&redirect_uri=" + redirectUri
						+ "&state=#TARGET#"
		);
	}

	/**
	 * Returns the display name of the login button.
	 */
	@Override
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns the URI of the OpenID Connect issuer.
	 */
	public String getIssuer() {
		return issuer;
	}

	@Override
	public ESsoAuthenticatorType getAuthenticatorType() {
		return ESsoAuthenticatorType.OPENID_CONNECT;
	}

	/**
	 * Returns the URI of the token endpoint.
	 */
	public String getTokenEndpoint() {
		return tokenEndpoint;
	}

	/**
	 * Returns whether the logout uses an end session endpoint for logout.
	 */
	public boolean getUseEndSessionEndpoint() {
		return useEndSessionEndpoint;
	}

	/**
	 * Returns the URI of the end session endpoint for logout.
	 */
	public String getEndSessionEndpoint() {
		return endSessionEndpoint;
	}

	/**
	 * Returns the redirect URI for the OpenID Connect callback.
	 */
	public String getRedirectUri() {
		return redirectUri;
	}

	/**
	 * Returns whether to create users that are not yet in the Melnevo user base.
	 */
	public boolean getAutoCreateUsers() {
		return autoCreateUsers;
	}

	/**
	 * Returns the URI of the userinfo endpoint.
	 */
	public String getUserinfoEndpoint() {
		return userinfoEndpoint;
	}

	/**
	 * Returns the name of the group to which new users will be added upon creation.
	 */
	public String getNewUserGroup() {
		return newUserGroup;
	}

	/**
	 * Returns the name of the field that is used to get the username during authentication.
	 */
	public String getUsernameField() {
		return usernameField;
	}

}
