package com.melnevo.index.configuration.tools;

import com.google.common.collect.Multimap;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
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
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Configuration for Clang-Tidy. */
public class ClangTidyConfiguration extends ToolConfigurationBase {

	/**
	 * The finding category used for clang-tidy. Reference this in filter
	 * expressions, e.g. when disabling clang-tidy checks in a common code scope.
	 */
	public static final String FINDING_CATEGORY = "clang-tidy";

	/**
	 * Relative path within resources directory where the check mappings file can be
	 * found.
	 */
	public static final String CLANG_TIDY_MAPPINGS_TSV = FINDING_CATEGORY + "/check-mappings.tsv";

	/**
	 * Relative path within resources directory where the check options file can be
	 * found.
	 */
	public static final String CLANG_TIDY_CHECK_OPTIONS_TSV = FINDING_CATEGORY + "/check-options.tsv";

	/** The expected version file used to verify the current clang-tidy version. */
	public static final String EXPECTED_VERSION_FILE = FINDING_CATEGORY + "/version.txt";

	/**
	 * The base directory inside the `resources` directory where directories with
	 * check descriptions reside.
	 */
	public static final String DESCRIPTIONS_DIRECTORY = FINDING_CATEGORY;

	/** Regex pattern for a checker that can be applied to C files. */
	public static final String DEFAULT_ENABLED_CHECKS_FOR_C_REGEX = ".*";

	/** Prefix, which must be stripped for analyzer checks. */
	private static final String CLANG_ANALYZER_CHECK_ID_PREFIX = "clang-analyzer-";

	/** The Checks read from the TSV file. */
	private final Map<String, CheckMapping> configuredChecks;

	/**
	 * An empty string by default, so no extra arguments are passed unless configured.
	 */
	@ConfigExposed(name = "Clang-Tidy: Additional arguments", description = "This can include any additional argument supported by clang. Typically, these should be arguments that can be relevant for clang parsing and static analysis, such as, for example -F/path/to/frameworks/dir, -fno-objc-arc.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public CodeScopeAware<String> additionalArgs = CodeScopeAware.defaultCodeScopeWithValue("");

	/**
	 * The default ".*" runs every selected check on C code as well.
	 */
	@ConfigExposed(name = "Clang-Tidy: Enabled Checks for C", description = "Regex filter for clang-tidy check names that can be run on C code (all checks are executed for C++ code). Checks are executed if the corresponding rule is selected in the analysis profile.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public CodeScopeAware<String> enabledChecksForCRegex = CodeScopeAware.defaultCodeScopeWithValue(DEFAULT_ENABLED_CHECKS_FOR_C_REGEX);

	/**
	 * Contains all check options read from check-options.tsv, containing all check
	 * options for the shipped clang-tidy version
	 */
	private final Multimap<String, ToolCheckOption> toolCheckOptions;

	/**
	 * Contains a mapping from clang-tidy group to the corresponding quality
	 * indicator category.
	 */
	private final Map<String, String> initialGroupToCategoryMap = new HashMap<>();

	/**
	 * Constructor.
	 */
	public ClangTidyConfiguration() {
		super(EAnalysisTool.CLANG_TIDY, FINDING_CATEGORY);
		this.toolCheckOptions = readOptions(CLANG_TIDY_CHECK_OPTIONS_TSV);
		Map<String, CheckMapping> configuredChecks = loadCheckMappings();
		// If a check is not configured explicitly for any profile it should be ignored.
		configuredChecks.entrySet().removeIf(entry -> entry.getValue().getEffectiveDefaultEnablement() == null);
		// Built once from the shipped mappings and never changed per code scope.
		// determineQualityIndicator relies on this when it ignores its code scope argument.
		initialGroupToCategoryMap.putAll(buildGroupToCategoryMap(configuredChecks));
		this.configuredChecks = configuredChecks;
		declareCodeScopeAware();
	}

	/**
	 * Creates finding descriptor and config options for a single check and
	 * registers them.
	 *
	 * @param checkId        the check id like 'cppcoreguidelines-avoid-c-arrays'
	 * @param defaultProfile the default profile for the check
	 * @throws ProjectConfigurationException if something breaks.
	 */
	private void registerFindingDescriptorAndConfigOptions(String checkId, CheckMapping checkMapping,
			EFindingEnablement defaultProfile, CodeScopeName codeScopeName) throws ProjectConfigurationException {
		String readableCheckName = checkMapping.getReadableCheckName();
		Map<String, String> descriptions = ClangTidyMessageParser.loadCheckAndOptionDescriptions(checkId);
		String group = getGroup(checkMapping.group);
		// Descriptions are written directly onto the shared ToolCheckOption instances of the
		// multimap, so registering again overwrites earlier values. An option without a
		// description gets "".
		Collection<ToolCheckOption> options = toolCheckOptions.get(checkId);
		for (ToolCheckOption toolCheckOption : options) {
			toolCheckOption.setDescription(descriptions.getOrDefault(toolCheckOption.getReadableName(), ""));
		}

		String description = descriptions.getOrDefault(checkId, "");
		if (StringUtils.isEmpty(description)) {
			LogManager.getLogger().debug("Empty description for check " + checkId);
		}
		createFindingType(checkId, readableCheckName, description, group, defaultProfile, checkMapping.autoAllowed,
				options, codeScopeName);
	}

	private static Map<String, String> buildGroupToCategoryMap(Map<String, CheckMapping> configuredChecks) {
		Map<String, String> groupToCategoryMap = new HashMap<>();
		for (CheckMapping checkMapping : configuredChecks.values()) {
			String group = checkMapping.group;
			String category = checkMapping.category;
			// Validation runs before put, so a group that has already been mapped can be checked
			// against a conflicting category.
			CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(group, category, groupToCategoryMap);
			groupToCategoryMap.put(group, category);
		}
		return groupToCategoryMap;
	}

	/** Loads the check mappings from the shipped clang-tidy version. */
	@VisibleForTesting
	public static Map<String, CheckMapping> loadCheckMappings() {
		Resource mappingsFile = Resource.of(ClangTidyConfiguration.class, CLANG_TIDY_MAPPINGS_TSV);
		return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);
	}

	/**
	 * Returns a map from option IDs to readable name of check options stored in the
	 * options file.
	 */
	public static Map<String, String> buildOptionIdToReadableNameMap() {
		Resource optionsFile = Resource.of(ClangTidyConfiguration.class, CLANG_TIDY_CHECK_OPTIONS_TSV);
		Map<String, String> result = new HashMap<>();
		for (ToolCheckOption option : CheckMappingAndCheckOptionTSVUtils.readCheckOptionsFromTsv(optionsFile)) {
			result.put(option.optionId, option.getReadableName());
		}
		return result;
	}

	public Set<ELanguage> determineLanguages(String findingType) {
		return determineCheckLanguages(findingType);
	}

	/** Returns a set of languages that a the check can analyze. */
	public static Set<ELanguage> determineCheckLanguages(String findingType) {
		// The language is guessed only from the name: any id containing "objc", in any case, is
		// limited to Objective-C/C++.
		if (findingType.toLowerCase().contains("objc")) {
			return LanguageGroups.OBJECTIVE_C_AND_OBJECTIVE_CPP;
		}
		return LanguageGroups.C_AND_DERIVATIVES;
	}

	/** Relative path to the description included in the resources folder. */
	public static String buildPathToCheckDescriptionFile(String checkName) { // Rename: checkId
		return DESCRIPTIONS_DIRECTORY + "/" + getRelativeDescriptionsFilePath(checkName);
	}

	private static String getRelativeDescriptionsFilePath(String checkName) { // Rename: checkId
		String filePath;
		// Analyzer checks live in one "clang-analyzer" directory, so the whole prefix is stripped
		// rather than split at the first hyphen, e.g. "clang-analyzer-core.NullDereference" gives
		// "clang-analyzer/core.NullDereference.rst".
		if (checkName.startsWith(CLANG_ANALYZER_CHECK_ID_PREFIX)) {
			filePath = "clang-analyzer/"
					+ StringUtils.stripPrefix(checkName, CLANG_ANALYZER_CHECK_ID_PREFIX);
		} else {
			// Expects a check id of the form "<group>-<rest>" and splits at the first hyphen, e.g.
			// "cppcoreguidelines-avoid-c-arrays" gives "cppcoreguidelines/avoid-c-arrays.rst". An
			// id without any hyphen makes indexOf return -1, so substring(0, -1) throws.
			filePath = checkName.substring(0, checkName.indexOf('-')) + "/"
					+ checkName.substring(checkName.indexOf('-') + 1);
		}
		filePath += ".rst";
		return filePath;
	}

	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		// Don't access codeScopeName here, as the group-to-category map is not
		// code-scope aware.
		return this.initialGroupToCategoryMap.getOrDefault(groupName, "Uncategorized Clang-Tidy Checks");
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(
				proxy.getCodeScopeNames());
		// A null result means no check is active in any scope, so no triggers are created and base
		// configuration is skipped as well.
		if (activeChecksPerCodeScope == null) {
			return;
		}

		createTriggers(proxy, activeChecksPerCodeScope);
		super.configureProjectInternal(proxy);
	}

	private void createTriggers(ProjectCreationProxy proxy,
			CodeScopeAware<Collection<String>> activeChecksPerCodeScope) throws ProjectConfigurationException {
		// The outsourced mode needs a session index and a push/pull pair of triggers; the local
		// mode needs only the synchronizer. Both receive the same parameters.
		if (EFeatureToggle.ENABLE_OUTSOURCED_CLANG_TIDY_ANALYSIS.isEnabled()) {
			createClangTidyOutsourcedAnalysisSteps(proxy, activeChecksPerCodeScope);
		} else {
			createClangTidyAnalysisStep(proxy, activeChecksPerCodeScope);
		}
	}

	private void createClangTidyOutsourcedAnalysisSteps(ProjectCreationProxy proxy,
			CodeScopeAware<Collection<String>> activeChecksPerCodeScope) throws ProjectConfigurationException {
		// The sessions index is created before the triggers that use it.
		proxy.createProjectIndex(ClangTidyOutsourcedAnalysisSessionsIndex.class);
		TriggerBuilder triggerBuilder = new TriggerBuilder(ClangTidyOutsourcedAnalysisPush.class,
				ETriggerConcurrency.PARALLEL);
		addClangTidyAnalysisParameters(activeChecksPerCodeScope, triggerBuilder);
		proxy.createTrigger(triggerBuilder);
		proxy.createTrigger(new TriggerBuilder(ClangTidyOutsourcedAnalysisPull.class, ETriggerConcurrency.PARALLEL));
	}

	private void createClangTidyAnalysisStep(ProjectCreationProxy proxy,
			CodeScopeAware<Collection<String>> selectedChecks) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(ClangTidySynchronizer.class, ETriggerConcurrency.PARALLEL);
		addClangTidyAnalysisParameters(selectedChecks, trigger);
		proxy.createTrigger(trigger);
	}

	private void addClangTidyAnalysisParameters(CodeScopeAware<Collection<String>> activeChecksPerCodeScope,
			TriggerBuilder trigger) {
		trigger.setTriggerParameter("checks", activeChecksPerCodeScope);
		trigger.setTriggerParameter("enabled-checks-for-c-regex", enabledChecksForCRegex);
		trigger.setTriggerParameter("additional-clang-tidy-arguments", additionalArgs);

		CodeScopeAware<PairList<String, String>> checkOptionsPerCodeScope = CodeScopeAware.empty();

		for (CodeScopeName codeScopeName : valueByOptionsId.getCodeScopeNames()) {
			PairList<String, String> optionValuesInCurrentCodeScope = new PairList<>();
			for (Map.Entry<String, Object> entry : valueByOptionsId.getValue(codeScopeName).entrySet()) {
				Object optionValue = entry.getValue();
				// Null or empty option values are left out, so clang-tidy falls back to its own
				// default for them.
				if (optionValue != null && !StringUtils.isEmpty(String.valueOf(optionValue))) {
					// The option ids stored in valueByOptionsId carry a prefix up to "#"; only the
					// part after the last "#" is passed on as the clang-tidy option name.
					String optionName = StringUtils.getLastPart(entry.getKey(), "#");
					optionValuesInCurrentCodeScope.add(optionName, String.valueOf(optionValue));
				}
			}
			checkOptionsPerCodeScope.setValue(codeScopeName, optionValuesInCurrentCodeScope);
		}
		trigger.setTriggerParameter("check-options", checkOptionsPerCodeScope);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			// Any version mismatch surfaces as a configuration error before a project is created.
			ClangTidySynchronizer.verifyClangTidyVersion();
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> detectedLanguages,
			Set<EAnalysisTool> selectedTools) throws ProjectConfigurationException {
		// autoExpose runs even when Clang-Tidy is not selected, so the exposed fields always exist
		// in the template. Finding types are registered only for the selected tool.
		autoExpose(template.getCodeScope());

		if (!selectedTools.contains(EAnalysisTool.CLANG_TIDY)) {
			return;
		}

		template.registerConfiguration(this);
		template.registerGlobalOptionCodeScopeAware(getOptionForField("enabledChecksForCRegex", template.getCodeScope()));
		template.registerGlobalOptionCodeScopeAware(getOptionForField("additionalArgs", template.getCodeScope()));

		for(var entry: this.configuredChecks.entrySet()) {
			CheckMapping checkMapping = entry.getValue();
			EFindingEnablement defaultProfile = checkMapping.getEffectiveDefaultEnablement();
			registerFindingDescriptorAndConfigOptions(entry.getKey(), checkMapping, defaultProfile, template.getCodeScope());
		}

		// The base implementation is called last, after all finding types and global options have
		// been registered.
		super.registerQualityIndicators(template, detectedLanguages, selectedTools);
	}
	/** Parses and reformats the clang-tidy check descriptions. */
	@VisibleForTesting
	static class ClangTidyMessageParser {

		/** Regex to remove the heading of a check description. */
		private static final Pattern DESCRIPTION_REMOVE_HEADING_PATTERN = Pattern.compile("(?s)^.*?====+");

		/**
		 * Regex to remove the note that another check redirects to this check as an
		 * alias.
		 */
		private static final Pattern DESCRIPTION_REMOVE_REDIRECT_TARGET_PATTERN = Pattern
				.compile("`[^`]*`\\s+redirects\\s+here\\s+as\\s+an\\s+alias\\s+for\\s+this\\s+check.\\s*");

		/** Regex to match the options part (including headings) of a description. */
		private static final Pattern DESCRIPTION_OPTIONS_SECTION_PATTERN = Pattern
				.compile("(?s)\n(Options?\\s*|\\.\\. option::.*?)\n.*$");

		/**
		 * Matches a {@code .. code-block::} directive line together with the following
		 * lines indented deeper than the directive.
		 */
		private static final Pattern DESCRIPTION_MATCH_CODE_BLOCK_DIRECTIVE_PATTERN = Pattern.compile(
				"^([ \\t]*)\\.\\. code-block::[^\\n]*\\n(?:[ \\t]*\\n)*((?:\\1[ \\t][^\\n]*(?:\\n|\\z)|\\n(?=(?:[ \\t]*\\n)*\\1[ \\t]))*)",
				Pattern.MULTILINE);

		/** Matches the whole text between a {@code .. code::} block and a lower indented line. */
		private static final Pattern DESCRIPTION_MATCH_PRE_BLOCKS_PATTERN = Pattern
				.compile("(?s)\n\\.\\. code::\n+(.*?)\r?\n(?=(\\r?\\n\\S|$))");

		/** Matches the whole text between a {@code .. code:: c++} block and a lower indented line. */
		private static final Pattern DESCRIPTION_MATCH_PRE_CPP_BLOCKS_PATTERN = Pattern
				.compile("(?s)\n\\.\\. code:: c\\+{0,2}\n+(.*?)\r?\n(?=(\\r?\\n\\S|$))");

		/** Matches text of a description where an alias gets defined. */
		private static final Pattern DESCRIPTION_MATCH_ALIAS_REDIRECTION_PATTERN = Pattern.compile(
				"^\\s*(?:The\\s+\\S+\\s+check\\s+is\\s+an\\s+alias,\\s*please\\s+see\\s+`(?:Clang Static Analyzer Available Checkers \\<https:\\/\\/clang\\.llvm\\.org\\/docs\\/analyzer\\/checkers\\.html#)?|This\\s+check\\s+is\\s+an\\s+alias\\s+for\\s+`)([^ `\\>]+)");

		/** Matches restructured text style links (i.e. {@code `link text <url>`_} . */
		private static final Pattern DESCRIPTION_MATCH_LINKS_PATTERN = Pattern
				.compile("(?s)`([^`<]+)\\s*<([^<>`]*?)>`_");

		/** Matches restructured text style {@code :option:} and {@code option :option:} markup. */
		private static final Pattern DESCRIPTION_MATCH_OPTION_ROLE_PATTERN = Pattern
				.compile("(?:(?i:option)\\s*)?:option:`([^`]+)`");

		/** Matches every option part of the options section of a description. */
		private static final Pattern DESCRIPTION_SINGLE_OPTION_PATTERN = Pattern
				.compile("(?s)\\.\\. option::\\s*(\\S+)\\s*\n(.*?)(?=\\.\\. option|$)");

		/**
		 * Loads clang-tidy check option descriptions and formats them to be displayed in
		 * Melnevo. ReST style comments are stripped, URLs are extracted and code
		 * formatting is obtained where possible.
		 *
		 * @param checkName the name of the check, e.g. {@code modernize-use-default}.
		 * @return map from option names (including check name) to descriptions.
		 */
		@VisibleForTesting
		static Map<String, String> loadCheckAndOptionDescriptions(String checkName) {
			return loadCheckAndOptionDescriptions(checkName, checkName);
		}

		/** Convert inline RST markup to Markdown */
		private static String convertRstInlineMarkup(String text) {
			// Order matters: "code-block" directives are converted first, then the "code:: c++"
			// form before plain "code::", because the plain pattern would otherwise also match the
			// C/C++ variant and label it "line". Links and option roles follow so that markup
			// inside converted blocks is handled the same way as running text.
			text = replaceCodeBlockDirectives(text);
			text = replaceCodeBlock(DESCRIPTION_MATCH_PRE_CPP_BLOCKS_PATTERN, text, "cpp");
			text = replaceCodeBlock(DESCRIPTION_MATCH_PRE_BLOCKS_PATTERN, text, "line");
			text = replaceLinks(text);
			text = replaceOptionRoles(text);
			return text;
		}

		/** Convert {@code .. code-block:: lang} directives to fenced cpp code blocks */
		private static String replaceCodeBlockDirectives(String text) {
			// quoteReplacement is needed because check texts may contain "$" or "\", which
			// replaceAll would otherwise read as group references. The directive's own indent
			// length is stripped from each body line so the fenced block starts at column zero.
			return DESCRIPTION_MATCH_CODE_BLOCK_DIRECTIVE_PATTERN.matcher(text).replaceAll(match -> Matcher
					.quoteReplacement("``` cpp\n" + stripDirectiveIndent(match.group(2), match.group(1).length())
							.stripTrailing() + "\n```\n"));
		}

		/** Remove up to {@code n} leading characters (blanks or tabs) from every line of {@code text} */
		private static String stripDirectiveIndent(String text, int n) {
			// With zero indent, every line is returned unchanged.
			if (n == 0) {
				return text;
			}
			// The limit -1 keeps trailing empty strings, so a trailing newline in the block
			// survives the split and rejoin.
			String[] lines = text.split("\n", -1);
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				// Lines no longer than the indent, including blank lines, are dropped to empty
				// rather than partially cut. The newline is still kept, so the line count of the
				// block stays the same.
				if (line.length() > n) {
					stringBuilder.append(line.substring(n));
				}
				if (i < lines.length - 1) {
					stringBuilder.append('\n');
				}
			}
			return stringBuilder.toString();
		}

		/** Replace {@code ..code::} (with or without specified language) by escaped markdown one. */
		private static String replaceCodeBlock(Pattern pattern, String text, String lang) {
			return pattern.matcher(text).replaceAll(match -> Matcher.quoteReplacement(
					"\n``` " + lang + "\n" + match.group(1) + "\n```\n"));
		}

		/** Replace RST style links by escaped markdown one via format {@code [name](url)} */
		private static String replaceLinks(String text) {
			return DESCRIPTION_MATCH_LINKS_PATTERN.matcher(text)
					.replaceAll(match -> Matcher.quoteReplacement("[" + match.group(1) + "](" + match.group(2) + ")"));
		}

		/** Replace RST style {@code :option:}/{@code option :option:} roles by a compact {@code option `name`} form. */
		private static String replaceOptionRoles(String text) {
			return DESCRIPTION_MATCH_OPTION_ROLE_PATTERN.matcher(text).replaceAll(match -> Matcher
					.quoteReplacement("option " + MarkupUtils.formatAsSourceCode(match.group(1))));
		}

		/**
		 * Loads clang-tidy check option descriptions and formats them to be displayed in
		 * Melnevo. ReST style comments are stripped, URLs are extracted and code
		 * formatting is obtained where possible.
		 *
		 * <p>
		 * Example input
		 * </p>
		 * <code>
		 * `Example long text <link>`_ Examples:
		 * .. code-block::
		 * </code>
		 * <p>
		 * Output
		 * </p>
		 * <code>
		 * [Example long text](link)
		 * Examples:
		 * .. code-block::
		 * </code>
		 *
		 * @param checkNameForLoading   the name of the check, whose description is
		 *                              loaded
		 * @param checkNameForResultMap the name, which is used to save the description
		 *                              in the result map
		 * @return map from option names (including check name) to descriptions.
		 */
		private static Map<String, String> loadCheckAndOptionDescriptions(String checkNameForLoading,
				String checkNameForResultMap) {
			Optional<String> descriptionFileContent = CheckDescriptionLoader.getCheckDescription(
					ClangTidyConfiguration.class,
					buildPathToCheckDescriptionFile(checkNameForLoading));
			// An empty map leaves every description lookup at its "" default, so the check is
			// still registered, just without text.
			if (descriptionFileContent.isEmpty()) {
				// Some checks do not have a description file, because they are only available in their alias
				return Collections.emptyMap();
			}
			String description = descriptionFileContent.get();
			String optionsPart = "";
			// The options section is cut off before the heading is stripped and before the alias
			// lookup, so option text never ends up in the check description. It is parsed
			// separately below against the same result key.
			Matcher optionsSectionMatcher = DESCRIPTION_OPTIONS_SECTION_PATTERN.matcher(description);
			if (optionsSectionMatcher.find()) {
				optionsPart = optionsSectionMatcher.group();
				// Remove options part from description text
				description = optionsSectionMatcher.replaceFirst("");
			}
			// Removes everything up to and including the first run of four or more "=" characters,
			// i.e. the RST title and its underline. A file without such a line keeps its full
			// text.
			description = DESCRIPTION_REMOVE_HEADING_PATTERN.matcher(description).replaceFirst("");
			Matcher aliasRedirectionMatcher = DESCRIPTION_MATCH_ALIAS_REDIRECTION_PATTERN.matcher(description);
			if (aliasRedirectionMatcher.find()) {
				// An alias description carries no text of its own, so the target check's file is
				// loaded instead while results stay keyed under the original name. Recursion ends
				// when a target has no alias sentence or no file; two checks naming each other as
				// aliases would recurse without end.
				return loadCheckAndOptionDescriptions(aliasRedirectionMatcher.group(1).trim(), checkNameForResultMap);
			}
			description = DESCRIPTION_REMOVE_REDIRECT_TARGET_PATTERN.matcher(description).replaceAll("");
			description = convertRstInlineMarkup(description);
			Map<String, String> result = new HashMap<>();
			result.put(checkNameForResultMap, description.trim());

			Matcher optionsMatcher = DESCRIPTION_SINGLE_OPTION_PATTERN.matcher(optionsPart);
			while (optionsMatcher.find()) {
				// Option keys are "<check>.<option>", e.g. "modernize-use-default.IgnoreMacros".
				// Each option body runs up to the next ".. option" or the end of the section.
				result.put(checkNameForResultMap + "." + optionsMatcher.group(1),
						convertRstInlineMarkup(optionsMatcher.group(2).trim()));
			}
			return result;
		}
	}
}
