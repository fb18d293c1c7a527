package com.melnevo.core.ai;

import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.index.IStorageInfo;

import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Provides configured AI models for use in actions. This is an abstraction layer to decouple the actions from the
 * concrete configuration of the AI models.
 */
public interface IAiModelProvider {

	/** Channel for notifying about changed AI options. */
	String OPTIONS_CHANGED_CHANNEL = "ai-options-changed";

	/**
	 * Gets a streaming chat model with the specified parameters.
	 *
	 * @throws AiModelResolutionException if the model cannot be obtained due to an error other than step-up
	 *                                    authentication being required.
	 */
	Optional<IAiModelSession<StreamingChatModel>> getStreamingChatModel(ChatModelParameters parameters)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException;

	/** Returns whether a chat model is available for the given parameters. */
	boolean hasChatModel(ChatModelParameters parameters);

	/**
	 * Gets an embedding model with the specified parameters.
	 *
	 * @throws AiModelResolutionException if the model cannot be obtained due to an error other than step-up
	 *                                    authentication being required.
	 */
	Optional<IAiModelSession<EmbeddingModel>> getEmbeddingModel(EmbeddingModelParameters parameters)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException;

	/** Returns whether an embedding model is available for the given parameters. */
	boolean hasEmbeddingModel(EmbeddingModelParameters parameters);

	/** Lists supported chat model names from the configuration. */
	List<String> listChatModelNames();

	/** Lists supported embedding model names from the configuration. */
	List<String> listEmbeddingModelNames();

	/** Obtains AI model names from the configuration and the store. */
	AiModelNames listModelNames(@Nullable IStorageInfo repositoryInfo) throws StorageException;

	/** Pairs of model names. */
	record AiModelNames(List<String> chatModelNames, List<String> embeddingModelNames) {
	}
}
