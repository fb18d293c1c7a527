/*
 * Builds the Bandit analysis configuration from TSV resources bundled next to this class. The
 * constructor reads the check mappings and registers one finding type per check that has a default
 * enablement, with that check's options attached. Before that, check options are read into a
 * multimap keyed by check ID. configureProject later reads the same multimap to turn the selected
 * options and their current values into parameters for a BanditSynchronizer trigger. validateTools
 * checks the installed Bandit version, and registerQualityIndicators registers this configuration
 * only when Bandit is among the requested tools.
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
import com.melnevo.index.findings.bandit.BanditSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Tool configuration class for the Bandit synchronizer.
 */
public class BanditConfiguration extends ToolConfigurationBase {

	/**
	 * Finding category prefix used for findings in this assessment.
	 */
	public static final String FINDING_CATEGORY = "Bandit";

	/** The additional options for the python checks. In mapping: [checkID] > [TOOL_CHECK_OPTION] */
	private final Multimap<String, ToolCheckOption> toolCheckOptionsByCheckId = readOptions(CHECK_OPTIONS_TSV);

	/**
	 * Root direcory where mappings TSVs are located.
	 */
	private static final String MAPPINGS_TSV_ROOT_DIR = "bandit";

	/**
	 * Bandit checks, bundled as a check configuration TSV file.
	 */
	private static final String CHECK_MAPPINGS_TSV = MAPPINGS_TSV_ROOT_DIR + "/check-mappings.tsv";

	/** File that contains all the check options for suppressions python side */
	private static final String CHECK_OPTIONS_TSV = MAPPINGS_TSV_ROOT_DIR + "/check-options.tsv";

	/**
	 * The expected version of Bandit.
	 */
	public static final String EXPECTED_VERSION_FILE = MAPPINGS_TSV_ROOT_DIR + "/version.txt";

	/**
	 * The root folder for Bandit description files.
	 */
	private static final String DESCRIPTIONS_ROOT_DIR = "bandit";

	/**
	 * Constructor. Adds the finding types for all checks.
	 *
	 * @throws ProjectConfigurationException
	 */
	public BanditConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.BANDIT, FINDING_CATEGORY);

		// Tracks which category each group belongs to, so every check in the loop below is
		// validated against the groups recorded so far.
		Map<String, String> groupToQualityIndicator = getGroupToQualityIndicator(CodeScopeAware.DEFAULT_CODE_SCOPE);
		try {
			Map<String, CheckMapping> checks = loadChecksFromTSV();

			for (Map.Entry<String, CheckMapping> entry : checks.entrySet()) {
				CheckMapping mapping = entry.getValue();
				// Checks without a default enablement are skipped, so no finding type is ever
				// created for them.
				if (mapping.defaultEnablement == null) {
					continue;
				}

				// Validation runs before the put, so a group's category is compared with the one
				// already recorded for it rather than with itself.
				CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(mapping.group, mapping.category,
						groupToQualityIndicator);
				groupToQualityIndicator.put(mapping.group, mapping.category);

				registerFindingDescriptorAndConfigOptions(entry.getKey(), mapping, mapping.defaultEnablement);
			}
		} catch (IOException e) {
			// TSV read failures surface only as ProjectConfigurationException, which the
			// constructor declares.
			throw new ProjectConfigurationException(e);
		}
		// Runs after the loop so that it sees every registered finding type.
		autoExpose();
	}

	private void registerFindingDescriptorAndConfigOptions(String checkId, CheckMapping checkMapping,
			EFindingEnablement enablement) throws IOException, ProjectConfigurationException {
		String readableCheckName = checkMapping.getReadableCheckName();
		String group = getGroup(checkMapping.group);
		String description = getDescription(checkId, DESCRIPTIONS_ROOT_DIR);

		Collection<ToolCheckOption> options = this.toolCheckOptionsByCheckId.get(checkId);
		// A missing description is only logged, and the check is still registered with the empty
		// text.
		if (StringUtils.isEmpty(description)) {
			LogManager.getLogger().error("Empty description for check {}", checkId);
		}
		createFindingType(checkId, readableCheckName, description, group, enablement, checkMapping.autoAllowed, options,
				CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Loads the check mappings from the Bandits mappings TSV files.
	 *
	 * @return a map with bandit IDs as key
	 * @throws IOException in case a TSV file could not be read
	 */
	private static @NonNull Map<String, CheckMapping> loadChecksFromTSV() throws IOException {
		Resource mappingsFile = Resource.of(BanditConfiguration.class, CHECK_MAPPINGS_TSV);
		return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);
	}

	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		// Groups with no known category fall back to a fixed label instead of returning null.
		return getGroupToQualityIndicator(codeScopeName).getOrDefault(groupName, "Uncategorized Bandit Check");
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// If no finding group is active, no trigger is created and the base configureProject is
		// also skipped.
		Set<String> selectedChecks = new HashSet<>(getActiveFindingGroupNames(CodeScopeAware.DEFAULT_CODE_SCOPE));
		if (selectedChecks.isEmpty()) {
			return;
		}

		TriggerBuilder triggerBuilder = new TriggerBuilder(BanditSynchronizer.class, ETriggerConcurrency.PARALLEL);
		triggerBuilder.setTriggerParameter("checks", ITriggerParameter.of(selectedChecks));

		// These three lists are filled in step, so index i in each describes the same option for
		// the synchronizer.
		List<String> enabledOptions = new ArrayList<>();
		List<String> optionParameters = new ArrayList<>();
		List<String> optionTypes = new ArrayList<>();

		for (Map.Entry<String, ToolCheckOption> entry : this.toolCheckOptionsByCheckId.entries()) {
			ToolCheckOption option = entry.getValue();
			String optionName = option.fullQualifiedID;

			// Options belonging to inactive checks are left out of all three lists.
			if (!checkIsActive(selectedChecks, optionName)) {
				continue;
			}

			Object value = this.valueByOptionsId.getValueForDefaultCodeScope().get(optionName);
			// A missing value is kept as a null entry rather than dropped, so the three lists stay
			// aligned.
			String optionValue = Optional.ofNullable(value).map(String::valueOf).orElse(null);
			String optionType = option.type.getTypeName();
			// List values are passed without their brackets, e.g. a value rendered as "[a, b]"
			// becomes "a, b".
			if (option.type == EToolCheckOptionType.STRING_LIST && optionValue != null) {
				optionValue = StringUtils.stripPrefix(optionValue, "[");
				optionValue = StringUtils.stripSuffix(optionValue, "]");
			}
			enabledOptions.add(option.getReadableName());
			optionParameters.add(optionValue);
			optionTypes.add(optionType);
		}
		triggerBuilder.setTriggerParameter("check-options", ITriggerParameter.of(enabledOptions));
		triggerBuilder.setTriggerParameter("check-option-values",
				ITriggerParameter.of(optionParameters));
		triggerBuilder.setTriggerParameter("check-option-types",
				ITriggerParameter.of(optionTypes));

		// The trigger is created before the base configuration is applied.
		proxy.createTrigger(triggerBuilder);

		super.configureProject(proxy);
	}

	private static boolean checkIsActive(Set<String> activeChecks, String optionName) {
		// The check ID is the part of the option ID before "#", e.g. "X#y" belongs to check "X".
		String checkId = StringUtils.getFirstPart(optionName, "#");
		return activeChecks.contains(checkId);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			// Any SolmeRioException from the version check is wrapped, so callers only deal with
			// ProjectConfigurationException.
			BanditSynchronizer.verifyVersion();
		} catch (SolmeRioException e) {
			// Wraps the failure so callers only deal with ProjectConfigurationException.
			throw new ProjectConfigurationException("Bandit tool validation failed", e);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Returns without registering anything unless this configuration's own tool was requested.
		if (!tools.contains(tool)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);

		template.registerConfiguration(this);
	}
}
