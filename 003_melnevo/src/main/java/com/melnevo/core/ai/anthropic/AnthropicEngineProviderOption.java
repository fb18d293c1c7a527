/*
 * Server-side option describing one Anthropic provider, which may be configured several times,
 * holding the model name, the password-marked API key and the thinking flag. validate first checks
 * by a live model lookup that the model exists, and only then runs the base class checks.
 * createCompleter turns the stored settings, plus the temperature inherited from the base class,
 * into an AnthropicClient that reports usage to the given callback.
 */
package com.melnevo.core.ai.anthropic;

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

/** Central class to configure Anthropic LLMs. */
@ExportToTypeScript
@Option(id = "ai-engine.anthropic", name = "Anthropic Provider", visibilityFeatureToggle = EFeatureToggle.AI_SUPPORT, type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AI, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class AnthropicEngineProviderOption extends AiEngineProviderOptionBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Defines the model to use for all the LLM calls. Chose model using the
	 * naming convention of the Anthropic API.
	 */
	@JsonProperty("model")
	@OptionFieldDescription(name = "The name of the Anthropic model to use, such as 'claude-3-7-sonnet'")
	public String model;

	/** The api key used for connecting to Anthropic. */
	@JsonProperty("apiKey")
	@PasswordOption
	@OptionFieldDescription(name = "The API key to use for Anthropic.")
	public String apiKey;

	/** Whether thinking mode is enabled. */
	@JsonProperty("thinking")
	@OptionFieldDescription(name = "Whether thinking mode is enabled.")
	public boolean thinking = false;

	@Override
	public String getInternalName() {
		// Prefixes the model name, so model "x" gives "anthropic.x".
		return "anthropic." + model;
	}

	@Override
	public String getDisplayName() {
		return "Anthropic (" + model + ")";
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		try {
			// The probe client uses thinking off, temperature 0 and no usage reporter, because it
			// only performs the model lookup.
			Optional<String> modelDisplayName = new AnthropicClient(model, apiKey, false, 0, null)
					.getModelDisplayName();
			// An empty lookup result is returned as a validation message rather than thrown.
			if (modelDisplayName.isEmpty()) {
				return "Could not ensure model existence. Likely the model name is not valid.";
			}
		} catch (ServiceCallException e) {
			// A failed service call, for example from a bad key, surfaces its message as the
			// validation error text.
			return e.getMessage();
		}
		// Base checks run only after the model lookup succeeded.
		return super.validate(storageInfo, instanceConfiguration);
	}

	@Override
	public Optional<ILlmCompleter> createCompleter(@Nullable BiConsumer<String, Long> usageReporter) {
		// Always present; the temperature field comes from the base class.
		return Optional.of(new AnthropicClient(model, apiKey, thinking, temperature, usageReporter));
	}

}
