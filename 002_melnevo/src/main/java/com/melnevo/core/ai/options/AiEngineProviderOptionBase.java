package com.melnevo.core.ai.options;

import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EmbeddingModelParameters;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.IOption;

import dev.langchain4j.exception.ModelNotFoundException;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;

import java.io.Serial;
import java.time.Duration;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base for an AI model provider configuration. This allows configuring multiple instances of each provider type.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class AiEngineProviderOptionBase implements IOption {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * A common prefix for all AI provider options.
	 */
	public static final String OPTION_ID_PREFIX = "ai-engine.";

	/**
	 * Optional system property overriding the default request timeout (in seconds).
	 */
	private static final String REQUEST_TIMEOUT_SECONDS_PROPERTY = "com.melnevo.ai.request-timeout-seconds";
	/**
	 * Used when the system property is absent, non-numeric, zero or negative.
	 */
	private static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofMinutes(5);

	/**
	 * Maximum time to wait per request.
	 */
	protected static final Duration REQUEST_TIMEOUT = determineRequestTimeout();

	/**
	 * Either separator is accepted, so "a, b;c" yields three names.
	 */
	private static final Pattern MODEL_SPLIT_PATTERN = Pattern.compile("[,;]");

	/**
	 * Lists the usable chat models for this provider.
	 */
	public abstract List<String> listAvailableChatModels();

	/**
	 * Lists the usable embedding models for this provider. Defaults to an empty list.
	 */
	public List<String> listAvailableEmbeddingModels() {
		return List.of();
	}

	/**
	 * Creates a client for the chat model with the given name.
	 */
	public abstract ChatModel createChatModel(String modelName, ChatModelParameters parameters)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException;

	/**
	 * Creates a streaming client for the chat model with the given name.
	 */
	public abstract StreamingChatModel createStreamingChatModel(String modelName, ChatModelParameters parameters)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException;

	/**
	 * Creates a client for the embedding model with the given name. The default implementation throws.
	 */
	public EmbeddingModel createEmbeddingModel(String modelName, EmbeddingModelParameters parameters) {
		// Providers without embedding support keep this default; callers get an exception rather
		// than a null model.
		throw new ModelNotFoundException("Embedding models are not supported by this AI engine provider.");
	}

	@Override
	public void executedActionsAfterModification(IndexLayer indexLayer, String optionId) {
		// Any change to a provider instance is broadcast so listeners can reload their model
		// clients; the payload is only the concrete class name, not the instance.
		indexLayer.getMessageBroker().sendMessage("ai-options-changed", getClass().getSimpleName());
	}

	@Override
	public void executedActionsBeforeDeletion(IndexLayer indexLayer, String optionId) {
		// Deletion sends the same message as modification, so listeners cannot tell the two apart.
		indexLayer.getMessageBroker().sendMessage("ai-options-changed", getClass().getSimpleName());
	}

	private static Duration determineRequestTimeout() {
		// Long.getLong returns null when the property is missing or not a valid number, so a bad
		// value falls back to the default instead of failing class initialization.
		Long overrideSeconds = Long.getLong(REQUEST_TIMEOUT_SECONDS_PROPERTY);
		if (overrideSeconds != null && overrideSeconds > 0) {
			return Duration.ofSeconds(overrideSeconds);
		}
		return DEFAULT_REQUEST_TIMEOUT;
	}

	/**
	 * Parses a comma- or semicolon-separated list of model names.
	 */
	protected static List<String> parseModels(String models) {
		// Null and empty input both yield an empty list, which callers treat as "no explicit
		// list".
		if (StringUtils.isEmpty(models)) {
			return List.of();
		}
		// Blank entries are dropped, so "a,,b ;" gives [a, b]; duplicates are kept.
		return MODEL_SPLIT_PATTERN.splitAsStream(models).map(String::trim).filter(s -> !s.isEmpty()).toList();
	}

}
