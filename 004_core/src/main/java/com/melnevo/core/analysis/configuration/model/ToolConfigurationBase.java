package com.melnevo.core.analysis.configuration.model;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ExternalToolCheckOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.JsonOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.NumberListOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.NumberOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.StringListOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.StringOptionDescriptor;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for project configuration for static analysis tools that provide findings. Each tool configuration is an
 * instance of this class.
 */
public abstract class ToolConfigurationBase extends AnalysisConfigurationBase {

	/** The tool. */
	protected final EAnalysisTool tool;

	/**
	 * Used as the category under which every finding schema entry of this tool is added in
	 * configureProject.
	 */
	private final String categoryName;

	/**
	 * Either empty or " (suffix)" with a leading space; getGroup appends it and
	 * registerQualityIndicators strips it again before looking up the quality indicator.
	 */
	private final String analysisGroupSuffix;

	/** a mapping of finding group names to their corresponding {@link FindingDescriptor}. */
	protected final CodeScopeAware<Map<String, FindingDescriptor>> findingDescriptorsByFindingGroup = CodeScopeAware
			.defaultCodeScopeWithValue(new HashMap<>());

	/**
	 * The findings associated to this domain's checks, grouped by analysis group names. Mapping of analysis names to
	 * the corresponding {@link FindingDescriptor}s.
	 *
	 * @see #registerFinding(FindingDescriptor, String, String, CodeScopeName)
	 */
	private final CodeScopeAware<ListMap<String, FindingDescriptor>> findingDescriptorsByAnalysisGroup = CodeScopeAware
			.defaultCodeScopeWithValue(new ListMap<>());

	/**
	 * The analysis group ID -> quality indicator name mappings from the master configuration. Used for configuring the
	 * group - quality indicator mapping.
	 */
	private final CodeScopeAware<Map<String, String>> groupToQualityIndicator = CodeScopeAware
			.defaultCodeScopeWithValue(new HashMap<>());

	/** The values of the check options, by option ID. */
	protected final CodeScopeAware<Map<String, Object>> valueByOptionsId = CodeScopeAware
			.defaultCodeScopeWithValue(new HashMap<>());

	/** Path to the directory containing description files. */
	private @Nullable String descriptionsPath = null;

	/** a mapping check names to their mappings to config values */
	private @Nullable Map<String, CheckMapping> checkNameToCheckMapping = null;

	/** a mapping from check ID to the check's options */
	private @Nullable Multimap<String, ToolCheckOption> checkIdToOption = null;

	/** whether the options and findings depend on the currently active code scopes */
	private boolean isCodeScopeAware = false;

	/**
	 * Constructor.
	 *
	 * @param tool
	 *            the tool used to fetch all findings.
	 * @param categoryName
	 *            The category name for the tool.
	 * @param analysisGroupSuffix
	 *            An optional suffix to be appended to each analysis group defined for this tool. Can be use to, for
	 *            example mark check option groups of experimental tool extensions
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, @Nullable String analysisGroupSuffix) {
		this.tool = tool;
		this.categoryName = categoryName;
		// Null and empty suffixes both become "", so group names stay unchanged when no suffix is
		// given.
		if (StringUtils.isEmpty(analysisGroupSuffix)) {
			this.analysisGroupSuffix = "";
		} else {
			// For a suffix "Beta", group "Naming" becomes "Naming (Beta)".
			this.analysisGroupSuffix = " (" + analysisGroupSuffix + ")";
		}
	}

	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName) {
		this(tool, categoryName, null);
	}

	/**
	 * Constructor reading the mappings.
	 *
	 * @param tool
	 *            the tool used to fetch all findings.
	 * @param categoryName
	 *            The category name for the tool.
	 * @param analysisGroupSuffix
	 *            An optional suffix to be appended to each analysis group defined for this tool. Can be use to, for
	 *            example mark check option groups of experimental tool extensions
	 * @param descriptionsPath
	 *            The path to the directory containing the descriptions of the checks.
	 * @param mappingFilePath
	 *            The path to the TSV file containing the mapping.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, @Nullable String descriptionsPath,
			String mappingFilePath, @Nullable String analysisGroupSuffix) throws ProjectConfigurationException {
		this(tool, categoryName, descriptionsPath, mappingFilePath, null, analysisGroupSuffix);
	}

	/**
	 * Constructor reading both the mappings and options.
	 *
	 * @param tool
	 *            the tool used to fetch all findings.
	 * @param categoryName
	 *            The category name for the tool.
	 * @param analysisGroupSuffix
	 *            An optional suffix to be appended to each analysis group defined for this tool. Can be use to, for
	 *            example mark check option groups of experimental tool extensions
	 * @param descriptionsPath
	 *            The path to the directory containing the descriptions of the checks.
	 * @param mappingFilePath
	 *            The path to the TSV file containing the mapping.
	 * @param optionsFilePath
	 *            The path to the TSV file containing the options. If this argument is null, the tool will not retrieve
	 *            the options file.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, @Nullable String descriptionsPath,
			@NonNull String mappingFilePath, @Nullable String optionsFilePath, @Nullable String analysisGroupSuffix)
			throws ProjectConfigurationException {
		// Duplicates the field setup of the shorter constructor because final fields are assigned
		// here instead of delegating to it.
		this.tool = tool;
		this.categoryName = categoryName;
		if (StringUtils.isEmpty(analysisGroupSuffix)) {
			this.analysisGroupSuffix = "";
		} else {
			this.analysisGroupSuffix = " (" + analysisGroupSuffix + ")";
		}
		this.descriptionsPath = descriptionsPath;
		// The mapping file is resolved relative to the concrete subclass, so the path must be
		// valid for that class's resources.
		Resource mappingsFile = Resource.of(this.getClass(), mappingFilePath);
		checkNameToCheckMapping = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);
		// A null options path yields an empty multimap rather than null, which
		// processMappingsAndDescription relies on when it looks up options per check.
		checkIdToOption = readOptions(optionsFilePath);
	}

	/**
	 * Returns the tool
	 */
	public EAnalysisTool getTool() {
		return tool;
	}

	/**
	 * Registers the given {@link FindingDescriptor} for the given analysis group which is the Melnevo name for the
	 * "rule/id", the "findingsGroup" is the rule ID for the findings.
	 * <p>
	 * The group and finding name are mapped to the given finding in order to speed up quality indicator creation.
	 */
	protected void registerFinding(FindingDescriptor finding, String analysisGroup, String findingsGroup,
			CodeScopeName codeScope) {
		// Fills both per-scope indexes so later lookups by rule ID and by analysis group see the
		// same descriptor; a repeated findings group overwrites the earlier entry, while the
		// analysis group list keeps both.
		addFindingDescriptor(finding, codeScope);
		// Scopes other than the default start without their own map, so one is created before the
		// first put.
		if (!findingDescriptorsByFindingGroup.contains(codeScope)) {
			findingDescriptorsByFindingGroup.setValue(codeScope, new HashMap<>());
		}
		findingDescriptorsByFindingGroup.getValue(codeScope).put(findingsGroup, finding);
		if (!findingDescriptorsByAnalysisGroup.contains(codeScope)) {
			findingDescriptorsByAnalysisGroup.setValue(codeScope, new ListMap<>());
		}
		findingDescriptorsByAnalysisGroup.getValue(codeScope).add(analysisGroup, finding);
	}

	/**
	 * Get the group name with the potential suffix indicating experimental check findings and checks.
	 */
	protected String getGroup(String name) {
		return name + analysisGroupSuffix;
	}

	/**
	 * Return the mapping of groups to qualifier.
	 */
	public Map<String, String> getGroupToQualityIndicator(CodeScopeName codeScope) {
		return groupToQualityIndicator.getValue(codeScope);
	}

	/**
	 * Return the mapping of groups to qualifier. If not already done prepares the mapping: Sets up the map of groups to
	 * quality indicators.
	 */
	protected Map<String, String> getOrInitGroupToQualityIndicator(CodeScopeName codeScope) {
		// Unlike getGroupToQualityIndicator, this creates and stores an empty map for a scope that
		// has none yet.
		return groupToQualityIndicator.getOrComputeValue(codeScope, codeScope1 -> new HashMap<>());
	}

	/**
	 * Returns the mapping of finding group name (the rule ID) to its finding descriptor.
	 */
	public Map<String, FindingDescriptor> getFindingDescriptorsByFindingGroup(CodeScopeName codeScope) {
		return findingDescriptorsByFindingGroup.getValue(codeScope);
	}

	/**
	 * Returns the mapping of analysis group names to its finding descriptors (names are as specified in Melnevo).
	 */
	public ListMap<String, FindingDescriptor> getFindingDescriptorsByAnalysisGroup(CodeScopeName codeScope) {
		return findingDescriptorsByAnalysisGroup.getValue(codeScope);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Scopes without any registered descriptor are skipped, so they add no schema entries.
		for (CodeScope allCodeScope : proxy.getCodeScopes()) {
			if (!findingDescriptorsByFindingGroup.contains(allCodeScope.getName())) {
				continue;
			}
			for (Map.Entry<String, FindingDescriptor> entry : findingDescriptorsByFindingGroup
					.getValue(allCodeScope.getName()).entrySet()) {
				proxy.addFindingsSchemaEntry(categoryName, entry.getKey(), entry.getValue(), allCodeScope.getName());
			}
		}
	}

	/**
	 * Hook which allows a tool configuration to validate its tools. Does nothing by default.
	 */
	@SuppressWarnings("unused")
	public void validateTools() throws ProjectConfigurationException {
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate configurationTemplate, Set<ELanguage> languages,
			Set<EAnalysisTool> activeTools) throws ProjectConfigurationException {
		// Tools that are not active register nothing, and their mappings are not processed.
		if (!activeTools.contains(tool)) {
			return;
		}

		CodeScopeName codeScope = configurationTemplate.getCodeScope();
		if (checkNameToCheckMapping != null) {
			// Descriptors are built for the template's scope on every call, before the groups
			// below are read.
			processMappingsAndDescription(codeScope);
		}

		// A scope-aware tool must have descriptors for every scope it is asked about; other tools
		// fall back to the default scope's values.
		if (!findingDescriptorsByFindingGroup.contains(codeScope)) {
			CCSMAssert.isTrue(!isCodeScopeAware,
					"Code scope aware tool configurations need to register FindingDescriptors for each code scope.");
		}

		// Groups come from the scope's own list map or, when that is missing, the default scope's.
		for (String group : findingDescriptorsByAnalysisGroup.getValueWithDefault(codeScope).getKeys()) {
			List<ConfigurationItemBase> findingTypes = determineConfigurationItems(languages, group, codeScope);

			// Groups whose findings match none of the given languages are not registered at all.
			if (!findingTypes.isEmpty()) {
				String qualityIndicator = determineQualityIndicator(
						StringUtils.stripSuffix(group, analysisGroupSuffix), codeScope);
				if (isCodeScopeAware) {
					configurationTemplate.registerConfigurationItemsCodeScopeAware(group, qualityIndicator,
							findingTypes);
				} else {
					configurationTemplate.registerConfigurationItems(group, qualityIndicator, findingTypes);
				}
			}
		}
	}

	/**
	 * determines which configuration items are relevant for a given language and analysis group and returns them as a
	 * list
	 */
	private List<ConfigurationItemBase> determineConfigurationItems(Set<ELanguage> languages, String group,
			CodeScopeName codeScope) {
		List<ConfigurationItemBase> configurationItems = new ArrayList<>();
		for (FindingDescriptor findingDescriptor : Objects
				.requireNonNull(findingDescriptorsByAnalysisGroup.getValueWithDefault(codeScope).getCollection(group))) {
			if (!findingShouldBeIncluded(languages, findingDescriptor)) {
				continue;
			}
			configurationItems.add(findingDescriptor);
			// A finding's options follow right after the finding itself in the returned list.
			configurationItems.addAll(findingDescriptor.getReferencedOptions());
		}
		return configurationItems;
	}

	/**
	 * Decides whether a finding should be included in the configuration given languages are pre-set
	 *
	 * @return true if the finding matches at least one of the given languages, false otherwise
	 */
	private static boolean findingShouldBeIncluded(Set<ELanguage> languages, FindingDescriptor findingDescriptor) {
		// A finding is included if it shares at least one language with the project; an empty
		// project language set excludes everything.
		return !CollectionUtils.intersectionSet(languages, findingDescriptor.getLanguages()).isEmpty();
	}

	/**
	 * Converts the given moduleName string to a Quality indicator
	 */
	protected String determineQualityIndicator(String moduleName, CodeScopeName codeScope) {
		String qualityIndicatorCandidate = groupToQualityIndicator.getValueWithDefault(codeScope).get(moduleName);
		if (qualityIndicatorCandidate != null) {
			return qualityIndicatorCandidate;
		}
		// Groups without a mapped quality indicator fall back to "Comprehensibility".
		return "Comprehensibility";
	}

	/**
	 * Returns the finding group names of all active findings
	 *
	 * @param codeScope
	 *            the code scope to look up the findings in
	 */
	protected List<String> getActiveFindingGroupNames(CodeScopeName codeScope) {
		// A scope without its own descriptors yields no names, without falling back to the default
		// scope.
		if (!findingDescriptorsByFindingGroup.contains(codeScope)) {
			return Collections.emptyList();
		}
		List<String> activeAnalysisGroups = new ArrayList<>();
		findingDescriptorsByFindingGroup.getValue(codeScope)
				.forEach((groupName, finding) -> {
					if (finding.isActive()) {
						activeAnalysisGroups.add(groupName);
					}
				});
		return activeAnalysisGroups;
	}

	/**
	 * Returns the analysis names of all active groups for all code scopes
	 */
	protected Set<String> getActiveFindingGroupNamesForAllCodeScopes() {
		Set<String> activeFindingGroupNames = new HashSet<>();
		for (CodeScopeName codeScopeName : findingDescriptorsByFindingGroup.getCodeScopeNames()) {
			activeFindingGroupNames.addAll(getActiveFindingGroupNames(codeScopeName));
		}
		return activeFindingGroupNames;
	}

	/**
	 * Parses the mapping and creates the FindingDescriptors for the given destinationCodeScope.
	 */
	public void processMappingsAndDescription(CodeScopeName destinationCodeScope)
			throws ProjectConfigurationException {
		// Counts the check IDs per readable name plus languages, so the second loop can see which
		// names are shared by several checks.
		SetMap<String, String> checkNameAndLanguagesToId = new SetMap<>();
		CCSMAssert.isNotNull(checkNameToCheckMapping);
		for (Map.Entry<String, CheckMapping> mappingEntry : checkNameToCheckMapping.entrySet()) {
			checkNameAndLanguagesToId
					.add(mappingEntry.getValue().getReadableCheckName()
							+ determineLanguages(mappingEntry.getValue().checkId),
							mappingEntry.getValue().checkId);
		}
		// create a finding type for each mapping that has a default enablement
		for (Map.Entry<String, CheckMapping> mappingEntry : checkNameToCheckMapping.entrySet()) {
			String rule = mappingEntry.getKey();
			CheckMapping mapping = checkNameToCheckMapping.get(rule);
			// Mappings without a default enablement get no finding type and leave no
			// group-to-category entry.
			if (mapping.defaultEnablement == null) {
				continue;
			}

			if (!groupToQualityIndicator.contains(destinationCodeScope)) {
				groupToQualityIndicator.setValue(destinationCodeScope, new HashMap<>());
			}

			// Validated against the categories collected so far for this scope before the new pair
			// is stored.
			CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(mapping.group, mapping.category,
					groupToQualityIndicator.getValue(destinationCodeScope));
			groupToQualityIndicator.getValue(destinationCodeScope).put(mapping.group, mapping.category);
			String readableCheckName = mapping.getReadableCheckName();
			int recurringCheckNameCount = checkNameAndLanguagesToId
					.getCollectionOrEmpty(
							readableCheckName + determineLanguages(mappingEntry.getValue().checkId)).size();
			// Only names shared by more than one check ID with the same languages get
			// disambiguated; for two checks both named "Unused import", each gets its check ID
			// appended.
			if (recurringCheckNameCount > 1) {
				readableCheckName = disambiguateCheckReadableName(readableCheckName, mapping.checkId);
			}

			createFindingType(mapping.checkId, readableCheckName,
					getDescription(rule, descriptionsPath), mapping.group, mapping.defaultEnablement, mapping.autoAllowed,
					Objects.requireNonNull(checkIdToOption).get(mapping.checkId), destinationCodeScope);
		}
	}

	/**
	 * Allows to disambiguate check names with multiple technical names. By default, the check ID is appended in
	 * parentheses. Subclasses may choose a different disambiguation.
	 */
	protected String disambiguateCheckReadableName(String readableCheckName, String checkId) {
		return readableCheckName + " (" + checkId + ")";
	}

	/**
	 * Reads the option mappings and returns a map of checkID-name to their respective TSCheckOptions
	 */
	protected Multimap<String, ToolCheckOption> readOptions(String optionsFilePath) {
		Multimap<String, ToolCheckOption> checkIdToOption = ArrayListMultimap.create();
		if (optionsFilePath != null) {
			Resource optionsFile = Resource.of(this.getClass(), optionsFilePath);
			checkIdToOption = CheckMappingAndCheckOptionTSVUtils.readCheckOptionsFromTsvByFullID(optionsFile);
		}
		return checkIdToOption;
	}

	/**
	 * Creates a finding type for a rule.
	 *
	 * @param ruleId
	 *            the rule id from the tool
	 * @param readableCheckName
	 *            A desired, human readable name for the check.
	 * @param defaultEnablement
	 *            The default enablement for the findings that are created for the rule
	 * @param autoAllowed
	 *            Whether this rule is auto allowed.
	 * @param options
	 *            A list of {@link ToolCheckOption}s holding the options for the given finding
	 */
	protected void createFindingType(String ruleId, String readableCheckName, String fullDescription, String parentID,
			EFindingEnablement defaultEnablement, boolean autoAllowed, Collection<ToolCheckOption> options,
			CodeScopeName codeScope) throws ProjectConfigurationException {
		createFindingType(ruleId, readableCheckName, fullDescription, parentID, defaultEnablement, autoAllowed,
				determineLanguages(ruleId), options, codeScope);
	}

	private void createFindingType(String ruleId, String readableCheckName, String fullDescription, String parentID,
			EFindingEnablement defaultEnablement, boolean autoAllowed, Set<ELanguage> languages,
			Collection<ToolCheckOption> options, CodeScopeName codeScope) throws ProjectConfigurationException {
		// Rules that apply to no language are dropped without a descriptor or options.
		if (languages.isEmpty()) {
			return;
		}
		FindingDescriptor descriptor = new FindingDescriptor(ruleId, readableCheckName, tool, languages,
				defaultEnablement, fullDescription, autoAllowed);
		List<ConfigOptionDescriptorBase> checkOptions = loadCheckOptions(options, codeScope);
		for (ConfigOptionDescriptorBase opt : checkOptions) {
			descriptor.addReferencedOption(opt);
		}
		registerFinding(descriptor, parentID, ruleId, codeScope);
	}

	private List<ConfigOptionDescriptorBase> loadCheckOptions(Collection<ToolCheckOption> options,
			CodeScopeName codeScope) throws ProjectConfigurationException {
		// Option values are kept per scope; every descriptor created here writes into this same
		// per-scope map.
		if (!valueByOptionsId.contains(codeScope)) {
			valueByOptionsId.setValue(codeScope, new HashMap<>());
		}
		List<ConfigOptionDescriptorBase> checkOptions = new ArrayList<>();

		for (ToolCheckOption option : options) {
			ExternalToolCheckOptionDescriptor externalToolCheckOptionDescriptor = new ExternalToolCheckOptionDescriptor(
					valueByOptionsId.getValue(codeScope), option.fullQualifiedID, option.type);
			ConfigOptionDescriptorBase checkOption = switch (option.type) {
			case STRING -> new StringOptionDescriptor(
					option.getReadableName(), option.getDescription(), false, externalToolCheckOptionDescriptor);
			case MULTILINE_STRING -> new StringOptionDescriptor(
					option.getReadableName(), option.getDescription(), true, externalToolCheckOptionDescriptor);
			case BOOLEAN -> new BooleanOptionDescriptor(
					option.getReadableName(), option.getDescription(), externalToolCheckOptionDescriptor);
			case INTEGER -> new NumberOptionDescriptor<>(
					option.getReadableName(), option.getDescription(), externalToolCheckOptionDescriptor,
					Integer::valueOf);
			case STRING_LIST -> new StringListOptionDescriptor(
					option.getReadableName(), option.getDescription(), true, externalToolCheckOptionDescriptor);
			case DOUBLE_LIST -> new NumberListOptionDescriptor<>(option.getReadableName(), option.getDescription(),
					externalToolCheckOptionDescriptor, Double::valueOf, Double.class.getSimpleName());
			case JSON -> new JsonOptionDescriptor(
					option.getReadableName(), option.getDescription(), externalToolCheckOptionDescriptor);
			};

			// Each option starts with its value equal to the default from the options file, within
			// the given scope.
			checkOption.setValueAndDefaultValue(option.getDefaultValue(), codeScope);
			checkOptions.add(checkOption);
			// Each option is also registered on the configuration itself, in addition to being
			// referenced by the finding.
			addOption(checkOption);
		}
		return checkOptions;
	}

	/**
	 * Give the full description of a given rule. Subclasses may override this to handle a null description path.
	 *
	 * @param ruleId
	 *            the rule ID of the rule
	 * @param descriptionPath
	 *            the path to a custom descriptions folder
	 */
	protected String getDescription(String ruleId, @Nullable String descriptionPath) {
		CCSMAssert.isNotNull(descriptionPath,
				"The description path may not be null in the base case. If your tool does not need a description path, "
						+
						"consider overriding ToolConfigurationBase#getDescription in your tool configuration.");
		// A trailing slash would produce a double slash in the joined resource path below.
		CCSMAssert.isTrue(!descriptionPath.endsWith("/"),
				"The path containing the descriptions must not end with a slash. " +
						"We will append a slash and some JVMs won't find resource paths with two consecutive slashes.");
		Optional<String> description = CheckDescriptionLoader.getCheckDescription(this.getClass(),
				descriptionPath + "/" + getDescriptionFileName(ruleId));
		if (description.isEmpty()) {
			logMissingDescription(ruleId);
			// A missing description is logged, and the finding is still created with an empty
			// description.
			return "";
		}
		return description.get();
	}

	/**
	 * Returns the name of the rule description file for the requested rule.
	 */
	protected String getDescriptionFileName(String ruleId) {
		return ruleId + ".md";
	}

	private void logMissingDescription(String ruleId) {
		LogManager.getLogger()
				.error("No description file found for rule {} from tool {}.", ruleId, tool.getReadableName());
	}

	/** Determine languages the given check ID applies to. */
	@SuppressWarnings("unused")
	protected Set<ELanguage> determineLanguages(String checkId) {
		// By default every check applies to all languages the tool supports; subclasses narrow
		// this per check.
		return tool.getSupportedLanguages();
	}

	/**
	 * Declare that the tool configuration depends on the currently active code scopes in the multi-project setup.
	 */
	protected void declareCodeScopeAware() {
		this.isCodeScopeAware = true;
	}

	/**
	 * Return a {@link CodeScopeAware}, which maps all active checks for each code scope.
	 */
	protected @Nullable CodeScopeAware<Collection<String>> getActiveCheckPerCodeScope(List<CodeScopeName> projectScopes) {
		CodeScopeAware<Collection<String>> selectedChecksPerCodeScope = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : projectScopes) {
			selectedChecksPerCodeScope.setValue(codeScopeName, getActiveFindingGroupNames(codeScopeName));
		}

		// returns null if no check is active in any code scope
		if (selectedChecksPerCodeScope.getValues().stream()
				.flatMap(Collection::stream)
				.toList().isEmpty()) {
			return null;
		}
		return selectedChecksPerCodeScope;
	}

}
