/*
 * Holds the server-level settings for one Ollama endpoint (base URL, chat and embedding model
 * lists, thinking flag) and turns them into LangChain4j chat, streaming chat and embedding
 * clients. The model lists come only from the configured fields through the inherited parseModels,
 * and never from the server. Each create method builds a new client from the current field values
 * on every call. validate first checks the settings without any network use. It then sends one
 * real chat prompt and one embedding request, and returns an error message or null.
 */
package com.melnevo.core.ai.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.EmbeddingModelParameters;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.ollama.OllamaChatModel;
import dev.langchain4j.model.ollama.OllamaEmbeddingModel;
import dev.langchain4j.model.ollama.OllamaStreamingChatModel;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Configures an Ollama AI engine. */
@ExportToTypeScript
@Option(
		id = "ai-engine.ollama",
		name = "Ollama Provider",
		visibilityFeatureToggle = EFeatureToggle.AI_SUPPORT,
		type = EOptionType.SERVER,
		multiOption = true,
		category = EOptionCategory.AI,
		orderingHint = 3000
)
@IndexValueClass(containedInBackup = true)
public class OllamaEngineProviderOption extends AiEngineProviderOptionBase {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	@JsonProperty("baseUrl")
	@OptionFieldDescription(name = "Base URL", description = "The base URL to reach the Ollama engine")
	public String baseUrl;

	@JsonProperty("chatModels")
	@OptionFieldDescription(name = "Chat Models", description = "List of chat models (comma separated).")
	public String chatModels;

	@JsonProperty("chatThinking")
	@OptionFieldDescription(name = "Enable Thinking", description = "Enables thinking mode for the model.")
	public boolean chatThinking;

	@JsonProperty("embeddingModels")
	@OptionFieldDescription(name = "Embedding Models", description = "List of embedding models (comma separated).")
	public String embeddingModels;

	@Override
	public List<String> listAvailableChatModels() {
		return parseModels(chatModels);
	}

	@Override
	public List<String> listAvailableEmbeddingModels() {
		return parseModels(embeddingModels);
	}

	@Override
	public ChatModel createChatModel(String modelName, ChatModelParameters parameters) {
		OllamaChatModel.OllamaChatModelBuilder builder = OllamaChatModel.builder()
				.baseUrl(baseUrl)
				.modelName(modelName)
				.timeout(REQUEST_TIMEOUT);
		// Thinking is set only when enabled; when off, the builder keeps the library default
		// instead of being told false.
		if (chatThinking) {
			builder.think(true);
		}
		return builder.build();
	}

	@Override
	public StreamingChatModel createStreamingChatModel(String modelName, ChatModelParameters parameters) {
		OllamaStreamingChatModel.OllamaStreamingChatModelBuilder builder = OllamaStreamingChatModel.builder()
				.baseUrl(baseUrl)
				.modelName(modelName)
				.timeout(REQUEST_TIMEOUT);
		// Same rule as the blocking chat model, so streaming and non-streaming clients for one
		// model behave alike.
		if (chatThinking) {
			builder.think(true);
		}
		return builder.build();
	}

	@Override
	public EmbeddingModel createEmbeddingModel(String modelName, EmbeddingModelParameters parameters) {
		return OllamaEmbeddingModel.builder()
				.baseUrl(baseUrl)
				.modelName(modelName)
				.build();
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// The URL is checked before the models because every client needs it; without it a live
		// call could not reach a server.
		if (StringUtils.isEmpty(baseUrl)) {
			return "No base URL configured!";
		}
		// Either list alone is enough, for example chat models set and embedding models left empty
		// passes this check.
		if (listAvailableChatModels().isEmpty() && listAvailableEmbeddingModels().isEmpty()) {
			return "No models configured!";
		}
		// Each list call parses its field again, so the checks and the model picked below always
		// read the same current field.
		try {
			if (!listAvailableChatModels().isEmpty()) {
				// Only the first configured model of each kind is probed; later entries in the
				// list are not checked here.
				String model = listAvailableChatModels().getFirst();
				// The task parameters only satisfy the method signature; the blocking chat call
				// waits for a reply or REQUEST_TIMEOUT.
				createChatModel(model, ChatModelParameters.builder(EAiTask.SUMMARIZE_CODE).build()).chat(
						"Say 'hello'");
			}
			if (!listAvailableEmbeddingModels().isEmpty()) {
				String model = listAvailableEmbeddingModels().getFirst();
				createEmbeddingModel(model, EmbeddingModelParameters.builder(EAiTask.SUMMARIZE_CODE).build())
						.embed("Hello world");
			}
		} catch (LangChain4jException e) {
			LOGGER.error("Failed to call Ollama server", e);
			return "Failed to call Ollama server: " + e.getMessage();
		}
		// Null is the signal that the configuration is valid.
		return null;
	}
}
