package com.melnevo.core.authenticate.saml;

import com.melnevo.core.authenticate.OAuthStateUtils;
import com.melnevo.core.authenticate.index.OAuthStateIndex;

import jakarta.ws.rs.BadRequestException;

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
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.shibboleth.shared.codec.Base64Support;
import net.shibboleth.shared.codec.DecodingException;
import net.shibboleth.shared.resolver.ResolverException;
import net.shibboleth.shared.security.impl.RandomIdentifierGenerationStrategy;
import net.shibboleth.shared.xml.XMLParserException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilder;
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
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.signature.SignableXMLObject;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.w3c.dom.Node;

/**
 * Cache for SAML configurations.
 */
public class SamlConfigurationCache {

	private static final String STATUS_CODE_PREFIX = "urn:oasis:names:tc:SAML:2.0:status:";

	/**
	 * Upper bound on the number of assertions Melnevo accepts in a single SAML response.
	 */
	private static final int MAX_ASSERTIONS_PER_RESPONSE = 10;

	/** Maximum length of a value taken from the response before it is written to the log. */
	private static final int MAX_LOGGED_VALUE_LENGTH = 200;

	private static final Pattern CONTROL_CHARACTER_PATTERN = Pattern.compile("\\p{Cntrl}");

	private static final Logger LOGGER = LogManager.getLogger();

	/** Separates the sub-parameters of the Relay-State. */
	public static final String RELAY_STATE_SEPARATOR = "###";
	public static final String RELAY_STATE_URL_SUB_PARAMETER = "url";
	public static final String RELAY_STATE_CSRF_SUB_PARAMETER = "csrf";

	private static SamlConfigurationCache instance;
	private final RandomIdentifierGenerationStrategy secureRandomIdGenerator = new RandomIdentifierGenerationStrategy();
	private final Map<String, String> ssoLocationCache = new HashMap<>();
	private final Map<String, List<Credential>> credentialCache = new HashMap<>();
	private final Map<String, String> entityIdCache = new HashMap<>();

	private SamlConfigurationCache() throws InitializationException {
		SamlUtils.ensureInitialized();
	}

	/**
	 * Returns the singleton instance, creating (and so initializing the SAML library) it lazily on the first call.
	 */
	public static synchronized SamlConfigurationCache getInstance() {
		if (instance == null) {
			try {
				instance = new SamlConfigurationCache();
			} catch (InitializationException e) {
				LOGGER.fatal("Could not initialize SAML library: {}", e.getMessage(), e);
				CCSMAssert.fail("Failed to initialize SAML library! See log for details!");
			}
		}
		return instance;
	}

	/**
	 * Builds the IdP login URL Melnevo sends the user to when the SSO flow is initiated from Melnevo
	 * (SP-initiated).
	 * <p>
	 * The URL carries an {@link org.opensaml.saml.saml2.core.AuthnRequest} for the IdP. The request ID as well as a
	 * random {@code csrf} token are stored for the {@code sessionToken} (see {@link OAuthStateIndex#storeState}). The
	 * Relay-State carries the {@code redirectionTarget} and the {@code csrf} token.
	 * <p>
	 * Returns an empty optional if the URL could not be built.
	 *
	 * @param redirectionTarget Melnevo redirects the user to this URL after successfully authenticating them (may be
	 *                          {@code null}).
	 */
	public Optional<String> getRequestUrl(SamlAuthenticationOption samlOption, URI baseUri,
			@Nullable String redirectionTarget, String sessionToken, OAuthStateIndex oAuthStateIndex) {

		try {
			String requestId = getIdentifier();
			String requestUrl = buildRequestUrl(baseUri, samlOption, requestId);
			// Both the request ID and the CSRF token map to the same session token. This lets a
			// response be tied back to the session through either value.
			oAuthStateIndex.storeState(requestId, sessionToken);
			String csrfToken = OAuthStateUtils.generateCSRFToken();

			oAuthStateIndex.storeState(csrfToken, sessionToken);

			// A null redirectionTarget is concatenated as the literal text "null". Example:
			// "url=null###csrf=abc" before query encoding.
			String relayStateTmp = RELAY_STATE_URL_SUB_PARAMETER + "=" + redirectionTarget + RELAY_STATE_SEPARATOR +
					RELAY_STATE_CSRF_SUB_PARAMETER + "=" + csrfToken;
			String relayState = UrlUtils.encodeQueryParameter(relayStateTmp);

			OAuthStateUtils.storeCsrfToken(csrfToken, sessionToken, oAuthStateIndex);
			// The RelayState is appended with "&" because buildRequestUrl always leaves a query
			// already holding SAMLRequest.
			return Optional.of(requestUrl + "&RelayState=" + relayState);
		} catch (MessageEncodingException | IOException | ResolverException | BadRequestException |
				 XMLParserException | UnmarshallingException | StorageException e) {
			LOGGER.error("Building SAML request URL failed: {}", e.getMessage(), e);
			return Optional.empty();
		}
	}

	/**
	 * Assemble the destination URL of the IdP for the given SAML request.
	 */
	private String buildRequestUrl(URI baseUri, SamlAuthenticationOption samlOption, String requestId)
			throws IOException, ResolverException, MessageEncodingException, BadRequestException, XMLParserException,
			UnmarshallingException {
		var authnRequest = createAuthenticationRequest(baseUri, samlOption, requestId);

		String encodedRequest = UrlUtils.encodeQueryParameter(new RequestEncodingHelper().deflateAndBase64Encode(authnRequest));
		String ssoLocation = getSsoLocation(samlOption.metadataXml);
		return ssoLocation + determineUrlSeparator(ssoLocation) + "SAMLRequest=" + encodedRequest;
	}

	/**
	 * Retrieve the location of the IdP's SAML SSO service (cached).
	 */
	private String getSsoLocation(String metadataXml) throws ResolverException, XMLParserException,
			UnmarshallingException {
		// The cache is keyed by the full metadata XML, so two options that share identical
		// metadata share one entry. A parse failure throws before put, so nothing is cached for
		// it.
		synchronized (ssoLocationCache) {
			String location = ssoLocationCache.get(metadataXml);
			if (location == null) {
				EntityDescriptor idpDescriptor = SamlUtils.parseEntityDescriptor(metadataXml);
				location = getSsoService(idpDescriptor).getLocation();
				ssoLocationCache.put(metadataXml, location);
			}
			return location;
		}
	}

	/**
	 * In the end, the {@code location} is the target URL of the IdP after redirection.
	 * <p>
	 * The {@code SAMLRequest} of which the URL is later built from will go into the query of the redirect destination.
	 * However, whether it is "&SAMLRequest=" or "?SAMLRequest=" depends on if the redirection destination already has
	 * one or more other query parameters.
	 */
	private static String determineUrlSeparator(String location) {
		if (location.contains("?")) {
			return "&";
		}
		return "?";
	}

	/**
	 * Builds the request for the IdP.
	 */
	private AuthnRequest createAuthenticationRequest(URI baseUri, SamlAuthenticationOption samlOption,
			String requestId) {
		var builderFactory = XMLObjectProviderRegistrySupport.getBuilderFactory();
		var authnRequest = (AuthnRequest) Objects.requireNonNull(builderFactory.getBuilder(AuthnRequest.DEFAULT_ELEMENT_NAME)).buildObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
		authnRequest.setIssueInstant(getNow());
		// The request asks the IdP to answer with the HTTP-POST binding, whereas the request
		// itself travels by HTTP-Redirect (see getSsoService).
		authnRequest.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
		authnRequest.setID(requestId);
		authnRequest.setAssertionConsumerServiceURL(samlOption.getAcsUrl(baseUri));
		authnRequest.setIssuer(createIssuer(builderFactory, samlOption.serviceProviderId));
		return authnRequest;
	}

	/**
	 * Builds the issuer of the AuthnRequest.
	 */
	private static Issuer createIssuer(XMLObjectBuilderFactory builderFactory, String serviceProviderId) {
		var issuer = (Issuer) Objects.requireNonNull(builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME)).buildObject(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(serviceProviderId);
		return issuer;
	}

	@VisibleForTesting
	Instant getNow() {
		return DateTimeUtils.now();
	}

	String getIdentifier() {
		return secureRandomIdGenerator.generateIdentifier();
	}

	private static SingleSignOnService getSsoService(EntityDescriptor entityDescriptor) throws ResolverException {
		// Only the SAML 2.0 protocol descriptor is considered. Metadata that lists only other
		// protocols is reported as missing a descriptor.
		IDPSSODescriptor idpDescriptor = entityDescriptor.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol");
		if (idpDescriptor == null) {
			throw new ResolverException("No IDP SSO descriptor found in metadata. The metadata XML may be incomplete.");
		}

		// The first HTTP-Redirect service in metadata order wins. POST-only IdPs fail with
		// ResolverException. A service without a binding would throw a NullPointerException at
		// equals.
		for (SingleSignOnService ssoService : idpDescriptor.getSingleSignOnServices()) {
			if (ssoService.getBinding().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
				return ssoService;
			}
		}
		throw new ResolverException("Did not find any redirect binding!");
	}

	private List<Credential> getCredentials(String metadataXml) throws BadRequestException {
		// Metadata that fails to parse throws BadRequestException out of computeIfAbsent, so
		// nothing is stored and the next call parses again.
		return credentialCache.computeIfAbsent(metadataXml, SamlUtils::extractAllCredentials);
	}

	private synchronized String getEntityId(String metadataXml) throws BadRequestException {
		String entityId = entityIdCache.get(metadataXml);
		if (entityId == null) {
			entityId = SamlUtils.extractEntityId(metadataXml);
			entityIdCache.put(metadataXml, entityId);
		}
		return entityId;
	}

	/**
	 * Checks whether the given response can be assigned to one of the provided {@link SamlAuthenticationOption}s, and
	 * authenticates the user from the corresponding assertion. The assigned option is attached to the resulting user.
	 */
	public synchronized SamlAuthenticationResult getUserFromResponse(String samlResponse,
			Collection<SamlAuthenticationOption> samlOptions) {
		Response response = parseResponse(samlResponse);
		SamlAuthenticationOption samlServer = findSamlServerForResponse(response, samlOptions);
		// Under strict validation this rejects responses with no assertion, more than
		// MAX_ASSERTIONS_PER_RESPONSE assertions, or zero or several authenticating assertions.
		AssertionSelection selection = selectAuthenticationAssertion(response, samlServer);
		Assertion assertion = selection.selected();

		// The signature may be on the assertion or the response. Check for both for better compatibility
		checkSignature(Optional.ofNullable(assertion.getSignature()).orElseGet(response::getSignature), samlServer);
		// The signature is checked before anything from the assertion is logged or used. The order
		// of the following checks is the order in which rejection messages can surface.
		warnAboutIgnoredAssertions(selection.ignored(), samlServer);
		checkAssertionIssuer(assertion, samlServer);
		checkSingleBearerSubjectConfirmation(assertion);
		checkConditions(assertion, samlServer);

		SamlUser user = new SamlUser(extractSubjectNameId(assertion, samlServer),
				extractAttributes(assertion, samlServer), samlServer);
		// The response details are taken from the same bearer confirmation that
		// checkSingleBearerSubjectConfirmation limited to one. The caller receives them for its
		// own checks; InResponseTo, Recipient and Destination are not compared here.
		return new SamlAuthenticationResult(user, extractResponseDetails(response, assertion));
	}

	private static SamlResponseDetails extractResponseDetails(Response response, Assertion assertion) {
		String destination = response.getDestination();

		SubjectConfirmationData confirmationData = findBearerSubjectConfirmationData(assertion);
		if (confirmationData == null) {
			return new SamlResponseDetails(null, null, null, destination);
		}
		return new SamlResponseDetails(confirmationData.getInResponseTo(), confirmationData.getRecipient(),
				confirmationData.getNotOnOrAfter(), destination);
	}

	/**
	 * Returns the {@link SubjectConfirmationData} of the assertion's bearer {@link SubjectConfirmation}, or
	 * {@code null} if the assertion carries no such confirmation.
	 */
	private static @Nullable SubjectConfirmationData findBearerSubjectConfirmationData(Assertion assertion) {
		SubjectConfirmation confirmation = findBearerSubjectConfirmation(assertion);
		if (confirmation == null) {
			return null;
		}
		return confirmation.getSubjectConfirmationData();
	}

	/**
	 * Returns the first bearer {@link SubjectConfirmation} of the given assertion, or {@code null} if it carries none.
	 * <p>
	 * {@link #checkSingleBearerSubjectConfirmation} rejects an assertion carrying more than one under strict
	 * validation.
	 */
	private static @Nullable SubjectConfirmation findBearerSubjectConfirmation(Assertion assertion) {
		Subject subject = assertion.getSubject();
		if (subject == null) {
			return null;
		}
		for (SubjectConfirmation confirmation : subject.getSubjectConfirmations()) {
			if ("urn:oasis:names:tc:SAML:2.0:cm:bearer".equals(confirmation.getMethod())) {
				return confirmation;
			}
		}
		return null;
	}

	private Response parseResponse(String samlResponse) throws BadRequestException {
		try {
			String xml = convertResponseToXmlString(samlResponse);

			XMLObject xmlObject = XMLObjectSupport.unmarshallFromReader(
					Objects.requireNonNull(XMLObjectProviderRegistrySupport.getParserPool()), new StringReader(xml));
			if (!(xmlObject instanceof Response)) {
				throw new BadRequestException("Expected SAML Response, but received " + xmlObject.getClass());
			}
			return (Response) xmlObject;
		} catch (XMLParserException | UnmarshallingException | DecodingException e) {
			throw new BadRequestException(
					appendCauseMessages("Invalid payload: no valid SAML 2.0 XML", e), e);
		}
	}

	/**
	 * Converts the actual SAML Response from Base64.
	 */
	@VisibleForTesting
	/* package */ String convertResponseToXmlString(String samlResponse) throws DecodingException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SAML 2.0 response was " + samlResponse);
		}

		String xml = new String(Base64Support.decode(samlResponse), StandardCharsets.UTF_8);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SAML 2.0 response as XML was " + xml);
		}
		return xml;
	}

	private SamlAuthenticationOption findSamlServerForResponse(Response response,
			Collection<SamlAuthenticationOption> samlOptions) throws BadRequestException {
		if (response.getIssuer() == null) {
			throw new BadRequestException("Missing issuer in SAML response!");
		}

		String issuer = response.getIssuer().getValue();
		for (SamlAuthenticationOption samlOption : samlOptions) {
			// A null issuer value matches no option. Options are tried in collection order, so the
			// first one with an equal entity ID wins if several share one.
			if (issuer != null && issuer.equals(getEntityId(samlOption.metadataXml))) {
				return samlOption;
			}
		}
		throw new BadRequestException("No matching SAML server option found for issuer " + issuer);
	}

	private static Assertion getFirstAssertion(Response response, SamlAuthenticationOption option)
			throws BadRequestException {
		List<EncryptedAssertion> encryptedAssertions = response.getEncryptedAssertions();
		if (!encryptedAssertions.isEmpty()) {
			try {
				// Read the first assertion only
				return SamlUtils.getDecrypter(option).decrypt(encryptedAssertions.getFirst());
			} catch (DecryptionException e) {
				throw new BadRequestException(
						appendCauseMessages("Could not decrypt encrypted assertion", e), e);
			}
		} else {
			List<Assertion> assertions = response.getAssertions();

			if (assertions.isEmpty()) {
				throw new BadRequestException(extractNoAssertionMessage(response));
			}

			// Read the first assertion only
			return assertions.getFirst();
		}
	}

	/**
	 * Returns all assertions of the response, decrypting the encrypted ones.
	 */
	public static List<Assertion> getAllAssertions(Response response, SamlAuthenticationOption option)
			throws BadRequestException {
		List<Assertion> assertions = new ArrayList<>(response.getAssertions());
		List<EncryptedAssertion> encryptedAssertions = response.getEncryptedAssertions();
		// The count is checked before any decryption, so oversized responses are rejected without
		// decrypting anything. Example: 4 plain plus 7 encrypted gives 11, which exceeds 10.
		checkAssertionCount(assertions.size() + encryptedAssertions.size());
		if (encryptedAssertions.isEmpty()) {
			return assertions;
		}

		try {
			Decrypter decrypter = SamlUtils.getDecrypter(option);
			for (EncryptedAssertion encryptedAssertion : encryptedAssertions) {
				assertions.add(decrypter.decrypt(encryptedAssertion));
			}
			return assertions;
		} catch (DecryptionException e) {
			throw new BadRequestException(
					appendCauseMessages("Could not decrypt encrypted assertion", e), e);
		}
	}

	private static void checkAssertionCount(int assertionCount) throws BadRequestException {
		if (assertionCount > MAX_ASSERTIONS_PER_RESPONSE) {
			throw new BadRequestException("The response carries " + assertionCount
					+ " assertions, but Melnevo supports at most " + MAX_ASSERTIONS_PER_RESPONSE + ".");
		}
	}

	/**
	 * Builds an error message for a response without assertions, including the IdP's status message and
	 * (hierarchical) status code if present.
	 */
	public static String extractNoAssertionMessage(Response response) {
		List<String> messages = new ArrayList<>();
		messages.add("No assertions returned by the IdP.");
		final Optional<Status> status = Optional.ofNullable(response.getStatus());
		status.map(Status::getStatusMessage).map(XSString::getValue)
				.ifPresent(message -> messages.add("Status Message: " + message));
		status.map(Status::getStatusCode).flatMap(SamlConfigurationCache::extractHierarchicalStatusCode)
				.ifPresent(code -> messages.add("Status Code: " + code));
		return String.join("\n", messages);
	}

	private static Optional<String> extractHierarchicalStatusCode(StatusCode statusCode) {
		String value = StringUtils.stripPrefix(statusCode.getValue(), STATUS_CODE_PREFIX);
		// Nested codes are joined outermost first with " > ". Example: Responder with nested
		// AuthnFailed gives "Responder > AuthnFailed" after the prefix is stripped.
		return Optional.ofNullable(statusCode.getStatusCode()).flatMap(SamlConfigurationCache::extractHierarchicalStatusCode).map(s -> value + " > " + s).or(() -> Optional.of(value));
	}

	/**
	 * Selects the assertion Melnevo authenticates from.
	 * <p>
	 * Melnevo retrieves the name ID and the attributes from one assertion of the response. That assertion must be
	 * the only one that carries both an AuthnStatement and a bearer SubjectConfirmation; a response with none or
	 * several such assertions is rejected. The remaining assertions are ignored. With validation disabled, Melnevo
	 * reads the first assertion.
	 */
	@VisibleForTesting
	static AssertionSelection selectAuthenticationAssertion(Response response, SamlAuthenticationOption option)
			throws BadRequestException {
		if (isStrictValidationDisabled()) {
			// Without strict validation, nothing is counted or selected. The ignored list is
			// empty, so no warning is logged.
			return new AssertionSelection(getFirstAssertion(response, option), List.of());
		}

		List<Assertion> assertions = getAllAssertions(response, option);
		if (assertions.isEmpty()) {
			throw new BadRequestException(extractNoAssertionMessage(response));
		}

		List<Assertion> candidates = assertions.stream()
				.filter(assertion -> !assertion.getAuthnStatements().isEmpty())
				.filter(assertion -> findBearerSubjectConfirmation(assertion) != null)
				.toList();
		if (candidates.isEmpty()) {
			throw new BadRequestException((
					"No assertion in the response carries both an AuthnStatement and a bearer SubjectConfirmation," +
							" so none of them establishes an authentication."));
		}
		if (candidates.size() > 1) {
			throw new BadRequestException("The response contains " + candidates.size()
					+ " assertions that establish an authentication. Melnevo cannot tell which one to trust.");
		}

		Assertion selected = candidates.getFirst();
		// Reference identity is used rather than equals, so only the selected object itself is
		// excluded.
		List<Assertion> ignored = assertions.stream().filter(assertion -> assertion != selected).toList();
		return new AssertionSelection(selected, ignored);
	}

	/**
	 * Logs that Melnevo takes the user info from a single assertion only, so an IdP relying on a further assertion is
	 * visible. The per-assertion details are only logged on debug level.
	 */
	private static void warnAboutIgnoredAssertions(List<Assertion> ignored, SamlAuthenticationOption option) {
		if (ignored.isEmpty()) {
			return;
		}
		LOGGER.warn(
				"Melnevo reads the name ID and attributes from one assertion only. Assertions of the SAML response from '{}' that are ignored: {}. Enable debug logging for their IDs and attribute names.",
				option.displayName, ignored.size());
		if (!LOGGER.isDebugEnabled()) {
			return;
		}
		for (Assertion assertion : ignored) {
			logIgnoredAssertionDetails(assertion, option);
		}
	}

	private static void logIgnoredAssertionDetails(Assertion assertion, SamlAuthenticationOption option) {
		List<String> missingParts = new ArrayList<>();
		if (assertion.getAuthnStatements().isEmpty()) {
			missingParts.add("AuthnStatement");
		}
		if (findBearerSubjectConfirmation(assertion) == null) {
			missingParts.add("bearer SubjectConfirmation");
		}

		List<AttributeStatement> statements = assertion.getAttributeStatements();
		List<String> attributeNames = statements.stream()
				.flatMap(statement -> statement.getAttributes().stream())
				.map(Attribute::getName)
				.map(SamlConfigurationCache::sanitizeForLog)
				.toList();
		long encryptedAttributeCount = statements.stream()
				.mapToLong(statement -> statement.getEncryptedAttributes().size())
				.sum();

		LOGGER.debug(
				"Ignoring assertion {} of the SAML response from '{}', as it is missing: {}. Its attributes {} plus {} encrypted ones are not applied.",
				sanitizeForLog(assertion.getID()), option.displayName, missingParts, attributeNames,
				encryptedAttributeCount);
	}

	private static boolean isStrictValidationDisabled() {
		return EFeatureToggle.DISABLE_SAML_RESPONSE_VALIDATION.isEnabled();
	}

	private static String sanitizeForLog(@Nullable String value) {
		if (value == null) {
			return "null";
		}

		// Control characters such as line breaks become "?" so response values cannot forge extra
		// log lines. The result is then cut to at most 200 characters.
		return StringUtils.truncateWithThreeDots(CONTROL_CHARACTER_PATTERN.matcher(value).replaceAll("?"),
				SamlConfigurationCache.MAX_LOGGED_VALUE_LENGTH);
	}

	/**
	 * Checks that the assertion carries at most one bearer {@link SubjectConfirmation}, as Melnevo uses only a
	 * single one (see {@link #findBearerSubjectConfirmation}).
	 */
	@VisibleForTesting
	static void checkSingleBearerSubjectConfirmation(Assertion assertion) throws BadRequestException {
		if (isStrictValidationDisabled()) {
			return;
		}

		Subject subject = assertion.getSubject();
		if (subject == null) {
			return;
		}

		long bearerConfirmationCount = subject.getSubjectConfirmations().stream()
				.filter(confirmation -> "urn:oasis:names:tc:SAML:2.0:cm:bearer".equals(confirmation.getMethod()))
				.count();
		// A subject without confirmations, or with exactly one bearer confirmation, passes.
		// Non-bearer confirmations are not counted.
		if (bearerConfirmationCount > 1) {
			throw new BadRequestException("The assertion carries " + bearerConfirmationCount
					+ " bearer SubjectConfirmations. Melnevo supports only one.");
		}
	}

	/**
	 * Checks that the assertion names the configured identity provider as its issuer.
	 */
	@VisibleForTesting /* package */ void checkAssertionIssuer(Assertion assertion, SamlAuthenticationOption samlServer)
			throws BadRequestException {
		if (isStrictValidationDisabled()) {
			return;
		}

		Issuer issuer = assertion.getIssuer();
		String expectedEntityId = getEntityId(samlServer.metadataXml);
		// A missing issuer, or one with a null value, fails here because equals is called on the
		// expected entity ID.
		if (issuer != null && expectedEntityId.equals(issuer.getValue())) {
			return;
		}

		throw new BadRequestException("The assertion names the issuer '" + (issuer == null ? null : issuer.getValue())
				+ "', but the configured identity provider is '" + expectedEntityId + "'.");
	}

	/**
	 * Checks the {@link Conditions} of the {@link Assertion} against the current time and the configured audience.
	 */
	@VisibleForTesting
	/* package */ void checkConditions(Assertion assertion, SamlAuthenticationOption samlServer)
			throws BadRequestException {
		Conditions conditions = assertion.getConditions();
		if (conditions == null) {
			if (isStrictValidationDisabled()) {
				return;
			}
			throw new BadRequestException(
					"Returned assertion has no conditions! A bearer assertion must carry an AudienceRestriction" +
							" naming the Service Provider/Client ID configured in Melnevo."
			);
		}

		Instant now = getNow();
		// NotBefore is inclusive: an assertion is valid at exactly NotBefore but invalid at
		// exactly NotOnOrAfter.
		if (conditions.getNotBefore() != null && now.isBefore(conditions.getNotBefore())) {
			throw new BadRequestException(
					"Returned assertion is too new! May not be used before "
							+ conditions.getNotBefore() + " but now is " + now);
		}
		if (conditions.getNotOnOrAfter() != null && !now.isBefore(conditions.getNotOnOrAfter())) {
			throw new BadRequestException("Returned assertion is too old! May not be used on or after "
					+ conditions.getNotOnOrAfter() + " but now is " + now);
		}

		checkAudienceRestrictions(conditions, samlServer);
	}

	private static void checkAudienceRestrictions(Conditions conditions, SamlAuthenticationOption samlServer)
			throws BadRequestException {
		List<AudienceRestriction> audienceRestrictions = conditions.getAudienceRestrictions();
		if (audienceRestrictions.isEmpty()) {
			if (isStrictValidationDisabled()) {
				return;
			}
			throw new BadRequestException(
					"Returned assertion has no AudienceRestriction! It must name the Service Provider/Client ID configured in Melnevo."
			);
		}

		// Every AudienceRestriction must name the service provider ID. Passing one restriction is
		// not enough if another restriction omits it.
		for (AudienceRestriction audienceRestriction : audienceRestrictions) {
			List<String> audiences = audienceRestriction.getAudiences().stream().map(XSURI::getURI).toList();
			if (audiences.stream().noneMatch(uri -> samlServer.serviceProviderId.equals(uri))) {
				throw new BadRequestException(
						"The assertion was created for a different audience! The Service Provider/Client ID" +
								" configured in Melnevo does not match any of the following audiences: "
								+ StringUtils.concat(audiences, ", "));
			}
		}
	}

	/**
	 * Make sure it is signed with a matching certificate.
	 */
	private void checkSignature(Signature signature, SamlAuthenticationOption samlServer)
			throws BadRequestException {
		if (signature == null) {
			throw new BadRequestException("Response from IdP has no global signature and no signature in assertion!");
		}

		try {
			SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();
			// The profile check runs before any key is tried, so a structurally invalid signature
			// fails without cryptographic work.
			profileValidator.validate(signature);
		} catch (SignatureException e) {
			throw new BadRequestException(appendCauseMessages("Assertion signature could not be validated!", e), e);
		}

		List<Credential> credentials = getCredentials(samlServer.metadataXml);
		// The first credential that verifies the signature is accepted. Failures with the other
		// credentials are only logged, so metadata with several certificates still works, for
		// example during rollover.
		for (Credential credential : credentials) {
			try {
				SignatureValidator.validate(signature, credential);
				LOGGER.debug("Signature validated successfully with certificate {}", credential.getEntityId());
				return;
			} catch (SignatureException e) {
				LOGGER.debug("Certificate {} did not validate signature: {}", credential.getEntityId(),
						e.getMessage());
			}
		}

		throw new BadRequestException("Assertion signature could not be validated!");
	}

	/**
	 * Extracts the name ID of the assertion's subject, decrypting it if needed.
	 */
	@VisibleForTesting
	/* package */ static String extractSubjectNameId(Assertion assertion, SamlAuthenticationOption option)
			throws BadRequestException {
		Subject subject = assertion.getSubject();
		if (subject == null) {
			throw new BadRequestException("IdP returned assertion without subject!");
		}

		EncryptedID encryptedNameId = subject.getEncryptedID();
		if (encryptedNameId != null) {
			try {
				// The cast assumes the encrypted ID holds a NameID. Any other identifier type
				// throws ClassCastException rather than BadRequestException.
				return extractValueOfNameId((NameID) SamlUtils.getDecrypter(option).decrypt(encryptedNameId));
			} catch (DecryptionException e) {
				throw new BadRequestException(appendCauseMessages("Failed to decrypt encrypted name ID.", e), e);
			}
		} else {
			return extractValueOfNameId(subject.getNameID());
		}
	}

	/**
	 * Extract all attributes from the assertion.
	 */
	@VisibleForTesting
	/* package */ static Map<String, List<String>> extractAttributes(Assertion assertion, SamlAuthenticationOption option)
			throws BadRequestException {
		Map<String, List<String>> attributes = new HashMap<>();
		for (AttributeStatement statement : assertion.getAttributeStatements()) {
			// Decrypted attributes are merged with the plain ones under the same name. Values from
			// both, across all statements, are appended into one list.
			for (EncryptedAttribute encryptedAttribute : statement.getEncryptedAttributes()) {
				try {
					extractAttributes(attributes, SamlUtils.getDecrypter(option).decrypt(encryptedAttribute));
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

	/**
	 * Adds all contained values as attributes under the attribute's name.
	 */
	private static void extractAttributes(Map<String, List<String>> attributes, Attribute attribute) {
		String name = attribute.getName();
		attributes.computeIfAbsent(name, x -> new ArrayList<>()).addAll(getAllNonNullStringValues(attribute.getAttributeValues()));
	}

	/**
	 * Extract the value of the NameID field.
	 */
	private static String extractValueOfNameId(NameID nameId) {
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
	 * Takes the text of all given attribute values, skipping missing and empty ones.
	 */
	private static List<String> getAllNonNullStringValues(List<XMLObject> values) {
		// Only the first DOM child's text is read. An element with no DOM fails at requireNonNull,
		// while empty values are skipped.
		return values.stream().filter(Objects::nonNull).map(XMLObject::getDOM).map(Objects::requireNonNull).map(Node::getFirstChild).filter(Objects::nonNull).map(Node::getNodeValue).filter(Predicate.not(StringUtils::isEmpty)).toList();

	}

	/**
	 * Builds a message which includes all messages of all throwables which were thrown, as these might also have
	 * relevant information.
	 */
	@VisibleForTesting
	/* package */ static String appendCauseMessages(String message, Exception e) {
		return Stream.concat(
				Stream.of(message),
				Stream.iterate(e, t -> t.getCause() != null, Throwable::getCause).map(Throwable::getMessage)
		).distinct().collect(Collectors.joining("\n"));
	}

	/**
	 * Clears the cached SSO locations.
	 */
	/* package */ synchronized void clearCaches() {
		// Only the SSO location cache is cleared here. Cached entity IDs and credentials stay
		// keyed by their metadata XML. A changed metadata XML is a new key, so it never reuses an
		// old entry.
		ssoLocationCache.clear();
	}

	/**
	 * The assertion Melnevo authenticates from ({@link #selected}). The {@link #ignored} ones carry attributes
	 * Melnevo will not apply, so {@link #getUserFromResponse} warns about them.
	 */
	@VisibleForTesting
	/* package */ record AssertionSelection(Assertion selected, List<Assertion> ignored) {
	}

	/**
	 * Encoder to build http redirect-requests.
	 * <p>
	 * Allows the protected method {@link HTTPRedirectDeflateEncoder#deflateAndBase64Encode(SAMLObject)} to be used.
	 */
	private static class RequestEncodingHelper extends HTTPRedirectDeflateEncoder {
		@Override
		public @NonNull String deflateAndBase64Encode(@NonNull SAMLObject message) throws MessageEncodingException {
			return super.deflateAndBase64Encode(message);
		}
	}
}
