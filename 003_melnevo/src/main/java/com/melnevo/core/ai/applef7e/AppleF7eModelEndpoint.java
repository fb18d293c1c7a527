/*
 * Builds langchain4j streaming chat and embedding models in one of three API formats and turns a
 * response's metadata into a TokenUsage. Each method switches over apiType and passes the same
 * base URL, API key and timeout to the chosen builder. The caller supplies the HTTP client
 * builder, which already carries authentication, the user agent and any extra headers, so this
 * record only picks the wire format. The record holds no mutable state.
 */
package com.melnevo.core.ai.applef7e;

import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.options.AnthropicEngineProviderOption;
import com.melnevo.core.ai.options.GeminiEngineProviderOption;
import com.melnevo.core.ai.options.OpenAiEngineProviderOption;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.ai.utils.ErrorHandlingStreamingChatModel;

import dev.langchain4j.exception.ModelNotFoundException;
import dev.langchain4j.http.client.okhttp.OkHttpClientBuilder;
import dev.langchain4j.model.anthropic.AnthropicStreamingChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.listener.EmbeddingModelListener;
import dev.langchain4j.model.googleai.GoogleAiEmbeddingModel;
import dev.langchain4j.model.googleai.GoogleAiGeminiStreamingChatModel;
import dev.langchain4j.model.openai.OpenAiEmbeddingModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;

import java.time.Duration;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Builds langchain4j models and converts token usage for the F7e API type configured in {@code apiType}.
 */
record AppleF7eModelEndpoint(ELlmApiType apiType, String baseUrl, String apiKey, Duration requestTimeout) {

    /**
     * The parameters are read only for hasJsonOutput, and only the OpenAI and Gemini branches read
     * them; the Anthropic branch ignores them.
     */
    StreamingChatModel createChatModel(
            @NonNull String modelName,
            @NonNull ChatModelParameters parameters,
            @NonNull ChatModelListener listener,
            OkHttpClientBuilder httpClientBuilder
    ) {
        // The switch expression has no default, so any new ELlmApiType constant must get a branch
        // here and in the two switches below.
        return switch (apiType) {
            // withJson enables the builder's JSON response format only when the request asks for
            // JSON output; otherwise the builder is passed through unchanged.
            case OPENAI -> OpenAiEngineProviderOption.withJson(
                            OpenAiStreamingChatModel.builder(),
                            parameters.hasJsonOutput()
                    )
                    .modelName(modelName)
                    .baseUrl(baseUrl)
                    .apiKey(apiKey)
                    .listeners(listener)
                    .timeout(requestTimeout)
                    .httpClientBuilder(httpClientBuilder)
                    .build();
            // Exceptions from this model go through handleAnthropicExceptions. The output limit is
            // fixed at 32768 tokens whatever the parameters say. System messages and tools are
            // marked for caching, and thinking content is both returned and sent back on later
            // turns.
            case ANTHROPIC -> new ErrorHandlingStreamingChatModel(
                    AnthropicStreamingChatModel.builder()
                            .modelName(modelName)
                            .baseUrl(baseUrl)
                            .apiKey(apiKey)
                            .maxTokens(32768)
                            .cacheSystemMessages(true)
                            .cacheTools(true)
                            .listeners(listener)
                            .timeout(requestTimeout)
                            .returnThinking(true)
                            .sendThinking(true)
                            .httpClientBuilder(httpClientBuilder)
                            .build(),
                    AnthropicEngineProviderOption::handleAnthropicExceptions
            );
            // Unlike the OpenAI builder, this builder takes its listeners as a List.
            case GEMINI -> GeminiEngineProviderOption.withJson(
                            GoogleAiGeminiStreamingChatModel.builder(),
                            parameters.hasJsonOutput()
                    )
                    .modelName(modelName)
                    .baseUrl(baseUrl)
                    .apiKey(apiKey)
                    .listeners(List.of(listener))
                    .timeout(requestTimeout)
                    .httpClientBuilder(httpClientBuilder)
                    .build();
        };
    }

    EmbeddingModel createEmbeddingModel(
            @NonNull String modelName,
            @NonNull EmbeddingModelListener listener,
            OkHttpClientBuilder httpClientBuilder
    ) {
        return switch (apiType) {
            case OPENAI -> OpenAiEmbeddingModel.builder()
                    .modelName(modelName)
                    .baseUrl(baseUrl)
                    .apiKey(apiKey)
                    .listeners(List.of(listener))
                    .httpClientBuilder(httpClientBuilder)
                    .timeout(requestTimeout)
                    .build();
            // Creating the model fails at once, so a provider of this type can serve chat models
            // only.
            case ANTHROPIC -> throw new ModelNotFoundException(
                    "Embedding models are not supported with Anthropic API type.");
            // Gets the same HTTP client builder as chat, so embedding requests are authenticated
            // the same way.
            case GEMINI -> GoogleAiEmbeddingModel.builder()
                    .httpClientBuilder(httpClientBuilder)
                    .apiKey(apiKey)
                    .timeout(requestTimeout)
                    .modelName(modelName)
                    .baseUrl(baseUrl)
                    .listeners(List.of(listener))
                    .build();
        };
    }

    /**
     * The OpenAI extractor reads the whole metadata, while the other two read only the generic
     * langchain4j token usage.
     */
    TokenUsage convertTokenUsage(ChatResponseMetadata metadata) {
        // This is fetched before the switch even though the OpenAI branch does not use it.
        var langChainUsage = metadata.tokenUsage();
        return switch (apiType) {
            case OPENAI -> OpenAiEngineProviderOption.extractOpenAiTokenUsage(metadata);
            case ANTHROPIC -> AnthropicEngineProviderOption.extractAnthropicTokenUsage(langChainUsage);
            case GEMINI -> GeminiEngineProviderOption.extractGeminiTokenUsage(langChainUsage);
        };
    }
}
