/*
 * Registers golangci-lint as an analysis tool and, at project setup, turns the checks active in
 * each code scope into one trigger for the findings synchronizer. For each active check it looks
 * up the check's finding descriptor and gathers the referenced options that have a non-empty
 * value. Their names, types and values are passed as three parallel per-scope lists beside the
 * check list. Tool validation wraps the runner's installation check so a missing linter surfaces
 * as a configuration error.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.index.findings.golangcilint.GoLangCILintException;
import com.melnevo.index.findings.golangcilint.GoLangCILintRunner;
import com.melnevo.index.findings.golangcilint.GoLangCILintSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration for a golangci-lint installation.
 */
public class GoLangCILintConfiguration extends ToolConfigurationBase {


	/** Finding group Melnevo creates golangci-lint findings into. */
	public static final String FINDING_CATEGORY = "golangci-lint";

	/** Path to getResource() containing check descriptions. */
	private static final String DESCRIPTIONS_PATH = "golangci-lint";

	/** Path to getResource() containing check mappings. */
	public static final String CHECK_MAPPINGS_TSV = DESCRIPTIONS_PATH + "/check-mappings.tsv";

	/** Path to getResource() containing the check options for golangci-lint. */
	public static final String CHECK_OPTIONS_TSV = DESCRIPTIONS_PATH + "/check-options.tsv";

	public GoLangCILintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.GOLANG_CI_LINT, "golangci-lint", DESCRIPTIONS_PATH, CHECK_MAPPINGS_TSV, CHECK_OPTIONS_TSV,
				null);
		declareCodeScopeAware();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {

		// Returning here skips both this configuration's registration and the base class
		// indicators, so nothing of golangci-lint appears in the template unless the tool was
		// selected.
		if (!tools.contains(EAnalysisTool.GOLANG_CI_LINT)) {
			return;
		}

		template.registerConfiguration(this);

		super.registerQualityIndicators(template, languages, tools);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(
				proxy.getCodeScopeNames());

		// A null result means no trigger is created and the base class project setup is skipped as
		// well.
		if (activeChecksPerCodeScope == null) {
			return;
		}

		// The trigger runs the synchronizer in parallel and is marked expensive for scheduling.
		TriggerBuilder triggerBuilder = new TriggerBuilder(GoLangCILintSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);

		triggerBuilder.setTriggerParameter("checks", activeChecksPerCodeScope);

		CodeScopeAware<Collection<String>> checkOptionsPerCodeScope = CodeScopeAware.empty();
		CodeScopeAware<Collection<String>> checkOptionsTypesPerCodeScope = CodeScopeAware.empty();
		CodeScopeAware<Collection<String>> checkOptionsValuesPerCodeScope = CodeScopeAware.empty();

		// Walks every check that is active in every code scope, collecting option data scope by
		// scope.
		for (CodeScopeName codeScopeName : activeChecksPerCodeScope.getCodeScopeNames()) {
			for (String selectedCheckInCodeScope : activeChecksPerCodeScope.getValue(codeScopeName)) {
				// Each active check needs a descriptor in that scope's map, because the lookup
				// result is used without a null check.
				FindingDescriptor findingDescriptor = findingDescriptorsByFindingGroup.getValue(codeScopeName)
						.get(selectedCheckInCodeScope);
				Set<ConfigOptionDescriptorBase> options = findingDescriptor.getReferencedOptions();
				// The three option collections are filled in place and share one index, so entry i
				// in each describes the same option.
				populateOptionsTypesAndValues(codeScopeName, options, checkOptionsPerCodeScope,
						checkOptionsTypesPerCodeScope, checkOptionsValuesPerCodeScope);
			}
		}
		// Parameter names must match what the synchronizer reads; the three option parameters only
		// make sense together, as parallel lists.
		triggerBuilder.setTriggerParameter("check-options", checkOptionsPerCodeScope);
		triggerBuilder.setTriggerParameter("check-option-types", checkOptionsTypesPerCodeScope);
		triggerBuilder.setTriggerParameter("check-option-values", checkOptionsValuesPerCodeScope);

		proxy.createTrigger(triggerBuilder);

		super.configureProject(proxy);
	}

	/**
	 * Builds fresh name, type and value lists for one scope, following the iteration order of the
	 * option set. For options A (type "int", value "5") and B (value ""), the lists become ["A"],
	 * ["int"], ["5"].
	 */
	private static void populateOptionsTypesAndValues(CodeScopeName codeScopeName,
			Set<ConfigOptionDescriptorBase> options, CodeScopeAware<Collection<String>> checkOptionsPerCodeScope,
			CodeScopeAware<Collection<String>> checkOptionsTypesPerCodeScope,
			CodeScopeAware<Collection<String>> checkOptionsValuesPerCodeScope) {

		List<String> selectedOptions = new ArrayList<>();
		List<String> checkOptionTypes = new ArrayList<>();
		List<String> checkOptionValues = new ArrayList<>();

		for (ConfigOptionDescriptorBase option : options) {
			String value = option.retrieveValueAsString(codeScopeName);
			// An option without a value is left out entirely, so no name or type is ever sent
			// without a matching value.
			if (StringUtils.isEmpty(value)) {
				continue;
			}

			selectedOptions.add(option.getName());
			checkOptionTypes.add(option.getType());
			checkOptionValues.add(value);
		}

		// Stores the three lists under the given scope in the shared per-scope collections.
		checkOptionsPerCodeScope.setValue(codeScopeName, selectedOptions);
		checkOptionsTypesPerCodeScope.setValue(codeScopeName, checkOptionTypes);
		checkOptionsValuesPerCodeScope.setValue(codeScopeName, checkOptionValues);
	}

	/**
	 * Verifies that golangci-lint is installed.
	 *
	 * @throws ProjectConfigurationException if the linter installation cannot be
	 *                                       verified
	 */
	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			GoLangCILintRunner.verifyLinterInstallation();
		} catch (GoLangCILintException e) {
			// The original exception is kept as the cause so the runner's failure detail is not
			// lost.
			throw new ProjectConfigurationException("Could not validate GoLangCILint configuration", e);
		}
	}

}
