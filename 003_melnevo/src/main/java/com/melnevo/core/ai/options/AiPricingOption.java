/*
 * Holds the server-wide model price table as one option value. Validation is handed to the table
 * itself, and every change publishes an "ai-options-changed" message carrying the option's class
 * name.
 */
package com.melnevo.core.ai.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.pricing.AiModelPricing;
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

import java.util.ArrayList;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The server-wide {@linkplain AiModelPricing model price} table used to estimate
 * the cost of AI interactions.
 */
@ExportToTypeScript
@Option(id = AiPricingOption.OPTION_ID, name = "AI Pricing", type = EOptionType.SERVER, category = EOptionCategory.AI, orderingHint = 2000)
@IndexValueClass(containedInBackup = true)
public class AiPricingOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "ai.pricing";

	/**
	 * This is serialized under the JSON key "pricingRules" rather than the field name, so changing
	 * the key would no longer match values written with the old one. A new option starts with an
	 * empty rule list.
	 */
	@JsonProperty("pricingRules")
	@OptionFieldDescription(
			name = "Model Prices",
			description = "The per-model token prices used to estimate the cost of AI interactions. The first entry "
					+ "whose model name regex matches the model is used; models matching no entry are recorded with a "
					+ "cost of 0. Each entry describes the provider's pricing structure: one or more prompt-length "
					+ "tiers (the whole request is priced at the single tier selected by its input-token count, not as "
					+ "marginal brackets), each with input, output, cached-input-read, and cache write prices.")
	@OptionParameterType(EOptionParameterType.AI_MODEL_PRICING)
	public AiModelPricing modelPricing = new AiModelPricing(new ArrayList<>());

	@Override
	public void executedActionsAfterModification(IndexLayer indexLayer) {
		// The payload is the runtime class's simple name, here "AiPricingOption", which identifies
		// this option among messages on that topic.
		indexLayer.getMessageBroker().sendMessage("ai-options-changed", getClass().getSimpleName());
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Only the price table is checked; the storage info and instance configuration are not
		// consulted.
		return modelPricing.validate();
	}
}
