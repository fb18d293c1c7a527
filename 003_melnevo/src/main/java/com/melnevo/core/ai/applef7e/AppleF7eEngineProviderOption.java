package com.melnevo.core.ai.applef7e;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EmbeddingModelParameters;
import com.melnevo.core.ai.IClientCertificateAwareProvider;
import com.melnevo.core.ai.IOidcAuthenticationAware;
import com.melnevo.core.ai.ModelParametersBase;
import com.melnevo.core.ai.options.AiEngineProviderOptionBase;
import com.melnevo.core.ai.options.AiRequestContextLookup;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.ai.utils.StructuredOutputEmulatingStreamingChatModel;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.authenticate.openid.OidcTokenManager;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionParameterType;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.OptionParameterType;
import com.melnevo.core.option.PasswordOption;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.utils.VersionUtil;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.core.utils.ssl.ClientCertificateFiles;
import com.melnevo.core.utils.ssl.ClientCertificateStore;

import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.listener.EmbeddingModelListener;

import jakarta.enterprise.inject.spi.CDI;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import okhttp3.OkHttpClient;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Provider specification for the model service "F7e". Requests are authenticated either with the user's OpenID
 * Connect ID token or, if enabled, with an mTLS client certificate (e.g. for requests that no user triggered, see
 * {@link #getRateLimitResource(ModelParametersBase)}). Therefore, no personal API key is needed for the endpoint.
 * <p>
 * The provider supports multiple backend API types (configured via {@link #apiType}):
 *
 * <ul>
 *   <li>OpenAI - Uses OpenAI API format</li>
 *   <li>Gemini - Uses Google Gemini API format</li>
 *   <li>Anthropic - Uses Anthropic Claude API format</li>
 * </ul>
 */
@ExportToTypeScript
@Option(id = AppleF7eEngineProviderOption.OPTION_ID, name = "Apple F7e Provider", visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES, type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AI, orderingHint = 3001)
@IndexValueClass(containedInBackup = true)
public class AppleF7eEngineProviderOption extends AiEngineProviderOptionBase implements IOidcAuthenticationAware,
        IClientCertificateAwareProvider {

    private static final long serialVersionUID = 1L;

    public static final String OPTION_ID = "ai-engine.apple-f7e";

    private static final String USER_AGENT = "Melnevo/" + VersionUtil.getMelnevoVersion();

    private static final String PLACEHOLDER_API_KEY = "placeholder";

    /** The base URL of the service. */
    @JsonProperty
    @OptionFieldDescription(name = "Base URL", description = "The base URL of the service")
    public String baseUrl;

    /** The internal ID of the OpenID Connect authenticator configured in Melnevo. */
    @JsonProperty
    @OptionFieldDescription(
            name = "ID of OpenID Connect Configuration",
            description = "The internal ID of the OpenID Connect authenticator configured in Melnevo"
    )
    public String openIdConfigId;

    /** The type of LLM API to use. */
    @JsonProperty
    @OptionFieldDescription(
            name = "LLM API Type",
            description = "The type of LLM API to use (OpenAI, Gemini, or Anthropic)"
    )
    public ELlmApiType apiType = ELlmApiType.GEMINI;

    /** The available chat models (comma separated). */
    @JsonProperty
    @OptionFieldDescription(name = "Chat Models", description = "List of chat models (comma separated).")
    public String chatModels;

    @JsonProperty
    @OptionFieldDescription(
            name = "Disable Structured Output (JSON Mode)",
            description = "Many features in Melnevo require the model to produce proper JSON output. The preferred "
                    + "way for this is called 'structured output'. However, some providers (e.g. Amazon Bedrock) host "
                    + "Anthropic models in a way, where using structured output leads to an error. To prevent this, "
                    + "enable this feature, which then uses direct prompting as a workaround."
    )
    public boolean disableStructuredOutput = false;

    @JsonProperty(value = "embeddingModels")
    @OptionFieldDescription(
            name = "Embedding Models",
            description = "List of embedding models (comma separated)."
    )
    public String embeddingModels;

    /** Whether to use mTLS client certificates for authentication instead of the user's OpenID Connect token. */
    @JsonProperty
    @OptionFieldDescription(
            name = "Use mTLS",
            description = "Fall back to authenticating with a client certificate for requests that no user triggered, "
                    + "such as merge request reviews, because those have no user whose ID token could be sent. Their "
                    + "token usage is billed to the system account the certificate belongs to. Requests that a user did "
                    + "trigger keep authenticating as that user via OpenID Connect.",
            dependentOptions = {"mtlsCertificatePath", "mtlsPrivateKeyPath"}
    )
    public boolean useMtls;

    /** Path to the PEM file holding the client certificate and any intermediate certificates. */
    @JsonProperty
    @OptionFieldDescription(
            name = "mTLS Certificate Path",
            description = "Path on the Melnevo server to the PEM file holding the client certificate, optionally "
                    + "followed by the intermediate certificates needed to chain it up to the certificate authority. "
                    + "The file is re-read whenever it changes, so certificates can be rotated without a restart."
    )
    public String mtlsCertificatePath;

    /** Path to the PEM file holding the unencrypted private key belonging to the client certificate. */
    @JsonProperty
    @OptionFieldDescription(
            name = "mTLS Private Key Path",
            description = "Path on the Melnevo server to the PEM file holding the unencrypted private key "
                    + "belonging to the client certificate."
    )
    public String mtlsPrivateKeyPath;

    @JsonProperty
    @PasswordOption
    @OptionFieldDescription(
            name = "API Key Placeholder",
            description = "The value sent in the API key position of every request. "
                    + "F7e authenticates via OpenID Connect and mTLS rather than via this key, "
                    + "but the OpenAI API rejects requests that omit it, so a placeholder has to be sent. "
                    + "Change this only if the gateway expects a specific value. "
                    + "It is masked like every other provider's API key, because a gateway that does expect "
                    + "a specific value expects a real credential."
    )
    public String apiKey = PLACEHOLDER_API_KEY;

    /**
     * The headers attaching the password of a user-configured external account to each chat- and embedding request,
     * with the external account chosen per project.
     */
    @JsonProperty
    @OptionFieldDescription(
            name = "Project-Specific Account Headers",
            description = "Headers sent with every chat and embedding request whose value is the password of an "
                    + "external account that is chosen per project, for example to bill the request to the account of "
                    + "the team owning the project. For each header, the value of the given project property of the "
                    + "request's project is compared against the mappings in order, and the first matching mapping "
                    + "names the external account whose password is sent. A mapping compares by equality or by a "
                    + "regular expression, which has to match the whole value. A request without a project, or whose "
                    + "project lacks the property, will lead to a failure of the request. If no mapping matches, "
                    + "the request will also fail."
    )
    @OptionParameterType(EOptionParameterType.AI_PROJECT_ACCOUNT_HEADERS)
    public @Nullable List<AppleF7eAccountHeader> projectAccountHeaders = new ArrayList<>();

    /** The token manager to add oidc token to request header. */
    private transient @Nullable OidcTokenManager oidcTokenManager;

    /** Store of the client certificate used for mTLS authentication. */
    private transient @Nullable ClientCertificateStore clientCertificateStore;

    /** {@inheritDoc} */
    @Override
    public void setOidcTokenManager(@Nullable OidcTokenManager tokenManager) {
        this.oidcTokenManager = tokenManager;
    }

    /** {@inheritDoc} */
    @Override
    public void setClientCertificateStore(@Nullable ClientCertificateStore clientCertificateStore) {
        this.clientCertificateStore = clientCertificateStore;
    }

    @Override
    public Optional<ClientCertificateFiles> getClientCertificateFiles() {
        // Derived from the current option values on each call, so path edits are picked up without
        // recreating the option.
        return getClientCertificateConfiguration().getFiles();
    }

    /** {@inheritDoc} */
    @Override
    public List<String> listAvailableChatModels() {
        return parseModels(chatModels);
    }

    /** {@inheritDoc} */
    @Override
    public List<String> listAvailableEmbeddingModels() {
        return parseModels(embeddingModels);
    }

    /** {@inheritDoc} */
    @Override
    protected StreamingChatModel doCreateStreamingChatModel(
            @NonNull String modelName,
            @NonNull ChatModelParameters parameters,
            @NonNull ChatModelListener listener
    ) throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
        var httpClientBuilder = createHttpClientBuilder(createAuthenticatedOkHttpBuilder(parameters), parameters);
        StreamingChatModel chatModel = getEndpoint().createChatModel(modelName, parameters, listener, httpClientBuilder);

        // Structured output is emulated only when JSON output is requested; other requests keep
        // the plain model.
        if (disableStructuredOutput && parameters.hasJsonOutput()) {
            return new StructuredOutputEmulatingStreamingChatModel(chatModel);
        }

        return chatModel;
    }

    /** {@inheritDoc} */
    @Override
    public EmbeddingModel createEmbeddingModel(
            @NonNull String modelName,
            @NonNull EmbeddingModelParameters parameters,
            @NonNull EmbeddingModelListener listener
    ) throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
        var httpClientBuilder = createHttpClientBuilder(createAuthenticatedOkHttpBuilder(parameters), parameters);
        return getEndpoint().createEmbeddingModel(modelName, listener, httpClientBuilder);
    }

    /**
     * Returns a rate-limit budget per F7e account. When Melnevo authenticated with a user's OpenID Connect token,
     * that user is the account. When it authenticated with the client certificate, the certificate is the account: all
     * such requests are billed to one and the same account, so they have to share one budget.
     */
    @Override
    public RateLimitableResource getRateLimitResource(ModelParametersBase parameters) {
        String user = parameters.getUser();
        // A user alone is not enough: with mTLS forced by the feature toggle, even user-triggered
        // requests go out under the certificate, so they must share its budget rather than get a
        // per-user one.
        if (user != null && !authenticatesWithClientCertificate(parameters)) {
            // The user is hashed so the resource key does not carry the user name, yet each user
            // on the same base URL still gets a separate budget.
            return new RateLimitableResource(baseUrl + ":" + XXHashUtils.xxhash64(user));
        }

        // Without configured certificate files the path is empty, so all such requests on this
        // base URL still fall into one shared budget.
        String certificatePath = getClientCertificateFiles()
                .map(files -> files.certificatePath().toString())
                .orElse("");
        return new RateLimitableResource(baseUrl + ":mtls:" + XXHashUtils.xxhash64(certificatePath));
    }

    /** {@inheritDoc} */
    @Override
    public TokenUsage convertTokenUsage(ChatResponseMetadata metadata) {
        return getEndpoint().convertTokenUsage(metadata);
    }

    /**
     * Creates the model endpoint, using {@link #apiKey} or {@link #PLACEHOLDER_API_KEY} if it is empty: the
     * OpenAI-compatible API rejects requests without an API key, but F7e authenticates via OpenID Connect instead (or
     * via mTLS).
     */
    private AppleF7eModelEndpoint getEndpoint() {
        // A new endpoint is built on every call, so changes to the option values take effect for
        // the next model without any cached state.
        return new AppleF7eModelEndpoint(
                apiType,
                baseUrl,
                StringUtils.isEmptyOrElse(apiKey, PLACEHOLDER_API_KEY),
                REQUEST_TIMEOUT
        );
    }

    /** Returns the client-certificate configuration built from the current option values. */
    private AppleF7eClientCertificateConfiguration getClientCertificateConfiguration() {
        // Built fresh from the current fields, so toggling mTLS or changing the paths applies to
        // the next request.
        return new AppleF7eClientCertificateConfiguration(useMtls, mtlsCertificatePath, mtlsPrivateKeyPath);
    }

    private List<AppleF7eAccountHeader> getProjectAccountHeaders() {
        // Deserialized options may hold null here; callers can always iterate the result.
        return CollectionUtils.emptyIfNull(projectAccountHeaders);
    }

    /**
     * Creates an HTTP client builder that sets the user agent and authenticates the request: with the client
     * certificate if {@link #authenticatesWithClientCertificate(ModelParametersBase)} holds, otherwise with the user's
     * OpenID Connect ID token. Fails if the request has no user or no OpenID Connect configuration is set in the latter
     * case.
     */
    private OkHttpClient.Builder createAuthenticatedOkHttpBuilder(ModelParametersBase parameters)
            throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
        var okHttpBuilder = new OkHttpClient.Builder();
        // The user agent interceptor is added first so it applies no matter which authentication
        // branch follows.
        okHttpBuilder.addInterceptor(chain -> {
            var requestWithUserAgent = chain.request().newBuilder()
                    .header("User-Agent", USER_AGENT)
                    .build();
            return chain.proceed(requestWithUserAgent);
        });

        if (authenticatesWithClientCertificate(parameters)) {
            getClientCertificateConfiguration().applyTo(okHttpBuilder, clientCertificateStore);
        } else {
            // Requests without a user can only reach this branch when mTLS is off, so they have no
            // credential at all and must fail before any HTTP call is made.
            if (parameters.getUser() == null) {
                throw new OidcStepUpAuthenticationRequiredException(
                        "User context required for LLM authentication. Please authenticate via OpenID Connect.",
                        openIdConfigId
                );
            }
            // A provider configured with mTLS only passes validation without an OIDC
            // configuration, yet it cannot authenticate users, so such requests are rejected
            // rather than sent unauthenticated.
            if (StringUtils.isEmpty(openIdConfigId)) {
                throw new AiModelResolutionException("This AI provider has no OpenID Connect configuration, so it " +
                        "can only serve requests that no user triggered. Route requests of users to a provider " +
                        "that has one.");
            }

            okHttpBuilder.addInterceptor(AppleF7eOidcAuthenticationInterceptor.create(
                    oidcTokenManager,
                    openIdConfigId,
                    parameters
            ));
        }

        // Account headers are added under both authentication modes; resolving them may fail, for
        // example when the request has no project or no mapping matches.
        addProjectAccountHeaders(okHttpBuilder, parameters);

        return okHttpBuilder;
    }

    /** Whether the request authenticates with the client certificate rather than with a user's OIDC token. */
    private boolean authenticatesWithClientCertificate(ModelParametersBase parameters) {
        // With mTLS switched off every request goes the OIDC way, which fails later for requests
        // that have no user.
        if (!useMtls) {
            return false;
        }
        // Only requests without a user need the certificate; the feature toggle moves
        // user-triggered requests onto it too, so the OIDC branch and its checks are skipped for
        // them.
        return parameters.getUser() == null || EFeatureToggle.FORCE_AI_MTLS_AUTHENTICATION.isEnabled();
    }

    /**
     * Adds a header setting interceptor for the headers configured per project, resolving the external account of each
     * header to its password with the {@link #getAccountHeaderResolver() account header resolver}.
     */
    private void addProjectAccountHeaders(
            OkHttpClient.Builder okHttpBuilder,
            ModelParametersBase parameters
    ) throws AiModelResolutionException {
        List<AppleF7eAccountHeader> headers = getProjectAccountHeaders();
        // With no headers the CDI lookup is skipped entirely, so setups without project headers
        // need no resolver bean.
        if (headers.isEmpty()) {
            return;
        }

        addHeaderSettingInterceptor(
                okHttpBuilder,
                getAccountHeaderResolver().resolve(headers, parameters)
        );
    }

    /** Looks up the account header resolver from the current CDI container. */
    private static AppleF7eAccountHeaderResolver getAccountHeaderResolver() {
        // Looked up per call rather than injected, because option instances are deserialized and
        // not created by CDI.
        return CDI.current().select(AppleF7eAccountHeaderResolver.class).get();
    }

    /** Includes the configured project-specific header names in addition to the ones of the base class. */
    @Override
    protected @NonNull List<String> determineHeaderNames() {
        var result = new ArrayList<>(super.determineHeaderNames());
        // Adds the configured header names to those of the base class, so that the base class also
        // knows about these project-specific headers.
        result.addAll(CollectionUtils.map(getProjectAccountHeaders(), AppleF7eAccountHeader::name));
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String doValidate(
            IStorageInfo storageInfo,
            InstanceConfiguration instanceConfiguration
    ) throws StorageException {
        if (StringUtils.isEmpty(baseUrl)) {
            return "No base URL configured!";
        }
        // At least one credential source is required; mTLS alone is accepted even though it only
        // serves requests without a user.
        if (StringUtils.isEmpty(openIdConfigId) && !useMtls) {
            return "Neither an OpenID Connect configuration ID nor mTLS configured!";
        }
        // Chat or embedding models alone are enough; only both empty is an error.
        if (listAvailableChatModels().isEmpty() && listAvailableEmbeddingModels().isEmpty()) {
            return "No models configured!";
        }
        String accountHeaderError = validateProjectAccountHeaders(storageInfo);
        if (accountHeaderError != null) {
            return accountHeaderError;
        }
        // Certificate checks run last, so earlier configuration errors are reported first.
        return getClientCertificateConfiguration().validate();
    }

    /**
     * Validates the project-specific account headers and checks that every external account they map to exists and
     * has a password. Returns an error message, or {@code null} if the headers are valid.
     */
    private @Nullable String validateProjectAccountHeaders(IStorageInfo storageInfo) throws StorageException {
        List<AppleF7eAccountHeader> headers = getProjectAccountHeaders();
        if (headers.isEmpty()) {
            return null;
        }

        // Checks the structure of every header first, so a malformed header is reported before any
        // storage access; the reported index is one-based, so the first header is number 1.
        for (int index = 0; index < headers.size(); index++) {
            String error = headers.get(index).validate();
            if (error != null) {
                return "Project-specific account header " + (index + 1) + ": " + error;
            }
        }

        var globalStorageSystem = storageInfo.getGlobalStorageSystem();
        var externalAccountIndex = globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class);

        for (AppleF7eAccountHeader header : headers) {
            for (AppleF7eAccountMapping mapping : header.mappings()) {
                Optional<String> password =
                        AiRequestContextLookup.getExternalAccountPassword(externalAccountIndex, mapping.getExternalAccount());
                String mappingDescription = "Project-specific account header '" + header.name()
                        + "' maps to the external account '" + mapping.getExternalAccount() + "', which ";
                // An empty Optional means the account is missing, while an empty string means it
                // exists without a password; both would make requests fail at runtime.
                if (password.isEmpty()) {
                    return mappingDescription + "does not exist.";
                }
                if (password.get().isEmpty()) {
                    return mappingDescription + "has no password.";
                }
            }
        }

        return null;
    }
}
