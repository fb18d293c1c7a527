/*
 * Holds two ordered rule lists that pick chat and embedding models for AI requests, and persists
 * them as a server-wide option. Validation checks every rule against the model names known to the
 * injected IAiModelProvider. It tries the provider's quick chat and embedding name lists first and
 * falls back to a full listing for the storage only when that first check fails. After any change,
 * a broker message tells the rest of the system that the AI options changed.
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
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * AI Configuration option to configure which model is selected based on the request AiModelParameters (see
 * {@link com.melnevo.core.ai.ModelParametersBase}).
 * <p>
 * See {@link AiModelRouting} for details.
 */
@ExportToTypeScript
@Option(id = ModelRoutingOption.OPTION_ID, name = "AI Model Routing", type = EOptionType.SERVER, category = EOptionCategory.AI)
@IndexValueClass(containedInBackup = true)
public class ModelRoutingOption implements IOption {

	@Serial private static final long serialVersionUID = 1;

	public static final String OPTION_ID = "ai.routing";

	/**
	 * This text is shared by both field descriptions, so the routing semantics are explained once
	 * for chat and once for embedding routing.
	 */
	private static final String COMMON_DESCRIPTION = "The first rule in the list where all preconditions match will be applied. "
			+ "If no rule matches, the corresponding AI feature can't be used. A rule can list multiple models: separated by '|' to pick one "
			+ "of them at random, or separated by '&' to provide all of them (features that work with a single model use the first one; "
			+ "agentic reviews run once per model). The two separators can't be combined in one rule.";

	@OptionFieldDescription(
			name = "Chat Model Routing",
			description = "The rules used to pick the chat model for a specific request. " + COMMON_DESCRIPTION)
	@OptionParameterType(EOptionParameterType.AI_MODEL_ROUTING)
	@JsonProperty
	public AiModelRouting chatModelRouting = new AiModelRouting(new ArrayList<>());

	@OptionFieldDescription(
			name = "Embedding Model Routing",
			description = "The rules used to pick the embedding model for a specific request. " + COMMON_DESCRIPTION)
	@OptionParameterType(EOptionParameterType.AI_MODEL_ROUTING)
	@JsonProperty
	public AiModelRouting embeddingModelRouting = new AiModelRouting(new ArrayList<>());

	@Override
	public void executedActionsAfterModification(IndexLayer indexLayer) {
		// The payload is the simple class name, "ModelRoutingOption", sent under the
		// "ai-options-changed" topic.
		indexLayer.getMessageBroker().sendMessage("ai-options-changed", getClass().getSimpleName());
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {
		// Looks up the model provider through CDI, so this method needs a running container. Tests
		// call validateWithModelProvider directly with their own provider.
		return validateWithModelProvider(CDI.current().select(IAiModelProvider.class).get(), storageInfo);
	}

	@VisibleForTesting
	String validateWithModelProvider(IAiModelProvider modelProvider, IStorageInfo storageInfo) throws StorageException {
		// validate against the cached model list first
		String cachedError = validateRoutingAgainstModels(modelProvider.listChatModelNames(), modelProvider.listEmbeddingModelNames());
		// The full listing is requested only when the quick lists reject a rule. A rule that names
		// a model missing from the quick lists can still pass if the full listing contains it.
		if (cachedError == null) {
			return null;
		}
		// fall back to the full model listing
		IAiModelProvider.AiModelNames allModels = modelProvider.listModelNames(storageInfo);
		// The result of this second check is final, even if its error differs from the first one.
		return validateRoutingAgainstModels(allModels.chatModelNames(), allModels.embeddingModelNames());
	}

	private String validateRoutingAgainstModels(List<String> chatModelNames, List<String> embeddingModelNames) {
		// Rules are checked with exact list membership of model names. Chat routing is checked
		// first, and only the first error found is returned, prefixed with the routing it belongs
		// to.
		var chatError = chatModelRouting.validate(chatModelNames::contains);
		if (chatError != null) {
			return "Chat Model Routing: " + chatError;
		}
		var embeddingError = embeddingModelRouting.validate(embeddingModelNames::contains);
		if (embeddingError != null) {
			return "Embedding Model Routing: " + embeddingError;
		}
		return null;
	}
}
