/*
 * Holds the connection settings for one I9D model endpoint, kept as a server option that may have
 * several instances, and turns them into a completer that sends prompts to that endpoint.
 */
package com.melnevo.core.ai.i9d;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.AiEngineProviderOptionBase;
import com.melnevo.core.ai.ILlmCompleter;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import java.util.Optional;
import java.util.function.BiConsumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains configuration values to execute AI prompts using the I9D service.
 */
@ExportToTypeScript
@Option(id = "ai-engine.i9d", name = "I9D Provider", visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES, type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AI, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class I9DAiEngineProviderOption extends AiEngineProviderOptionBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The JSON key is fixed explicitly, so renaming the field does not change how stored options
	 * are read or written.
	 */
	@JsonProperty("baseUrl")
	@OptionFieldDescription(name = "The URL of the service")
	public String baseUrl;

	@JsonProperty("model")
	@OptionFieldDescription(name = "The name of the model to use")
	public String model;

	@JsonProperty("accessToken")
	@PasswordOption
	@OptionFieldDescription(name = "Access token")
	public String accessToken;

	@Override
	public String getInternalName() {
		// Derived from the model name alone: a model "m1" gives "i9d.m1", and a null model gives
		// "i9d.null" through Java string concatenation.
		return "i9d." + model;
	}

	@Override
	public String getDisplayName() {
		return "Apple AI (" + model + ")";
	}

	@Override
	public Optional<ILlmCompleter> createCompleter(@Nullable BiConsumer<String, Long> usageReporter) {
		// Never returns empty; the client is built from the current field values plus the
		// temperature inherited from the base option.
		return Optional.of(new I9DAiClient(baseUrl, model, accessToken, temperature));
	}
}
