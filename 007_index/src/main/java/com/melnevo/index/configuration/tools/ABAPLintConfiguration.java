/*
 * Describes the abaplint findings tool for a project and exposes one user option, the ABAP
 * language version. configureProject turns the active finding groups of the default code scope,
 * and the options they reference, into parameters of one parallel, expensive trigger for
 * ABAPLintFindingsSynchronizer. Options travel as three parallel lists of names, types and string
 * values. registerQualityIndicators publishes the language option globally only for projects that
 * use both abaplint and ABAP, and getInstance hands out one lazily built shared instance.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.index.findings.abaplint.ABAPLintFindingsSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Tool-specific configuration for the <a href="https://github.com/abaplint/abaplint">abaplint</a>
 * findings plugin.
 */
public class ABAPLintConfiguration extends ToolConfigurationBase {

	private static ABAPLintConfiguration instance;

	/** Finding category used in the processed output. */
	public static final String FINDING_CATEGORY = "abaplint";

	/** The path containing finding descriptions for abaplint. */
	private static final String DESCRIPTIONS_PATH = "abaplint";

	/**
	 * The file containing the mapping between rule hierarchy and rule ids.
	 */
	public static final String ABAPLINT_MAPPINGS_TSV = "abaplint/check-mappings.tsv";

	/**
	 * The file containing the checks' options mapping.
	 */
	public static final String ABAPLINT_OPTIONS_TSV = "abaplint/check-options.tsv";

	public static final String ABAPLINT_CONFIGURATION_DEFAULT_LANGUAGE_OPTION_NAME = "abaplint default language";

	/**
	 * An empty string is the unset state and is passed unchanged as the default-language trigger
	 * parameter. registerQualityIndicators looks this field up by its name as a string, so
	 * renaming the field means changing that call too.
	 */
	@ConfigExposed(name = ABAPLINT_CONFIGURATION_DEFAULT_LANGUAGE_OPTION_NAME, description = "The ABAP language version to be used by abaplint. If no value is specified, Melnevo will use the SAP system's ABAP version (when using the Melnevo ABAP Connector) or default to v740sp08 (for abapGit repositories).")
	public String defaultLanguage = "";

	/**
	 * Defines a new instance of ABAPLintConfiguration.
	 */
	public ABAPLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.ABAPLINT, FINDING_CATEGORY, DESCRIPTIONS_PATH, ABAPLINT_MAPPINGS_TSV, ABAPLINT_OPTIONS_TSV,
				"");
		// Runs only after super has received the tool, category, descriptions path and both TSV
		// paths.
		autoExpose();
	}

	/** Creates and returns a singleton instance of this class. */
	public synchronized static ABAPLintConfiguration getInstance()
			throws ProjectConfigurationException {
		if (instance == null) {
			// If the constructor throws ProjectConfigurationException, instance stays null and the
			// next call tries again.
			instance = new ABAPLintConfiguration();
		}
		return instance;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> selectedChecks = getActiveFindingGroupNames(CodeScopeAware.DEFAULT_CODE_SCOPE);
		// With no active checks, no trigger is created and super.configureProject is skipped as
		// well, because the early return comes before both.
		if (selectedChecks.isEmpty()) {
			return;
		}

		TriggerBuilder triggerBuilder = new TriggerBuilder(ABAPLintFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);

		triggerBuilder.setTriggerParameter("default-language", defaultLanguage);

		triggerBuilder.setTriggerParameter("checks", ITriggerParameter.of(selectedChecks));

		List<String> selectedOptions = new ArrayList<>();
		List<String> checkOptionTypes = new ArrayList<>();
		List<String> checkOptionValues = new ArrayList<>();
		// The three lists grow together, one entry per referenced option, so index i in each list
		// describes the same option. An option referenced by two checks is added once per check:
		// checks A with options x and y and B with x give the names [x, y, x]. Values are read for
		// the default code scope, the same scope used to pick the checks.
		for (String check : selectedChecks) {
			Set<ConfigOptionDescriptorBase> options = findingDescriptorsByFindingGroup.getValue(
							CodeScopeAware.DEFAULT_CODE_SCOPE)
					.get(check)
					.getReferencedOptions();
			for (ConfigOptionDescriptorBase option : options) {
				selectedOptions.add(option.getName());
				checkOptionTypes.add(option.getType());
				checkOptionValues.add(option.retrieveValueAsString(CodeScopeAware.DEFAULT_CODE_SCOPE));
			}
		}
		triggerBuilder.setTriggerParameter("check-options", ITriggerParameter.of(selectedOptions));
		triggerBuilder.setTriggerParameter("check-option-types", ITriggerParameter.of(checkOptionTypes));
		triggerBuilder.setTriggerParameter("check-option-values", ITriggerParameter.of(checkOptionValues));

		proxy.createTrigger(triggerBuilder);

		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		super.registerQualityIndicators(template, languages, tools);
		template.registerConfiguration(this);

		if (tools.contains(EAnalysisTool.ABAPLINT) && languages.contains(ELanguage.ABAP)) {
			// The option is found by the field name defaultLanguage and registered only when the
			// project uses both abaplint and ABAP. Otherwise it still exists on this configuration
			// but is not registered as a global option.
			template.registerGlobalOption(getOptionForField("defaultLanguage"));
		}
	}
}
