/*
 * Configures Bandit runs for a project. The constructor loads every check's options from a TSV
 * resource into a multimap keyed by check ID. When Bandit is among the active tools,
 * registerQualityIndicators reads the check mappings and records a group-to-category assignment
 * per enabled check. It then creates a finding type for each of those checks.
 * configureProjectInternal turns the active checks per code scope into a parallel trigger for
 * BanditSynchronizer with four parameters. The three option collections are filled in lockstep, so
 * position i in each describes the same option. validateTools delegates the version check to
 * BanditSynchronizer.
 */
package com.melnevo.index.configuration.tools;

import com.google.common.collect.Multimap;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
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
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/** A configuration to enable the run of Bandit on a specific project. */
public class BanditConfiguration extends ToolConfigurationBase {

	/**
	 * Finding category handed to the base class together with the tool.
	 */
	public static final String FINDING_CATEGORY = "Bandit";

	/** The tool's check options by check ID. */
	private final Multimap<String, ToolCheckOption> toolCheckOptionsByCheckId;

	/**
	 * The root directory for the tsv files with mappings for Bandit check IDs to
	 * names and categories
	 */
	private static final String MAPPINGS_TSV_ROOT_DIR = "bandit";

	/** The tsv file with mappings for bandit check IDs to names and categories */
	private static final String CHECK_MAPPINGS_TSV = MAPPINGS_TSV_ROOT_DIR + "/check-mappings.tsv";

	/**
	 * The tsv file with option definitions for Bandit checks, read once in the constructor.
	 */
	private static final String CHECK_OPTIONS_TSV = MAPPINGS_TSV_ROOT_DIR + "/check-options.tsv";

	/** The file specifying the bandit version expected by this configuration. */
	public static final String EXPECTED_VERSION_FILE = "bandit/version.txt";

	/**
	 * Directory passed to getDescription when looking up a check's description text.
	 */
	private static final String DESCRIPTIONS_ROOT_DIR = "bandit";

	public BanditConfiguration() {
		super(EAnalysisTool.BANDIT, FINDING_CATEGORY);

		this.toolCheckOptionsByCheckId = readOptions(CHECK_OPTIONS_TSV);

		declareCodeScopeAware();
	}

	/**
	 * Loads the category mappings TSV file and registers the finding descriptors
	 * and finding groups of all enabled checks
	 */
	private void registerFindingDescriptors(CodeScopeName codeScopeName) throws ProjectConfigurationException {
		// This map is stored per code scope by the base class and is the same one
		// determineQualityIndicator later reads to map a group to its quality indicator.
		Map<String, String> groupToQualityIndicator = getOrInitGroupToQualityIndicator(codeScopeName);

		try {
			Map<String, CheckMapping> checks = loadChecksFromTSV();

			for (Map.Entry<String, CheckMapping> entry : checks.entrySet()) {
				CheckMapping mapping = entry.getValue();

				EFindingEnablement enablement = mapping.getEffectiveDefaultEnablement();
				// Checks without an effective default enablement are skipped entirely: no group
				// mapping is recorded and no finding type is created.
				if (enablement == null) {
					continue;
				}

				// Each group/category pair is validated against the assignments already recorded
				// before being put, so later checks in the same group are compared with earlier
				// ones.
				CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(mapping.group, mapping.category,
						groupToQualityIndicator);
				groupToQualityIndicator.put(mapping.group, mapping.category);

				registerFindingDescriptorAndConfigOptions(entry.getKey(), mapping, enablement, codeScopeName);
			}
		} catch (IOException e) {
			// TSV read failures surface as configuration errors rather than I/O errors.
			throw new ProjectConfigurationException(e);
		}
	}

	private void registerFindingDescriptorAndConfigOptions(String checkId, CheckMapping checkMapping,
			EFindingEnablement enablement, CodeScopeName codeScopeName) throws IOException, ProjectConfigurationException {
		String readableCheckName = checkMapping.getReadableCheckName();
		String group = getGroup(checkMapping.group);

		String description = getDescription(checkId, DESCRIPTIONS_ROOT_DIR);
		// A multimap lookup for a check without options yields an empty collection, not null.
		Collection<ToolCheckOption> options = toolCheckOptionsByCheckId.get(checkId);

		// A missing description is only logged; the finding type is still created with the empty
		// text.
		if (StringUtils.isEmpty(description)) {
			LogManager.getLogger().error("Empty description for check {}", checkId);
		}

		createFindingType(checkId, readableCheckName, description, group, enablement, checkMapping.autoAllowed, options,
				codeScopeName);
	}

	@NonNull
	private static Map<String, CheckMapping> loadChecksFromTSV() throws IOException {
		// The mappings file is resolved relative to this class, so it must sit in the bandit
		// resource directory next to it.
		Resource mappingsFile = Resource.of(BanditConfiguration.class, CHECK_MAPPINGS_TSV);
		return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);
	}

	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		// Groups with no recorded category fall back to a fixed uncategorized indicator.
		return getGroupToQualityIndicator(codeScopeName).getOrDefault(groupName, "Uncategorized Bandit Check");
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(
				proxy.getCodeScopeNames());

		// a null parameter signals that the Bandit settings should be ignored while
		// configuring the Project
		if (activeChecksPerCodeScope == null) {
			return;
		}

		// These three collections stay index-aligned: configureOption appends exactly one element
		// to each per option.
		CodeScopeAware<Collection<String>> selectedOptionsPerCodeScope = CodeScopeAware.empty();
		CodeScopeAware<Collection<String>> optionValuesPerCodeScope = CodeScopeAware.empty();
		CodeScopeAware<Collection<String>> optionTypesPerCodeScope = CodeScopeAware.empty();

		for (CodeScopeName codeScopeName : activeChecksPerCodeScope.getCodeScopeNames()) {
			// Lists are initialised before the empty-check, so a scope with no active checks still
			// reaches the trigger with three empty option lists.
			initForCodeScope(codeScopeName, selectedOptionsPerCodeScope, optionValuesPerCodeScope,
					optionTypesPerCodeScope);
			if (activeChecksPerCodeScope.getValue(codeScopeName).isEmpty()) { // don't add options if no checks are
																				// selected
				continue;
			}

			// Copied into a HashSet so each option's check lookup below is a set membership test.
			Set<String> selectedChecks = new HashSet<>(activeChecksPerCodeScope.getValue(codeScopeName));
			// Every known option is visited and filtered by whether its owning check is active in
			// this scope.
			for (Map.Entry<String, ToolCheckOption> entry : toolCheckOptionsByCheckId.entries()) {
				ToolCheckOption option = entry.getValue();
				String optionName = option.fullQualifiedID;
				// The owning check is the part of the qualified ID before '#', so for an option ID
				// abc#level the check abc must be selected.
				if (!checkIsActive(selectedChecks, optionName)) {
					continue; // if the corresponding check isn't active, the option is unnecessary
				}
				configureOption(codeScopeName, optionName, option, selectedOptionsPerCodeScope, optionValuesPerCodeScope,
						optionTypesPerCodeScope);
			}
		}
		var triggerBuilder = createTrigger(activeChecksPerCodeScope, selectedOptionsPerCodeScope,
				optionValuesPerCodeScope, optionTypesPerCodeScope);
		proxy.createTrigger(triggerBuilder);

		super.configureProjectInternal(proxy);
	}

	private void configureOption(CodeScopeName codeScopeName, String optionName, ToolCheckOption option,
			CodeScopeAware<Collection<String>> selectedOptionsPerCodeScope,
			CodeScopeAware<Collection<String>> optionValuesPerCodeScope,
			CodeScopeAware<Collection<String>> optionTypesPerCodeScope) {
		// Reads the configured value for this scope; when none is set, null is appended below so
		// the three lists stay aligned.
		var value = valueByOptionsId.getValue(codeScopeName).get(optionName);
		String optionValue = Optional.ofNullable(value).map(String::valueOf).orElse(null);
		String optionType = option.type.getTypeName();

		// pass list elements as a single string without the enclosing square brackets
		if (option.type == EToolCheckOptionType.STRING_LIST && optionValue != null) {
			optionValue = StringUtils.stripPrefix(optionValue, "[");
			optionValue = StringUtils.stripSuffix(optionValue, "]");
		}

		// The readable name, not the qualified ID, is what the trigger receives.
		selectedOptionsPerCodeScope.getValue(codeScopeName).add(option.getReadableName());
		optionValuesPerCodeScope.getValue(codeScopeName).add(optionValue);
		optionTypesPerCodeScope.getValue(codeScopeName).add(optionType);
	}

	private static void initForCodeScope(CodeScopeName codeScopeName,
			CodeScopeAware<Collection<String>> selectedOptionsPerCodeScope,
			CodeScopeAware<Collection<String>> optionValuesPerCodeScope,
			CodeScopeAware<Collection<String>> optionTypesPerCodeScope) {
		selectedOptionsPerCodeScope.setValue(codeScopeName, new ArrayList<>());
		optionValuesPerCodeScope.setValue(codeScopeName, new ArrayList<>());
		optionTypesPerCodeScope.setValue(codeScopeName, new ArrayList<>());
	}

	private static TriggerBuilder createTrigger(CodeScopeAware<Collection<String>> activeChecksPerCodeScope,
			CodeScopeAware<Collection<String>> selectedOptionsPerCodeScope,
			CodeScopeAware<Collection<String>> optionValuesPerCodeScope,
			CodeScopeAware<Collection<String>> optionTypesPerCodeScope) {
		// Each parameter is a per-scope collection, and the three option parameters share indices.
		TriggerBuilder triggerBuilder = new TriggerBuilder(BanditSynchronizer.class,
				ETriggerConcurrency.PARALLEL);

		triggerBuilder.setTriggerParameter("checks", ITriggerParameter.of(activeChecksPerCodeScope));
		triggerBuilder.setTriggerParameter("check-options", ITriggerParameter.of(selectedOptionsPerCodeScope));
		triggerBuilder.setTriggerParameter("check-option-values", ITriggerParameter.of(optionValuesPerCodeScope));
		triggerBuilder.setTriggerParameter("check-option-types", ITriggerParameter.of(optionTypesPerCodeScope));
		return triggerBuilder;
	}

	private static boolean checkIsActive(Set<String> activeChecks, String optionName) {
		String checkId = StringUtils.getFirstPart(optionName, "#");
		return activeChecks.contains(checkId);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			// Tool validation consists only of the synchronizer's version check; its failure is
			// rethrown with a Bandit-specific message.
			BanditSynchronizer.verifyVersion();
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException("Bandit tool validation failed", e);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> activeAnalysisTools) throws ProjectConfigurationException {
		// Unlike abaplint, only the tool set is checked here; the language set is not consulted.
		if (!activeAnalysisTools.contains(tool)) {
			return;
		}

		// Finding descriptors are registered before the base class registration and before this
		// configuration is added to the template.
		registerFindingDescriptors(template.getCodeScope());
		super.registerQualityIndicators(template, languages, activeAnalysisTools);
		template.registerConfiguration(this);
	}

}
