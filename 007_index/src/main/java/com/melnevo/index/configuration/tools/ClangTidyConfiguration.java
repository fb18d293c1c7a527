package com.melnevo.index.configuration.tools;

import com.google.common.collect.Multimap;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.comment_analysis.identifier.CompoundBreaker;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.melnevo_server.ClangTidyOutsourcedAnalysisPull;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.melnevo_server.ClangTidyOutsourcedAnalysisPush;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.melnevo_server.ClangTidyOutsourcedAnalysisSessionsIndex;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Configuration for Clang-Tidy static analysis tool.
 */
public class ClangTidyConfiguration extends ToolConfigurationBase {

	public static final String FINDING_CATEGORY = "clang-tidy";

	/**
	 * The resource that maps checks to their finding groups and categories. Checks without a default enablement are
	 * ignored.
	 */
	public static final String CLANG_TIDY_MAPPINGS_TSV = FINDING_CATEGORY + "/check-mappings.tsv";

	/**
	 * The resource that lists the options of the clang-tidy checks.
	 */
	public static final String CLANG_TIDY_CHECK_OPTIONS_TSV = FINDING_CATEGORY + "/check-options.tsv";

	/**
	 * The resource that stores the expected clang-tidy version.
	 */
	public static final String EXPECTED_VERSION_FILE = FINDING_CATEGORY + "/version.txt";

	/**
	 * Where to read the descriptions from
	 */
	public static final String DESCRIPTIONS_DIRECTORY = FINDING_CATEGORY;

	/**
	 * Default for {@link #enabledChecksForCRegex}, as a string so we can use it in the annotation
	 */
	public static final String DEFAULT_ENABLED_CHECKS_FOR_C_REGEX = ".*";
	private static final String CLANG_ANALYZER_CHECK_ID_PREFIX = "clang-analyzer-";

	/** Loaded checks, mapped to their {@link CheckMapping} */
	private final Map<String, CheckMapping> configuredChecks;

	@ConfigExposed(
			name = "Clang-Tidy: Enabled Checks for C",
			description = "Regex filter for clang-tidy check names that can be run on C code (all checks are executed for C++ code). Checks are executed if the corresponding rule is selected in the analysis profile.",
			visibility = ConfigExposed.EConfigVisibility.EXPERT
	) public CodeScopeAware<String> enabledChecksForCRegex = CodeScopeAware.defaultCodeScopeWithValue(DEFAULT_ENABLED_CHECKS_FOR_C_REGEX);

	/**
	 * All check options listed in the {@link #CLANG_TIDY_CHECK_OPTIONS_TSV} options for handling.
	 * The key is the check id and the value is an option of this respective check.
	 */
	private final Multimap<String, ToolCheckOption> toolCheckOptions;
	/** Mapping groups to default category as defined in {@link #CLANG_TIDY_MAPPINGS_TSV} */
	private final Map<String, String> initialGroupToCategoryMap = new HashMap<>();

	/** Constructor. */
	public ClangTidyConfiguration() {
		// Resource paths under the resource directory are built from this, so check mapping,
		// option and description files must sit in a directory of the same name.
		super(EAnalysisTool.CLANG_TIDY, FINDING_CATEGORY);

		// Options are read before the mappings because registerFindingDescriptorAndConfigOptions
		// later looks them up by check id; a check with no listed options simply gets an empty
		// collection from the multimap.
		toolCheckOptions = readOptions(CLANG_TIDY_CHECK_OPTIONS_TSV);

		Map<String, CheckMapping> configuredChecks = loadCheckMappings();
		// Checks without a default enablement are dropped here, before the group map is built, so
		// their groups and categories never reach initialGroupToCategoryMap and they are never
		// registered as finding types.
		configuredChecks.entrySet().removeIf(entry -> entry.getValue().defaultEnablement == null);
		// Throws through validateGroupToCategoryMapping if two retained checks assign the same
		// group to different categories, which aborts construction.
		initialGroupToCategoryMap.putAll(buildGroupToCategoryMap(configuredChecks));
		this.configuredChecks = configuredChecks;

		declareCodeScopeAware();
	}

	/** Registers the finding type of the given check and sets the descriptions and readable names of its options */
	private void registerFindingDescriptorAndConfigOptions(String checkId, CheckMapping checkMapping,
														   EFindingEnablement enablement, CodeScopeName codeScopeName)
			throws ProjectConfigurationException {
		String readableCheckName = checkMapping.getReadableCheckName();
		Map<String, String> descriptions = ClangTidyMessageParser.loadCheckAndOptionDescriptions(checkId);
		String group = getGroup(checkMapping.group);

		String optionPrefix = checkId + ".";
		Collection<ToolCheckOption> options = toolCheckOptions.get(checkId);
		for (ToolCheckOption toolCheckOption : options) {
			String optionName = toolCheckOption.optionId;
			String optionDescription = descriptions.getOrDefault(optionName, "");
			toolCheckOption.setDescription(optionDescription);
			toolCheckOption.setReadableName(buildReadableOptionName(readableCheckName, optionPrefix, optionName));
		}

		String description = descriptions.getOrDefault(checkId, "");
		if (StringUtils.isEmpty(description)) {
			LogManager.getLogger().debug("Empty description for check " + checkId);
		}

		// Missing descriptions are passed as empty strings rather than skipped, so every retained
		// check still gets a finding type.
		createFindingType(checkId, readableCheckName, description, group, enablement, checkMapping.autoAllowed, options,
				codeScopeName);
	}

	/**
	 * Builds the group to category map from the filtered checks; a group seen again must keep the
	 * category it was first given.
	 */
	private static Map<String, String> buildGroupToCategoryMap(Map<String, CheckMapping> configuredChecks) {
		Map<String, String> groupToCategoryMap = new HashMap<>();
		for (CheckMapping checkMapping : configuredChecks.values()) {
			String group = checkMapping.group;
			String category = checkMapping.category;
			CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(group, category, groupToCategoryMap);
			groupToCategoryMap.put(group, category);
		}

		return groupToCategoryMap;
	}

	/**
	 * Returns the readable name of a check option, "&lt;readable check name&gt;: &lt;readable option name&gt;".
	 * Assumes the option id starts with the given prefix "&lt;checkId&gt;."; for check "foo-bar" and option
	 * "foo-bar.MaxSize" the option part is "MaxSize", which the compound breaker turns into "Max Size".
	 */
	private static String buildReadableOptionName(String readableCheckName, String optionPrefix, String optionId) {
		String simpleName = optionId.substring(optionPrefix.length());
		String readableOptionName = StringUtils.concat(CompoundBreaker.breakCompound(simpleName, false), " ");
		return readableCheckName + ": " + readableOptionName;
	}

	/**
	 * Returns a map from the option IDs of {@link #CLANG_TIDY_CHECK_OPTIONS_TSV} to the readable names the options
	 * get as configuration items. Options of checks without a mapping in {@link #CLANG_TIDY_MAPPINGS_TSV} are left
	 * out.
	 */
	public static Map<String, String> buildOptionIdToReadableNameMap() {
		Map<String, CheckMapping> checkMappings = loadCheckMappings();
		Resource optionsFile = Resource.of(ClangTidyConfiguration.class, CLANG_TIDY_CHECK_OPTIONS_TSV);
		Map<String, String> result = new HashMap<>();
		for (ToolCheckOption option : CheckMappingAndCheckOptionTSVUtils.readCheckOptionsFromTsv(optionsFile)) {
			CheckMapping checkMapping = checkMappings.get(option.checkId);
			if (checkMapping != null) {
				result.put(option.optionId, buildReadableOptionName(checkMapping.getReadableCheckName(),
						option.checkId + ".", option.optionId));
			}
		}
		return result;
	}

	/**
	 * Load the clang-tidy check mappings defined in {@link #CLANG_TIDY_MAPPINGS_TSV}
	 */
	@VisibleForTesting
	public static Map<String, CheckMapping> loadCheckMappings() {
		Resource mappingsFile = Resource.of(ClangTidyConfiguration.class, CLANG_TIDY_MAPPINGS_TSV);
		return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);
	}

	/** Returns the languages supported by the given check name */
	public Set<ELanguage> determineLanguages(String checkName) {
		return determineCheckLanguages(checkName);
	}

	/** Returns the languages supported by the given check name */
	public static Set<ELanguage> determineCheckLanguages(String checkName) {
		// Objective C only checks
		if (checkName.toLowerCase().contains("objc")) {
			return EnumSet.of(ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);
		}

		if (checkName.toLowerCase().contains("darwin")) {
			return EnumSet.of(ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.CPP, ELanguage.C);
		}

		// Most checks are for C++
		return EnumSet.of(ELanguage.CPP, ELanguage.C);
	}

	/**
	 * Get the path for a check in the clang-tidy resources
	 */
	public static String buildPathToCheckDescriptionFile(String checkName) {
		return FINDING_CATEGORY + "/" + getRelativeDescriptionsFilePath(checkName);
	}

	/**
	 * Converts the given check name into a path to the description file, relative to
	 * {@link #DESCRIPTIONS_DIRECTORY}.
	 */
	private static String getRelativeDescriptionsFilePath(String checkName) {
		String filePath;
		// Analyzer checks keep their full multi-part prefix as directory, e.g.
		// "clang-analyzer-core.NullDereference" maps to "clang-analyzer/core.NullDereference.rst".
		if (checkName.startsWith(CLANG_ANALYZER_CHECK_ID_PREFIX)) {
			filePath = "clang-analyzer/" + StringUtils.stripPrefix(checkName, CLANG_ANALYZER_CHECK_ID_PREFIX);
		} else {
			// Other checks split at the first hyphen only, so "bugprone-use-after-move" maps to
			// "bugprone/use-after-move.rst". A name without any hyphen makes indexOf return -1 and
			// substring throw.
			filePath = checkName.substring(0, checkName.indexOf('-')) + "/" + checkName.substring(
					checkName.indexOf('-') + 1);
		}
		filePath += ".rst";

		return filePath;
	}

	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		// Load from default configuration
		return initialGroupToCategoryMap.getOrDefault(groupName, "Uncategorized Clang-Tidy Checks");
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(
				proxy.getCodeScopeNames());

		// Neither triggers nor the base class configuration are set up when no check is active.
		if (activeChecksPerCodeScope == null) {
			// no checks selected, nothing to be done here
			return;
		}

		createTriggers(proxy, activeChecksPerCodeScope);
		super.configureProject(proxy);
	}

	/** Create the trigger(s) for the given analysis tool configuration */
	private void createTriggers(ProjectCreationProxy proxy, CodeScopeAware<Collection<String>> activeChecksPerCodeScope)
			throws ProjectConfigurationException {
		if (EFeatureToggle.ENABLE_OUTSOURCED_CLANG_TIDY_ANALYSIS.isEnabled()) {
			createClangTidyOutsourcedAnalysisSteps(proxy, activeChecksPerCodeScope);
		} else {
			createClangTidyAnalysisStep(proxy, activeChecksPerCodeScope);
		}
	}

	/**
	 * Creates the steps for the outsourced clang-tidy analysis (push and pull)
	 */
	private void createClangTidyOutsourcedAnalysisSteps(ProjectCreationProxy proxy,
														CodeScopeAware<Collection<String>> activeChecksPerCodeScope)
			throws ProjectConfigurationException {
		// The sessions index is created before the push trigger is built, and the pull trigger is
		// created as a separate step.
		proxy.createProjectIndex(ClangTidyOutsourcedAnalysisSessionsIndex.class);
		TriggerBuilder triggerBuilder = new TriggerBuilder(ClangTidyOutsourcedAnalysisPush.class,
				ETriggerConcurrency.PARALLEL);
		addClangTidyAnalysisParameters(activeChecksPerCodeScope, triggerBuilder);
		proxy.createTrigger(triggerBuilder);

		proxy.createTrigger(
				new TriggerBuilder(ClangTidyOutsourcedAnalysisPull.class, ETriggerConcurrency.PARALLEL));
	}

	private void createClangTidyAnalysisStep(ProjectCreationProxy proxy,
											 CodeScopeAware<Collection<String>> selectedChecks)
			throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(ClangTidySynchronizer.class, ETriggerConcurrency.PARALLEL);
		addClangTidyAnalysisParameters(selectedChecks, trigger);

		proxy.createTrigger(trigger);
	}

	/**
	 * Add the parameters required for the clang-tidy analysis to the given trigger
	 */
	private void addClangTidyAnalysisParameters(CodeScopeAware<Collection<String>> activeChecksPerCodeScope,
												TriggerBuilder trigger) {
		trigger.setTriggerParameter("checks", activeChecksPerCodeScope);
		trigger.setTriggerParameter("enabled-checks-for-c-regex", enabledChecksForCRegex);

		CodeScopeAware<PairList<String, String>> checkOptionsPerCodeScope = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : valueByOptionsId.getCodeScopeNames()) {
			PairList<String, String> optionValuesInCurrentCodeScope = new PairList<>();
			for (Map.Entry<String, Object> entry : valueByOptionsId.getValue(codeScopeName).entrySet()) {
				Object optionValue = entry.getValue();
				// Unset or empty option values are left out so the trigger only receives options
				// the user actually set.
				if (optionValue == null || StringUtils.isEmpty(String.valueOf(optionValue))) {
					continue;
				}
				// Option keys are qualified with "#"; only the part after the last "#" is passed
				// on, e.g. "x#foo-bar.MaxSize" becomes "foo-bar.MaxSize".
				String optionName = StringUtils.getLastPart(entry.getKey(), "#");
				optionValuesInCurrentCodeScope.add(optionName, String.valueOf(optionValue));
			}
			checkOptionsPerCodeScope.setValue(codeScopeName, optionValuesInCurrentCodeScope);
		}
		trigger.setTriggerParameter("check-options", checkOptionsPerCodeScope);
	}

	/** {@inheritDoc} */
	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			ClangTidySynchronizer.verifyClangTidyVersion();
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		// Exposure runs even when clang-tidy is not among the selected tools; only the
		// registration below depends on it.
		autoExpose(template.getCodeScope());

		if (!tools.contains(EAnalysisTool.CLANG_TIDY)) {
			return;
		}

		template.registerConfiguration(this);
		template.registerGlobalOptionCodeScopeAware(getOptionForField("enabledChecksForCRegex", template.getCodeScope()));

		for (Map.Entry<String, CheckMapping> entry : configuredChecks.entrySet()) {
			CheckMapping checkMapping = entry.getValue();
			EFindingEnablement enablement = checkMapping.defaultEnablement;
			registerFindingDescriptorAndConfigOptions(entry.getKey(), checkMapping, enablement,
					template.getCodeScope());
		}
		super.registerQualityIndicators(template, languages, tools);
	}

	/**
	 * Parser for Clang-Tidy descriptions.
	 *
	 * Extracts the descriptions of checks and their options from the RST files in the resources.
	 */
	@VisibleForTesting
	static class ClangTidyMessageParser {

		/** Removes headings for properly formatted HTML output in Melnevo. */
		private static final Pattern DESCRIPTION_REMOVE_HEADING_PATTERN = Pattern.compile("(?s)^.*?====+");

		/**
		 * Removes redirect texts like "`...` redirects here as an alias for this check."
		 */
		private static final Pattern DESCRIPTION_REMOVE_REDIRECT_TARGET_PATTERN = Pattern
				.compile("`[^`]*`\\s+redirects\\s+here\\s+as\\s+an\\s+alias\\s+for\\s+this\\s+check.\\s*");

		/** Pattern to extract the options section of the RST files. */
		private static final Pattern DESCRIPTION_OPTIONS_SECTION_PATTERN = Pattern
				.compile("(?s)\n(Options?\\s*|.. option::.*?)\n.*$");

		/**
		 * Captures the indented block after a code-block directive up to a blank line followed by
		 * a non-blank start of line, or the end of the text.
		 */
		private static final Pattern DESCRIPTION_MATCH_CODE_BLOCKS_PATTERN = Pattern
				.compile("(?s)\n\\.\\. code-block::.*?\n+(.*?)\r?\n(?=(\\r?\\n\\S|$))");

		private static final Pattern DESCRIPTION_MATCH_PRE_BLOCKS_PATTERN = Pattern
				.compile("(?s)\n\\.\\. code::\n+(.*?)\r?\n(?=(\\r?\\n\\S|$))");

		/**
		 * Must run before the generic code pattern, otherwise "code:: c" and "code:: c++" blocks
		 * would be turned into "line" blocks; only "code::" followed directly by a line break
		 * matches the generic one.
		 */
		private static final Pattern DESCRIPTION_MATCH_PRE_CPP_BLOCKS_PATTERN = Pattern
				.compile("(?s)\n\\.\\. code:: c\\+{0,2}\n+(.*?)\r?\n(?=(\\r?\\n\\S|$))");

		/**
		 * Matches alias notes at the start of a description ("The ... check is an alias, please see `..." or "This
		 * check is an alias for `...") and extracts the name of the check they redirect to.
		 */
		private static final Pattern DESCRIPTION_MATCH_ALIAS_REDIRECTION_PATTERN = Pattern
				.compile("^\\s*(?:The\\s+\\S+\\s+check\\s+is\\s+an\\s+alias,\\s*please\\s+see\\s+`" +
						"(?:Clang Static Analyzer Available Checkers \\<https:\\/\\/clang\\.llvm\\.org\\/docs\\/analyzer\\/checkers\\.html#)?" +
						"|This\\s+check\\s+is\\s+an\\s+alias\\s+for\\s+`)([^ `\\>]+)");

		/**
		 * Matches .rst-links, which are converted to [$1]($2).
		 */
		private static final Pattern DESCRIPTION_MATCH_LINKS_PATTERN = Pattern.compile("(?s)`([^`<]+)\\s*<([^<>`]*?)>`_");

		/** Used to extract check option id and their description */
		private static final Pattern DESCRIPTION_SINGLE_OPTION_PATTERN = Pattern
				.compile("(?s).. option::\\s*(\\S+)\\s*\n(.*?)(?=.. option|$)");

		/**
		 * Can be used to load the description of a single check or function
		 */
		@VisibleForTesting
		static Map<String, String> loadCheckAndOptionDescriptions(String checkName) {
			return loadCheckAndOptionDescriptions(checkName, checkName);
		}

		/**
		 * Loads the description file of checkNameForLoading, but stores the results under checkNameForResultMap, so
		 * that alias checks are described under their own name.
		 */
		private static Map<String, String> loadCheckAndOptionDescriptions(String checkNameForLoading,
																		  String checkNameForResultMap) {
			Optional<String> descriptionFileContent = CheckDescriptionLoader.getCheckDescription(
					ClangTidyConfiguration.class, buildPathToCheckDescriptionFile(checkNameForLoading));
			if (descriptionFileContent.isEmpty()) {
				return Collections.emptyMap();
			}
			String description = descriptionFileContent.get();

			String optionsPart = "";
			// The options section is cut off first so option texts are neither part of the check
			// description nor affected by the markdown conversion below.
			Matcher optionsSectionMatcher = DESCRIPTION_OPTIONS_SECTION_PATTERN.matcher(description);
			if (optionsSectionMatcher.find()) {
				optionsPart = optionsSectionMatcher.group();
				description = optionsSectionMatcher.replaceFirst("");
			}

			description = DESCRIPTION_REMOVE_HEADING_PATTERN.matcher(description).replaceFirst("");

			// alias check: continue with the description of the target check
			Matcher aliasRedirectionMatcher = DESCRIPTION_MATCH_ALIAS_REDIRECTION_PATTERN.matcher(description);
			// Follows aliases recursively while keeping the original name as result key; a cycle
			// of alias files would recurse without end.
			if (aliasRedirectionMatcher.find()) {
				return loadCheckAndOptionDescriptions(aliasRedirectionMatcher.group(1).trim(), checkNameForResultMap);
			}

			description = DESCRIPTION_REMOVE_REDIRECT_TARGET_PATTERN.matcher(description).replaceAll("");

			// convert rst code blocks and links into markdown
			description = DESCRIPTION_MATCH_CODE_BLOCKS_PATTERN.matcher(description).replaceAll("\n``` cpp\n$1\n```\n");
			description = DESCRIPTION_MATCH_PRE_CPP_BLOCKS_PATTERN.matcher(description)
					.replaceAll("\n``` cpp\n$1\n```\n");
			description = DESCRIPTION_MATCH_PRE_BLOCKS_PATTERN.matcher(description).replaceAll("\n``` line\n$1\n```\n");
			description = DESCRIPTION_MATCH_LINKS_PATTERN.matcher(description).replaceAll("[$1]($2)");

			Map<String, String> result = new HashMap<>();
			result.put(checkNameForResultMap, description.trim());

			// create result map with every option being added with the key "<check-name>.<option-name>"
			Matcher optionsMatcher = DESCRIPTION_SINGLE_OPTION_PATTERN.matcher(optionsPart);
			while (optionsMatcher.find()) {
				// Option descriptions are stored as "<check-name>.<option-name>", matching the
				// option ids looked up in registerFindingDescriptorAndConfigOptions.
				result.put(checkNameForResultMap + "." + optionsMatcher.group(1), optionsMatcher.group(2).trim());
			}

			return result;
		}

	}

}
