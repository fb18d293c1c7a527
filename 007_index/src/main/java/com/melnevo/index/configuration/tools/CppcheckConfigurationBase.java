/*
 * Builds the finding catalogue for a Cppcheck tool from a TSV resource that maps each check ID to
 * a group, a category and a default enablement, and turns the profile's selected checks into a
 * parallel synchronizer trigger. The constructor reads the mappings, fills the group-to-category
 * map that determineQualityIndicator reads, and registers one finding per mapped check that has a
 * default enablement. Descriptions come from the cppcheck executable when it is available,
 * otherwise from a placeholder text. The abstract hooks are called from the base constructor, so
 * they run before subclass field initializers and must not rely on subclass instance fields.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.findings.cppcheck.CppcheckRunner;
import com.melnevo.index.findings.cppcheck.CppcheckSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Base configuration for Cppcheck analysis tools. Provides common functionality for both premium and internal versions.
 */
public abstract class CppcheckConfigurationBase extends ToolConfigurationBase {

	public static final String FINDING_CATEGORY = "cppcheck";

	/**
	 * Filled once during construction from the mapping file and read by determineQualityIndicator;
	 * when a group appears in several mappings, the last pair read is the one kept.
	 */
	private final Map<String, String> groupToCategory = new HashMap<>();

	/**
	 * Resource path resolved relative to CppcheckSynchronizer; it is read while the base
	 * constructor runs, so it has to return a constant.
	 */
	protected abstract String getCppCheckMappingsFile();

	protected abstract EAnalysisTool getAnalysisTool();

	/**
	 * Passed unchanged as the trigger parameter "enabled-checks-for-c-regex"; it is only read in
	 * configureProject, after construction has finished.
	 */
	protected abstract String getEnabledChecksForCRegex();

	protected abstract FindingDescriptor createFindingsDescriptor(String checkname, String readableCheckName,
			EFindingEnablement findingEnablement, String checkDescription);

	protected CppcheckConfigurationBase(EAnalysisTool tool) {
		super(tool, FINDING_CATEGORY);

		List<String> checkIds = loadAvailableCheckIds();
		Map<String, CheckMapping> configuredChecks = loadCheckMappings();
		initializeGroupToCategoryMap(configuredChecks);

		// With the executable absent, the map stays empty and every check falls back to the "No
		// description provided" text below.
		Map<String, String> descriptions = Collections.emptyMap();
		if (CppcheckRunner.cppCheckIsAvailable()) {
			descriptions = CppcheckRunner.getCheckDescriptions();
		}

		for (String checkId : checkIds) {
			CheckMapping checkMapping = configuredChecks.get(checkId);
			// A check ID without a mapping is logged and skipped, so it never becomes a finding.
			if (checkMapping == null) {
				this.logMissingCheckMapping(checkId);
				continue;
			}
			EFindingEnablement enablementDefault = checkMapping.defaultEnablement;
			// A mapping with no default enablement is skipped silently, with no log entry, unlike
			// a missing mapping.
			if (enablementDefault == null) {
				continue;
			}

			String readableCheckName = checkMapping.getReadableCheckName();
			FindingDescriptor finding = this.createFindingsDescriptor(checkId, readableCheckName, enablementDefault,
					descriptions.getOrDefault(checkId,
							"No description provided for check " + checkId + " by the cppcheck executable."));

			String group = getGroup(checkMapping.group);
			// Findings are registered only under the default code scope, which is the same scope
			// configureProject reads the active groups from.
			registerFinding(finding, group, checkId, CodeScopeAware.DEFAULT_CODE_SCOPE);
		}
	}

	private void initializeGroupToCategoryMap(Map<String, CheckMapping> configuredChecks) {
		for (CheckMapping checkMapping : configuredChecks.values()) {
			String group = checkMapping.group;
			String category = checkMapping.category;
			// The validator is given the map built from the earlier mappings before the current
			// pair is stored, so it can compare the pair against them.
			CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(group, category, groupToCategory);
			groupToCategory.put(group, category);
		}
	}

	private void logMissingCheckMapping(String checkId) {
		LogManager.getLogger().error(
				"Ignoring Cppcheck check {} due to missing mapping in {}. Mappings file should be updated. Please inform q-model guild.",
				checkId, getCppCheckMappingsFile());
	}

	private Map<String, CheckMapping> loadCheckMappings() {
		// Resolved against CppcheckSynchronizer rather than this class, so the mapping files must
		// sit with that class's resources.
		Resource mappingsFile = Resource.of(CppcheckSynchronizer.class, getCppCheckMappingsFile());
		return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);
	}

	/** Loads available cppcheck check IDs from the check mappings file. */
	public List<String> loadAvailableCheckIds() {
		// Reads and parses the TSV again on each call; the constructor therefore parses the file
		// twice, once here and once for the mappings themselves.
		Map<String, CheckMapping> configuredChecks = loadCheckMappings();
		return new ArrayList<>(configuredChecks.keySet());
	}

	@Override
	protected String determineQualityIndicator(String groupId, CodeScopeName codeScopeName) {
		// Groups that no mapping mentions get the fixed "Uncategorized Cppcheck Checks" indicator.
		return this.groupToCategory.getOrDefault(groupId, "Uncategorized Cppcheck Checks");
	}

	@Override
	public void configureProject(ProjectCreationProxy project) throws ProjectConfigurationException {
		List<String> selectedChecks = getActiveFindingGroupNames(CodeScopeAware.DEFAULT_CODE_SCOPE);
		// With nothing selected, no trigger is created and the inherited configureProject is
		// skipped as well.
		if (selectedChecks.isEmpty()) {
			return;
		}
		TriggerBuilder trigger = new TriggerBuilder(CppcheckSynchronizer.class, ETriggerConcurrency.PARALLEL);
		trigger.setTriggerParameter("checks", ITriggerParameter.of(selectedChecks));
		trigger.setTriggerParameter("enabled-checks-for-c-regex", getEnabledChecksForCRegex());
		project.createTrigger(trigger);
		// The inherited configuration runs only after the trigger has been added to the project.
		super.configureProject(project);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			// The premium flag comes from the subclass's tool constant; engine errors are rethrown
			// as configuration errors.
			CppcheckSynchronizer.verifyCppcheckVersion(isPremiumCppcheck());
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate indexRootTemplate, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {

		// Nothing is registered, not even this configuration, unless the subclass's tool is among
		// the requested tools.
		if (!tools.contains(this.getAnalysisTool())) {
			return;
		}

		indexRootTemplate.registerConfiguration(this);
		super.registerQualityIndicators(indexRootTemplate, languages, tools);
		// Looks the option up by field name, so this string must match the public
		// enabledChecksForCRegex field that each subclass declares.
		indexRootTemplate.registerGlobalOption(getOptionForField("enabledChecksForCRegex"));
	}

	private boolean isPremiumCppcheck() {
		return getAnalysisTool() == EAnalysisTool.CPPCHECK_PREMIUM;
	}
}
