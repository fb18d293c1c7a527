/*
 * Holds an OpenAI provider setting and creates OpenAiClient instances from it: the model name and
 * API key are set here, and the temperature comes from the base class. Validation only checks that
 * the model can be looked up with the key and runs no completion. createCompleter passes the usage
 * reporter through, so token counts reach the caller.
 */
package com.melnevo.core.ai.openai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.AiEngineProviderOptionBase;
import com.melnevo.core.ai.ILlmCompleter;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import java.util.Optional;
import java.util.function.BiConsumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

@ExportToTypeScript
@Option(id = "ai-engine.openai", name = "OpenAI Provider", visibilityFeatureToggle = EFeatureToggle.AI_SUPPORT, type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AI, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class OpenAiEngineProviderOption extends AiEngineProviderOptionBase {

	private static final long serialVersionUID = 1L;

	@JsonProperty("model")
	@OptionFieldDescription(name = "The name of the OpenAI model to use, such as 'gpt-3.5-turbo'")
	public String model;

	@JsonProperty("apiKey")
	@PasswordOption
	@OptionFieldDescription(name = "The API key to use for OpenAI.")
	public String apiKey;

	@Override
	public String getInternalName() {
		// Prefixes the model name, so 'gpt-3.5-turbo' becomes 'openai.gpt-3.5-turbo' and stays
		// distinct from Ollama option names.
		return "openai." + this.model;
	}

	@Override
	public String getDisplayName() {
		return "OpenAI (" + this.model + ")";
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		try {
			// Temperature 0.0 and a null reporter are enough here because only the model
			// description endpoint is called. An empty owner gets a fixed message, and the message
			// of any ServiceCallException is returned as the result.
			Optional<String> modelOwner = new OpenAiClient(this.model, apiKey, 0.0, null).getModelOwner();
			if (modelOwner.isEmpty()) {
				return "Could not ensure model existence. Likely the model name is not valid.";
			}
		} catch (ServiceCallException e) {
			return e.getMessage();
		}
		// The base class checks run only after the model lookup has succeeded.
		return super.validate(storageInfo, instanceConfiguration);
	}

	@Override
	public Optional<ILlmCompleter> createCompleter(@Nullable BiConsumer<String, Long> usageReporter) {
		return Optional.of(new OpenAiClient(this.model, this.apiKey, this.temperature, usageReporter));
	}

}
