/*
 * Configures SwiftLint as an analysis tool, working only on the default code scope.
 * configureProject takes the active check names and keeps each visible option whose name starts
 * with an active check id. It passes the check names, plus the option names, values and types as
 * three parallel lists, to a single SwiftLint runner trigger. validateTools only checks that a
 * swiftlint program is available.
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
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.findings.swiftlint.SwiftLintRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class SwiftLintConfiguration extends ToolConfigurationBase {

	private static final String RESOURCE_BASE_PATH = "message/swiftlint/";

	/**
	 * Path of the check-mapping TSV file associating every check id of SwiftLint with its Melnevo finding group,
	 * useful for resolving any IDs to proper messages or other attributes.
	 */
	public static final String SWIFTLINT_MAPPINGS_TSV = RESOURCE_BASE_PATH + "check-mappings.tsv";

	/** Path of the check-mapping TSV file listing the options for the checks. */
	public static final String SWIFTLINT_OPTIONS_TSV = RESOURCE_BASE_PATH + "check-options.tsv";

	private static final String DESCRIPTIONS_PATH = "swiftlint";

	public SwiftLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.SWIFT_LINT, "swiftlint", DESCRIPTIONS_PATH, SWIFTLINT_MAPPINGS_TSV, SWIFTLINT_OPTIONS_TSV,
				"");
		// Options are exposed automatically when the configuration is constructed, with no
		// explicit code scope.
		autoExpose();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// This configuration is registered with the template before the base class registers its
		// quality indicators.
		template.registerConfiguration(this);
		super.registerQualityIndicators(template, languages, tools);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> activeFindingGroupNames = getActiveFindingGroupNames(CodeScopeAware.DEFAULT_CODE_SCOPE);

		// With no active checks the method returns early, so no trigger is created and the base
		// class configureProject is not called.
		if (activeFindingGroupNames.isEmpty()) {
			return;
		}

		TriggerBuilder triggerBuilder =
				new TriggerBuilder(SwiftLintRunner.class, ETriggerConcurrency.PARALLEL);
		triggerBuilder.setTriggerParameter("checks", ITriggerParameter.of(activeFindingGroupNames));

		List<String> selectedOptions = new ArrayList<>();
		List<String> optionValues = new ArrayList<>();
		List<String> optionTypes = new ArrayList<>();
		// The checks are copied into a set so that the per-option membership test in checkIsActive
		// is a hash lookup.
		Set<String> selectedChecks = new HashSet<>(activeFindingGroupNames);

		for (ConfigOptionDescriptorBase option : getVisibleOptions()) {
			// Options of inactive checks are dropped from all three lists together, so the lists
			// stay aligned by index.
			if (!checkIsActive(selectedChecks, option)) {
				continue;
			}
			selectedOptions.add(option.getName());
			// This is a substring match, so any option whose name contains "yaml_config" is
			// treated as a multi-line YAML value.
			if (option.getName().contains("yaml_config")) {
				// line breaks of the YAML config are replaced by tabs
				optionValues.add(StringUtils.replaceLineBreaks(
						option.retrieveValueAsString(CodeScopeAware.DEFAULT_CODE_SCOPE), "\t"));
			} else {
				optionValues.add(option.retrieveValueAsString(CodeScopeAware.DEFAULT_CODE_SCOPE));
			}
			// The type is added in every kept iteration, so option i always has name, value and
			// type at index i.
			optionTypes.add(option.getType());
		}
		triggerBuilder.setTriggerParameter("check-options", ITriggerParameter.of(selectedOptions));
		triggerBuilder.setTriggerParameter("check-option-values", ITriggerParameter.of(optionValues));
		triggerBuilder.setTriggerParameter("check-option-types", ITriggerParameter.of(optionTypes));

		proxy.createTrigger(triggerBuilder);

		super.configureProject(proxy);
	}

	private boolean checkIsActive(Set<String> activeChecks, ConfigOptionDescriptorBase option) {
		// The check id is the option name's first part before a dot. For example,
		// "line_length.warning" belongs to check "line_length".
		String checkID = StringUtils.getFirstPart(option.getName(), ".");
		return activeChecks.contains(checkID);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		checkSwiftLintAvailable();
	}

	private static void checkSwiftLintAvailable() throws ProjectConfigurationException {
		// A return code of 0 from running swiftlint counts as available; any other code fails the
		// availability check.
		Predicate<ProcessUtils.ExecutionResult> availabilityPredicate = result -> result.getReturnCode() == 0;
		AnalysisToolsConfigurationUtils.checkProgramAvailability("swiftlint", null, availabilityPredicate, false, true);
	}

}
