/*
 * Holds an Ollama provider setting and turns it into an OllamaClient: the model name and base URL
 * are set here, and the temperature comes from the base class. Validation makes a real completion
 * round trip against the server. Each call to createCompleter builds a new client.
 */
package com.melnevo.core.ai.ollama;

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

import java.util.Optional;
import java.util.function.BiConsumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

@ExportToTypeScript
@Option(id = "ai-engine.ollama", name = "Ollama Provider", visibilityFeatureToggle = EFeatureToggle.AI_SUPPORT, type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AI, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class OllamaEngineProviderOption extends AiEngineProviderOptionBase {

	private static final long serialVersionUID = 1L;

	@JsonProperty("model")
	@OptionFieldDescription(name = "The name of the Ollama model to use, such as 'codellama:7b-instruct'")
	public String model;

	@JsonProperty("baseUrl")
	@OptionFieldDescription(name = "The base URL to reach the Ollama engine")
	public String baseUrl;

	@Override
	public String getInternalName() {
		// Prefixes the model name, so 'codellama:7b-instruct' gives
		// 'ollama.codellama:7b-instruct'. Two options with the same model therefore get the same
		// internal name.
		return "ollama." + this.model;
	}

	@Override
	public String getDisplayName() {
		return "Ollama (" + this.model + ")";
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		try {
			// Sends an empty prompt to check that the server and model respond. The message of any
			// ServiceCallException becomes the validation result, and the base class checks run
			// only after this call succeeds.
			new OllamaClient(this.baseUrl, this.model, this.temperature).complete("");
		} catch (ServiceCallException e) {
			return e.getMessage();
		}
		return super.validate(storageInfo, instanceConfiguration);
	}

	@Override
	public Optional<ILlmCompleter> createCompleter(@Nullable BiConsumer<String, Long> usageReporter) {
		// The usage reporter is not passed on, so Ollama completions report no token counts.
		return Optional.of(new OllamaClient(this.baseUrl, this.model, this.temperature));
	}

}
