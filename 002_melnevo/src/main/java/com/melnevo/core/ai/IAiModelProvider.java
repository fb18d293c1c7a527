package com.melnevo.core.ai;

import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.index.IStorageInfo;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Internal interface of the main AI model provider implementation.
 * <p>
 * Provides access to all AI models enabled in the configured model provider plugins.
 */
public interface IAiModelProvider {

	/** Channel on which AI model option changes are published. */
	String OPTIONS_CHANGED_CHANNEL = "ai-options-changed";

	/**
	 * Obtain the AI chat model for the given {@link ChatModelParameters}.
	 * <br>
	 * If the user parameter is invalid, an exception is thrown.
	 */
	Optional<ChatModel> getChatModel(
			ChatModelParameters parameters
	) throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException;

	/**
	 * Obtain the streaming AI chat model for the given {@link ChatModelParameters}.
	 * <br>
	 * If the user parameter is invalid, an exception is thrown.
	 */
	Optional<StreamingChatModel> getStreamingChatModel(
			ChatModelParameters parameters
	) throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException;

	/**
	 * Obtain an embedding model for the given {@link EmbeddingModelParameters}.
	 * <br>
	 * If the user parameter is invalid, an exception is thrown.
	 */
	Optional<EmbeddingModel> getEmbeddingModel(
			EmbeddingModelParameters parameters
	) throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException;

	/**
	 * Lists all configured chat model names (aggregated across all AI providers).
	 */
	List<String> listChatModelNames();

	/**
	 * Lists all configured embedding model names (aggregated across all AI providers).
	 */
	List<String> listEmbeddingModelNames();

	/**
	 * Lists all configured chat and embedding model names (aggregated across all AI providers) as a single response object.
	 */
	AiModelNames listModelNames(@Nullable IStorageInfo storageInfo) throws StorageException;

	/**
	 * Response object for {@link IAiModelProvider#listModelNames(IStorageInfo)} including chat and embedding models.
	 */
	record AiModelNames(List<String> chatModelNames, List<String> embeddingModelNames) {}

}
