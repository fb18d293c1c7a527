/*
 * Declares a server option, allowed more than once, for Gemini models, whose completer is a
 * GeminiAiClient built from the inherited project, location, model, service account and
 * temperature fields.
 */
package com.melnevo.core.ai.google;

import com.melnevo.core.ai.ILlmCompleter;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;

import java.io.IOException;
import java.util.function.BiConsumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Provides Google Gemini AI */

@ExportToTypeScript
@Option(id = "ai-engine.geminiai", name = "Google Gemini AI Provider",
		visibilityFeatureToggle = EFeatureToggle.AI_SUPPORT, type = EOptionType.SERVER,
		multiOption = true, category = EOptionCategory.AI, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class GeminiAiEngineProviderOption extends GoogleAiEngineProviderOptionBase {
	private static final long serialVersionUID = 1;

	@Override
	public String getInternalName() {
		// The "geminiai." prefix keeps names apart from the Vertex option for the same model, e.g.
		// model "gemini-pro" gives "geminiai.gemini-pro".
		return "geminiai." + model;
	}

	@Override
	public String getDisplayName() {
		return "Google Gemini AI (" + model + ")";
	}

	@Override
	protected ILlmCompleter createCompleterWithIOException(@Nullable BiConsumer<String, Long> usageReporter) throws IOException {
		// The service account JSON is passed as the credentials; an empty one makes the client
		// fall back to application default credentials.
		return new GeminiAiClient(model, project, location, serviceAccount, temperature, usageReporter);
	}
}
