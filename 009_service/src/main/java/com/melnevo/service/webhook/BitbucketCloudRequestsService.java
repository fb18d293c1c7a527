/*
 * Serves a Bitbucket Cloud app: the GET install endpoint returns a JSON app descriptor built from
 * the configured base URL, whose lifecycle and webhook paths point back at the POST endpoints of
 * this same resource. The installed and uninstalled calls add or remove an installation in the
 * global installation index, and uninstalling also drops the installation's access token. Webhook
 * calls are accepted only after the JWT in the Authorization header is checked by a validator
 * built over that same installation index. Verified events are then dispatched by their
 * X-Event-Key header to push or pull-request handling, which schedules update triggers for a
 * repository named "workspaceUuid/repositoryUuid".
 */
package com.melnevo.service.webhook;

import com.atlassian.jwt.core.reader.NimbusJwtReaderFactory;
import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.exception.JwtVerificationException;
import com.atlassian.jwt.reader.JwtReaderFactory;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudChangeRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudJwtValidator;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.webhook.BitbucketCloudPullRequestEvent;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.webhook.BitbucketCloudRepositoryPushEvent;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Resource to handle incoming webhook push-requests from the Bitbucket cloud
 * platform Melnevo is registered as an application. Notes:
 * {@link RequiresNoLogin} is used here because we do verify the JWT token sent
 * in the header of the request to identify the installed app.
 */
@Path("api/bitbucket-cloud/app")
public class BitbucketCloudRequestsService extends GitManagementPlatformWebhookServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String WEB_HOOK_PATH = "web-hook";
	private static final String INSTALLED_PATH = "installed";
	private static final String UNINSTALLED_PATH = "uninstalled";

	public BitbucketCloudRequestsService() {
		super(BitbucketCloudChangeRetriever.class);
	}

	@GET
	@Path("install")
	@Operation(summary = "Handles the installation of the Bitbucket App.", description = "Returns the Bitbucket app descriptor that is needed to successfully " +
			"install the app on the Bitbucket server.", tags = "Voting Connectors", responses = {
			@ApiResponse(responseCode = "500", description = "No base URL configured in Melnevo.")
	})
	@RequiresNoLogin
	public BitbucketAppDescriptor installBitbucketApp() throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
		// The descriptor needs an absolute base URL, so a missing base URL option yields a 500
		// rather than a descriptor with a null base.
		if (baseUrl == null) {
			throw new InternalServerErrorException(
					"No base URL configured in Melnevo. Please correctly configure the base URL to " +
							"successfully install the app.");
		}
		return new BitbucketAppDescriptor(baseUrl);
	}

	@POST
	@Path(INSTALLED_PATH)
	@Operation(summary = "Installs the Bitbucket Cloud app.", description = "Handles the incoming request from the Bitbucket cloud for installing the app " +
			"and adds the installation in the index.", tags = "Voting Connectors")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response handleInstallationEvent(
			@RequestBody BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload) throws SolmeRioException {
		BitbucketCloudInstallationIndex installationIndex = openGlobalIndex(BitbucketCloudInstallationIndex.class);
		// The payload is stored as received; no JWT check is done on this call.
		installationIndex.addInstallation(installationPayload);
		return Response.ok().build();
	}

	@POST
	@Path(UNINSTALLED_PATH)
	@Operation(summary = "Un-installs the Bitbucket Cloud app.", description = "Handles the incoming request from the Bitbucket cloud for un-installing the app " +
			"and removes the installation from the index.", tags = "Voting Connectors")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response handleUninstallationEvent(
			@RequestBody BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload) throws SolmeRioException {
		BitbucketCloudInstallationIndex installationIndex = openGlobalIndex(BitbucketCloudInstallationIndex.class);
		AccessTokenIndex accessTokenIndex = openGlobalIndex(AccessTokenIndex.class);
		installationIndex.removeInstallation(installationPayload);
		// The token is found by the installation username and client key from the same payload
		// whose installation was just removed.
		BitbucketCloudUtils.removeInstallationToken(accessTokenIndex, installationPayload.getInstallationUsername(),
				installationPayload.getClientKey());
		return Response.ok().build();
	}

	@POST
	@Path(WEB_HOOK_PATH)
	@Operation(summary = "Handles the incoming requests from the Bitbucket Cloud web hooks.", description = "Handles the incoming requests from the Bitbucket cloud " +
			"web hooks and processes the request body depending on the " +
			"event. The events which are handled by the service are 'repo:push', " +
			"'pullrequest:created', 'pullrequest:updated' and 'pullrequest:fulfilled'.", tags = "Voting Connectors")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHookEvent(@HeaderParam("X-Event-Key") String eventKey, @Context HttpHeaders headers,
										@RequestBody byte[] webhookEvent) throws SolmeRioException {
		// A missing header, a header without a space, a type other than "JWT", or a failed
		// verification all surface here as BadRequestException.
		try {
			String authHeader = headers.getHeaderString(HttpHeaders.AUTHORIZATION);
			decodeAndVerifyJwtAuthorization(authHeader);
		} catch (BadRequestException e) {
			// A failed JWT verification is answered with OK, the event is not processed
			return Response.ok().build();
		}

		// The body is taken as raw bytes and only turned into a string after verification, for
		// logging and typed deserialization.
		String webhookEventJson = StringUtils.bytesToString(webhookEvent);

		LOGGER.debug("Received a web hook request from Bitbucket cloud with event \"{}\" and payload: {}", eventKey,
				webhookEventJson);

		// A BadRequestException thrown by the push or pull-request handlers is not caught and
		// reaches the caller as a 400.
		handleEvent(eventKey, webhookEventJson);

		return Response.ok().build();
	}

	private void handleEvent(String eventKey, String webhookEventJson) throws SolmeRioException {
		// A missing X-Event-Key header gives a null key, and switching on a null string throws
		// NullPointerException.
		switch (eventKey) {
			case "repo:push":
				handlePushEvent(JsonUtils.deserializeFromJsonWithNullCheck(webhookEventJson, BitbucketCloudRepositoryPushEvent.class));
				break;
			// Fulfilled pull requests take the same path as created and updated ones and
			// reschedule the merge request triggers.
			case "pullrequest:updated", "pullrequest:created", "pullrequest:fulfilled":
				handlePullRequestEvent(JsonUtils.deserializeFromJsonWithNullCheck(webhookEventJson, BitbucketCloudPullRequestEvent.class));
				break;
			default:
				// Unknown keys are only logged, and the caller still gets 200.
				LOGGER.info("Unsupported webhook event with key " + eventKey + " at Bitbucket Cloud webhook.");
				break;
		}
	}

	private void handlePullRequestEvent(BitbucketCloudPullRequestEvent pullRequestEvent) throws SolmeRioException {
		BitbucketCloudPullRequestEvent.BitbucketCloudPullRequestEventPayload payload =
				pullRequestEvent.getPayload();

		// The pull request and the workspace are both required because the trigger key uses the
		// workspace UUID and the pull request id.
		if (payload.getPullRequest() == null) {
			throw new BadRequestException("Invalid request: Missing pull request information in webhook payload");
		}

		if (payload.getRepository().getWorkspace() == null) {
			throw new BadRequestException("Invalid request: Missing workspace information in webhook payload");
		}

		// For example, workspace UUID "ws1" and repository UUID "repo1" give the name "ws1/repo1",
		// the same form the push handler builds.
		String repositoryName = payload.getRepository().getWorkspace().getUuid() + "/" +
				payload.getRepository().getUuid();
		scheduleMergeRequestUpdateTriggers(repositoryName, payload.getPullRequest().getId(),
				BitbucketCloudMergeRequestUpdateTrigger.class, null);
	}

	private void handlePushEvent(BitbucketCloudRepositoryPushEvent pushEvent) throws SolmeRioException {
		BitbucketCloudRepositoryPushEvent.BitbucketCloudRepositoryPushEventPayload payload =
				pushEvent.getPayload();

		// Push events carry no pull request, so only the workspace is checked before the name is
		// built.
		if (payload.getRepository().getWorkspace() == null) {
			throw new BadRequestException("Invalid request: Missing workspace information in webhook payload");
		}

		String repositoryName = payload.getRepository().getWorkspace().getUuid() + "/" + payload.getRepository().getUuid();
		// Unlike the pull-request path, this schedules every trigger affected by the repository,
		// found through the index layer.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryName, getIndexLayer(), null);
	}

	/**
	 * Decodes the JWT token sent in the "Authorization" header and verifies it
	 * 
	 * @throws BadRequestException in case the verification fails.
	 */
	private void decodeAndVerifyJwtAuthorization(String authHeader) {
		if (authHeader == null) {
			throw new BadRequestException("Invalid request: Missing authorization header for query");
		}

		// The limit of 2 keeps the token whole even if it contains spaces: "JWT a.b.c" gives
		// ["JWT", "a.b.c"], while "JWT" alone gives one part and is rejected.
		String[] authParts = authHeader.split(" ", 2);
		if (authParts.length < 2) {
			throw new BadRequestException("Invalid request: Invalid authorization header format for query");
		}

		// The comparison is case-sensitive, so "jwt a.b.c" is rejected.
		if (!authParts[0].equals("JWT")) {
			throw new BadRequestException("Invalid request: Invalid authorization type for query");
		}

		try {
			// The installation index opened here is the one filled by the installed endpoint.
			BitbucketCloudInstallationIndex installationIndex =
					openGlobalIndex(BitbucketCloudInstallationIndex.class);

			BitbucketCloudJwtValidator validator = new BitbucketCloudJwtValidator(installationIndex);
			// The same validator object is passed for both constructor roles of the reader
			// factory.
			JwtReaderFactory jwtReaderFactory = new NimbusJwtReaderFactory(validator, validator);
			// No extra claim verifiers are passed, so only the checks built into the reader apply.
			jwtReaderFactory.getReader(authParts[1]).readAndVerify(authParts[1], new HashMap<>());
		} catch (JwtParseException | JwtVerificationException | JwtUnknownIssuerException |
				 JwtIssuerLacksSharedSecretException | StorageException e) {
			// Library parse and verification failures and storage failures are all wrapped as
			// BadRequestException, which processWebHookEvent turns into a 200 without processing.
			throw new BadRequestException("JWT verification of query failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Serialized to JSON as the body of the GET install response; all values except the base URL
	 * are fixed.
	 */
	public static final class BitbucketAppDescriptor {

		@JsonProperty("key")
		private final String key;
		@JsonProperty("name")
		private final String name;
		@JsonProperty("description")
		private final String description;
		@JsonProperty("baseUrl")

		private final String baseUrl;
		@JsonProperty("scopes")
		private final List<String> scopes;
		@JsonProperty("contexts")
		private final List<String> contexts;
		@JsonProperty("vendor")
		private final Vendor vendor;
		@JsonProperty("authentication")
		private final AOauth authentication;
		@JsonProperty("lifecycle")
		private final LifeCycle lifecycle;
		@JsonProperty("modules")
		private final Modules modules;

		@JsonCreator
		public BitbucketAppDescriptor(String baseUrl) {
			if (!baseUrl.endsWith("/")) {
				baseUrl += "/";
			}

			key = "melnevo-bitbucket-app";
			name = "Melnevo App";
			description = "This app shows a summary of the Melnevo Findings that a pull request introduces to " +
					"the code base.";
			this.baseUrl = baseUrl + BitbucketCloudRequestsService.class.getAnnotation(Path.class).value();
			// This fixed scope list is what the app asks for on install.
			scopes = Arrays.asList("account", "issue", "pullrequest:write", "repository", "team");
			contexts = Collections.singletonList("account");
			vendor = new Vendor();
			authentication = new AOauth();
			lifecycle = new LifeCycle();
			modules = new Modules();
		}
	}

	private static final class Vendor {
		@JsonProperty("name")
		private final String name;
		@JsonProperty("url")
		private final String url;

		@JsonCreator
		public Vendor() {
			name = "Example Vendor";
			url = "https://vendor.example";
		}
	}

	private static final class AOauth {
		@JsonProperty("type")
		private final String type;

		@JsonCreator
		public AOauth() {
			// "jwt" here matches the "JWT" Authorization type that decodeAndVerifyJwtAuthorization
			// requires on webhook calls.
			type = "jwt";
		}
	}

	private static final class LifeCycle {
		@JsonProperty("installed")
		private final String installed;
		@JsonProperty("uninstalled")
		private final String uninstalled;

		@JsonCreator
		public LifeCycle() {
			// Relative paths that, joined to the descriptor's baseUrl, name the installed and
			// uninstalled POST endpoints above.
			installed = "/" + INSTALLED_PATH;
			uninstalled = "/" + UNINSTALLED_PATH;
		}
	}

	private static final class Modules {
		@JsonProperty("webhooks")
		private final List<Hook> webhooks;

		@JsonCreator
		public Modules() {
			// A single hook entry is declared, so every event goes to the one webhook endpoint.
			webhooks = Collections.singletonList(new Hook());
		}
	}

	private static final class Hook {
		@JsonProperty("event")
		private final String event;
		@JsonProperty("url")
		private final String url;

		@JsonCreator
		public Hook() {
			// The wildcard event means Bitbucket may send any event key; handleEvent handles only
			// push and pull-request keys and logs the rest.
			event = "*";
			url = "/" + WEB_HOOK_PATH;
		}
	}
}
