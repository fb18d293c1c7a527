/*
 * Holds the settings for one SAML identity provider: fields an admin edits, which Jackson
 * serializes, plus a service-provider RSA private key and a self-signed certificate, which Jackson
 * skips. validate checks the required fields, the optional ACS URL, the metadata XML via
 * SamlUtils, the group servers and the group regexes, and returns the first error message or null.
 * integrateExistingOption fills in the key material: a new option gets a fresh key and then a
 * certificate, while an option replacing an earlier one takes that option's key and certificate.
 * The key getters and generateCertificate rebuild keys from the stored PKCS#8 bytes through one
 * shared, lazily created KeyFactory.
 */
package com.melnevo.core.authenticate.saml;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.ISsoAuthenticatorOption;
import com.melnevo.core.authenticate.base.ServerReference;
import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.core.option.server.ServerOptionIndex;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;
import org.opensaml.core.config.InitializationException;

/**
 * Configuration option for SAML authentication.
 */
@Option(id = SamlAuthenticationOption.OPTION_ID, name = "SAML 2.0 Identity Provider", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AUTH, orderingHint = 2000)
@IndexValueClass(containedInBackup = true)
public class SamlAuthenticationOption implements ISsoAuthenticatorOption {

	/** The unique ID of this option. */
	public static final String OPTION_ID = "auth.saml";

	/** The URL we use for generating SAML requests */
	public static final String SAML_SERVICE_BASE_PATH = "api/auth/saml/";

	/** The URL where the identity provider shall send the SAML response. */
	public static final String SAML_AUTHENTICATION_SERVICE_PATH = SAML_SERVICE_BASE_PATH + "authenticate";

	/**
	 * Used both to generate keys and to decode them. getPublicKey casts the decoded key to
	 * RSAPrivateCrtKey, so this value and that cast have to agree.
	 */
	private static final String ENCRYPTION_ALGORITHM = "RSA";

	/**
	 * Shared by all instances and created on first use in getOrInstantiateKeyFactory, under the
	 * class lock.
	 */
	private static KeyFactory keyFactory = null;

	private static final long serialVersionUID = 1L;

	@JsonProperty
	@OptionFieldDescription(name = "Display name of the identity provider used for the login button")
	public String displayName;

	@JsonProperty
	@OptionFieldDescription(name = "Id of this service provider as registered in the identity provider")
	public String serviceProviderId = "melnevo";

	/**
	 * When non-empty, this replaces the URL that getAcsUrl would otherwise build. Validation only
	 * requires an http or https scheme and a host.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Assertion consumer service URL (optional)", description = """
			If set, Melnevo accepts only responses addressed to this URL.
			Required if the identity provider sends its responses to an intermediary, such as an SSO proxy, instead of directly to Melnevo.
			If empty, Melnevo accepts only responses addressed to this server's own URL, ending in `""" + SAML_AUTHENTICATION_SERVICE_PATH + """
			`.
			""")
	public @Nullable String assertionConsumerServiceUrl;

	@JsonProperty
	@OptionFieldDescription(name = "Metadata URL from the identity provider")
	public String metadataUrl;

	@JsonProperty
	@MultilineOption
	@OptionFieldDescription(name = "Metadata XML as obtained from the identity provider. This should be an entity descriptor with an X.509 certificate.")
	public String metadataXml;

	@JsonProperty
	@OptionFieldDescription(name = "SAML attribute to use as Melnevo user name. If empty, the NameID will be used.")
	public String idAttribute;

	@JsonProperty
	@OptionFieldDescription(name = "SAML attribute to use as Melnevo user alias (optional).")
	public String userAliasAttribute;

	/**
	 * When false, getGroupDelegateServers returns an empty list even if groupServer is set, and
	 * validate does not check groupServer.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Automatically create authenticated users.", dependentOptions = {
			"newUserGroup", "mailAttribute",
			"firstNameAttribute", "lastNameAttribute", "groupServer" })
	public boolean autoCreateUsers;

	@JsonProperty
	@OptionFieldDescription(name = "Default group for automatically created users (optional).")
	public String newUserGroup;

	@JsonProperty
	@OptionFieldDescription(name = "SAML attribute containing the e-mail address (if any).")
	public String mailAttribute;

	@JsonProperty
	@OptionFieldDescription(name = "SAML attribute containing the first name (if any).")
	public String firstNameAttribute;

	@JsonProperty
	@OptionFieldDescription(name = "SAML attribute containing the last name (if any).")
	public String lastNameAttribute;

	@JsonProperty
	@OptionFieldDescription(name = "Retrieve groups from the following servers.", description = "During user creation, the groups are retrieved once from the provided servers.")
	public String groupServer;

	/**
	 * When true, validate requires a groupsAttribute and include and exclude patterns that
	 * compile.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Synchronize SAML groups.", dependentOptions = {
			"groupsAttribute", "groupsIncludePattern", "groupsExcludePattern" })
	public boolean synchronizeGroups;

	@JsonProperty
	@OptionFieldDescription(name = "SAML attribute containing the groups.")
	public String groupsAttribute = "Groups";

	@JsonProperty
	@OptionFieldDescription(name = "Regular expression describing the groups that should be considered for synchronization (leave empty for all groups).")
	public String groupsIncludePattern;

	@JsonProperty
	@OptionFieldDescription(name = "Regular expression describing the groups that should be ignored for synchronization.")
	public String groupsExcludePattern;

	@JsonProperty
	@OptionFieldDescription(name = "Automatically renew SP certificate", description = """
			Melnevo will automatically renew the SP certificate 60 days before its expiration.
			It is recommended to enable this setting only if the IDP automatically and regularly fetches the Metadata XML from Melnevo.
			Otherwise, the renewal is likely to be overlooked and not communicated to the IDP.
			""")
	@ScheduleOption(schedule = "@midnight", triggerClass = SamlCertificateRefreshTrigger.class)
	public boolean automaticallyRegenerateCertificate = false;

	/**
	 * PKCS#8 DER bytes from Key.getEncoded. It is set by generatePrivateKey, copied from an
	 * existing option, or set through the test setter. A null value makes every key getter return
	 * empty.
	 */
	@JsonIgnore
	private byte[] privateKey;

	/**
	 * Encoded certificate from SamlUtils.createSelfSignedX509Certificate. It stays null until
	 * generateCertificate succeeds or a certificate is copied from an existing option.
	 */
	@JsonIgnore
	private byte[] certificate;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// The checks run in order and return the first failure message. A null return means the
		// option is valid.
		if (StringUtils.isEmpty(displayName)) {
			return "Name of the SAML identity provider is missing!";
		}
		if (StringUtils.isEmpty(serviceProviderId)) {
			return "Name of service provider is missing!";
		}
		if (StringUtils.isEmpty(metadataXml)) {
			return "Metadata XML of the SAML identity provider is missing!";
		}

		Optional<String> acsUrlError = validateAssertionConsumerServiceUrl();
		if (acsUrlError.isPresent()) {
			return acsUrlError.get();
		}

		// ensureInitialized has to run before the metadata is parsed. The two extract calls are
		// used only for their exceptions, and their results are thrown away. Problems in the
		// metadata come back as a BadRequestException message.
		try {
			LoggingUtils.FLICKER_DEBUG_LOGGER.debug("validate step: ensureInitialized");
			SamlUtils.ensureInitialized();
			LoggingUtils.FLICKER_DEBUG_LOGGER.debug("validate step: extractAllCredentials");
			SamlUtils.extractAllCredentials(metadataXml);
			LoggingUtils.FLICKER_DEBUG_LOGGER.debug("validate step: extractEntityId");
			SamlUtils.extractEntityId(metadataXml);
			LoggingUtils.FLICKER_DEBUG_LOGGER.debug("validate step: finished");
		} catch (BadRequestException e) {
			return "Invalid metadata: " + e.getMessage();
		} catch (InitializationException e) {
			return "Failed to initialize SAML subsystem: " + e.getMessage();
		}

		// The group server references are checked only when auto-creation is on, which matches
		// when getGroupDelegateServers uses them.
		if (autoCreateUsers) {
			Optional<String> error = ServerReference.validate(groupServer,
					storageInfo.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class),
					"Group server");
			if (error.isPresent()) {
				return error.get();
			}
		}

		// Turns an empty Optional into null, which is validate's success value.
		return validateGroupSynchronization().orElse(null);
	}

	/**
	 * Parses groupServer on every call. Nothing is returned unless automatic user creation is
	 * enabled.
	 */
	public List<ServerReference> getGroupDelegateServers() {
		if (!autoCreateUsers) {
			return Collections.emptyList();
		}
		return ServerReference.parse(groupServer);
	}

	private Optional<String> validateAssertionConsumerServiceUrl() {
		// An unset ACS URL is valid, because getAcsUrl then falls back to the server's own
		// endpoint.
		if (StringUtils.isEmpty(assertionConsumerServiceUrl)) {
			return Optional.empty();
		}
		try {
			URI uri = new URI(assertionConsumerServiceUrl);
			if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) {
				return Optional.of("Assertion consumer service URL must be an absolute HTTP(S) URL.");
			}
			if (uri.getHost() == null) {
				return Optional.of("Assertion consumer service URL must contain a host name.");
			}
		} catch (URISyntaxException e) {
			return Optional.of("Invalid assertion consumer service URL: " + e.getMessage());
		}
		return Optional.empty();
	}

	private Optional<String> validateGroupSynchronization() {
		// With synchronization off, the group attribute and patterns are not checked, even if they
		// are set.
		if (!synchronizeGroups) {
			return Optional.empty();
		}
		if (StringUtils.isEmpty(groupsAttribute)) {
			return Optional.of("Please provide the groups attribute when activating synchronization of SAML groups.");
		}
		// Optional.or calls the exclude check only when the include pattern compiled, so at most
		// one pattern error is reported.
		return validatePattern("group synchronization include pattern", groupsIncludePattern)
				.or(() -> validatePattern("group synchronization exclude pattern", groupsExcludePattern));
	}

	private static Optional<String> validatePattern(String name, String regex) {
		// A null or empty pattern means no restriction and is not compiled.
		if (!StringUtils.isEmpty(regex)) {
			try {
				Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				return Optional.of("Invalid pattern for " + name + ": " + e.getMessage());
			}
		}
		return Optional.empty();
	}

	@Override
	public void integrateExistingOption(IOption existingOption) {
		LoggingUtils.FLICKER_DEBUG_LOGGER.debug("integrateExistingOption step: generate certificate");
		// A new option gets a key first and then a certificate. The order matters because
		// generateCertificate derives both keys from privateKey; in the reverse order the
		// certificate would stay null.
		if (existingOption == null) {
			generatePrivateKey();
			generateCertificate();
		}

		// null is never an instance of this class, so a new option skips this branch. A non-null
		// existing option of another type also runs neither branch, which leaves the key fields
		// unchanged.
		if (existingOption instanceof SamlAuthenticationOption) {
			SamlAuthenticationOption existingSamlAuthenticationOption = (SamlAuthenticationOption) existingOption;
			LoggingUtils.FLICKER_DEBUG_LOGGER.debug("integrateExistingOption step: extract private key");
			privateKey = existingSamlAuthenticationOption.privateKey;
			LoggingUtils.FLICKER_DEBUG_LOGGER.debug("integrateExistingOption step: extract certificate");
			certificate = existingSamlAuthenticationOption.certificate;
			LoggingUtils.FLICKER_DEBUG_LOGGER.debug("integrateExistingOption step: finished");
		}
	}

	private void generatePrivateKey() {
		KeyPairGenerator keyGenerator;
		try {
			// The platform guarantees RSA, so a missing algorithm is treated as an impossible
			// state.
			keyGenerator = KeyPairGenerator.getInstance(ENCRYPTION_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError("Expected " + ENCRYPTION_ALGORITHM + " to be available!", e);
		}
		// Generates a 2048-bit RSA modulus. Only the private half is kept, because the public key
		// can be rebuilt from it later.
		keyGenerator.initialize(2048);
		privateKey = keyGenerator.generateKeyPair().getPrivate().getEncoded();
	}

	@Override
	public Optional<String> buildRedirectionLink(URI baseUri, @Nullable String redirectionTarget, String sessionToken,
			OAuthStateIndex oAuthStateIndex) {
		// The request URL is built by the shared SamlConfigurationCache, which receives this
		// option along with the session and state data.
		return SamlConfigurationCache.getInstance().getRequestUrl(this, baseUri, redirectionTarget, sessionToken,
				oAuthStateIndex);
	}

	public String getAcsUrl(URI baseUri) {
		if (!StringUtils.isEmpty(assertionConsumerServiceUrl)) {
			return assertionConsumerServiceUrl;
		}
		return UriBuilder.fromUri(baseUri).path(SAML_AUTHENTICATION_SERVICE_PATH).build().toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses only serviceProviderId and metadataXml, and hashCode hashes the same two
		// fields. Display name, keys and all other settings are ignored.
		if (obj instanceof SamlAuthenticationOption) {
			SamlAuthenticationOption other = (SamlAuthenticationOption) obj;
			return Objects.equals(serviceProviderId, other.serviceProviderId)
					&& Objects.equals(metadataXml, other.metadataXml);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serviceProviderId, metadataXml);
	}

	/**
	 * The stored bytes are decoded again on every call; no decoded key is cached.
	 */
	public Optional<PrivateKey> getPrivateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		if (privateKey == null) {
			return Optional.empty();
		}

		return Optional.of(getOrInstantiateKeyFactory().generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
	}

	public Optional<PublicKey> getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		Optional<PrivateKey> optionalPrivateKey = getPrivateKey();
		if (optionalPrivateKey.isEmpty()) {
			return Optional.empty();
		}
		// No public key is stored. It is rebuilt from the modulus and public exponent that an RSA
		// CRT private key carries, so it always matches the stored private key.
		RSAPrivateCrtKey rsaPrivateKey = (RSAPrivateCrtKey) optionalPrivateKey.get();
		return Optional.of(getOrInstantiateKeyFactory()
				.generatePublic(new RSAPublicKeySpec(rsaPrivateKey.getModulus(), rsaPrivateKey.getPublicExponent())));

	}

	public Optional<byte[]> getCertificate() {
		// Returns the stored array itself, without a copy.
		return Optional.ofNullable(certificate);
	}

	/**
	 * (Re)generates the certificate for the Melnevo provider used in the configuration
	 * options.
	 *
	 * @return true, if a new certificate has been generated
	 */
	public boolean generateCertificate() {
		// Security exceptions are swallowed. The empty Optionals then make the method return false
		// and leave the existing certificate unchanged. getPublicKey already decodes the private
		// key once, so the key is decoded twice here.
		Optional<PublicKey> publicKey = Optional.empty();
		Optional<PrivateKey> privateKey = Optional.empty();
		try {
			publicKey = getPublicKey();
			privateKey = getPrivateKey();
		} catch (GeneralSecurityException e) {
			// Handled by checks below.
		}

		if (privateKey.isPresent() && publicKey.isPresent()) {
			// Replaces any earlier certificate while keeping the same private key.
			certificate = SamlUtils.createSelfSignedX509Certificate(new KeyPair(publicKey.get(), privateKey.get()));
			return true;
		}
		return false;
	}

	/**
	 * The method is static and synchronized, so concurrent first calls still create only one
	 * factory.
	 */
	private static synchronized KeyFactory getOrInstantiateKeyFactory() throws NoSuchAlgorithmException {
		if (keyFactory == null) {
			keyFactory = KeyFactory.getInstance(ENCRYPTION_ALGORITHM);
		}
		return keyFactory;
	}

	@VisibleForTesting
	void setPrivateKey(byte[] privateKey) {
		this.privateKey = privateKey;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public ESsoAuthenticatorType getAuthenticatorType() {
		// This fixed type is how callers tell this option apart from other single sign-on
		// authenticators.
		return ESsoAuthenticatorType.SAML;
	}
}
