package com.melnevo.core.analysis.configuration.index.model;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.QualityIndicatorTemplate;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rewrites all {@link ConfigurableObjectBase}s of an {@link AnalysisProfile} so they are in the required
 * canonical form: stored values are normalized by their configuration item
 * ({@link ConfigOptionDescriptorBase#normalizeValue}), and option keys are stored in the same order as
 * the configuration items appear in the {@link ConfigurationTemplate}.
 */
public final class AnalysisProfileCanonicalizer {

	private AnalysisProfileCanonicalizer() {
		// Static utility class
	}

	/**
	 * @param profile        the profile to be modified
	 * @param configTemplate the configuration template containing the configuration items for the profile
	 */
	public static void canonicalize(AnalysisProfile profile, ConfigurationTemplate configTemplate) {
		// Global options are canonicalized against the template's global options before the
		// indicators.
		canonicalizeConfigurableObject(profile, configTemplate.getGlobalOptions());
		for (var qualityIndicator : profile.getQualityIndicators()) {
			QualityIndicatorTemplate qualityIndicatorTemplate =
					configTemplate.getQualityIndicator(qualityIndicator.getName());
			// Indicators and groups unknown to the template are left untouched.
			if (qualityIndicatorTemplate == null) {
				continue;
			}
			canonicalizeConfigurableObject(qualityIndicator, qualityIndicatorTemplate.getVisibleOptions());
			for (var analysisGroup : qualityIndicator.getGroups()) {
				AnalysisGroupDescriptor analysisGroupDescriptor =
						configTemplate.getAnalysisGroup(analysisGroup.getName());
				if (analysisGroupDescriptor == null) {
					continue;
				}
				canonicalizeConfigurableObject(analysisGroup, analysisGroupDescriptor.getConfigurationItems());
			}
		}
	}

	private static void canonicalizeConfigurableObject(
			ConfigurableObjectBase configurableObject,
			List<? extends ConfigurationItemBase> configurationItems) {
		// On duplicate item names the last item wins for lookup.
		Map<String, ConfigurationItemBase> configItemsByName = new LinkedHashMap<>();
		for (var configItem : configurationItems) {
			configItemsByName.put(configItem.getName(), configItem);
		}
		// Values are rewritten first; reordering then puts the final keys in order.
		rewriteValues(configurableObject, configItemsByName);
		reorderOptions(configurableObject, configurationItems);
	}

	private static void rewriteValues(
			ConfigurableObjectBase configurableObject,
			Map<String, ConfigurationItemBase> configItemsByName) {
		// Iterate over a copy of the option names, since setOptionValue can modify the map.
		List<String> allOptionNames = new ArrayList<>(configurableObject.getOptionNames());
		for (var optionName : allOptionNames) {
			String optionValue = configurableObject.getOptionValue(optionName);
			// Null or empty values are not normalized.
			if (optionValue == null || optionValue.isEmpty()) {
				continue;
			}
			ConfigurationItemBase configItem = configItemsByName.get(optionName);
			// Only option descriptors normalize; other item kinds and unknown names are skipped.
			if (!(configItem instanceof ConfigOptionDescriptorBase)) {
				continue;
			}
			String canonicalizedValue;
			try {
				canonicalizedValue = configItem.normalizeValue(optionValue);
			} catch (ProjectConfigurationException e) {
				// A value that fails normalization is kept as it is, not rejected.
				continue;
			}
			// Writes only on change, to avoid needless modification.
			if (!canonicalizedValue.equals(optionValue)) {
				configurableObject.setOptionValue(optionName, canonicalizedValue);
			}
		}
	}

	private static void reorderOptions(ConfigurableObjectBase configurableObject, List<? extends ConfigurationItemBase>
			configurationItems) {
		// The options map is changed in place, so order must be rebuilt inside the same instance.
		Map<String, String> options = configurableObject.getOptions();
		if (options == null || options.isEmpty()) {
			return;
		}

		Map<String, String> reorderedOptions = new LinkedHashMap<>();
		for (var configuration : configurationItems) {
			String name = configuration.getName();
			if (options.containsKey(name)) {
				reorderedOptions.put(name, options.get(name));
			}
		}

		// Append options without a matching configuration item at the end.
		for (Map.Entry<String, String> leftover : options.entrySet()) {
			reorderedOptions.putIfAbsent(leftover.getKey(), leftover.getValue());
		}

		// Clearing and refilling keeps the map instance while taking the new insertion order; this
		// assumes the map keeps insertion order.
		options.clear();
		options.putAll(reorderedOptions);
	}
}
