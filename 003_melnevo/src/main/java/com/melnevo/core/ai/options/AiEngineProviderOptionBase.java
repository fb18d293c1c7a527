package com.melnevo.core.ai.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.ERateLimitHandling;
import com.melnevo.core.ai.EmbeddingModelParameters;
import com.melnevo.core.ai.ModelParametersBase;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.ai.utils.CapabilityAddingStreamingChatModel;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.EOptionParameterType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.OptionParameterType;
import com.melnevo.core.rest.client.ProxyAuthenticationUtils;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.utils.XXHashUtils;

import dev.langchain4j.exception.ModelNotFoundException;
import dev.langchain4j.http.client.okhttp.OkHttpClientBuilder;
import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.listener.EmbeddingModelListener;

import jakarta.enterprise.inject.spi.CDI;

import java.io.IOException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base class for AI engine provider options.
 * <p>
 * {@link #validate(IStorageInfo, InstanceConfiguration)} is final; subclasses add their own validation via
 * {@link #doValidate(IStorageInfo, InstanceConfiguration)}.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class AiEngineProviderOptionBase implements IOption {

	private static final long serialVersionUID = 1L;

	/**
	 * Common prefix of all AI provider option IDs.
	 */
	public static final String OPTION_ID_PREFIX = "ai-engine.";

	/**
	 * Overrides the HTTP request timeout waiting for the AI provider's response, in seconds.
	 */
	private static final String REQUEST_TIMEOUT_SECONDS_PROPERTY = "com.melnevo.ai.request-timeout-seconds";

	/**
	 * Default HTTP request timeout waiting for the AI provider's response.
	 */
	private static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofMinutes(10);

	/**
	 * Effective HTTP request timeout for all providers in this backend (see
	 * {@link #DEFAULT_REQUEST_TIMEOUT}).
	 */
	protected static final Duration REQUEST_TIMEOUT = determineRequestTimeout();

	/**
	 * Models may be separated by commas or semicolons, for example "a, b;c" yields three names.
	 */
	private static final Pattern MODEL_SPLIT_PATTERN = Pattern.compile("[,;]");

	@JsonProperty
	@OptionFieldDescription(name = "Additional HTTP Headers",
			description = "Headers added to every request sent to this provider, for example for an API gateway in "
					+ "front of it. A value is sent as-is unless it is one of these placeholders: `$external:NAME` "
					+ "(the password of the external account NAME), `$project` (the ID of the project the request "
					+ "belongs to), `$user` (the name of the requesting user), or `$property:NAME` (the value of "
					+ "the project property NAME). Transformations rewrite the value before it is sent (regular "
					+ "expression and replacement, applied in order), for example to add a prefix. A header whose "
					+ "value is empty after that is not sent. A configured header replaces a header of the same "
					+ "name that Melnevo would send otherwise.")
	@OptionParameterType(EOptionParameterType.AI_HTTP_HEADERS)
	public @Nullable List<AiHttpHeader> additionalHeaders = new ArrayList<>();

	/**
	 * Deserialization may leave the list null; callers always get a non-null list.
	 */
	private List<AiHttpHeader> getAdditionalHeaders() {
		return CollectionUtils.emptyIfNull(additionalHeaders);
	}

	/**
	 * Returns the names of all chat-capable models available from this provider.
	 *
	 * @throws AiModelResolutionException   if listing fails
	 */
	public abstract List<String> listAvailableChatModels() throws AiModelResolutionException;

	/**
	 * Returns the names of all embedding-capable models available from this provider.
	 *
	 * @throws AiModelResolutionException   if listing fails
	 */
	public List<String> listAvailableEmbeddingModels() throws AiModelResolutionException {
		return List.of();
	}

	/**
	 * Creates a streaming chat model. JSON response constraints in the chat parameters wrap the provider
	 * model with JSON schema capability support.
	 *
	 * @throws OidcStepUpAuthenticationRequiredException if OIDC step-up auth is needed
	 * @throws AiModelResolutionException                if the model cannot be resolved
	 */
	public final StreamingChatModel createStreamingChatModel(@NonNull String modelName,
			@NonNull ChatModelParameters parameters, @NonNull ChatModelListener listener)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		StreamingChatModel model = doCreateStreamingChatModel(modelName, parameters, listener);
		// Wrapping happens only here so that every provider's model advertises JSON schema support
		// when the parameters ask for JSON output.
		if (parameters.hasJsonOutput()) {
			return new CapabilityAddingStreamingChatModel(model, Set.of(Capability.RESPONSE_FORMAT_JSON_SCHEMA));
		}
		return model;
	}

	/**
	 * Provider-specific creation of a streaming chat model without any capability wrapping.
	 *
	 * @throws OidcStepUpAuthenticationRequiredException if OIDC step-up auth is needed
	 * @throws AiModelResolutionException                if the model cannot be resolved
	 */
	protected abstract StreamingChatModel doCreateStreamingChatModel(@NonNull String modelName,
			@NonNull ChatModelParameters parameters, @NonNull ChatModelListener listener)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException;

	/**
	 * Creates an embedding model. Providers without embedding support do not override this and throw
	 * {@link ModelNotFoundException}.
	 *
	 * @throws OidcStepUpAuthenticationRequiredException if OIDC step-up auth is needed
	 * @throws AiModelResolutionException                if the model cannot be resolved
	 */
	public EmbeddingModel createEmbeddingModel(@NonNull String modelName,
			@NonNull EmbeddingModelParameters parameters, @NonNull EmbeddingModelListener listener)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		throw new ModelNotFoundException("Embedding models are not supported by this AI engine provider.");
	}

	/**
	 * Converts LangChain4j chat response metadata into token usage. Implementations should delegate to
	 * {@link #convertTokenUsageFallback} when the provider does not offer richer data.
	 */
	public abstract TokenUsage convertTokenUsage(ChatResponseMetadata metadata);

	/**
	 * Converts LangChain4j token counts into token usage without cache or reasoning breakdown. Used as a
	 * fallback when a provider does not offer a more detailed accounting.
	 */
	protected static TokenUsage convertTokenUsageFallback(dev.langchain4j.model.output.TokenUsage langChainUsage) {
		// Missing metadata counts as zero usage rather than failing cost accounting.
		if (langChainUsage == null) {
			return new TokenUsage(0, 0, 0, 0);
		}
		return new TokenUsage(Objects.requireNonNullElse(langChainUsage.inputTokenCount(), 0),
				Objects.requireNonNullElse(langChainUsage.outputTokenCount(), 0), 0, 0);
	}

	@Override
	public final @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Duplicates are checked first; per-header errors and provider validation are reported
		// only once names are unique, and only the first error is returned.
		String duplicateHeaderError = validateDuplicateHeaderNames();
		if (duplicateHeaderError != null) {
			return duplicateHeaderError;
		}
		String headerError = validateAdditionalHeaders(storageInfo);
		if (headerError != null) {
			return headerError;
		}
		return doValidate(storageInfo, instanceConfiguration);
	}

	/**
	 * Implements this method to provide additional validation, run after the configured headers have been
	 * validated.
	 *
	 * @return {@code null} if valid, otherwise a validation error that is shown to the user.
	 */
	protected abstract @Nullable String doValidate(IStorageInfo storageInfo,
												   InstanceConfiguration instanceConfiguration) throws StorageException;

	private @Nullable String validateAdditionalHeaders(IStorageInfo storageInfo) throws StorageException {
		List<AiHttpHeader> headers = getAdditionalHeaders();
		for (int index = 0; index < headers.size(); index++) {
			String error = validateAdditionalHeader(headers.get(index), storageInfo);
			if (error != null) {
				// Headers are numbered from 1 in the message, matching the order shown to the
				// user.
				return "Additional HTTP header " + (index + 1) + ": " + error;
			}
		}
		return null;
	}

	private String validateDuplicateHeaderNames() {
		// Counts each name, for example ["A", "B", "A"] becomes {A=2, B=1}, so "A" is reported
		// once. Names are compared case-sensitively.
		Map<String, Integer> nameCounts = determineHeaderNames().stream()
				.collect(Collectors.toMap(Function.identity(), name -> 1, Integer::sum));
		List<String> duplicateHeaders = nameCounts.entrySet().stream()
				.filter(entry -> entry.getValue() > 1)
				.map(Map.Entry::getKey)
				.toList();
		if (duplicateHeaders.isEmpty()) {
			return null;
		}
		return "Duplicate HTTP header " + StringUtils.pluralize("name", duplicateHeaders.size()) + ": "
				+ String.join(", ", duplicateHeaders);
	}

	/**
	 * Names of the headers that are checked for duplicates.
	 */
	protected @NonNull List<String> determineHeaderNames() {
		return CollectionUtils.map(getAdditionalHeaders(), AiHttpHeader::name);
	}

	private static @Nullable String validateAdditionalHeader(AiHttpHeader header, IStorageInfo storageInfo)
			throws StorageException {
		String error = header.validate();
		if (error != null) {
			return error;
		}
		// Only external account references need storage; other placeholders are resolved per
		// request.
		Optional<AiHttpHeaderPlaceholder> placeholder = AiHttpHeaderPlaceholder.parse(header.value());
		if (placeholder.isEmpty()
				|| placeholder.get().kind() != AiHttpHeaderPlaceholder.EKind.EXTERNAL_ACCOUNT_PASSWORD) {
			return null;
		}
		String accountName = placeholder.get().argument();
		GlobalStorageSystem globalStorageSystem = storageInfo.getGlobalStorageSystem();
		ExternalCredentialsIndex accountIndex = globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class);
		if (accountIndex.getExternalCredentials(accountName) == null) {
			return "Header '" + header.name() + "' references the external account '" + accountName
					+ "', which does not exist.";
		}
		return null;
	}

	@Override
	public void executedActionsAfterModification(IndexLayer indexLayer) {
		// Notifies listeners with the class name so that cached models of this provider type can
		// be rebuilt after a change.
		indexLayer.getMessageBroker().sendMessage("ai-options-changed", getClass().getSimpleName());
	}

	@Override
	public void executedActionsBeforeDeletion(IndexLayer indexLayer, String optionId) {
		indexLayer.getMessageBroker().sendMessage("ai-options-changed", getClass().getSimpleName());
	}

	/**
	 * Returns the rate-limit resource for requests made with the given parameters.
	 */
	public abstract RateLimitableResource getRateLimitResource(ModelParametersBase parameters);

	/**
	 * Creates a {@link RateLimitableResource} from a provider endpoint and an API key. The key is only
	 * hashed into the resource identity, so that distinct credentials targeting the same endpoint are
	 * rate-limited independently.
	 */
	protected static RateLimitableResource createApiKeyRateLimitResource(@Nullable String baseUrl,
			@Nullable String apiKey) {
		return new RateLimitableResource(
				StringUtils.emptyIfNull(baseUrl) + ":" + XXHashUtils.xxhash64(StringUtils.emptyIfNull(apiKey)));
	}

	/**
	 * Creates a plain OkHttp client builder for provider metadata requests such as model catalog
	 * queries. These requests are not rate limited and do not use the long chat request timeout.
	 */
	protected OkHttpClientBuilder createModelCatalogHttpClientBuilder() throws AiModelResolutionException {
		OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

		ProxyAuthenticationUtils.configureProxyAuthenticationByRequestScheme(okHttpBuilder);
		// Passing null parameters means no project or user is known, so placeholders depending on
		// them are resolved without that context.
		return new OkHttpClientBuilder().okHttpClientBuilder(withAdditionalHeaders(okHttpBuilder, null));
	}

	/**
	 * Runs {@code call} and translates a runtime exception caused by an {@link IOException} into an
	 * {@link AiModelResolutionException} with a readable message. All other runtime exceptions pass
	 * through unchanged.
	 */
	protected static <T> T callProvider(Supplier<T> call) throws AiModelResolutionException {
		try {
			return call.get();
		} catch (RuntimeException e) {
			// Only the direct cause is inspected; an IOException nested deeper passes through
			// unchanged.
			if (e.getCause() instanceof IOException ioException) {
				throw new AiModelResolutionException(describeIoError(ioException), e);
			}
			throw e;
		}
	}

	private static String describeIoError(IOException ioException) {
		if (ioException instanceof UnknownHostException) {
			return "Unknown host " + ioException.getMessage();
		}
		// Uses the exception's string form when its message is empty.
		return StringUtils.isEmptyOrElse(ioException.getMessage(), ioException.toString());
	}

	/**
	 * Creates an HTTP client builder with the standard request timeout and configured headers.
	 */
	protected OkHttpClientBuilder createHttpClientBuilder(ModelParametersBase parameters)
			throws AiModelResolutionException {
		return createHttpClientBuilder(new OkHttpClient.Builder(), parameters);
	}

	/**
	 * Creates an HTTP client builder with an existing OkHttp interceptor, configured headers with
	 * placeholders, standard request timeout, and optional wait-and-retry rate limiting.
	 */
	protected OkHttpClientBuilder createHttpClientBuilderWithInterceptor(Interceptor interceptor,
			ModelParametersBase parameters)
			throws AiModelResolutionException {
		return createHttpClientBuilder(new OkHttpClient.Builder().addInterceptor(interceptor), parameters);
	}

	/**
	 * Creates an HTTP client builder with the standard request timeout and configured headers.
	 *
	 * <p> Applies wait-and-retry rate limiting, if configured.
	 */
	protected OkHttpClientBuilder createHttpClientBuilder(OkHttpClient.Builder okHttpBuilder,
			ModelParametersBase parameters)
			throws AiModelResolutionException {
		// Rate limiting is added before the header interceptor, so it runs first in OkHttp's
		// application interceptor order.
		if (parameters instanceof ChatModelParameters chatModelParameters
				&& chatModelParameters.getRateLimitHandling() == ERateLimitHandling.WAIT_AND_RETRY) {
			AiRateLimiterRegistry rateLimiterRegistry = CDI.current().select(AiRateLimiterRegistry.class).get();
			// The limiter is shared per resource through the registry, so clients built for the
			// same endpoint and key wait on one limit.
			okHttpBuilder.addInterceptor(rateLimiterRegistry.getRateLimiter(getRateLimitResource(parameters)));
		}

		ProxyAuthenticationUtils.configureProxyAuthenticationByRequestScheme(okHttpBuilder);
		return new OkHttpClientBuilder()
				.readTimeout(REQUEST_TIMEOUT)
				.okHttpClientBuilder(withAdditionalHeaders(okHttpBuilder, parameters));
	}

	/**
	 * Adds an interceptor setting the configured headers (placeholders resolved), or does nothing when
	 * none are configured.
	 */
	private OkHttpClient.Builder withAdditionalHeaders(OkHttpClient.Builder okHttpBuilder,
			@Nullable ModelParametersBase parameters) throws AiModelResolutionException {
		List<AiHttpHeader> headers = getAdditionalHeaders();
		if (headers.isEmpty()) {
			return okHttpBuilder;
		}
		// Headers are resolved once when the client is built, not per request; changed account
		// passwords or properties take effect only for newly created clients.
		Map<String, String> resolvedHeaders = getHeaderResolver().resolve(headers, parameters);
		addHeaderSettingInterceptor(okHttpBuilder, resolvedHeaders);
		return okHttpBuilder;
	}

	/**
	 * Adds an interceptor setting the given headers on every request sent by the client. Existing
	 * headers of the same name are replaced.
	 */
	protected static void addHeaderSettingInterceptor(OkHttpClient.Builder okHttpBuilder,
			Map<String, String> resolvedHeaders) {
		okHttpBuilder.addInterceptor(chain -> {
			Request.Builder requestBuilder = chain.request().newBuilder();
			// header() replaces any existing value of the same name, so configured headers
			// override those set by earlier interceptors or the provider library.
			resolvedHeaders.forEach(requestBuilder::header);
			return chain.proceed(requestBuilder.build());
		});
	}

	private static AiHttpHeaderResolver getHeaderResolver() {
		return CDI.current().select(AiHttpHeaderResolver.class).get();
	}

	private static Duration determineRequestTimeout() {
		Long overrideSeconds = Long.getLong(REQUEST_TIMEOUT_SECONDS_PROPERTY);
		// Zero, negative or unparsable values of the property are ignored and the ten-minute
		// default is used.
		if (overrideSeconds != null && overrideSeconds > 0) {
			return Duration.ofSeconds(overrideSeconds);
		}
		return DEFAULT_REQUEST_TIMEOUT;
	}

	protected static List<String> parseModels(String models) {
		// Null or empty input yields an empty list; blank entries such as in "a,,b" are dropped.
		if (StringUtils.isEmpty(models)) {
			return List.of();
		}
		return MODEL_SPLIT_PATTERN.splitAsStream(models)
				.map(String::trim)
				.filter(model -> !model.isEmpty())
				.toList();
	}
}
