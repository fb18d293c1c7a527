/*
 * Builds langchain4j chat and streaming chat models that talk to the configured base URL, picking
 * the OpenAI, Anthropic or Gemini client by apiType (Gemini unless set). Each model carries custom
 * headers made from the calling user's OIDC token, which comes from the OidcTokenManager injected
 * through setOidcTokenManager. That manager has to be set before either create method is called,
 * and the parameters must name a user. If either is missing, model creation fails. validate
 * reports the first missing setting, or null when the option is usable.
 */
package com.melnevo.core.ai.applef7e;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nimbusds.jwt.JWT;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.IOidcAuthenticationAware;
import com.melnevo.core.ai.options.AiEngineProviderOptionBase;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.authenticate.openid.OidcTokenManager;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.utils.VersionUtil;

import dev.langchain4j.model.anthropic.AnthropicChatModel;
import dev.langchain4j.model.anthropic.AnthropicStreamingChatModel;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.googleai.GoogleAiGeminiChatModel;
import dev.langchain4j.model.googleai.GoogleAiGeminiStreamingChatModel;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * LLM API engine configuration authenticated via OpenID Connect.
 */
@ExportToTypeScript()
@Option(id = "ai-engine.apple-f7e", name = "Acme Gateway Provider", visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES, type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AI, orderingHint = 3001)
@IndexValueClass(containedInBackup = true)
public class AppleF7eEngineProviderOption extends AiEngineProviderOptionBase implements IOidcAuthenticationAware {

  private static final long serialVersionUID = 1L;

  /**
   * Built once when the class loads from VersionUtil, then sent unchanged as the User-Agent header
   * of every model created here.
   */
  private static final String USER_AGENT = "Melnevo/" + VersionUtil.getMelnevoVersion();

  private static final String PLACEHOLDER_API_KEY = "placeholder";

  /**
   * The service base URL.
   */
  @JsonProperty("baseUrl")
  @OptionFieldDescription(name = "Base URL", description = "The base URL of the service")
  public String baseUrl;

  /**
   * The ID of the OpenID Connect Configuration configured in Melnevo to use.
   */
  @JsonProperty("openIdConfigId")
  @OptionFieldDescription(name = "ID of OpenID Connect Configuration", description = "The internal ID of the OpenID Connect authenticator configured in Melnevo")
  public String openIdConfigId;

  /**
   * The type of LLM API to use.
   */
  @JsonProperty("apiType")
  @OptionFieldDescription(name = "LLM API Type", description = "The type of LLM API to use (OpenAI, Gemini, or Anthropic)")
  public ELlmApiType apiType = ELlmApiType.GEMINI;

  /**
   * Raw text that listAvailableChatModels hands to parseModels. validate rejects the option when
   * that parse yields no models.
   */
  @JsonProperty("chatModels")
  @OptionFieldDescription(name = "Chat Models", description = "List of chat models (comma separated).")
  public String chatModels;

  /**
   * OIDC token manager injected at runtime. Not persisted.
   */
  private transient @Nullable OidcTokenManager oidcTokenManager;

  /**
   * The field is transient, so it is not part of Java serialization and stays null until this is
   * called again. Until then both create methods throw AiModelResolutionException.
   */
  @Override
  public void setOidcTokenManager(@Nullable OidcTokenManager tokenManager) {
    this.oidcTokenManager = tokenManager;
  }

  @Override
  public List<String> listAvailableChatModels() {
    return parseModels(chatModels);
  }

  /**
   * Headers are resolved before the switch, so a missing user, manager or token fails before any
   * builder runs. The switch expression has no default and must cover every ELlmApiType constant,
   * so adding a constant breaks compilation here until a branch is added.
   */
  @Override
  public ChatModel createChatModel(
      String modelName,
      ChatModelParameters parameters
  ) throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
    var customHeaders = getCustomAuthenticationHeaders(parameters);

    return switch (this.apiType) {
      case OPENAI -> OpenAiChatModel.builder()
          .modelName(modelName)
          .baseUrl(this.baseUrl)
          .customHeaders(customHeaders)
          .apiKey(PLACEHOLDER_API_KEY)
          .timeout(REQUEST_TIMEOUT)
          .build();
      // Only the Anthropic branch sets maxTokens (16384) and turns on caching of system messages
      // and tools. The other two leave those to the library defaults.
      case ANTHROPIC -> AnthropicChatModel.builder()
          .modelName(modelName)
          .baseUrl(this.baseUrl)
          .customHeaders(customHeaders)
          .apiKey(PLACEHOLDER_API_KEY)
          .timeout(REQUEST_TIMEOUT)
          .maxTokens(16384)
          // cache system messages and tools for Anthropic models
          .cacheSystemMessages(true)
          .cacheTools(true)
          .build();
      case GEMINI -> GoogleAiGeminiChatModel.builder()
          .modelName(modelName)
          .baseUrl(this.baseUrl)
          .customHeaders(customHeaders)
          .apiKey(PLACEHOLDER_API_KEY)
          .timeout(REQUEST_TIMEOUT)
          .build();
    };
  }

  /**
   * Mirrors createChatModel with the streaming builders. It uses the same headers, key, timeout
   * and Anthropic-only settings, and the differing order of builder calls has no effect.
   */
  @Override
  public StreamingChatModel createStreamingChatModel(
      String modelName,
      ChatModelParameters parameters
  ) throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
    var customHeaders = getCustomAuthenticationHeaders(parameters);
    return switch (this.apiType) {
      case OPENAI -> OpenAiStreamingChatModel.builder()
          .modelName(modelName)
          .baseUrl(this.baseUrl)
          .customHeaders(customHeaders)
          .apiKey(PLACEHOLDER_API_KEY)
          .timeout(REQUEST_TIMEOUT)
          .build();
      case ANTHROPIC -> AnthropicStreamingChatModel.builder()
          .modelName(modelName)
          .baseUrl(this.baseUrl)
          .apiKey(PLACEHOLDER_API_KEY)
          .customHeaders(customHeaders)
          .timeout(REQUEST_TIMEOUT)
          .maxTokens(16384)
          // cache system messages and tools for Anthropic models
          .cacheSystemMessages(true)
          .cacheTools(true)
          .build();
      case GEMINI -> GoogleAiGeminiStreamingChatModel.builder()
          .modelName(modelName)
          .baseUrl(this.baseUrl)
          .apiKey(PLACEHOLDER_API_KEY)
          .customHeaders(customHeaders)
          .timeout(REQUEST_TIMEOUT)
          .build();
    };
  }

  /**
   * The checks run in a fixed order: user context, then token manager, then token lookup, then an
   * empty token. Both user-facing failures raise OidcStepUpAuthenticationRequiredException
   * carrying openIdConfigId, which names the configuration to authenticate against. An internal
   * failure raises AiModelResolutionException instead.
   */
  private @NonNull Map<String, String> getCustomAuthenticationHeaders(ChatModelParameters parameters)
      throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
    // A user context is required to get the access token
    if (parameters == null || parameters.getUser() == null) {
      throw new OidcStepUpAuthenticationRequiredException(
          "User context required for LLM authentication. Please authenticate via OpenID Connect.",
          this.openIdConfigId);
    }

    // The field is read once into a local, so the null check and the later call use the same
    // reference even if setOidcTokenManager runs in between.
    var oidcTokenManager = this.oidcTokenManager;
    if (oidcTokenManager == null) {
      throw new AiModelResolutionException("OidcTokenManager not set");
    }

    Optional<JWT> accessTokenOpt;
    try {
      // The token requested here comes from getValidIdToken, and it is the one serialized into the
      // Authorization header below.
      accessTokenOpt = oidcTokenManager.getValidIdToken(parameters.getUser(), this.openIdConfigId);
    } catch (ServiceCallException e) {
      // The service failure is wrapped with its cause kept, so callers see one resolution
      // exception type.
      throw new AiModelResolutionException("Failed to get OIDC access token", e);
    }

    // An empty result means this user has no usable token, which is treated as a need to
    // re-authenticate rather than an internal error.
    if (accessTokenOpt.isEmpty()) {
      throw new OidcStepUpAuthenticationRequiredException(
          "No OIDC access token available for user. Please authenticate via OpenID Connect.",
          this.openIdConfigId);
    }

    // Without a known user IP, X-Forwarded-For is sent as the literal "unknown" instead of being
    // left out.
    String userIp = Optional.ofNullable(parameters.getUserIpAddress()).orElse("unknown");

    // Map.of yields an immutable map of exactly these three headers, which every builder above
    // passes on with its requests.
    return Map.of(
        // OIDC token
        "Authorization", "Bearer " + accessTokenOpt.get().serialize(),
        // user IP address
        "X-Forwarded-For", userIp,
        // User agent identifying the client application
        "User-Agent", USER_AGENT
    );
  }

  @Override
  public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
      throws StorageException {
    if (StringUtils.isEmpty(this.baseUrl)) {
      return "No base URL configured!";
    }

    if (StringUtils.isEmpty(this.openIdConfigId)) {
      return "No OpenID Connect configuration ID configured!";
    }

    // This reuses listAvailableChatModels, so validation parses chatModels the same way the
    // runtime does.
    if (listAvailableChatModels().isEmpty()) {
      return "No models configured!";
    }

    return null;
  }
}
