/*
 * Holds the two rule lists that pick the chat and embedding model for a request, and checks the
 * rules against the model names the provider offers. validate fetches the IAiModelProvider through
 * CDI and delegates to validateWithModelProvider, which tests the routing in up to two passes.
 * Saving a change publishes an "ai-options-changed" message carrying the class name.
 */
package com.melnevo.core.ai.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.ai.routing.AiModelRouting;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionParameterType;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.OptionParameterType;

import jakarta.enterprise.inject.spi.CDI;

import java.io.Serial;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Global option used to determine which model is used for which AI use-case.
 */
@ExportToTypeScript
@Option(id = ModelRoutingOption.OPTION_ID, name = "AI Model Routing", visibilityFeatureToggle = EFeatureToggle.AI_SUPPORT, type = EOptionType.SERVER, category = EOptionCategory.AI)
@IndexValueClass(containedInBackup = true)
public class ModelRoutingOption implements IOption {

	@Serial
	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "ai.routing";

	private static final String COMMON_DESCRIPTION = "The first rule in the list where all preconditions match will be applied. If no rule matches, the corresponding AI feature can't be used.";

	/**
	 * Starts as an empty rule list. The field description states that when no rule matches, the
	 * feature can't be used.
	 */
	@JsonProperty("chatModelRouting")
	@OptionFieldDescription(name = "Chat Model Routing", description = "The rules used to pick the chat model for a specific request. "
			+ COMMON_DESCRIPTION)
	@OptionParameterType(EOptionParameterType.AI_MODEL_ROUTING)
	public AiModelRouting chatModelRouting = new AiModelRouting(new ArrayList<>());

	@JsonProperty("embeddingModelRouting")
	@OptionFieldDescription(name = "Embedding Model Routing", description = "The rules used to pick the embedding model for a specific request. "
			+ COMMON_DESCRIPTION)
	@OptionParameterType(EOptionParameterType.AI_MODEL_ROUTING)
	public AiModelRouting embeddingModelRouting = new AiModelRouting(new ArrayList<>());

	/**
	 * Uses the same message topic as the provider options, so listeners treat routing changes and
	 * provider changes alike.
	 */
	@Override
	public void executedActionsAfterModification(IndexLayer indexLayer, String optionId) {
		indexLayer.getMessageBroker().sendMessage("ai-options-changed", getClass().getSimpleName());
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// The provider is looked up through CDI on every call. Tests call
		// validateWithModelProvider directly with their own provider.
		return validateWithModelProvider(CDI.current().select(IAiModelProvider.class).get(), storageInfo);
	}

	@VisibleForTesting
	String validateWithModelProvider(IAiModelProvider modelProvider, IStorageInfo storageInfo)
			throws StorageException {
		// The first pass uses the name lists the provider returns without storage info. A null
		// result ends validation without the second lookup.
		String cacheError = validateRoutingAgainstModels(modelProvider.listChatModelNames(),
				modelProvider.listEmbeddingModelNames());
		if (cacheError == null) {
			return null;
		}

		// Names are fetched with storageInfo only after a first-pass error. This second result is
		// the final answer, so a rule that fails the first pass still validates if the second pass
		// finds the model.
		IAiModelProvider.AiModelNames modelNames = modelProvider.listModelNames(storageInfo);
		return validateRoutingAgainstModels(modelNames.chatModelNames(), modelNames.embeddingModelNames());
	}

	private String validateRoutingAgainstModels(List<String> chatModelNames, List<String> embeddingModelNames) {
		// The set gives constant-time lookups for the predicate handed to AiModelRouting.validate,
		// which returns an error string or null.
		HashSet<String> chatModelNameSet = new HashSet<>(chatModelNames);
		String chatError = chatModelRouting.validate((name) -> chatModelNameSet.contains(name));
		// A chat error is returned at once. Embedding rules are checked only after chat routing
		// passes, and each message is prefixed with the name of its routing.
		if (chatError != null) {
			return "Chat Model Routing: " + chatError;
		}

		HashSet<String> embeddingModelNameSet = new HashSet<>(embeddingModelNames);
		String embeddingError = embeddingModelRouting.validate((name) -> embeddingModelNameSet.contains(name));
		if (embeddingError != null) {
			return "Embedding Model Routing: " + embeddingError;
		}
		return null;
	}

}
