/*
 * Configures abaplint for a project. During template registration it always exposes its options,
 * but registers itself and the default-language option only when the abaplint tool and the ABAP
 * language are both active. During project configuration it builds a parallel, expensive trigger
 * for ABAPLintFindingsSynchronizer. The trigger carries the default language, the selected checks
 * per code scope, and per scope the configured values of every option the selected checks
 * reference. Those option lookups go through the inherited findingDescriptorsByFindingTypeId, so
 * each selected check needs a descriptor in its code scope.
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
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.index.findings.abaplint.ABAPLintFindingsSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.jspecify.annotations.NonNull;

public class ABAPLintConfiguration extends ToolConfigurationBase {

	/**
	 * Shared instance created on first call to getInstance; the synchronized method guards its
	 * creation.
	 */
	private static ABAPLintConfiguration instance;

	public static final String FINDING_CATEGORY = "abaplint";

	private static final String DESCRIPTIONS_PATH = "abaplint";

	/** The tsv file with mappings for abaplint check ids to names and categories */
	public static final String ABAPLINT_MAPPINGS_TSV = "abaplint/check-mappings.tsv";

	/** The tsv file with abaplint configuration option descriptions */
	public static final String ABAPLINT_OPTIONS_TSV = "abaplint/check-options.tsv";

	public static final String ABAPLINT_CONFIGURATION_DEFAULT_LANGUAGE_OPTION_NAME = "abaplint default language";

	@ConfigExposed(name = ABAPLINT_CONFIGURATION_DEFAULT_LANGUAGE_OPTION_NAME, description = "The ABAP language version to be used by abaplint. " +
			"If no value is specified, Melnevo will use the SAP system's ABAP version (when using the Melnevo ABAP Connector) or default to v740sp08 (for abapGit repositories).")
	public CodeScopeAware<String> defaultLanguage;

	public ABAPLintConfiguration() throws ProjectConfigurationException {
		// Passes the tool, the finding category, the descriptions directory, both TSV resources
		// and an empty trailing argument to the base class.
		super(EAnalysisTool.ABAPLINT, FINDING_CATEGORY, DESCRIPTIONS_PATH, ABAPLINT_MAPPINGS_TSV, ABAPLINT_OPTIONS_TSV,
				"");

		defaultLanguage = CodeScopeAware.defaultCodeScopeWithValue("");

		declareCodeScopeAware();
	}

	/** Returns the lazily created, synchronized singleton instance. */
	public static synchronized ABAPLintConfiguration getInstance(
	) throws ProjectConfigurationException {
		if (instance == null) {
			instance = new ABAPLintConfiguration();
		}
		return ABAPLintConfiguration.instance;
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		super.validateTools();
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Resolves the active checks for each code scope the proxy knows about; the result also
		// decides which scopes receive option lists below.
		var selectedChecksPerCodeScope = getActiveCheckPerCodeScope(proxy.getCodeScopeNames());
		// a null parameter signals that the abaplint settings should be ignored while configuring
		// the Project
		if (selectedChecksPerCodeScope == null) {
			return;
		}

		var triggerBuilder = new TriggerBuilder(ABAPLintFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);

		// Marks the trigger as expensive, so the scheduler treats abaplint runs as costly.
		triggerBuilder.configureScheduling(triggerConfig -> triggerConfig.setCost(ETriggerCost.EXPENSIVE));

		triggerBuilder.setTriggerParameter("default-language", defaultLanguage);
		triggerBuilder.setTriggerParameter("checks", ITriggerParameter.of(selectedChecksPerCodeScope));


		var codeScopeNames = selectedChecksPerCodeScope.getCodeScopeNames();
		// Pre-creates one empty list per code scope so the add calls below always find a list to
		// append to.
		CodeScopeAware<ArrayList<AbapLintCheckOption>> checkOptions = initializeWithEmptyLists(codeScopeNames);
		// collect the configured values of all options referenced by the selected checks
		for (var codeScopeName : codeScopeNames) {
			for (var check : selectedChecksPerCodeScope.getValue(codeScopeName)) {
				var options = findingDescriptorsByFindingTypeId.getValue(codeScopeName).get(check)
						.getReferencedOptions();
				for (var option : options) {
					// Values are read per code scope, so the same option can carry different
					// values in different scopes. Nothing deduplicates here: an option referenced
					// by two selected checks is added twice, once for each check.
					var configuredOptionValue = option.retrieveValueAsString(codeScopeName);
					checkOptions.getValue(codeScopeName).add(
							new AbapLintCheckOption(option.getName(), configuredOptionValue, option.getType()));
				}
			}
		}
		triggerBuilder.setTriggerParameter("check-options", ITriggerParameter.of(checkOptions));

		// The trigger is created before delegating to the base configuration.
		proxy.createTrigger(triggerBuilder);
		super.configureProjectInternal(proxy);
	}

	@NonNull
	private static <T> CodeScopeAware<ArrayList<T>> initializeWithEmptyLists(
			@NonNull List<CodeScopeName> codeScopeName) {
		var lists = CodeScopeAware.<ArrayList<T>>empty();
		for (var codeScope : codeScopeName) {
			lists.setValue(codeScope, new ArrayList<>());
		}
		return lists;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Runs before the tool and language check, so options are auto-exposed even when abaplint
		// is not active.
		autoExpose(template.getCodeScope());

		if (!tools.contains(EAnalysisTool.ABAPLINT) || !languages.contains(ELanguage.ABAP)) {
			return;
		}
		template.registerConfiguration(this);
		// Registers defaultLanguage as a global option, looked up by its field name in the
		// template's code scope.
		template.registerGlobalOptionCodeScopeAware(getOptionForField("defaultLanguage", template.getCodeScope()));
		super.registerQualityIndicators(template, languages, tools);
	}

	/**
	 * One entry of the check-options trigger parameter: the option name, its configured value
	 * rendered as a string, and its type.
	 */
	public record AbapLintCheckOption(String optionName, String value, String type) {
	}

}
