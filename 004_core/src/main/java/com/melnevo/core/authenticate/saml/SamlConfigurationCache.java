package com.melnevo.core.authenticate.saml;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.shibboleth.shared.codec.Base64Support;
import net.shibboleth.shared.codec.DecodingException;
import net.shibboleth.shared.resolver.ResolverException;
import net.shibboleth.shared.security.impl.RandomIdentifierGenerationStrategy;
import net.shibboleth.shared.xml.XMLParserException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.XSURI;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPRedirectDeflateEncoder;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Condition;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.EncryptedAttribute;
import org.opensaml.saml.saml2.core.EncryptedID;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.w3c.dom.Node;

/**
 * Central facility to handle SAML with regard to the OpenSAML library. Performs all validations required of the
 * backend.
 * 
 * Used acronyms
 * <ul>
 * <li>SAML: Security Assertion Markup Language</li>
 * <li>IdP: Identity Provider</li>
 * <li>SP: Service Provider</li>
 * </ul>
 */
public class SamlConfigurationCache {

	/** Prefix used in OASIS status codes that we can remove for better readability. */
	private static final String STATUS_CODE_PREFIX = "urn:oasis:names:tc:SAML:2.0:status:";

	private static final Logger LOGGER = LogManager.getLogger();

	private static SamlConfigurationCache instance;

	/** The generator for request IDs. */
	private final RandomIdentifierGenerationStrategy secureRandomIdGenerator = new RandomIdentifierGenerationStrategy();

	/**
	 * Cache for the SSO URLs. We cache those to avoid parsing the configuration data again and again when building login
	 * requests.
	 */
	private final Map<String, String> ssoLocationCache = new HashMap<>();

	/**
	 * Cache for the signature validation credentials. We cache those to avoid parsing the configuration data again and
	 * again when validating responses.
	 */
	private final Map<String, Credential> credentialCache = new HashMap<>();

	/**
	 * Cache for the issuer IDs. We cache those to avoid parsing the configuration data again and again when validating
	 * responses.
	 */
	private final Map<String, String> entityIdCache = new HashMap<>();

	/** Use {@link #getInstance()} instead. */
	private SamlConfigurationCache() throws InitializationException {
		SamlUtils.ensureInitialized();
	}

	/**
	 * Retrieves the global instance of the SAML configuration cache. The instance is created on demand lazily.
	 */
	public static synchronized SamlConfigurationCache getInstance() {
		if (instance == null) {
			try {
				instance = new SamlConfigurationCache();
			} catch (InitializationException e) {
				LOGGER.fatal("Could not initialize SAML library: " + e.getMessage(), e);
				CCSMAssert.fail("Failed to initialize SAML library! See log for details!");
			}
		}
		return instance;
	}

	/** Computes the URL which should be used to login with the given SAML server. */
	public Optional<String> getRequestUrl(SamlAuthenticationOption samlOption, URI baseUri) {
		try {
			String requestUrl = buildRequestUrl(baseUri, samlOption);
			return Optional.of(requestUrl + "&RelayState=#TARGET#");
		} catch (MessageEncodingException | IOException | ResolverException | BadRequestException
				| XMLParserException | UnmarshallingException e) {
			LOGGER.error("Building SAML request URL failed: " + e.getMessage(), e);
			return Optional.empty();
		}
	}

	private String buildRequestUrl(URI baseUri, SamlAuthenticationOption samlOption) throws IOException,
			ResolverException, MessageEncodingException, BadRequestException, XMLParserException,
			UnmarshallingException {
		AuthnRequest authnRequest = createAuthenticationRequest(baseUri, samlOption.serviceProviderId);
		String encodedRequest = UrlUtils.encodeQueryParameter(new RequestEncodingHelper().deflateAndBase64Encode(authnRequest));
		String ssoLocation = getSsoLocation(samlOption.metadataXml);
		return ssoLocation + determineUrlSeparator(ssoLocation) + "SAMLRequest=" + encodedRequest;
	}

	private String getSsoLocation(String metadataXml) throws ResolverException, XMLParserException,
			UnmarshallingException {
		synchronized (ssoLocationCache) {
			String location = ssoLocationCache.get(metadataXml);
			if (location == null) {
				location = getSsoService(SamlUtils.parseEntityDescriptor(metadataXml)).getLocation();
				ssoLocationCache.put(metadataXml, location);
			}
			return location;
		}
	}

	private static String determineUrlSeparator(String location) {
		if (location.contains("?")) {
			return "&";
		} else {
			return "?";
		}
	}

	/** Creates an authentication request. */
	private AuthnRequest createAuthenticationRequest(URI baseUri, String serviceProviderId) {
		XMLObjectBuilderFactory builderFactory = XMLObjectProviderRegistrySupport.getBuilderFactory();
		AuthnRequest authnRequest = (AuthnRequest) Objects.requireNonNull(
				builderFactory.getBuilder(AuthnRequest.DEFAULT_ELEMENT_NAME)).buildObject(
						AuthnRequest.DEFAULT_ELEMENT_NAME);
		authnRequest.setIssueInstant(getNow());
		authnRequest.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
		authnRequest.setID(getIdentifier());
		authnRequest.setAssertionConsumerServiceURL(UriBuilder.fromUri(baseUri)
				.path("api/auth/saml/authenticate")
				.build().toString());
		authnRequest.setIssuer(createIssuer(builderFactory, serviceProviderId));
		return authnRequest;
	}

	/** Creates an issuer instance from the service provider ID. */
	private static Issuer createIssuer(XMLObjectBuilderFactory builderFactory, String serviceProviderId) {
		Issuer issuer = (Issuer) Objects.requireNonNull(builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME))
				.buildObject(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(serviceProviderId);
		return issuer;
	}

	/** Facility to allow overriding the current time for tests. */
	@VisibleForTesting
	Instant getNow() {
		return DateTimeUtils.now();
	}

	/** Creates an identifier to pin the request. */
	String getIdentifier() {
		return secureRandomIdGenerator.generateIdentifier();
	}

	/** Finds the HTTP-Redirect based URL to use for requests. */
	private static SingleSignOnService getSsoService(EntityDescriptor entityDescriptor) throws ResolverException {
		// We require SAML to use HTTP-Redirect.
		for (SingleSignOnService ssoService : entityDescriptor.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol")
				.getSingleSignOnServices()) {
			if (ssoService.getBinding().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
				return ssoService;
			}
		}
		throw new ResolverException("Did not find any redirect binding!");
	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ Validate response ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	/** Finds the IdP's credential used to validate signatures. */
	private Credential getCredential(String metadataXml) throws BadRequestException {
		Credential credential = credentialCache.get(metadataXml);
		if (credential == null) {
			credential = SamlUtils.extractCredential(metadataXml);
			credentialCache.put(metadataXml, credential);
		}
		return credential;
	}

	/** Finds the IdP's entity ID in the SAML server configuration. */
	private synchronized String getEntityId(String metadataXml) throws BadRequestException {
		String entityId = entityIdCache.get(metadataXml);
		if (entityId == null) {
			entityId = SamlUtils.extractEntityId(metadataXml);
			entityIdCache.put(metadataXml, entityId);
		}
		return entityId;
	}

	/**
	 * Decodes a SAML 2.0 payload, checks it and on the happy path creates a {@link SamlUser}.
	 * 
	 * @param samlResponse
	 *            The encoded SAML 2 stuff.
	 * @return The authenticated SAML user.
	 */
	public synchronized SamlUser getUserFromResponse(String samlResponse, Collection<SamlAuthenticationOption> samlOptions) {
		Response response = parseResponse(samlResponse);
		SamlAuthenticationOption samlServer = findSamlServerForResponse(response, samlOptions);
		Assertion assertion = getFirstAssertion(response, samlServer);
		checkConditions(assertion, samlServer);
		checkSignature(Optional.ofNullable(assertion.getSignature()).orElseGet(response::getSignature), samlServer);
		return new SamlUser(extractSubjectNameId(assertion, samlServer), extractAttributes(assertion, samlServer),
				samlServer);
	}

	/** Parses any string into a SAML response object or screams. */
	private Response parseResponse(String samlResponse) throws BadRequestException {
		try {
			String xml = convertResponseToXmlString(samlResponse);
			XMLObject xmlObject = XMLObjectSupport.unmarshallFromReader(
					Objects.requireNonNull(XMLObjectProviderRegistrySupport.getParserPool()),
					new StringReader(xml));
			if (xmlObject instanceof Response) {
				return (Response) xmlObject;
			}
			throw new BadRequestException("Expected SAML Response, but received " + xmlObject.getClass());
		} catch (XMLParserException | UnmarshallingException | DecodingException e) {
			throw new BadRequestException(appendCauseMessages("Invalid payload: no valid SAML 2.0 XML", e), e);
		}
	}

	/** Converts the SAML response from Base64 encoded to a UTF-8 encoded XML String. */
	@VisibleForTesting
	String convertResponseToXmlString(String samlResponse)
			throws DecodingException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SAML 2.0 response was " + samlResponse);
		}
		String xml = new String(Base64Support.decode(samlResponse), StandardCharsets.UTF_8);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SAML 2.0 response as XML was " + xml);
		}
		return xml;
	}

	/**
	 * Finds a SAML server configuration matching the response.
	 * 
	 * @param response The SAML response.
	 * @param samlOptions The available SAML server configurations from which to choose.
	 * @throws BadRequestException If no matching SAML server option could be found.
	 */
	private SamlAuthenticationOption findSamlServerForResponse(Response response,
			Collection<SamlAuthenticationOption> samlOptions) throws BadRequestException {
		if (response.getIssuer() == null) {
			throw new BadRequestException("Missing issuer in SAML response!");
		}
		String issuer = response.getIssuer().getValue();
		for (SamlAuthenticationOption samlOption : samlOptions) {
			if (issuer != null && issuer.equals(getEntityId(samlOption.metadataXml))) {
				return samlOption;
			}
		}
		throw new BadRequestException("No matching SAML server option found for issuer " + issuer);
	}

	/**
	 * Returns the first assertion of the response, decrypting the first encrypted assertion if there is any.
	 */
	public static Assertion getFirstAssertion(Response response, SamlAuthenticationOption option)
			throws BadRequestException {
		List<EncryptedAssertion> encryptedAssertions = response.getEncryptedAssertions();
		if (!encryptedAssertions.isEmpty()) {
			try {
				return SamlUtils.getDecrypter(option).decrypt(encryptedAssertions.get(0));
			} catch (DecryptionException e) {
				throw new BadRequestException(appendCauseMessages("Could not decrypt encrypted assertion", e), e);
			}
		}

		List<Assertion> assertions = response.getAssertions();
		if (assertions.isEmpty()) {
			throw new BadRequestException(extractNoAssertionMessage(response));
		}
		return assertions.get(0);
	}

	/** Extracts an error message from a response that did not return any assertion. */
	public static String extractNoAssertionMessage(Response response) {
		List<String> messages = new ArrayList<>();
		messages.add("No assertions returned by the IdP.");

		Optional<Status> status = Optional.ofNullable(response.getStatus());
		status.map(Status::getStatusMessage).map(XSString::getValue)
				.ifPresent(message -> messages.add("Status Message: " + message));
		status.map(Status::getStatusCode).flatMap(SamlConfigurationCache::extractHierarchicalStatusCode)
				.ifPresent(code -> messages.add("Status Code: " + code));

		return String.join("\n", messages);
	}

	/**
	 * Attempts to extract the hierarchical status code. This looks like:
	 * 
	 * <pre>
	 * Requester > AuthnFailed
	 * </pre>
	 * 
	 * If the given status code does not contain any info on sub-codes, the method only returns a single code.
	 */
	private static Optional<String> extractHierarchicalStatusCode(StatusCode statusCode) {
		String value = StringUtils.stripPrefix(statusCode.getValue(), STATUS_CODE_PREFIX);
		return Optional.ofNullable(statusCode.getStatusCode())
				.flatMap(SamlConfigurationCache::extractHierarchicalStatusCode)
				.map(child -> value + " > " + child)
				.or(() -> Optional.of(value));
	}

	/** Checks whether the assertion conditions are fulfilled. */
	private void checkConditions(Assertion assertion, SamlAuthenticationOption samlServer) throws BadRequestException {
		Conditions conditions = assertion.getConditions();
		if (conditions == null) {
			return;
		}

		Instant now = getNow();
		if (conditions.getNotBefore() != null && now.isBefore(conditions.getNotBefore())) {
			throw new BadRequestException(
					"Returned assertion is too new! May not be used before " + conditions.getNotBefore()
							+ " but now is " + now);
		}
		if (conditions.getNotOnOrAfter() != null && now.isAfter(conditions.getNotOnOrAfter())) {
			throw new BadRequestException(
					"Returned assertion is too old! May not be used after " + conditions.getNotOnOrAfter()
							+ " but now is " + now);
		}
		for (Condition condition : conditions.getConditions()) {
			if (condition instanceof AudienceRestriction audienceRestriction) {
				List<String> audiences = audienceRestriction.getAudiences().stream()
						.map(XSURI::getURI)
						.toList();
				if (audiences.stream().noneMatch(uri -> samlServer.serviceProviderId.equals(uri))) {
					throw new BadRequestException(
							"The assertion was created for a different audience! The Service Provider/Client ID configured in Melnevo "
									+ "does not match any of the following audiences: " + StringUtils.concat(audiences, ", ")
					);
				}
			}
		}
	}

	/**
	 * Checks the signature of the assertion, if included, or the signature of the whole message otherwise.
	 */
	private void checkSignature(Signature signature, SamlAuthenticationOption samlServer)
			throws BadRequestException {
		if (signature == null) {
			throw new BadRequestException(
					"Response from IdP has no global signature and no signature in assertion!");
		}
		try {
			new SAMLSignatureProfileValidator().validate(signature);
			SignatureValidator.validate(signature, getCredential(samlServer.metadataXml));
		} catch (SignatureException e) {
			throw new BadRequestException(appendCauseMessages("Assertion signature could not be validated!", e), e);
		}
	}

	/** Ensures the subject is present and has a name and then returns it. */
	@VisibleForTesting
	static String extractSubjectNameId(Assertion assertion, SamlAuthenticationOption option)
			throws BadRequestException {
		Subject subject = assertion.getSubject();
		if (subject == null) {
			throw new BadRequestException("IdP returned assertion without subject!");
		}

		EncryptedID encryptedNameId = subject.getEncryptedID();
		if (encryptedNameId != null) {
			try {
				return extractValueOfNameId((NameID) SamlUtils.getDecrypter(option).decrypt(encryptedNameId));
			} catch (DecryptionException e) {
				throw new BadRequestException(appendCauseMessages("Failed to decrypt encrypted name ID.", e), e);
			}
		}

		return extractValueOfNameId(subject.getNameID());
	}

	/**
	 * Extracts the SAML attributes from the given assertion and decrypts them if they are encrypted.
	 *
	 * @return a {@link Map} from {@link Attribute} names to list of values
	 */
	@VisibleForTesting
	static Map<String, List<String>> extractAttributes(Assertion assertion, SamlAuthenticationOption option)
			throws BadRequestException {
		Map<String, List<String>> attributes = new HashMap<>();
		for (AttributeStatement statement : assertion.getAttributeStatements()) {
			for (EncryptedAttribute encryptedAttribute : statement.getEncryptedAttributes()) {
				try {
					extractAttributes(attributes, (Attribute) SamlUtils.getDecrypter(option).decrypt(encryptedAttribute));
				} catch (DecryptionException e) {
					throw new BadRequestException(appendCauseMessages("Failed to decrypt encrypted attribute.", e), e);
				}
			}
			for (Attribute attribute : statement.getAttributes()) {
				extractAttributes(attributes, attribute);
			}
		}
		return attributes;
	}

	/** Extracts all values of the given attributes and adds it to the given attribute map. */
	private static void extractAttributes(Map<String, List<String>> attributes, Attribute attribute) {
		String name = attribute.getName();
		attributes.computeIfAbsent(name, x -> new ArrayList<>()).addAll(
				getAllNonNullStringValues(attribute.getAttributeValues()));
	}

	/** Ensures the name ID is present and not empty and then returns its value. */
	private static String extractValueOfNameId(NameID nameId)
			throws BadRequestException {
		if (nameId == null) {
			throw new BadRequestException("IdP returned assertion subject without name ID!");
		}
		String value = nameId.getValue();
		if (StringUtils.isEmpty(value)) {
			throw new BadRequestException("IdP returned assertion subject with empty name ID!");
		}
		return value;
	}

	/**
	 * Expects the given list to only contain objects that contain String values as raw XML (DOM). Returns all values as
	 * string. Method is not robust against wrong input, but fails clearly.
	 */
	private static List<String> getAllNonNullStringValues(List<XMLObject> values) {
		return values.stream().filter(Objects::nonNull).map(XMLObject::getDOM).map(Objects::requireNonNull)
				.map(Node::getFirstChild).filter(Objects::nonNull).map(Node::getNodeValue)
				.filter(Predicate.not(StringUtils::isEmpty))
				.toList();
	}

	/** Appends the causes of an exception to a message and returns the result. */
	@VisibleForTesting
	static String appendCauseMessages(String message, Exception e) {
		return Stream.concat(Stream.of(message), Stream.iterate(e, t -> t.getCause() != null, Throwable::getCause)
				.map(Throwable::getMessage)).distinct().collect(Collectors.joining("\n"));
	}

	/** Clear caches for testing. */
	synchronized void clearCaches() {
		ssoLocationCache.clear();
	}

	private static class RequestEncodingHelper extends HTTPRedirectDeflateEncoder {

		@Override
		public @NonNull String deflateAndBase64Encode(@NonNull SAMLObject message) throws MessageEncodingException {
			return super.deflateAndBase64Encode(message);
		}

	}
}
