/*
 * Serves REST endpoints that fetch the HTML documentation of an SAP Code Inspector check from a
 * configured ABAP system over HTTPS with basic authentication. The two POST endpoints differ only
 * in how they pick the connection: one uses the project's references, the other uses the global
 * version and option indexes. Both then call downloadDescription. That method resolves the host
 * and credentials from server options and calls requestDocumentation, which turns any non-200
 * status, handshake failure, timeout or I/O error into a JAX-RS exception. On success it appends
 * an enablement note, rewrites internal links to the system's host and writes the result to a
 * per-system folder. The DELETE endpoint removes those stored files and the matching entries in
 * the global description override cache.
 */
package com.melnevo.service.findings;

import static jakarta.ws.rs.core.Response.Status.GATEWAY_TIMEOUT;
import static jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static jakarta.ws.rs.core.Response.Status.PRECONDITION_FAILED;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.findings.SciCheckId;
import com.melnevo.core.findings.SciFindingsDescriptionOverrideCache;
import com.melnevo.core.findings.SciFormatException;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.SapVersionIndex;
import com.melnevo.service.admin.sap.SciCheckDescriptorUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;
import com.melnevo.service.framework.logging.UncriticalStatusCode;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.NoPermissionException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.net.TrustAllCertificatesManager;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemProperties;

/**
 * This service fetches the documentation for a specific SCI check from an SAP system, enriches it with an enablement
 * note and rewrites links to the SAP system's host.
 */
@Path("api/sci-check-descriptor")
public class SciCheckDescriptorService extends ApiBase {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Names of the form fields read by the two POST endpoints.
     */
    public static final String CHECK_ID_PARAMETER = "check-id";
    public static final String CHECK_READABLE_NAME_PARAMETER = "check-readable-name";
    public static final String FINDING_MESSAGE_PARAMETER = "finding-message";
    public static final String SAP_SYSTEM_DESCRIPTIONS_REQUEST_PATH = "/melnevo/api/atc/documentation/check-name/{name}/message-code/{code}";

    /**
     * Response body marker signalling that no activated SAP ABAP system connection is available.
     */
    public static final String NO_SAP_CONNECTION_ERROR_MARKER = "NO_SAP_CONNECTION";

    /**
     * System property holding a comma-separated list of SAP system IDs for which check descriptions are fetched without
     * verifying SSL certificates.
     */
    public static final String SAP_SYSTEMS_TO_PERFORM_INSECURE_FETCH = "com.melnevo.sap-systems-to-perform-insecure-descriptions-fetch";

    /**
     * Matches links to SAP's internal system, even without http(s)-scheme. Examples: http://sapserver/sap,
     * sapserver/sap.
     */
    private static final Pattern SAP_INTERNAL_DOCUMENTATION_LINK_PATTERN = Pattern
            .compile("href=\"(http(s)?://)?[^/\"]+(/sap[^\"]*)\"");

    /** Initial connection timeout in ms to get the HTTP request started. */
    private static final int SAP_SYSTEM_CONNECT_TIMEOUT_MILLIS = (int) Duration.ofSeconds(10).toMillis();

    /** Reads response body until the specified number of milliseconds is reached. Only then it times out. */
    private static final int SAP_SYSTEM_READ_TIMEOUT_MILLIS = (int) Duration.ofSeconds(30).toMillis();

    /**
     * Picks the project's connection with the most recent ABAP version. The finding message is
     * only used as fallback text when the SAP system has no documentation for a check with
     * self-explanatory messages.
     */
    @POST
    @Path("{project}")
    @Operation(summary = "Retrieves the documentation of an SAP Code Inspector check to be shown as check descriptions in the findings detail view.", description = "Retrieves the documentation of an SAP Code Inspector check to be shown as check descriptions in the findings detail view.", tags = {
            "SAP", "System" })
    @RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public String fetchDescriptionForUseInFindingsDetailView(@PathParam("project") String project, @Parameter(description = "The ID of the SAP Code Inspector check") @FormParam(CHECK_ID_PARAMETER) String sciCheck, @Parameter(description = "Finding message produced by the Sap Code Inspector (SCI) check") @FormParam(FINDING_MESSAGE_PARAMETER) String findingMessage)
            throws NoPermissionException, StorageException, ServiceCallException, URISyntaxException, IOException, NoSuchAlgorithmException, KeyManagementException {
        String sapConnectionConfigId = SciCheckDescriptorUtils
                .getSapConnectionWithMostRecentAbapVersion(project, getIndexLayer()).orElse(null);
        // A project without a referenced connection answers 404 before any request to SAP is made.
        if (sapConnectionConfigId == null) {
            throw new NotFoundException("Project " + project + " does not use/reference a SAP ABAP system connection.");
        }
        return downloadDescription(sciCheck, sapConnectionConfigId, findingMessage);
    }

    /**
     * Variant without a project: the connection is chosen among all configured systems, and the
     * check's readable name serves as the fallback text.
     */
    @POST
    @Operation(summary = "Retrieves the documentation of an SAP Code Inspector check to be shown as check descriptions in the Checks Browser.", description = "Retrieves the documentation of an SAP Code Inspector check to be shown as check descriptions in the Checks Browser.", tags = {
            "SAP", "System" }, responses = {
                    @ApiResponse(responseCode = "412", description = "No activated SAP ABAP system connection.") })
    @RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @UncriticalStatusCode(PRECONDITION_FAILED)
    public String fetchDescriptionForUseInChecksBrowser(@Parameter(description = "The ID of an SAP Code Inspector check") @FormParam(CHECK_ID_PARAMETER) String sciCheck, @Parameter(description = "Readable name of check/rule") @FormParam(CHECK_READABLE_NAME_PARAMETER) String checkReadableName)
            throws StorageException, ServiceCallException, IOException, NoSuchAlgorithmException, KeyManagementException {
        // Both global indexes are opened here and passed to the selector, which picks the
        // connection with the most recent ABAP version.
        SapVersionIndex sapVersionIndex = openGlobalIndex(SapVersionIndex.class);
        ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
        String sapConnectionConfigId = SciCheckDescriptorUtils
                .getSapConnectionWithMostRecentAbapVersion(sapVersionIndex, serverOptionIndex).orElse(null);

        if (sapConnectionConfigId == null) {
            // The body is the fixed marker string rather than a message, so a client can compare
            // it with NO_SAP_CONNECTION_ERROR_MARKER.
            throw new WebApplicationException(Response.status(PRECONDITION_FAILED).entity(NO_SAP_CONNECTION_ERROR_MARKER)
                    .type(MediaType.TEXT_PLAIN).build());
        }

        // The readable name is cleaned of its escaped ID before it is used as fallback text.
        return downloadDescription(sciCheck, sapConnectionConfigId,
                SciCheckDescriptorUtils.getReadableNameWithoutEscapedId(checkReadableName));
    }

    /**
     * Downloads the documentation for an SCI check from the given SAP system, enriches it with metadata and stores it
     * locally.
     *
     * @param sciCheck The local encoding for a SCI check.
     * @param sapSystemId The ID of an SAP system, where this check can be fetched.
     * @return Detailed documentation of an SCI check in HTML form. If none is found for a check with self-explanatory
     *         messages, the {@code findingMessage} with an enablement note is returned.
     * @throws StorageException Problems saving description file.
     * @throws NoSuchAlgorithmException Problems creating SSL context.
     * @throws KeyManagementException Problems creating SSL context.
     */
    private String downloadDescription(String sciCheck, String sapSystemId, String findingMessage)
            throws StorageException, NoSuchAlgorithmException, KeyManagementException {
        // The ID must match the selector of an sap.abap.system option, otherwise the request fails
        // with 400.
        Optional<ConnectionDetails> connectionDetails = getConnectionDetails(sapSystemId);
        if (connectionDetails.isEmpty()) {
            throw new BadRequestException("No SAP ABAP system connection found with ID " + sapSystemId);
        }

        String documentation;
        // Splits the local check encoding into the check name and message code that the SAP
        // endpoint expects.
        SciCheckId checkId = SciCheckId.from(sciCheck);
        try {
            documentation = requestDocumentation(sapSystemId, connectionDetails.get(), checkId.checkName(),
                    checkId.messageCode());
        } catch (NotFoundException e) {
            // handleFailedResponse throws NotFoundException for HTTP 404. For self-explanatory
            // checks, the fallback text plus the note is returned directly, without link rewriting
            // or saving a file. For any other check, the 404 propagates.
            if (SciCheckDescriptorUtils.checkOffersSelfExplanatoryMessages(sciCheck)) {
                return appendEnablementNote(findingMessage, checkId.checkName());
            } else {
                throw e;
            }
        }

        // NOTE: We currently fetch HTTPS links through requests and the
        // fetched data are HTML pages.
        documentation = appendEnablementNote(documentation, checkId.checkName());
        // Runs after the note is appended. The note's relative links (href="./documentation/...")
        // do not match the pattern, because the segment after the first slash is not "/sap", so
        // they stay relative.
        documentation = replaceSapSystemInternalHostNames(documentation, connectionDetails.get().systemHostAddress());

        // Saving is best effort: a format, storage or I/O failure is only logged, and the caller
        // still gets the documentation.
        try {
            saveCheckDescriptionToFile(documentation, sciCheck, sapSystemId);
        } catch (SciFormatException | StorageException | IOException e) {
            LOGGER.error("Could not save SCI check documentation for check {}", sciCheck, e);
        }

        return documentation;
    }

    /**
     * The CVA licence sentence is added only when the check name starts with EXTENDED_CHECK.
     */
    private static String appendEnablementNote(String documentation, String sciCheckId) {
        String enablementNote = sciCheckId.startsWith("EXTENDED_CHECK")
                ? "<h1>Enabling the check</h1>\n<p>Note that enabling this item only enables the import of findings in Melnevo. To generate any findings, the ATC check must be independently enabled in the check variant.\n<a href=\"./documentation/tutorial/sap-integration/#integrating-sap-code-inspector-atc\">Documentation</a>.<br/>\n\nThis check is part of the SAP Code Vulnerability Analyzer (CVA), which requires a separate license from SAP.</p>\n"
                : "<h1>Enabling the check</h1>\n<p>Note that enabling this item only enables the import of findings in Melnevo. To generate any findings, the ATC check must be independently enabled in the check variant.\n" +
                "<a href=\"./documentation/tutorial/sap-integration/#integrating-sap-code-inspector-atc\">Documentation</a>.</p>\n";
        // The closing tags must appear exactly as "</body></html>", with nothing between them.
        // Otherwise the note is simply appended, as for the plain fallback text.
        if (documentation.contains("</body></html>")) {
            // Inserts the note before the closing tags. For example, "<html><body>X</body></html>"
            // becomes "<body>X" plus the note plus "</body>" after the prefix and suffix are
            // stripped below.
            String newDocumentation = documentation.replace("</body></html>", enablementNote + "</body></html>");
            newDocumentation = StringUtils.stripPrefix(newDocumentation, "<html>");
            return StringUtils.stripSuffix(newDocumentation, "</html>");
        } else {
            return documentation + enablementNote;
        }
    }

    private static String replaceSapSystemInternalHostNames(String documentation, String hostAddress) {
        return SAP_INTERNAL_DOCUMENTATION_LINK_PATTERN.matcher(documentation)
                .replaceAll(match -> "href=\"https://" + hostAddress + match.group(3) + "\"");
    }

    /**
     * The folder depends on the system ID and server options. The file name is derived from the
     * check ID, which throws SciFormatException if the ID cannot be parsed.
     */
    private void saveCheckDescriptionToFile(String documentation, String sciCheck, String sapSystemId)
            throws StorageException, IOException, SciFormatException {
        ServerOptionIndex index = openGlobalIndex(ServerOptionIndex.class);
        CanonicalFile checkDescriptionsFolder = SciCheckDescriptorUtils.buildCheckDescriptionsLocation(sapSystemId, index);

        // Creates the per-system folder on first use, so the write below does not fail for a
        // missing directory.
        FileSystemUtils.ensureDirectoryExists(checkDescriptionsFolder.toPath());
        String htmlFile = SciCheckId.deriveFileNameFromCheckId(sciCheck);
        java.nio.file.Path htmlFilePath = checkDescriptionsFolder.toPath().resolve(htmlFile);

        FileSystemUtils.writeFileUTF8(htmlFilePath, documentation);
    }

    /**
     * Provides an {@code SSLSocketFactory} that trusts all certificates, if {@code sapSystemId} was configured as a
     * system to perform insecure requests.
     */
    private static Optional<SSLSocketFactory> getTrustAllSslSocketFactory(String sapSystemId)
            throws NoSuchAlgorithmException, KeyManagementException {
        // Returns empty for systems not listed in the property, and the connection then keeps its
        // default certificate checks.
        if (!shouldFetchInsecure(sapSystemId)) {
            return Optional.empty();
        }

        // A new TLS context per request. The key managers are null, so no client certificate is
        // sent, and the trust manager accepts any server certificate.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] { new TrustAllCertificatesManager() },
                new SecureRandom());
        return Optional.of(sslContext.getSocketFactory());
    }

    /** @return The response body decoded as a string. */
    private static String readResponseBody(InputStream inputStream) throws IOException {
        // HttpURLConnection.getErrorStream returns null when the server sent no body, which is
        // reported as an empty string.
        if (inputStream == null) {
            return "";
        }

        // Closes the stream after reading the whole body into memory. It is decoded as UTF-8
        // whatever charset the response declares.
        try (inputStream) {
            return new String(inputStream.readAllBytes(), UTF_8);
        }
    }

    /** @return True if certificates should not be verified when fetching check descriptions from the system. */
    private static boolean shouldFetchInsecure(String sapSystemId) {
        // Examples of valid values:
        // - 'a-sap-system-id987'
        // - 'hello,world'
        Optional<String> sapSystemIds = Optional.ofNullable(SystemProperties.get(SAP_SYSTEMS_TO_PERFORM_INSECURE_FETCH));
        // An unset property means false. Entries are not trimmed: with the value "hello, world",
        // the ID "world" does not match, because the entry is " world".
        return sapSystemIds.map(s -> Set.of(s.split(",")).contains(sapSystemId)).orElse(false);
    }

    /** Fetches SAP ABAP system connection details from the server options. */
    private Optional<ConnectionDetails> getConnectionDetails(String sapConnectionConfigId) throws StorageException {
        // Scans every sap.abap.system multi-option and compares the selector part of each key with
        // the requested ID. The first match supplies the host and the JCo user and password, and
        // no match gives empty.
        ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
        Map<String, IOption> options = ServerOptionRegistry.getServerMultiOptionAll("sap.abap.system",
                serverOptionIndex);
        for (Map.Entry<String, IOption> entry : options.entrySet()) {
            String configIdFromSettings = OptionRegistryBase.extractOptionNameAndSelector(entry.getKey()).getSecond();
            if (sapConnectionConfigId.equals(configIdFromSettings)) {
                // Options stored under this name are assumed to be AbapSystemDescription
                // instances. Any other type fails here with ClassCastException.
                AbapSystemDescription abapSystemDescription = (AbapSystemDescription) entry.getValue();
                return Optional.of(new ConnectionDetails(abapSystemDescription.determineSystemHostAddress(),
                        abapSystemDescription.jcoUser, abapSystemDescription.jcoPasswd));
            }
        }
        return Optional.empty();
    }

    /**
     * To download the documentation, we need the host address of an SAP system, as well as our login credentials for it.
     */
    private record ConnectionDetails(String systemHostAddress, String username, String password) {

        /* package */ String requestUrl(String checkName, String messageCode) {
            // Only the space character is removed, so "A B" becomes "AB". Other whitespace is left
            // for the encoder.
            messageCode = messageCode.replace(" ", ""); // Omit whitespace characters
            // URLEncoder encodes a slash as %2F, so a name containing "/" stays within one path
            // segment.
            String serviceEndpointPath = SAP_SYSTEM_DESCRIPTIONS_REQUEST_PATH
                    .replace("{name}", URLEncoder.encode(checkName, UTF_8))
                    .replace("{code}", URLEncoder.encode(messageCode, UTF_8));
            // The scheme is always https, which is why requestDocumentation expects an
            // HttpsURLConnection.
            return "https://" + systemHostAddress + serviceEndpointPath;
        }

        /* package */ String getBasicAuthenticationHeader() {
            // Standard HTTP basic credentials: "user:password" in UTF-8, Base64-encoded and
            // prefixed with "Basic ".
            String valueToEncode = username + ":" + password;
            return "Basic " + Base64.getEncoder().encodeToString(valueToEncode.getBytes(UTF_8));
        }
    }

    /**
     * Actually downloads the description for {@code checkName} and {@code messageCode} using
     * {@code sapConnectionConfig}.
     *
     * @param sapSystemId The global ID of a valid ABAP system connection configuration, which is to be used for
     *            {@code checkName}.
     *
     * @throws NoSuchAlgorithmException Problems creating SSL context.
     * @throws KeyManagementException Problems creating SSL context.
     */
    private static String requestDocumentation(String sapSystemId, ConnectionDetails sapConnectionConfig,
            String checkName, String messageCode) throws NoSuchAlgorithmException, KeyManagementException {
        String requestUrl = sapConnectionConfig.requestUrl(checkName, messageCode);

        HttpURLConnection connection = null;
        try {
            // URI.create() may throw an IllegalArgumentException, which is handled below
            URL url = URI.create(requestUrl).toURL();
            // No network traffic happens yet. The request is sent when the response code is first
            // requested.
            connection = (HttpURLConnection) url.openConnection();

            // Exceeding either limit raises SocketTimeoutException, which is answered with 504
            // below.
            connection.setConnectTimeout(SAP_SYSTEM_CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(SAP_SYSTEM_READ_TIMEOUT_MILLIS);

            // The pattern match guards the cast. The trust-all factory is installed only for
            // systems listed in the system property.
            if (connection instanceof HttpsURLConnection httpsConnection) {
                getTrustAllSslSocketFactory(sapSystemId).ifPresent(httpsConnection::setSSLSocketFactory);
            }

            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", sapConnectionConfig.getBasicAuthenticationHeader());

            // Sends the request. A failed handshake or connect timeout surfaces here as an
            // IOException subtype.
            int statusCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as failure.
            // handleFailedResponse always throws, so the body below is read only for 200.
            if (statusCode != 200) {
                String responseBody = readResponseBody(connection.getErrorStream());
                handleFailedResponse(sapSystemId, checkName, requestUrl, statusCode, responseBody,
                        connection.getResponseMessage());
            }

            return readResponseBody(connection.getInputStream()); // throws SocketTimeoutException
        } catch (SSLHandshakeException e) {
            LOGGER.error("Error while fetching documentation for ATC check {} from {}", checkName, requestUrl, e);
            String userVisibleError = "Retrieval of check descriptions through SAP ABAP system connection " + sapSystemId
                    + " failed. This is due to SSL certificate issues. See [documentation](./documentation/tutorial/sap-integration/#check-descriptions-for-sap-atc-checks) on how to properly set-up Melnevo.";
            throw new WebApplicationException(userVisibleError, e, INTERNAL_SERVER_ERROR);
        } catch (SocketTimeoutException e) {
            LOGGER.error("Timed out while fetching documentation for ATC check {} from {}", checkName, requestUrl, e);
            String userVisibleError = "Retrieval of check descriptions through SAP ABAP system connection " + sapSystemId
                    + " timed out. The SAP system did not respond in time.";
            throw new WebApplicationException(userVisibleError, e, GATEWAY_TIMEOUT);
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.error("Error while fetching documentation for ATC check {} from {}", checkName, requestUrl, e);
            String userVisibleError = "Retrieval of check descriptions through SAP ABAP system connection " + sapSystemId
                    + " failed. Could not connect to SAP system.";
            throw new WebApplicationException(userVisibleError, e, INTERNAL_SERVER_ERROR);
        } finally {
            // Releases the connection on both success and failure. It stays null only if URL
            // creation or opening failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Responds to a failed SAP HTTPS-Response by logging the details and throwing a matching exception.
     */
    private static void handleFailedResponse(String sapSystemId, String checkName, String requestUrl,
            int statusCode, String responseBody, String reasonPhrase) {
        // The URL, reason phrase and SAP response body go only to the log. Client messages name
        // just the system configuration ID.
        String detailedError = "HTTP " + statusCode + ". Request to " + requestUrl + " failed. \nReason Phrase: "
                + reasonPhrase + "\nResponse body:" + responseBody;

        switch (statusCode) {
        // 400 from SAP is passed on as 400.
        case HttpURLConnection.HTTP_BAD_REQUEST:
            LOGGER.error(detailedError);
            throw new BadRequestException(
                    "Retrieval of check descriptions through SAP system configuration " + sapSystemId
                            + " failed. Additional information or authorization might be needed.");
        case HttpURLConnection.HTTP_NOT_FOUND:
            // A 404 for a self-explanatory check is expected and handled by a fallback in
            // downloadDescription, so it is not logged as an error.
            if (!SciCheckDescriptorUtils.checkOffersSelfExplanatoryMessages(checkName)) {
                LOGGER.error(detailedError);
            }
            throw new NotFoundException(
                    "No detailed check description found on SAP system. SAP system configuration: " + sapSystemId);
        // Keeps SAP's status for the client; for example, a 401 from SAP reaches the caller as
        // 401.
        default:
            LOGGER.error(detailedError);
            throw new WebApplicationException(
                    "Retrieval of check descriptions through SAP system configuration " + sapSystemId + " failed.",
                    Response.status(statusCode).build());
        }
    }

    /**
     * Deletes stored description files and cache entries for the given checks of one system. Files
     * already absent are not an error, and a failure for one check is logged without stopping the
     * others.
     */
    @DELETE
    @Path("{sapSystemId}/checks/{checkIds}")
    @Operation(summary = "Deletes cached descriptions of SAP Code Inspector checks", description = "Deletes the cached description files and cached entries of specified SCI checks of a SAP system. "
            + "The correct check IDs are found in the check-mappings.tsv. This operation removes both the HTML files from disk and the corresponding cache entries.", tags = {
                    "SAP", "System" })
    @RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
    public void deleteDescriptions(@PathParam("sapSystemId") String sapSystemId, @Parameter(description = "Comma-separated list of SCI check IDs to delete") @PathParam("checkIds") String checkIds)
            throws StorageException {
        ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
        CanonicalFile checkDescriptionsFolder = SciCheckDescriptorUtils.buildCheckDescriptionsLocation(sapSystemId, serverOptionIndex);
        // Splits on commas, trims, and collapses duplicates: "a, b,a" yields {a, b}.
        Set<String> trimmedCheckIds = Arrays.stream(checkIds.split(","))
                .map(String::trim)
                .collect(Collectors.toSet());

        for (String checkId : trimmedCheckIds) {
            try {
                String htmlFile = SciCheckId.deriveFileNameFromCheckId(checkId);
                java.nio.file.Path htmlFilePath = checkDescriptionsFolder.toPath().resolve(htmlFile);
                // A missing file is ignored, so repeated deletes succeed.
                Files.deleteIfExists(htmlFilePath);
            } catch (SciFormatException | IOException e) {
                LOGGER.error("Could not delete SCI check documentation file for check {} in SAP system {}",
                        checkId, sapSystemId, e);
            }
        }

        // The override cache lives in the "__global__" cache provider, not in a project's.
        SynchronizedCacheAccess<SciFindingsDescriptionOverrideCache> cacheAccess = getIndexLayer()
                .getStorageCacheProvider()
                .getCacheProvider("__global__")
                .getCacheAccess(SciFindingsDescriptionOverrideCache.class);

        // Removes all IDs in one update, whether or not their files existed on disk.
        cacheAccess.getOrUpdate(cache -> cache.removeCachedDescriptions(sapSystemId, trimmedCheckIds));
    }
}
