/*
 * Holds the settings of one SAML 2.0 identity provider, plus an RSA private key and a self-signed
 * certificate that are kept out of JSON. Given no prior option, integrateExistingOption creates a
 * new 2048-bit key and then a certificate from it. Given a prior SAML option, it takes over that
 * option's key and certificate instead. validate checks the required fields, the metadata XML, the
 * group servers and the group regexes, and returns the first error text or null. The public key is
 * never stored: it is rebuilt from the private key whenever a certificate is generated, using one
 * lazily created KeyFactory shared by all instances.
 */
package com.melnevo.core.authenticate.saml;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.ISsoAuthenticatorOption;
import com.melnevo.core.authenticate.base.ServerReference;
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

import java.io.Serial;
import java.net.URI;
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

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.opensaml.core.config.InitializationException;

/**
 * Option holding configuration for a SAML 2.0 identity provider.
 * <p>
 * The SP private key is stored internally but hidden from the user in the UI
 */
@Option(id = SamlAuthenticationOption.OPTION_ID, name = "SAML 2.0 Identity Provider", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AUTH, orderingHint = 2000)
@IndexValueClass(containedInBackup = true)
public class SamlAuthenticationOption implements ISsoAuthenticatorOption {

	/** Id of this option. */
	public static final String OPTION_ID = "auth.saml";

	/**
	 * Used both to generate the key pair and to obtain the shared KeyFactory, so stored keys must
	 * be RSA.
	 */
	private static final String ENCRYPTION_ALGORITHM = "RSA";

	/** Base path of all SAML services. */
	public static final String SAML_SERVICE_BASE_PATH = "api/auth/saml/";

	/** Path to call from the IdP via the user's browser after authentication on the IdP side. */
	public static final String SAML_AUTHENTICATION_SERVICE_PATH = SAML_SERVICE_BASE_PATH + "authenticate";

	/** Used by all SamlAuthenticationOption instances. */
	private static KeyFactory keyFactory = null;

	@Serial
	private static final long serialVersionUID = 1L;

	@JsonProperty("displayName")
	@OptionFieldDescription(name = "Display name of the identity provider used for the login button")
	public String displayName;

	/**
	 * Defaults to "melnevo", so a new option passes the service provider check in validate unless
	 * it is cleared.
	 */
	@JsonProperty("serviceProviderId")
	@OptionFieldDescription(name = "Id of this service provider as registered in the identity provider")
	public String serviceProviderId = "melnevo";

	@JsonProperty("metadataUrl")
	@OptionFieldDescription(name = "Metadata URL from the identity provider")
	public String metadataUrl;

	@JsonProperty("metadataXml")
	@MultilineOption
	@OptionFieldDescription(name = "Metadata XML as obtained from the identity provider. This should be an entity descriptor with an X.509 certificate.")
	public String metadataXml;

	@JsonProperty("idAttribute")
	@OptionFieldDescription(name = "SAML attribute to use as Melnevo user name. If empty, the NameID will be used.")
	public String idAttribute;

	@JsonProperty("userAliasAttribute")
	@OptionFieldDescription(name = "SAML attribute to use as Melnevo user alias (optional).")
	public String userAliasAttribute;

	/**
	 * When false, validate skips the group server check and getGroupDelegateServers returns an
	 * empty list whatever groupServer holds.
	 */
	@JsonProperty("autoCreateUsers")
	@OptionFieldDescription(name = "Automatically create authenticated users.", dependentOptions = {
			"newUserGroup", "mailAttribute", "firstNameAttribute", "lastNameAttribute",
			"groupServer"
	})
	public boolean autoCreateUsers;

	@JsonProperty("newUserGroup")
	@OptionFieldDescription(name = "Default group for automatically created users (optional).")
	public String newUserGroup;

	@JsonProperty("mailAttribute")
	@OptionFieldDescription(name = "SAML attribute containing the e-mail address (if any).")
	public String mailAttribute;

	@JsonProperty("firstNameAttribute")
	@OptionFieldDescription(name = "SAML attribute containing the first name (if any).")
	public String firstNameAttribute;

	@JsonProperty("lastNameAttribute")
	@OptionFieldDescription(name = "SAML attribute containing the last name (if any).")
	public String lastNameAttribute;

	/**
	 * Parsed by ServerReference; only validated and read while autoCreateUsers is true.
	 */
	@JsonProperty("groupServer")
	@OptionFieldDescription(name = "Retrieve groups from the following servers.", description = "During user creation, the groups are retrieved once from the provided servers.")
	public String groupServer;

	/**
	 * When false, validateGroupSynchronization accepts any attribute and pattern values, even
	 * invalid regexes.
	 */
	@JsonProperty("synchronizeGroups")
	@OptionFieldDescription(name = "Synchronize SAML groups.", dependentOptions = { "groupsAttribute",
			"groupsIncludePattern", "groupsExcludePattern" })
	public boolean synchronizeGroups;

	/**
	 * Defaults to "Groups"; an empty value is rejected only while synchronizeGroups is true.
	 */
	@JsonProperty("groupsAttribute")
	@OptionFieldDescription(name = "SAML attribute containing the groups.")
	public String groupsAttribute = "Groups";

	@JsonProperty("groupsIncludePattern")
	@OptionFieldDescription(name = "Regular expression describing the groups that should be considered for synchronization (leave empty for all groups).")
	public String groupsIncludePattern;

	@JsonProperty("groupsExcludePattern")
	@OptionFieldDescription(name = "Regular expression describing the groups that should be ignored for synchronization.")
	public String groupsExcludePattern;

	/**
	 * The schedule runs SamlCertificateRefreshTrigger each midnight, which renews the certificate
	 * once 60 days or fewer remain before it expires, or when no certificate is stored.
	 */
	@JsonProperty("automaticallyRegenerateCertificate")
	@OptionFieldDescription(name = "Automatically renew SP certificate", description = """
			Melnevo will automatically renew the SP certificate 60 days before its expiration.
			It is recommended to enable this setting only if the IDP automatically and regularly fetches the Metadata XML from Melnevo.
			Otherwise, the renewal is likely to be overlooked and not communicated to the IDP.
			""")
	@ScheduleOption(schedule = "@midnight", triggerClass = SamlCertificateRefreshTrigger.class)
	public boolean automaticallyRegenerateCertificate = false;

	/** Server-internal private key of this service provider, hidden from users. */
	@JsonIgnore
	private byte[] privateKey;

	/** Self-signed certificate created from the private key, hidden from users. Can be regenerated at any time. */
	@JsonIgnore
	private byte[] certificate;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Checks run in a fixed order and stop at the first failure, so the user sees one message
		// at a time; null means the option is valid.
		if (StringUtils.isEmpty(displayName)) {
			return "Name of the SAML identity provider is missing!";
		}
		if (StringUtils.isEmpty(serviceProviderId)) {
			return "Name of service provider is missing!";
		}
		if (StringUtils.isEmpty(metadataXml)) {
			return "Metadata XML of the SAML identity provider is missing!";
		}
		// The cheap emptiness checks come first, so the SAML library is only used when metadata
		// text exists.
		String metadataError = validateMetadata();
		if (metadataError != null) {
			return metadataError;
		}

		if (autoCreateUsers) {
			// Opens the global server option index so the referenced group servers can be checked
			// against the configured servers.
			Optional<String> error = ServerReference.validate(groupServer, storageInfo.getGlobalStorageSystem()
					.openGlobalIndex(ServerOptionIndex.class), "Group server");
			if (error.isPresent()) {
				return error.get();
			}
		}
		// Turns the Optional result into the null-means-valid convention of this method.
		return validateGroupSynchronization().orElse(null);
	}

	/** Returns the servers to ask for user's group names when creating new users. */
	public List<ServerReference> getGroupDelegateServers() {
		// Group servers are only consulted when users are auto-created, so they are ignored
		// otherwise.
		if (!autoCreateUsers) {
			return Collections.emptyList();
		}
		return ServerReference.parse(groupServer);
	}

	private Optional<String> validateGroupSynchronization() {
		if (!synchronizeGroups) {
			return Optional.empty();
		}

		// Only the attribute name is required; both patterns may stay empty.
		if (StringUtils.isEmpty(groupsAttribute)) {
			return Optional
					.of("Please provide the groups attribute when activating synchronization of SAML groups.");
		}

		// The exclude pattern is only compiled if the include pattern is valid, so at most one
		// pattern error is reported.
		return validatePattern("group synchronization include pattern", groupsIncludePattern)
				.or(() -> validatePattern("group synchronization exclude pattern", groupsExcludePattern));
	}

	private static Optional<String> validatePattern(String name, String regex) {
		// Null and empty patterns are accepted and skip compilation.
		if (!StringUtils.isEmpty(regex)) {
			try {
				// The compiled Pattern is discarded; only whether compiling throws matters here.
				Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				return Optional.of("Invalid pattern for " + name + ": " + e.getMessage());
			}
		}
		return Optional.empty();
	}

	private String validateMetadata() {
		try {
			LoggingUtils.FLICKER_DEBUG_LOGGER.debug("validate step: ensureInitialized");
			// The SAML subsystem is initialized before the XML is parsed; an
			// InitializationException is reported as a setup failure rather than as bad metadata.
			SamlUtils.ensureInitialized();
			LoggingUtils.FLICKER_DEBUG_LOGGER.debug("validate step: extractCredential");
			// The extracted credential and entity id are not kept; each call serves only to detect
			// metadata that raises BadRequestException.
			SamlUtils.extractCredential(metadataXml);
			LoggingUtils.FLICKER_DEBUG_LOGGER.debug("validate step: extractEntityId");
			SamlUtils.extractEntityId(metadataXml);
			LoggingUtils.FLICKER_DEBUG_LOGGER.debug("validate step: finished");
		} catch (BadRequestException e) {
			return "Invalid metadata: " + e.getMessage();
		} catch (InitializationException e) {
			return "Failed to initialize SAML subsystem: " + e.getMessage();
		}
		return null;
	}

	@Override
	public void integrateExistingOption(IOption existingOption) {
		LoggingUtils.FLICKER_DEBUG_LOGGER.debug("integrateExistingOption step: generate certificate");
		// With no prior option, the key must exist before generateCertificate runs, because the
		// certificate is built from that key.
		if (existingOption == null) {
			generatePrivateKey();
			generateCertificate();
		}
		// Overwrites this instance's key and certificate with the prior option's values, because
		// both fields are @JsonIgnore and so never arrive with the edited settings.
		if (existingOption instanceof SamlAuthenticationOption existingSamlAuthenticationOption) {
			LoggingUtils.FLICKER_DEBUG_LOGGER.debug("integrateExistingOption step: extract private key");
			privateKey = existingSamlAuthenticationOption.privateKey;
			LoggingUtils.FLICKER_DEBUG_LOGGER.debug("integrateExistingOption step: extract certificate");
			certificate = existingSamlAuthenticationOption.certificate;
			LoggingUtils.FLICKER_DEBUG_LOGGER.debug("integrateExistingOption step: finished");
		}
	}

	/** Always generates a completely new private key. */
	private void generatePrivateKey() {
		KeyPairGenerator keyGenerator;
		try {
			keyGenerator = KeyPairGenerator.getInstance(ENCRYPTION_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError("Expected " + ENCRYPTION_ALGORITHM + " to be available!", e);
		}
		// 2048-bit modulus; the public half of the pair is dropped and later rebuilt in
		// getPublicKey.
		keyGenerator.initialize(2048);
		// getEncoded yields the PKCS#8 form that getPrivateKey reads back through
		// PKCS8EncodedKeySpec.
		privateKey = keyGenerator.generateKeyPair().getPrivate().getEncoded();
	}

	@Override
	public Optional<String> buildRedirectionLink(URI baseUri, @Nullable String redirectionTarget) {
		// redirectionTarget is not passed on; the URL comes from the shared SamlConfigurationCache
		// for this option and the base URI.
		return SamlConfigurationCache.getInstance().getRequestUrl(this, baseUri);
	}

	@Override
	public boolean equals(Object obj) {
		// Only the service provider id and metadata XML are compared, so options that differ in
		// other settings, keys or certificates are still equal; hashCode uses the same two fields.
		if (obj instanceof SamlAuthenticationOption other) {
			return Objects.equals(serviceProviderId, other.serviceProviderId) && Objects
					.equals(metadataXml, other.metadataXml);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serviceProviderId, metadataXml);
	}

	public Optional<PrivateKey> getPrivateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		// A missing key gives an empty Optional instead of an exception, which lets
		// generateCertificate report false.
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
		// Rebuilds the public key from the private key's modulus and public exponent, so no public
		// key needs to be stored.
		RSAPrivateCrtKey rsaPrivateKey = (RSAPrivateCrtKey) optionalPrivateKey.get();
		return Optional.of(getOrInstantiateKeyFactory().generatePublic(
				new RSAPublicKeySpec(rsaPrivateKey.getModulus(), rsaPrivateKey.getPublicExponent())));
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public Optional<byte[]> getCertificate() {
		return Optional.ofNullable(certificate);
	}

	/**
	 * Returns true only when both keys could be built. Security errors leave the Optionals empty,
	 * so the method returns false and the old certificate stays.
	 */
	public boolean generateCertificate() {
		Optional<PublicKey> publicKey = Optional.empty();
		Optional<PrivateKey> privateKey = Optional.empty();
		try {
			publicKey = getPublicKey();
			privateKey = getPrivateKey();
		} catch (GeneralSecurityException ignored) {
		}

		if (privateKey.isPresent() && publicKey.isPresent()) {
			// Replaces any existing certificate; the private key is not changed, so only the
			// certificate's validity period moves forward.
			certificate = SamlUtils.createSelfSignedX509Certificate(new KeyPair(publicKey.get(), privateKey.get()));
			return true;
		}
		return false;
	}

	@Override
	public ESsoAuthenticatorType getAuthenticatorType() {
		return ESsoAuthenticatorType.SAML;
	}

	/**
	 * Synchronized so that concurrent first calls create and assign the shared static factory only
	 * once.
	 */
	private static synchronized KeyFactory getOrInstantiateKeyFactory() throws NoSuchAlgorithmException {
		if (SamlAuthenticationOption.keyFactory == null) {
			SamlAuthenticationOption.keyFactory = KeyFactory.getInstance(ENCRYPTION_ALGORITHM);
		}
		return SamlAuthenticationOption.keyFactory;
	}

	/**
	 * Sets only the key; the stored certificate no longer matches it until generateCertificate is
	 * called.
	 */
	@VisibleForTesting
	/* package */ void setPrivateKey(byte[] privateKey) {
		this.privateKey = privateKey;
	}
}
