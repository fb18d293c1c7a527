/*
 * Configures an experimental check for clones of common substrings in string literals, gated by
 * the ENABLE_EXPERIMENTAL_BINARY_SIZE_CHECKS feature toggle. The constructor builds a single
 * finding, off by default, auto-exposes three options and links each one to that finding. The
 * finding and its options are gathered into the item set shown under "Binary Size". When the
 * toggle is on and the finding is active, project configuration adds the schema entry, the clone
 * index and a parallel CommonSubstringsAnalysisStep trigger that receives the three option values.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.binary_size.common_substrings.CommonSubstringsAnalysisStep;
import com.melnevo.index.binary_size.common_substrings.StringLiteralSubstringCloneIndex;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class BinarySizeAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Refers to the same EnumSet instance as the analysis step, not a copy, so both classes always
	 * agree on the supported languages.
	 */
	public static final EnumSet<ELanguage> SUPPORTED_LANGUAGES =
			CommonSubstringsAnalysisStep.SUPPORTED_LANGUAGES;

	/**
	 * Sent to the analysis step as "minimum-substring-clone-length".
	 */
	@ConfigExposed(
			name = "Minimum substring clone length",
			description = """
					Configures the minimum length of reported clones (in number of characters). Clones that are shorter \
					than the configured length are ignored.
					""", visibility = ConfigExposed.EConfigVisibility.DEFAULT)
	public int minimumSubstringCloneLength = 8;

	/**
	 * Sent to the analysis step as "minimum-potential-savings".
	 */
	@ConfigExposed(
			name = "Minimum potential savings per clone class", description = """
			Configures the minimum number of (estimated) bytes that can be saved per reported clone group. Groups with \
			less potential saving will not be reported.
			
			To compute the saving, we assume that the common substring will be extracted to one shared constant. \
			Therefore, it will be stored only once in the binary.
			At the clone sites, the cost decreases by the length of the clone and increases for an additional null \
			terminator and string-concatenation operators.
			""", visibility = ConfigExposed.EConfigVisibility.DEFAULT)
	public int minimumPotentialSavingsPerCloneClass = 10;

	/**
	 * Sent to the analysis step as "architecture-path-for-intra-component-analysis".
	 */
	@ConfigExposed(
			name = "Architecture path for intra component analysis",
			description = """
					The path of a melnevo architecture in the project. If given, the analysis will report substring \
					clones only if all clones of the clone class are in the same architecture component.
					Note that the analysis expects that each file is mapped to at most one component. If a file is \
					mapped to more than one component, the analysis ignores all but the alphabetically first component.
					No findings are reported while no architecture exists at the given path, or while the architecture \
					there cannot be parsed. An uploaded architecture is committed after the first code commit, so the \
					findings of that commit appear with the upload.
					""", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	public String architecturePathForIntraComponentAnalysis = "";

	/**
	 * Finding for common substrings in string literals.
	 */
	private final FindingDescriptor substringCloneFinding;

	/**
	 * A LinkedHashSet keeps insertion order: the finding first, then the options in the order of
	 * optionFields. That is the order handed to the template.
	 */
	private final Set<ConfigurationItemBase> substringCloneFindingConfigItems;

	/**
	 * The finding is built before the item set that holds it. Options are looked up by field name
	 * only after autoExpose has run over the annotated fields.
	 */
	public BinarySizeAnalysisConfiguration() {
		substringCloneFinding = new FindingDescriptor("Substring clone", EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES,
				EFindingEnablement.OFF,
				CheckDescriptionLoader.getCheckDescription(this.getClass(), "cqse-string-literal-substring-clone.md")
						.orElseThrow());
		substringCloneFindingConfigItems = new LinkedHashSet<>(List.of(substringCloneFinding));

		autoExpose();

		List<String> optionFields = List.of(
				"minimumSubstringCloneLength",
				"minimumPotentialSavingsPerCloneClass",
				"architecturePathForIntraComponentAnalysis");

		// Each name must match a field exactly. Each option is added to the item set and also
		// linked to the substring clone finding.
		for (String field : optionFields) {
			substringCloneFindingConfigItems.add(getOptionForField(field));
			linkFindingDescriptorOptionsWithoutCodeScopeSupport(substringCloneFinding, field);
		}
	}

	/**
	 * With the toggle off, the method returns before registering the configuration at all. With
	 * the toggle on but no supported language, the configuration is registered without a section.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		if (!EFeatureToggle.ENABLE_EXPERIMENTAL_BINARY_SIZE_CHECKS.isEnabled()) {
			return;
		}

		template.registerConfiguration(this);

		if (CollectionUtils.intersectionSet(languages, CommonSubstringsAnalysisStep.SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}

		template.registerConfigurationItems("Binary Size", "Efficiency", substringCloneFindingConfigItems);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy projectCreationProxy)
			throws ProjectConfigurationException {
		// Skips the whole setup when the toggle is off or the finding is not active, so in those
		// cases no schema entry, index or trigger is created.
		if (!EFeatureToggle.ENABLE_EXPERIMENTAL_BINARY_SIZE_CHECKS.isEnabled() || !substringCloneFinding.isActive()) {
			return;
		}

		projectCreationProxy.addFindingsSchemaEntry("Efficiency", substringCloneFinding.getName(),
				substringCloneFinding);
		projectCreationProxy.createProjectIndex(StringLiteralSubstringCloneIndex.class);
		projectCreationProxy.createTrigger(configureTrigger());
	}

	/**
	 * Reads the three option fields when called, so the trigger receives their values at project
	 * configuration time, each wrapped with ITriggerParameter.of.
	 */
	private TriggerBuilder configureTrigger() {
		TriggerBuilder triggerBuilder =
				new TriggerBuilder(CommonSubstringsAnalysisStep.class, ETriggerConcurrency.PARALLEL);
		triggerBuilder.setTriggerParameter("minimum-substring-clone-length",
				ITriggerParameter.of(minimumSubstringCloneLength));
		triggerBuilder.setTriggerParameter("minimum-potential-savings",
				ITriggerParameter.of(minimumPotentialSavingsPerCloneClass));
		triggerBuilder.setTriggerParameter("architecture-path-for-intra-component-analysis",
				ITriggerParameter.of(architecturePathForIntraComponentAnalysis));
		return triggerBuilder;
	}

}
