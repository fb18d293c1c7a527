/*
 * Configures the string-literal substring clone analysis. configureProject adds a "Substring
 * clone" finding to the Efficiency schema, creates the clone index and a parallel
 * CommonSubstringsAnalysisStep trigger carrying the three exposed options as parameters.
 * registerQualityIndicators offers the finding and those options in the template under "Binary
 * Size", but only when a supported language is present.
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

import org.solmerio.lib.commons.collections.CollectionUtils;

/** The configurations for the binary size analysis. */
public class BinarySizeAnalysisConfiguration extends AnalysisConfigurationBase {

	/** The languages that we support in the binary size analysis. */
	public static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = CommonSubstringsAnalysisStep.SUPPORTED_LANGUAGES;

	/**
	 * Sent to the trigger as "minimum-substring-clone-length"; the count is in characters.
	 */
	@ConfigExposed(name = "Minimum substring clone length", description = "Configures the minimum " +
			"length of reported clones (in number of characters). " +
			"Clones that are shorter than the configured length are ignored.\n", visibility = ConfigExposed.EConfigVisibility.DEFAULT)
	public int minimumSubstringCloneLength = 8;

	/**
	 * Sent to the trigger as "minimum-potential-savings"; the count is in estimated bytes per
	 * clone group.
	 */
	@ConfigExposed(name = "Minimum potential savings per clone class", description = "Configures the " +
			"minimum number of (estimated) bytes that can be saved per reported clone group. " +
			"Groups with less potential saving will not be reported.\n\n" +
			"To compute the saving, we assume that the common substring will be extracted to one shared " +
			"constant. Therefore, it will be stored only once in the binary.\n" +
			"At the clone sites, the cost decreases by the length of the clone and increases for an additional " +
			"null terminator and string-concatenation operators.\n", visibility = ConfigExposed.EConfigVisibility.DEFAULT)
	public int minimumPotentialSavingsPerCloneClass = 10;

	/**
	 * Advanced option, passed unchanged as "architecture-path-for-intra-component-analysis".
	 */
	@ConfigExposed(name = "Architecture path for intra component analysis", description = "The path of a melnevo " +
			"architecture in the project. If given, the analysis will report substring clones only if all clones " +
			"of the clone class are in the same architecture component.\n" +
			"Note that the analysis expects that each file is mapped to at most one component. If a file is " +
			"mapped to more than one component, the analysis ignores all but the alphabetically first component.\n", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	public String architecturePathForIntraComponentAnalysis = "";

	/**
	 * Off by default, and it shares its language set with the analysis step.
	 */
	private final FindingDescriptor substringCloneFinding = new FindingDescriptor("Substring clone",
			EAnalysisTool.MELNEVO, CommonSubstringsAnalysisStep.SUPPORTED_LANGUAGES, EFindingEnablement.OFF,
			CheckDescriptionLoader.getCheckDescription(getClass(), "cqse-string-literal-substring-clone.md")
					.orElseThrow());

	/**
	 * A LinkedHashSet keeps insertion order, with the finding first and then the three options.
	 * List.of is copied because that list cannot be modified.
	 */
	private final Set<ConfigurationItemBase> substringCloneFindingConfigItems = new LinkedHashSet<>(
			List.of(substringCloneFinding));

	{
		// This initializer runs after the field initializers above it, so the set already holds
		// the finding when the options are added.
		autoExpose();
		// The field names here must match the declared fields exactly, or the option lookup does
		// not find them.
		substringCloneFindingConfigItems.add(getOptionForField("minimumSubstringCloneLength"));
		substringCloneFindingConfigItems.add(getOptionForField("minimumPotentialSavingsPerCloneClass"));
		substringCloneFindingConfigItems.add(getOptionForField("architecturePathForIntraComponentAnalysis"));
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Registered unconditionally, before the language check.
		template.registerConfiguration(this);

		// If the given languages share none with the supported set, nothing is offered in the
		// template.
		if (CollectionUtils.intersectionSet(languages, CommonSubstringsAnalysisStep.SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}

		template.registerConfigurationItems("Binary Size", "Efficiency",
				substringCloneFindingConfigItems);
	}

	@Override
	public void configureProject(ProjectCreationProxy projectCreationProxy) throws ProjectConfigurationException {
		projectCreationProxy.addFindingsSchemaEntry("Efficiency", substringCloneFinding.getName(),
				substringCloneFinding);

		// The index is created whatever languages the project has; only the template entries
		// depend on language.
		projectCreationProxy.createProjectIndex(StringLiteralSubstringCloneIndex.class);

		// The trigger is built from the current field values at the time configureProject runs.
		projectCreationProxy.createTrigger(configureTrigger());
	}

	/**
	 * Each option value is wrapped with ITriggerParameter.of under its own parameter key.
	 */
	private TriggerBuilder configureTrigger() {
		TriggerBuilder triggerBuilder = new TriggerBuilder(CommonSubstringsAnalysisStep.class,
				ETriggerConcurrency.PARALLEL);
		triggerBuilder.setTriggerParameter("minimum-substring-clone-length",
				ITriggerParameter.of(minimumSubstringCloneLength));
		triggerBuilder.setTriggerParameter("minimum-potential-savings",
				ITriggerParameter.of(minimumPotentialSavingsPerCloneClass));
		triggerBuilder.setTriggerParameter("architecture-path-for-intra-component-analysis",
				ITriggerParameter.of(architecturePathForIntraComponentAnalysis));
		return triggerBuilder;
	}
}
