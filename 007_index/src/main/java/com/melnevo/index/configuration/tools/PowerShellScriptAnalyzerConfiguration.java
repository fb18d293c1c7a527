/*
 * Builds PowerShellScriptAnalyzer finding types at construction from a bundled check-mapping TSV
 * and a check-option TSV. Checks without a default enablement are skipped. Each mapping's
 * group-to-category pair is recorded so that quality indicators follow the mapping file.
 * configureProject then creates a parallel trigger for PowerShellScriptAnalyzerSynchronizer,
 * passing the active finding groups of the default code scope and the non-empty option values.
 * validateTools delegates a version check to the synchronizer. Quality indicators are registered
 * only when the tool is configured.
 */
package com.melnevo.index.configuration.tools;

import com.google.common.collect.Multimap;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.comment_analysis.identifier.CompoundBreaker;
import com.melnevo.index.findings.powershellscriptanalyzer.PowerShellScriptAnalyzerSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extension of {@link ToolConfigurationBase} for PowerShellScriptAnalyzer.
 */
public class PowerShellScriptAnalyzerConfiguration extends ToolConfigurationBase {

	/** Name of the finding category of PowerShellScriptAnalyzer checks. */
	public static final String FINDING_CATEGORY = "PowerShellScriptAnalyzer";

	/** TSV file containing the check mappings. */
	private static final String MAPPINGS_TSV_FILE = "powershellscriptanalyzer/check-mappings.tsv";

	/** TSV file that contains the check options */
	private static final String POWERSHELL_SCRIPT_ANALYZER_OPTIONS_TSV = "powershellscriptanalyzer/check-options.tsv";


	/** The file containing the expected PowerShellScriptAnalyzer version. */
	public static final String EXPECTED_VERSION_FILE = "powershellscriptanalyzer/version.txt";

	/** Path to the descriptions of the checks. */
	private static final String DESCRIPTIONS_DIRECTORY = "powershellscriptanalyzer";

	/**
	 * Check options keyed by check ID, read from the options TSV.
	 * registerFindingDescriptorAndConfigOptions reads them for each check.
	 */
	private final Multimap<String, ToolCheckOption> toolCheckOptions;

	/** Mapping from group names to category names. */
	private final Map<String, String> groupToCategory = new HashMap<>();

	/** Constructor */
	public PowerShellScriptAnalyzerConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.POWERSHELL_SCRIPT_ANALYZER, FINDING_CATEGORY);

		// Must run before the loop below, because registering each check reads this multimap.
		toolCheckOptions = readOptions(POWERSHELL_SCRIPT_ANALYZER_OPTIONS_TSV);

		try {
			Map<String, CheckMapping> configuredChecks = loadCheckMappings();
			// The category map is built from every mapping, including checks that are skipped
			// below for lacking a default enablement.
			initializeGroupToCategoryMap(configuredChecks);
			for (Map.Entry<String, CheckMapping> entry : configuredChecks.entrySet()) {
				CheckMapping checkMapping = entry.getValue();
				EFindingEnablement enablement = checkMapping.defaultEnablement;
				if (enablement == null) {
					// Checks without a default enablement are skipped
					continue;
				}

				registerFindingDescriptorAndConfigOptions(entry.getKey(), checkMapping, enablement);
			}
		} catch (IOException e) {
			// IOException from registering a check aborts construction as a
			// ProjectConfigurationException.
			throw new ProjectConfigurationException(e);
		}

		// Called once all finding types and their options have been created.
		autoExpose();

	}

	private void registerFindingDescriptorAndConfigOptions(String checkId, CheckMapping checkMapping,
			EFindingEnablement enablement)
			throws IOException, ProjectConfigurationException {
		String readableCheckName = checkMapping.getReadableCheckName();

		// A Guava Multimap returns an empty collection for a check without options, so the loop
		// simply does nothing. Each option's readable name becomes the check name, then ": ", then
		// the compound-split option name joined with spaces.
		Collection<ToolCheckOption> options = toolCheckOptions.get(checkId);
		for (ToolCheckOption option : options) {
			String readableOptionName = StringUtils.concat(
					CompoundBreaker.breakCompound(option.getReadableName(), false), " ");
			option.setDescription(option.getDescription());
			option.setReadableName(readableCheckName + ": " + readableOptionName);
		}
		String group = super.getGroup(checkMapping.group);

		// Descriptions are looked up without the "PS" prefix, so "PSAvoidUsingCmdletAliases" is
		// looked up as "AvoidUsingCmdletAliases".
		String checkDescription =
				getDescription(StringUtils.stripPrefix(checkId, "PS"), DESCRIPTIONS_DIRECTORY);
		// When the description is empty, a fixed text naming the check ID is used so that every
		// finding type has one.
		if (StringUtils.isEmpty(checkDescription)) {
			checkDescription =
					"No description provided for check " + checkId + " by the PowerShellScriptAnalyzer project.";
		}
		// The finding type carries the check's auto-allowed flag and its renamed options,
		// registered in the default code scope.
		createFindingType(checkId, readableCheckName, checkDescription, group, enablement, checkMapping.autoAllowed,
				options, CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	private void initializeGroupToCategoryMap(Map<String, CheckMapping> configuredChecks) {
		for (CheckMapping checkMapping : configuredChecks.values()) {
			String group = checkMapping.group;
			String category = checkMapping.category;

			// Validation runs before this group's entry is added, so it compares against the
			// categories recorded for earlier mappings.
			CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(group, category, groupToCategory);
			groupToCategory.put(group, category);
		}
	}

	private static Map<String, CheckMapping> loadCheckMappings() {
		// The TSV is read as a resource relative to this class.
		Resource mappingsFile = Resource.of(PowerShellScriptAnalyzerConfiguration.class, MAPPINGS_TSV_FILE);
		return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);

	}

	/**
	 * Every check name maps to PowerShell alone.
	 */
	public Set<ELanguage> determineLanguages(String checkName) {
		return Collections.singleton(ELanguage.POWERSHELL);
	}

	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		// Groups with no category from the mapping file fall back to "Uncategorized
		// PowerShellScriptAnalyzer Checks".
		return groupToCategory.getOrDefault(groupName, "Uncategorized PowerShellScriptAnalyzer Checks");
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Only the default code scope is considered. When it has no active groups, neither the
		// trigger nor the base configureProject runs.
		List<String> selectedChecks = getActiveFindingGroupNames(CodeScopeAware.DEFAULT_CODE_SCOPE);
		if (selectedChecks.isEmpty()) {
			// Nothing to do.
			return;
		}

		TriggerBuilder trigger = new TriggerBuilder(PowerShellScriptAnalyzerSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// The active group names and the extracted option values are passed under the keys
		// "checks" and "check-options".
		trigger.setTriggerParameter("checks", ITriggerParameter.of(selectedChecks));
		trigger.setTriggerParameter("check-options", ITriggerParameter.of(extractCheckOptions()));
		proxy.createTrigger(trigger);
		super.configureProject(proxy);
	}

	/**
	 * Extracts the non-empty check option values of the default code scope. The prefix of the check option names is
	 * stripped.
	 */
	private PairList<String, String> extractCheckOptions() {
		PairList<String, String> checkOptions = new PairList<>();
		// Reads the option values stored for the default code scope only.
		for (Map.Entry<String, Object> entry : valueByOptionsId.getValue(CodeScopeAware.DEFAULT_CODE_SCOPE)
				.entrySet()) {
			Object value = entry.getValue();

			// omit null or empty options.
			if (value == null || StringUtils.isEmpty(String.valueOf(value))) {
				continue;
			}

			// Keeps the text after the last "#". For example, a key
			// "PSAvoidLongLines#MaximumLineLength" with value 120 is added as the pair
			// "MaximumLineLength" and "120".
			String optionName = StringUtils.getLastPart(entry.getKey(), "#");
			checkOptions.add(optionName, String.valueOf(value));
		}
		return checkOptions;
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			// A failed version verification is rethrown as ProjectConfigurationException, which
			// fails tool validation.
			PowerShellScriptAnalyzerSynchronizer.verifyPowerShellScriptAnalyzerVersion();
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate configuration,
			Set<ELanguage> configuredLanguages, Set<EAnalysisTool> configuredTools) throws ProjectConfigurationException {

		// If the tool is not configured, neither indicators nor this configuration are registered.
		if (!configuredTools.contains(EAnalysisTool.POWERSHELL_SCRIPT_ANALYZER)) {
			return;
		}

		super.registerQualityIndicators(configuration, configuredLanguages, configuredTools);

		configuration.registerConfiguration(this);
	}

}
