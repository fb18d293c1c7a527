/*
 * Base class for tool configurations built on cppcheck, where a subclass supplies the mapping
 * file, tool enum, options, language support and description path. The constructor reads the check
 * mappings from the TSV, drops entries whose mapping is null (with a log line) or that have no
 * default enablement, and records each group's category. registerQualityIndicators exposes the
 * options and registers one finding descriptor per remaining check. configureProjectInternal then
 * adds a parallel trigger for CppcheckSynchronizer that carries the active checks per code scope,
 * the C regex and the extra arguments. Descriptions come first from files, then from texts
 * reported by the cppcheck runner, and otherwise from a fallback string.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.findings.cppcheck.CppcheckRunner;
import com.melnevo.index.findings.cppcheck.CppcheckSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.resources.Resource;
import org.jspecify.annotations.Nullable;

/**
 * Configures a cppcheck-based tool with the ability to dynamically enabling checks per file via configuration regex
 * options.
 */
public abstract class CppcheckConfigurationBase extends ToolConfigurationBase {

	/**
	 * Passed to the base constructor as the finding category shared by every cppcheck-based
	 * subclass.
	 */
	public static final String FINDING_CATEGORY = "cppcheck";

	/**
	 * Tool-name specific path to the tsv file that defines which checks are available
	 */
	protected abstract String getCppCheckMappingsFile();

	/**
	 * @return null if we do not want the tool to show up in the project config
	 */
	protected abstract EAnalysisTool getAnalysisTool();

	/**
	 * @return Regex option that determines the checks enabled for C code.
	 */
	protected abstract CodeScopeAware<String> getEnabledChecksForCRegex();

	/**
	 * @return Additional arguments passed to the cppcheck scanner.
	 */
	protected abstract CodeScopeAware<String> getAdditionalArgs();

	/**
	 * @return The languages supported by the given cppcheck check.
	 */
	protected abstract Set<ELanguage> getSupportedLanguageForCheck(String ruleId);

	/**
	 * @return Tool-name specific base path that point to the description folder of cppcheck checks
	 */
	protected abstract String getDescriptionPath();

	/**
	 * Filled once in the constructor and read by determineQualityIndicator; it maps each group to
	 * the category of the last mapping seen for it.
	 */
	private final Map<String, String> groupToCategory = new HashMap<>();
	/**
	 * Holds only the entries kept by the constructor's filter, so every value is non-null and has
	 * a non-null default enablement.
	 */
	private final Map<String, CheckMapping> configuredChecks;

	/**
	 * Left empty when cppcheck is not available, so getDescription then skips straight to its
	 * fallback text.
	 */
	private Map<String, String> checkDescriptions = new HashMap<>();

	/**
	 * This constructor calls the abstract getCppCheckMappingsFile through loadCheckMappings, so
	 * subclass implementations run before the subclass's own fields are initialised and must not
	 * depend on them.
	 */
	protected CppcheckConfigurationBase(EAnalysisTool type) {
		super(type, FINDING_CATEGORY);
		if (CppcheckRunner.cppCheckIsAvailable()) {
			checkDescriptions = CppcheckRunner.getCheckDescriptions();
		}
		Map<String, CheckMapping> configuredChecks = loadCheckMappings();
		// Entries are removed through the iterator so that the map can shrink while the loop is
		// still running.
		Iterator<Map.Entry<String, CheckMapping>> it = configuredChecks.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, CheckMapping> entry = it.next();
			CheckMapping mapping = entry.getValue();
			if (mapping == null) {
				logMissingCheckMapping(entry.getKey());
				it.remove();
				continue;
			}
			// Such checks are dropped here, so they never get a descriptor or option in
			// registerQualityIndicators.
			if (mapping.getEffectiveDefaultEnablement() == null) {
				// Skip checks that have no default enablement
				it.remove();
			}
		}
		initializeGroupToCategoryMap(configuredChecks);
		this.configuredChecks = configuredChecks;
	}

	/**
	 * Each category is validated against the group-to-category pairs collected so far before put
	 * overwrites the stored value.
	 */
	private void initializeGroupToCategoryMap(Map<String, CheckMapping> configuredChecks) {
		for (CheckMapping checkMapping : configuredChecks.values()) {
			String group = checkMapping.group;
			String category = checkMapping.category;
			CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(group, category, groupToCategory);
			groupToCategory.put(group, category);
		}
	}

	private void logMissingCheckMapping(String checkId) {
		LogManager.getLogger().error(
				"Ignoring Cppcheck check {} due to missing mapping in {}. " +
						"Mappings file should be updated. Please inform q-model guild.",
				checkId, getCppCheckMappingsFile());
	}

	/**
	 * The TSV is resolved relative to CppcheckSynchronizer, not to the concrete subclass.
	 */
	private Map<String, CheckMapping> loadCheckMappings() {
		Resource mappingsFile = Resource.of(CppcheckSynchronizer.class, getCppCheckMappingsFile());
		return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);
	}

	/**
	 * Re-reads the TSV and so also returns IDs that the constructor filtered out (null mapping or
	 * no default enablement).
	 */
	public List<String> loadAvailableCheckIds() {
		Map<String, CheckMapping> configuredChecks = loadCheckMappings();
		return new ArrayList<>(configuredChecks.keySet());
	}

	@Override
	protected String determineQualityIndicator(final String groupName, CodeScopeName codeScopeName) {
		// The code scope is ignored, and any group missing from the map falls into one shared
		// category.
		return groupToCategory.getOrDefault(groupName, "Uncategorized Cppcheck Checks");
	}

	@Override
	protected String getDescription(String ruleId, @Nullable String descriptionPath) {
		// The file-based description wins over the text reported by cppcheck, so adding a file
		// overrides it.
		Optional<String> description =
				CheckDescriptionLoader.getCheckDescription(getClass(),
						descriptionPath + "/" + getDescriptionFileName(ruleId));
		if (description.isPresent()) {
			return description.get();
		}
		if (checkDescriptions.containsKey(ruleId)) {
			return checkDescriptions.get(ruleId);
		}

		// For example, a rule "x" with neither a file nor a runner text gets "No description
		// available for check x".
		return "No description available for check " + ruleId;
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// Retrieve all checks that are active for a code scope or the global default
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope =
				getActiveCheckPerCodeScope(proxy.getCodeScopeNames());
		// In this case the method returns before creating a trigger or calling the base
		// configuration.
		if (activeChecksPerCodeScope == null) {
			return;
		}
		createTriggers(proxy, activeChecksPerCodeScope);
		// The base project configuration runs only after the trigger has been created.
		super.configureProjectInternal(proxy);
	}

	private void createTriggers(ProjectCreationProxy proxy,
								CodeScopeAware<Collection<String>> activeChecksPerCodeScope)
			throws ProjectConfigurationException {
		// With parallel concurrency the synchronizer trigger may run alongside other triggers; the
		// three parameters below hold the per-scope check lists and the two subclass options.
		TriggerBuilder trigger = new TriggerBuilder(CppcheckSynchronizer.class, ETriggerConcurrency.PARALLEL);
		trigger.setTriggerParameter("checks", activeChecksPerCodeScope);
		trigger.setTriggerParameter("enabled-checks-for-c-regex", getEnabledChecksForCRegex());
		trigger.setTriggerParameter("additional-cppcheck-arguments", getAdditionalArgs());
		proxy.createTrigger(trigger);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			// Whether the version check runs in premium mode follows from the tool enum, and its
			// exception is rethrown as the configuration exception this method declares.
			CppcheckSynchronizer.verifyCppcheckVersion(isPremiumCppcheck());
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template,
										  Set<ELanguage> languages,
										  Set<EAnalysisTool> toolNames) throws ProjectConfigurationException {
		// This runs even when the tool is not selected, because it comes before the early return.
		autoExpose(template.getCodeScope());
		if (!toolNames.contains(getAnalysisTool())) {
			// If this scanner is disabled we don't need to create options
			return;
		}
		template.registerConfiguration(this);
		// Both options are looked up by field-name strings, so renaming those names breaks this
		// lookup.
		template.registerGlobalOptionCodeScopeAware(
				getOptionForField("enabledChecksForCRegex", template.getCodeScope()));
		template.registerGlobalOptionCodeScopeAware(getOptionForField("additionalArgs",
				template.getCodeScope()));

		// Only the filtered checks from the constructor are registered, which is why the
		// enablement read here is never null.
		for (Map.Entry<String, CheckMapping> entry : configuredChecks.entrySet()) {
			CheckMapping checkMapping = entry.getValue();
			EFindingEnablement enablement = checkMapping.getEffectiveDefaultEnablement();
			registerFindingDescriptorAndConfigOptions(entry.getKey(), checkMapping, enablement, template.getCodeScope());
		}
		// The base registration follows the per-check registrations.
		super.registerQualityIndicators(template, languages, toolNames);
	}

	private void registerFindingDescriptorAndConfigOptions(String checkId, CheckMapping checkMapping,
														   EFindingEnablement enablement,
														   CodeScopeName codeScopeName) {
		String readableCheckName = checkMapping.getReadableCheckName();
		// The description is resolved once per check at registration, using the subclass's
		// description path.
		String description = getDescription(checkId, getDescriptionPath());
		FindingDescriptor finding = createFindingsDescriptor(checkId, readableCheckName, enablement,
				description);
		String group = getGroup(checkMapping.group);
		registerFinding(finding, group, checkId, codeScopeName);
	}

	private boolean isPremiumCppcheck() {
		return getAnalysisTool() == EAnalysisTool.CPPCHECK_PREMIUM;
	}

	/**
	 * The supported languages come from the subclass for each check, and the tool value is the
	 * field inherited from the base.
	 */
	private FindingDescriptor createFindingsDescriptor(String checkId, String readableCheckName,
													   EFindingEnablement enablement,
													   String description) {
		return new FindingDescriptor(checkId, readableCheckName, tool, getSupportedLanguageForCheck(checkId),
				enablement, description);
	}

}
