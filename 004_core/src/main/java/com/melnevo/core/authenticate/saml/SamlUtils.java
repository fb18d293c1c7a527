/*
 * Reads and writes SAML 2.0 metadata with OpenSAML. For incoming metadata, the XML string is
 * unmarshalled into an EntityDescriptor. Its IdP SSO descriptor, or else its SP one, supplies key
 * descriptors, and their Base64 certificates are turned into credentials through the shared X.509
 * factory. For outgoing metadata, an SP EntityDescriptor is assembled with a name ID format, an
 * optional assertion consumer service and an optional encryption key, then marshalled to
 * pretty-printed XML. ensureInitialized must run before anything that reads the OpenSAML
 * registries or the shared factory, and the metadata methods report bad input as
 * BadRequestException.
 */
package com.melnevo.core.authenticate.saml;

import jakarta.ws.rs.BadRequestException;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.security.auth.x500.X500Principal;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.shibboleth.shared.codec.Base64Support;
import net.shibboleth.shared.codec.DecodingException;
import net.shibboleth.shared.xml.XMLParserException;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.NameIDType;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.saml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.NameIDFormat;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SSODescriptor;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.config.impl.JavaCryptoValidationInitializer;
import org.opensaml.xmlsec.encryption.support.ChainingEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.SimpleKeyInfoReferenceEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.X509Data;
import org.w3c.dom.Document;

/**
 * Static helpers only; the two static fields below are the sole shared state.
 */
public class SamlUtils {

	/**
	 * Guarded by the class lock of ensureInitialized and never reset once true.
	 */
	private static boolean initialized = false;
	/**
	 * Null until ensureInitialized succeeds. The extract methods lock on it around each
	 * generateCertificate call, so they must not run before initialization, because synchronizing
	 * on null throws NullPointerException.
	 */
	private static CertificateFactory x509CertificateFactory;

	/**
	 * Initialize the SAML framework.
	 */
	public synchronized static void ensureInitialized() throws InitializationException {
		// The method is static synchronized, so concurrent first calls perform the setup once and
		// every later call returns here.
		if (initialized) {
			return;
		}
		// Runs the Java crypto validation first, then InitializationService.initialize loads the
		// registries (parser pool, builder and marshaller factories) that the other methods reach
		// through XMLObjectProviderRegistrySupport.
		new JavaCryptoValidationInitializer().init();
		InitializationService.initialize();
		// Security.addProvider does nothing if a provider with the same name is already installed,
		// so repeating this after a failed attempt is harmless.
		Security.addProvider(new BouncyCastleProvider());
		try {
			x509CertificateFactory = CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			// The flag stays false on this path, so a later call repeats the whole sequence from
			// the start.
			throw new InitializationException("Server misconfigured! X.509 support not found! " + e.getMessage(), e);
		}

		// Set only after every step above has succeeded.
		initialized = true;
	}

	/** Parse a SAML {@link EntityDescriptor} from the given XML. */
	public static EntityDescriptor parseEntityDescriptor(String metadataXml)
			throws XMLParserException, UnmarshallingException, BadRequestException {
		// Uses the shared parser pool, so initialization is required; unmarshalling accepts any
		// known root element, which is why the type is checked next.
		XMLObject xmlObject = XMLObjectSupport.unmarshallFromReader(XMLObjectProviderRegistrySupport.getParserPool(),
				new StringReader(metadataXml));
		// For example, an EntitiesDescriptor aggregate is rejected here, and its class name
		// appears in the message.
		if (!(xmlObject instanceof EntityDescriptor)) {
			throw new BadRequestException("Expected entity descriptor, but received " + xmlObject.getClass());
		}
		return (EntityDescriptor) xmlObject;
	}

	/** Parses the given metadata XML and extracts the credential embedded into it. */
	public static Credential extractCredential(String metadataXml) throws BadRequestException {
		EntityDescriptor entityDescriptor;
		try {
			// Parser and unmarshaller failures are rewrapped so the caller sees a bad request
			// rather than a server error.
			entityDescriptor = parseEntityDescriptor(metadataXml);
		} catch (XMLParserException | UnmarshallingException e) {
			throw new BadRequestException("Could not parse provided metadata XML: " + e.getMessage(), e);
		}

		// Uses only the first certificate of the best KeyInfo; see findBestKeyInfo for how that
		// KeyInfo is chosen.
		X509Certificate x509Certificate = extractX509Certificate(entityDescriptor);
		try {
			synchronized (x509CertificateFactory) {
				// The element text is the Base64 form of the encoded certificate; it is decoded to
				// bytes and parsed by the shared factory while the lock is held.
				java.security.cert.X509Certificate certificate = (java.security.cert.X509Certificate) x509CertificateFactory
						.generateCertificate(new ByteArrayInputStream(
								Base64Support.decode(x509Certificate.getValue())));
				// The private key is null, so the credential carries only the public side of the
				// certificate.
				return CredentialSupport.getSimpleCredential(certificate, null);
			}
		} catch (CertificateException | DecodingException e) {
			throw new BadRequestException("Could not parse the provided X.509 certificate: " + e.getMessage(), e);
		}

	}

	/**
	 * Parses the given metadata XML and extracts the credentials of all certificates embedded into it for signing, e.g.
	 * the current and the next certificate during a key rollover. Key descriptors for signing are preferred; if there
	 * are none, those with unspecified usage are used.
	 */
	public static List<Credential> extractAllCredentials(String metadataXml) throws BadRequestException {
		EntityDescriptor entityDescriptor;
		try {
			entityDescriptor = parseEntityDescriptor(metadataXml);
		} catch (XMLParserException | UnmarshallingException e) {
			throw new BadRequestException("Could not parse provided metadata XML: " + e.getMessage(), e);
		}

		List<Credential> credentials = new ArrayList<>();
		// Certificates are parsed in document order, and a single unparseable one fails the whole
		// call, so no partial list is returned.
		for (X509Certificate x509Certificate : extractAllX509Certificates(entityDescriptor)) {
			try {
				synchronized (x509CertificateFactory) {
					java.security.cert.X509Certificate certificate = (java.security.cert.X509Certificate) x509CertificateFactory
							.generateCertificate(new ByteArrayInputStream(
									Base64Support.decode(x509Certificate.getValue())));
					credentials.add(CredentialSupport.getSimpleCredential(certificate, null));
				}
			} catch (CertificateException | DecodingException e) {
				throw new BadRequestException("Could not parse the provided X.509 certificate: " + e.getMessage(), e);
			}
		}
		return credentials;
	}

	/**
	 * Returns all certificates of the key descriptors for signing (or, if there are none, of those with unspecified
	 * usage) in the SSO descriptor of the given metadata.
	 */
	private static List<X509Certificate> extractAllX509Certificates(EntityDescriptor entityDescriptor)
			throws BadRequestException {
		// The IdP descriptor takes precedence and the SP descriptor is the fallback, so metadata
		// from either kind of partner is accepted.
		SSODescriptor ssoDescriptor = entityDescriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
		if (ssoDescriptor == null) {
			if ((ssoDescriptor = entityDescriptor.getSPSSODescriptor(SAMLConstants.SAML20P_NS)) == null) {
				throw new BadRequestException(
						"No SSO descriptor (" + SAMLConstants.SAML20P_NS + ") found in metadata.");
			}
		}

		List<KeyDescriptor> keyDescriptors = ssoDescriptor.getKeyDescriptors();
		// Covers both a null and an empty list.
		if (CollectionUtils.isNullOrEmpty(keyDescriptors)) {
			throw new BadRequestException("No key descriptors found in SSO descriptor of metadata.");
		}
		// Two passes over the descriptors. For example, [signing A, unspecified B] yields only A;
		// [encryption C, unspecified B] yields B; [encryption C] alone leaves both passes empty
		// and ends in the exception below.
		List<X509Certificate> certificates = collectX509Certificates(keyDescriptors, true);
		if (certificates.isEmpty()) {
			certificates = collectX509Certificates(keyDescriptors, false);
		}
		if (certificates.isEmpty()) {
			throw new BadRequestException("No X509 certificates usable for signing found in metadata.");
		}
		return certificates;
	}

	/**
	 * Collects the certificates of the key descriptors with {@link UsageType#SIGNING} usage (if <code>signing</code> is
	 * true) or with unspecified usage (otherwise).
	 */
	private static List<X509Certificate> collectX509Certificates(List<KeyDescriptor> keyDescriptors, boolean signing) {
		List<X509Certificate> certificates = new ArrayList<>();
		for (KeyDescriptor keyDescriptor : keyDescriptors) {
			// A missing use attribute (null) counts the same as UNSPECIFIED; ENCRYPTION matches
			// neither pass.
			boolean matches = signing ? keyDescriptor.getUse() == UsageType.SIGNING
					: keyDescriptor.getUse() == null || keyDescriptor.getUse() == UsageType.UNSPECIFIED;
			KeyInfo keyInfo = keyDescriptor.getKeyInfo();
			// Descriptors without KeyInfo or X509Data are skipped silently here, whereas the
			// single-certificate path below throws in comparable cases.
			if (!matches || keyInfo == null || keyInfo.getX509Datas() == null) {
				continue;
			}
			for (X509Data x509Data : keyInfo.getX509Datas()) {
				if (x509Data.getX509Certificates() == null) {
					continue;
				}
				// Null certificate entries are dropped instead of failing the call.
				x509Data.getX509Certificates().stream().filter(certificate -> certificate != null)
						.forEach(certificates::add);
			}
		}
		return certificates;
	}

	/**
	 * Single-certificate variant used by extractCredential: picks one KeyInfo, then the first
	 * certificate of its first X509Data.
	 */
	private static X509Certificate extractX509Certificate(EntityDescriptor entityDescriptor) throws BadRequestException {
		SSODescriptor ssoDescriptor = entityDescriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
		if (ssoDescriptor == null) {
			if ((ssoDescriptor = entityDescriptor.getSPSSODescriptor(SAMLConstants.SAML20P_NS)) == null) {
				throw new BadRequestException(
						"No SSO descriptor (" + SAMLConstants.SAML20P_NS + ") found in metadata.");
			}
		}

		List<KeyDescriptor> keyDescriptors = ssoDescriptor.getKeyDescriptors();
		if (CollectionUtils.isNullOrEmpty(keyDescriptors)) {
			throw new BadRequestException("No key descriptors found in SSO descriptor of metadata.");
		}
		// findBestKeyInfo never returns null; it throws instead, so keyInfo can be dereferenced
		// directly.
		KeyInfo keyInfo = findBestKeyInfo(keyDescriptors);
		List<X509Data> x509Datas = keyInfo.getX509Datas();
		if (CollectionUtils.isNullOrEmpty(x509Datas)) {
			throw new BadRequestException("No X509 data found in metadata.");
		}

		// Only the first X509Data and its first certificate are used; further certificates, such
		// as a rollover key, are ignored here and are collected by extractAllCredentials instead.
		List<X509Certificate> x509Certificates = x509Datas.get(0).getX509Certificates();
		// A null first entry is rejected rather than skipped in favour of the next one.
		if (CollectionUtils.isNullOrEmpty(x509Certificates) || x509Certificates.get(0) == null) {
			throw new BadRequestException("No X509 certificates found in metadata.");
		}
		return x509Certificates.get(0);
	}

	/**
	 * Find the {@link KeyInfo} to use for signing, preferring descriptors with {@link UsageType#SIGNING} usage, but
	 * falling back to descriptors with {@link UsageType#UNSPECIFIED} usage if there are none with
	 * {@link UsageType#SIGNING} usage.
	 */
	private static KeyInfo findBestKeyInfo(List<KeyDescriptor> keyDescriptors) throws BadRequestException {
		// Records whether any descriptor had an acceptable usage, so the final error can tell a
		// missing KeyInfo apart from having no usable descriptor at all.
		boolean foundMatchingDescriptor = false;
		for (KeyDescriptor keyDescriptor : keyDescriptors) {
			// The first SIGNING descriptor with a non-null KeyInfo wins; one without KeyInfo does
			// not stop the search.
			if (keyDescriptor.getUse() == UsageType.SIGNING) {
				foundMatchingDescriptor = true;
				KeyInfo keyInfo = keyDescriptor.getKeyInfo();
				if (keyInfo != null) {
					return keyInfo;
				}
			}
		}
		// Reached only when no SIGNING descriptor had a KeyInfo.
		for (KeyDescriptor keyDescriptor : keyDescriptors) {
			if (keyDescriptor.getUse() == null || keyDescriptor.getUse() == UsageType.UNSPECIFIED) {
				foundMatchingDescriptor = true;
				KeyInfo keyInfo = keyDescriptor.getKeyInfo();
				if (keyInfo != null) {
					return keyInfo;
				}
			}
		}
		// For example, a lone SIGNING descriptor without KeyInfo gives "No key info", while a lone
		// ENCRYPTION descriptor gives the "usable for signing" message.
		if (foundMatchingDescriptor) {
			throw new BadRequestException("No key info found in SSO descriptor of metadata.");
		}
		throw new BadRequestException(
				"No key descriptor that is usable for signing found in SSO descriptor of metadata.");
	}

	/** Extracts the entity ID from the given metadata XML. */
	public static String extractEntityId(String metadataXml) throws BadRequestException {
		String entityId;
		try {
			entityId = parseEntityDescriptor(metadataXml).getEntityID();
		} catch (XMLParserException | UnmarshallingException e) {
			throw new BadRequestException("Could not parse metadata XML: " + e.getMessage(), e);
		}
		// Rejects a missing or empty entityID attribute.
		if (StringUtils.isEmpty(entityId)) {
			throw new BadRequestException("Entity id missing from metadata XML");
		}
		return entityId;
	}

	/**
	 * Generates Metadata XML that can be used to configure the SAML Identity Provider with the right settings.
	 * 
	 * @param serviceLocationUrl
	 *            The location at which Melnevo can consume the assertion created by the Identity Provider.
	 */
	public static String createServiceProviderConfiguration(
			SamlAuthenticationOption option,
			String serviceLocationUrl, List<String> hints) throws BadRequestException {
		try {
			// Safe to call repeatedly; an initialization failure is surfaced to the caller as a
			// bad request.
			SamlUtils.ensureInitialized();
		} catch (InitializationException e) {
			throw new BadRequestException(e);
		}

		XMLObjectBuilderFactory builderFactory = XMLObjectProviderRegistrySupport.getBuilderFactory();

		EntityDescriptor entityDescriptor = createSamlObject(EntityDescriptor.DEFAULT_ELEMENT_NAME, builderFactory);
		// The option's serviceProviderId becomes the entityID of the generated metadata.
		entityDescriptor.setEntityID(option.serviceProviderId);

		SPSSODescriptor ssoDescriptor = setupSpssoDescriptor(builderFactory);
		// The descriptor is attached first, and the helpers below then fill in that same object.
		entityDescriptor.getRoleDescriptors().add(ssoDescriptor);

		appendIdFormat(option, builderFactory, ssoDescriptor);

		// Without a URL no AssertionConsumerService element is written, but metadata is still
		// produced.
		if (serviceLocationUrl != null) {
			appendAssertionConsumerService(builderFactory, ssoDescriptor, serviceLocationUrl);
		}

		// The hints list is appended to, so the caller must pass a mutable list.
		Optional<byte[]> certificate = option.getCertificate();

		if (certificate.isEmpty()) {
			// Without a certificate the metadata has no KeyDescriptor at all, and only this hint
			// reports it.
			hints.add("Certificate not yet configured. Save settings once to enable encrypted SAML assertions.");
		} else {
			// Published with ENCRYPTION usage, so the peer can encrypt assertions to this key.
			appendKey(builderFactory, ssoDescriptor, UsageType.ENCRYPTION, certificate.get());
		}

		try {
			return buildMetaXMLString(entityDescriptor);
		} catch (ParserConfigurationException | MarshallingException | TransformerException e) {
			throw new BadRequestException(e);
		}
	}

	/** Creates an XML string representation of the metadata XML containing the given entity descriptor. */
	private static String buildMetaXMLString(EntityDescriptor entityDescriptor) throws ParserConfigurationException, MarshallingException, TransformerException {
		// A fresh, empty DOM document is the target the marshaller writes into.
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		Document document = documentBuilderFactory.newDocumentBuilder().newDocument();

		// The marshaller is looked up in the registry by the object's element, which again
		// requires initialization.
		XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(entityDescriptor)
				.marshall(entityDescriptor, document);
		return XMLUtils.prettyPrint(document);
	}

	/**
	 * Create a {@link SPSSODescriptor} with reasonable defaults.
	 */
	private static @NonNull SPSSODescriptor setupSpssoDescriptor(XMLObjectBuilderFactory builderFactory) {
		SPSSODescriptor ssoDescriptor = createSamlObject(SPSSODescriptor.DEFAULT_ELEMENT_NAME, builderFactory);
		// Asks the IdP to sign its assertions, while declaring that this side does not sign its
		// AuthnRequests.
		ssoDescriptor.setWantAssertionsSigned(true);
		ssoDescriptor.setAuthnRequestsSigned(false);
		ssoDescriptor.addSupportedProtocol(SAMLConstants.SAML20P_NS);
		return ssoDescriptor;
	}

	/**
	 * Signal which name ID format we would like to retrieve from the assertion: persistent if no ID attribute is
	 * configured, transient otherwise.
	 */
	private static void appendIdFormat(SamlAuthenticationOption option, XMLObjectBuilderFactory builderFactory, SPSSODescriptor ssoDescriptor) {
		NameIDFormat nameIdFormat = createSamlObject(NameIDFormat.DEFAULT_ELEMENT_NAME, builderFactory);
		// Example: an idAttribute that is null or empty gives a PERSISTENT NameID format, and any
		// non-empty value gives TRANSIENT.
		if (StringUtils.isEmpty(option.idAttribute)) {
			nameIdFormat.setURI(NameIDType.PERSISTENT);
		} else {
			nameIdFormat.setURI(NameIDType.TRANSIENT);
		}
		ssoDescriptor.getNameIDFormats().add(nameIdFormat);
	}

	/**
	 * Add an assertion consumer service (HTTP POST binding) as the SP's place to consume the identity provider's
	 * assertion.
	 */
	private static void appendAssertionConsumerService(XMLObjectBuilderFactory builderFactory, SPSSODescriptor ssoDescriptor, String serviceLocation) {
		AssertionConsumerService assertionConsumerService = createSamlObject(AssertionConsumerService.DEFAULT_ELEMENT_NAME, builderFactory);
		// The only consumer service, so it gets index 0 and is marked default for the IdP to use.
		assertionConsumerService.setIndex(0);
		assertionConsumerService.setBinding(SAMLConstants.SAML2_POST_BINDING_URI);
		assertionConsumerService.setLocation(serviceLocation);
		assertionConsumerService.setIsDefault(true);
		ssoDescriptor.getAssertionConsumerServices().add(assertionConsumerService);
	}

	/**
	 * Builds the nesting KeyDescriptor > KeyInfo > X509Data > X509Certificate; the Base64 encoding
	 * here mirrors the decoding done by the extract methods.
	 */
	private static void appendKey(XMLObjectBuilderFactory builderFactory, SPSSODescriptor ssoDescriptor, UsageType type, byte[] certificateAsBytes) {
		X509Certificate certificate = createSamlObject(X509Certificate.DEFAULT_ELEMENT_NAME, builderFactory);
		certificate.setValue(Base64.getEncoder().encodeToString(certificateAsBytes));
		X509Data keyData = createSamlObject(X509Data.DEFAULT_ELEMENT_NAME, builderFactory);
		keyData.getX509Certificates().add(certificate);
		KeyInfo keyInfo = createSamlObject(KeyInfo.DEFAULT_ELEMENT_NAME, builderFactory);
		keyInfo.getX509Datas().add(keyData);

		KeyDescriptor keyDescriptor = createSamlObject(KeyDescriptor.DEFAULT_ELEMENT_NAME, builderFactory);
		keyDescriptor.setUse(type);
		keyDescriptor.setKeyInfo(keyInfo);
		ssoDescriptor.getKeyDescriptors().add(keyDescriptor);
	}

	/**
	 * Create a self-signed X509 certificate from the given {@link KeyPair}
	 *
	 * @param keyPair
	 * 		The public / private key pair to sign the certificate with
	 * @return X509 encoded byte array for the certificate, or null if the certificate could not be generated
	 */
	@SuppressWarnings("deprecation")
	public static byte[] createSelfSignedX509Certificate(KeyPair keyPair) {
		// The window runs from one day before now to three years after, so a peer whose clock is
		// up to a day behind already sees the certificate as valid.
		ZonedDateTime now = DateTimeUtils.zonedNow();
		Instant validityBegin = now.minusDays(1).toInstant();
		Instant validityEnd = now.plusYears(3).toInstant();

		// Subject and issuer are the same name, which makes the certificate self-signed.
		X509V1CertificateGenerator certificateGenerator = new X509V1CertificateGenerator();
		X500Principal dnName = new X500Principal("CN=Sample Company");
		// current time as serial number
		certificateGenerator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		certificateGenerator.setSubjectDN(dnName);
		certificateGenerator.setIssuerDN(dnName);
		certificateGenerator.setNotBefore(Date.from(validityBegin));
		certificateGenerator.setNotAfter(Date.from(validityEnd));
		certificateGenerator.setPublicKey(keyPair.getPublic());
		// SHA256WithRSAEncryption requires an RSA key pair; any GeneralSecurityException from
		// generate ends in the null return below.
		certificateGenerator.setSignatureAlgorithm("SHA256WithRSAEncryption");

		try {
			return certificateGenerator.generate(keyPair.getPrivate()).getEncoded();
		} catch (GeneralSecurityException ex) {
			// Callers must check for null, since failures are not reported any other way.
			return null;
		}
	}

	/**
	 * Parse an X509 certificate from a byte[] array
	 * @param rawCertificateData X509 encoded certificate data
	 * @throws IllegalArgumentException If the certificate or certificate factory cannot be parsed or created
	 * @return The parsed certificate
	 */
	public static java.security.cert.X509Certificate parseCertificateFromBytes(byte[] rawCertificateData) {
		try {
			// Unlike the extract methods, this creates its own factory on each call, so it needs
			// neither ensureInitialized nor the shared lock.
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			return (java.security.cert.X509Certificate) certificateFactory
				.generateCertificate(new ByteArrayInputStream(rawCertificateData));
		} catch (CertificateException e) {
			throw new IllegalArgumentException("Unable to parse X509 certificate from byte[]", e);
		}
	}

	/**
	 * The unchecked cast relies on the caller's target type matching what the registered builder
	 * produces for the QName; a mismatch surfaces as a ClassCastException at the assignment, and
	 * builders exist only after initialization.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T createSamlObject(QName qName, XMLObjectBuilderFactory builderFactory) {
		return (T) builderFactory.getBuilder(qName).buildObject(qName);
	}

	/**
	 * Retrieves an instance of {@link Decrypter} from the key pair stored in the given option
	 *
	 * @return An instance of a {@link Decrypter} with locally stored keys. Allows to one-way
	 * decrypt assertions encrypted for this application.
	 */
	public static Decrypter getDecrypter(SamlAuthenticationOption option) throws DecryptionException {
		try {
			// Pairs the option's stored public and private keys into one credential used to unwrap
			// encrypted keys.
			Credential credential = CredentialSupport.getSimpleCredential(option.getPublicKey().get(),
				option.getPrivateKey().get());
			StaticKeyInfoCredentialResolver keyInfoCredentialResolver = new StaticKeyInfoCredentialResolver(
				credential);
			// The data-key resolver is null, so the content key is obtained only by decrypting an
			// EncryptedKey with the credential above. That EncryptedKey is located by trying the
			// chained resolvers in order: inline, RetrievalMethod, the encrypted element's own key
			// list, then KeyInfoReference.
			Decrypter decrypter = new Decrypter(null, keyInfoCredentialResolver,
				new ChainingEncryptedKeyResolver(
					List.of(new InlineEncryptedKeyResolver(), new SimpleRetrievalMethodEncryptedKeyResolver(),
						new EncryptedElementTypeEncryptedKeyResolver(),
						new SimpleKeyInfoReferenceEncryptedKeyResolver())));
			// Each decrypted element becomes the root of a new DOM document instead of staying
			// inside the enclosing message's document.
			decrypter.setRootInNewDocument(true);
			return decrypter;
		} catch (GeneralSecurityException e) {
			// Key problems are reported as a DecryptionException with the original exception as
			// its cause.
			throw new DecryptionException("Decryption failed", e);
		}
	}
}
