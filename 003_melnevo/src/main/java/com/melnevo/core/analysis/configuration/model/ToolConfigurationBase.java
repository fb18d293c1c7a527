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
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base class for the configuration of a specific analysis tool.
 */
public abstract class ToolConfigurationBase extends AnalysisConfigurationBase {

	/** The tool this configuration is for. */
	protected final EAnalysisTool tool;

	/**
	 * The category name to be used for generating the Melnevo findings list.
	 */
	private final String categoryName;

	/**
	 * The suffix that can be appended to group names via {@link #getGroup(String)}.
	 * <p>
	 * This suffix is empty if it is not used by this tool.
	 */
	private final String analysisGroupSuffix;

	/** A map of identifier -> FindingDescriptor of all registered findings. */
	protected final CodeScopeAware<Map<String, FindingDescriptor>> findingDescriptorsByFindingTypeId = CodeScopeAware
			.defaultCodeScopeWithValue(new HashMap<>());

	/** A map of group name -> FindingDescriptor of all registered findings. */
	private final CodeScopeAware<ListMap<String, FindingDescriptor>> findingDescriptorsByAnalysisGroup = CodeScopeAware
			.defaultCodeScopeWithValue(new ListMap<>());

	/**
	 * Map group name to quality indicator these groups are listed under.
	 */
	private final CodeScopeAware<Map<String, String>> groupToQualityIndicator = CodeScopeAware
			.defaultCodeScopeWithValue(new HashMap<>());

	/** A map of option identifier -> value of all registered configuration options. */
	protected final CodeScopeAware<Map<String, Object>> valueByOptionsId = CodeScopeAware
			.defaultCodeScopeWithValue(new HashMap<>());

	/**
	 * The check mappings read from the mapping file. Null if no mapping file was
	 * given, in which case no finding types are created from mappings.
	 */
	private @Nullable List<CheckMapping> checkMappings = null;

	/**
	 * Mapping from check id to the options of that check.
	 */
	private @Nullable Multimap<String, ToolCheckOption> checkIdToOption = null;

	private boolean isCodeScopeAware = false;

	/** Constructor. */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, @Nullable String analysisGroupSuffix) {
		this.tool = tool;
		this.categoryName = categoryName;
		if (StringUtils.isEmpty(analysisGroupSuffix)) {
			this.analysisGroupSuffix = "";
		} else {
			// The suffix is stored already wrapped, so " (X)" is what gets appended to group names
			// and later stripped. Null and empty suffixes both become "" and leave group names
			// unchanged.
			this.analysisGroupSuffix = " (" + analysisGroupSuffix + ")";
		}
	}

	/**
	 * "Secondary Constructor". Calling this means that the {@link #analysisGroupSuffix}
	 * is not a requirement for this tool and thus it will be ignored.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName) {
		this(tool, categoryName, (String) null);
	}

	/**
	 * "Secondary Constructor". This will also read the check mappings from the given
	 * mapping file and ignore all check options.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String mappingFilePath,
									@Nullable String analysisGroupSuffix) throws ProjectConfigurationException {
		this(tool, categoryName, mappingFilePath, null, analysisGroupSuffix);
	}

	/**
	 * "Secondary Constructor". This will also read the check mappings from the given
	 * mapping file and the check options from the given options file. If
	 * {@code optionsFilePath} is null, all options will be ignored.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, @NonNull String mappingFilePath,
									@Nullable String optionsFilePath, @Nullable String analysisGroupSuffix) throws ProjectConfigurationException {
		this.tool = tool;
		this.categoryName = categoryName;
		if (StringUtils.isEmpty(analysisGroupSuffix)) {
			this.analysisGroupSuffix = "";
		} else {
			this.analysisGroupSuffix = " (" + analysisGroupSuffix + ")";
		}
		Resource mappingsFile = Resource.of(getClass(), mappingFilePath);
		Map<String, CheckMapping> checkMappingsByCheckId = CheckMappingAndCheckOptionTSVUtils
				.readCheckMappingsFromTsv(mappingsFile);
		// Only the values are kept, so each check id appears at most once in checkMappings.
		checkMappings = new ArrayList<>(checkMappingsByCheckId.values());
		// A null optionsFilePath yields an empty multimap, not null. processMappingsAndDescription
		// relies on this being non-null whenever checkMappings is set.
		checkIdToOption = readOptions(optionsFilePath);
	}

	/** Returns the tool this configuration is for. */
	public EAnalysisTool getTool() {
		return tool;
	}

	/**
	 * Registers the given {@link FindingDescriptor} under the given
	 * {@code findingsGroupName} and in the given {@code analysisGroupName}.
	 */
	protected void registerFinding(FindingDescriptor finding, String analysisGroupName, String findingsGroupName,
								   CodeScopeName codeScopeName) {
		addFindingDescriptor(finding, codeScopeName);
		// Per-scope maps are created lazily. Only the default code scope starts with an empty map.
		if (!findingDescriptorsByFindingTypeId.contains(codeScopeName)) {
			findingDescriptorsByFindingTypeId.setValue(codeScopeName, new HashMap<>());
		}
		// The finding is keyed by findingsGroupName. createFindingType passes the rule id here, so
		// each rule maps to one descriptor. Registering the same key again in the same code scope
		// replaces the entry in this map, while the analysis-group list keeps both entries.
		findingDescriptorsByFindingTypeId.getValue(codeScopeName).put(findingsGroupName, finding);
		if (!findingDescriptorsByAnalysisGroup.contains(codeScopeName)) {
			findingDescriptorsByAnalysisGroup.setValue(codeScopeName, new ListMap<>());
		}
		findingDescriptorsByAnalysisGroup.getValue(codeScopeName).add(analysisGroupName, finding);
	}

	/** Returns the group name with the {@link #analysisGroupSuffix} appended. */
	protected String getGroup(String groupName) {
		return groupName + analysisGroupSuffix;
	}

	/**
	 * Returns the group to quality indicator records of the given code scope.
	 */
	public Map<String, String> getGroupToQualityIndicator(CodeScopeName codeScopeName) {
		return groupToQualityIndicator.getValue(codeScopeName);
	}

	/**
	 * Get the group to quality indicator records. If they haven't been initialized yet
	 * they will be initialized.
	 */
	protected Map<String, String> getOrInitGroupToQualityIndicator(CodeScopeName codeScopeName) {
		return groupToQualityIndicator.getOrComputeValue(codeScopeName, key -> new HashMap<>());
	}

	/** Returns a map of all findings in this type ID. */
	public Map<String, FindingDescriptor> getFindingDescriptorsByFindingTypeId(CodeScopeName codeScopeName) {
		return findingDescriptorsByFindingTypeId.getValue(codeScopeName);
	}

	/** Returns a map of all analysis groups. */
	public ListMap<String, FindingDescriptor> getFindingDescriptorsByAnalysisGroup(CodeScopeName codeScopeName) {
		return findingDescriptorsByAnalysisGroup.getValue(codeScopeName);
	}

	/** Returns the mappings for the tool. */
	protected List<CheckMapping> getCheckMappings() {
		// Without a mapping file this returns an empty list instead of null.
		if (checkMappings == null) {
			return Collections.emptyList();
		}
		return checkMappings;
	}

	/** {@inheritDoc} */
	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		for (CodeScope codeScope : proxy.getCodeScopes()) {
			// Code scopes that never had a finding registered add no schema entries.
			if (!findingDescriptorsByFindingTypeId.contains(codeScope.getName())) {
				continue;
			}

			for (Map.Entry<String, FindingDescriptor> entry : findingDescriptorsByFindingTypeId
					.getValue(codeScope.getName()).entrySet()) {
				proxy.addFindingsSchemaEntry(categoryName, entry.getKey(), entry.getValue(), codeScope.getName());
			}
		}
	}

	/**
	 * Verifies that the tool and all custom tasks for the tool are installed and have
	 * the correct version. Otherwise, throws an
	 * {@link ProjectConfigurationException} with a message that can be
	 * displayed to the user.
	 */
	public void validateTools() throws ProjectConfigurationException {
		// nothing to validate in standard case
	}

	/** {@inheritDoc} This will also process all quality schema updates. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {

		// Tools not selected for the project contribute nothing. Their mappings are not processed
		// either, so no finding types are created for them.
		if (!tools.contains(tool)) {
			return;
		}
		CodeScopeName codeScopeName = template.getCodeScope();
		if (checkMappings != null) {
			// Mappings are processed here, per code scope, not in the constructor, because finding
			// types and option values are kept per code scope.
			processMappingsAndDescription(codeScopeName);
		}

		// getValueWithDefault is used because this code scope may have no registered findings,
		// which is then treated as having no groups.
		for (String group : findingDescriptorsByAnalysisGroup.getValueWithDefault(codeScopeName).getKeys()) {
			List<ConfigurationItemBase> configurationItems = determineConfigurationItems(languages, group,
					codeScopeName);
			// Groups whose findings all target languages outside the project are not registered at
			// all, so no empty group appears in the template.
			if (!configurationItems.isEmpty()) {
				// Groups are stored with the suffix appended, but quality indicators are keyed by
				// the bare group name. The suffix is stripped before the lookup: with suffix "
				// (Foo)", "Style (Foo)" is looked up as "Style".
				String indicator = determineQualityIndicator(StringUtils.stripSuffix(group, analysisGroupSuffix),
						codeScopeName);
				// This flag is only set by declareCodeScopeAware. It selects which template
				// registration method is used.
				if (isCodeScopeAware) {
					template.registerConfigurationItemsCodeScopeAware(group, indicator, configurationItems);
				} else {
					template.registerConfigurationItems(group, indicator, configurationItems);
				}
			}
		}
	}

	/** Returns a list of all configuration items in the given group. */
	private List<ConfigurationItemBase> determineConfigurationItems(Set<ELanguage> languages, String group,
																	CodeScopeName codeScopeName) {
		List<ConfigurationItemBase> configurationItems = new ArrayList<>();
		for (FindingDescriptor findingDescriptor : Objects.requireNonNull(
				findingDescriptorsByAnalysisGroup.getValueWithDefault(codeScopeName).getCollection(group))) {
			if (!findingShouldBeIncluded(languages, findingDescriptor)) {
				continue;
			}

			configurationItems.add(findingDescriptor);
			// A finding's referenced options are listed directly after it in the same group.
			configurationItems.addAll(findingDescriptor.getReferencedOptions());
		}
		return configurationItems;
	}

	/** Returns true if the given finding should be included in the schema. */
	private static boolean findingShouldBeIncluded(Set<ELanguage> languages, FindingDescriptor findingDescriptor) {
		// A finding is included only if it shares at least one language with the project. An empty
		// language set on either side excludes it.
		return !CollectionUtils.intersectionSet(languages, findingDescriptor.getLanguages()).isEmpty();
	}

	/**
	 * Determines the quality indicator for a group based on {@link #groupToQualityIndicator}.
	 */
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		// Tools need to update the {@link #getOrInitGroupToQualityIndicator} map to
		// inform this method about their mapping group --> quality indicator.
		String qualityIndicatorName = groupToQualityIndicator.getValueWithDefault(codeScopeName).get(groupName);
		if (qualityIndicatorName != null) {
			return qualityIndicatorName;
		}

		// Fall back to a default quality indicator for unmapped groups
		return "Comprehensibility";
	}

	/**
	 * Returns the names of all active finding groups.
	 */
	protected List<String> getActiveFindingGroupNames(CodeScopeName codeScopeName) {
		// check if codeScopeName is known
		if (!findingDescriptorsByFindingTypeId.contains(codeScopeName)) {
			// For an unknown code scope this returns an empty list instead of failing.
			return Collections.emptyList();
		}
		List<String> names = new ArrayList<>();

		findingDescriptorsByFindingTypeId.getValue(codeScopeName).forEach((findingGroupName, finding) -> {
			if (finding.isActive()) {
				names.add(findingGroupName);
			}
		});
		return names;
	}

	/** Returns the names of all active finding groups across all code scopes. */
	protected Set<String> getActiveFindingGroupNamesForAllCodeScopes() {
		Set<String> activeFindingGroupNames = new HashSet<>();
		for (CodeScopeName codeScopeName : findingDescriptorsByFindingTypeId.getCodeScopeNames()) {
			activeFindingGroupNames.addAll(getActiveFindingGroupNames(codeScopeName));
		}
		return activeFindingGroupNames;
	}

	/**
	 * Processes the check mapping to a baseline. Based on the mapping and the loaded
	 * configuration, creates group to quality indicator mappings. In addition, already
	 * creates the list of {@link FindingDescriptor}s as they would be used in a full
	 * baseline.
	 */
	public void processMappingsAndDescription(CodeScopeName codeScopeName) throws ProjectConfigurationException {
		// First pass: collect every check id per readable name plus language set, so the second
		// pass can tell which readable names would clash.
		SetMap<String, String> checkNameAndLanguagesToId = new SetMap<>();
		CCSMAssert.isNotNull(checkMappings);
		for (CheckMapping mapping : checkMappings) {
			checkNameAndLanguagesToId
					.add(mapping.getReadableCheckName() + determineLanguages(mapping.checkId), mapping.checkId);
		}
		for (CheckMapping mapping : checkMappings) {
			EFindingEnablement effectiveEnablement = mapping.getEffectiveDefaultEnablement();
			// Mappings without an effective default enablement produce neither a finding type nor
			// a group-to-quality-indicator entry.
			if (effectiveEnablement != null) {
				if (!groupToQualityIndicator.contains(codeScopeName)) {
					groupToQualityIndicator.setValue(codeScopeName, new HashMap<>());
				}

				// Validation runs against the entries written so far for this code scope, before
				// this mapping's own group is stored, so a group already bound to another category
				// can be detected.
				CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(mapping.group, mapping.category,
						groupToQualityIndicator.getValue(codeScopeName));
				groupToQualityIndicator.getValue(codeScopeName).put(mapping.group, mapping.category);

				String readableCheckName = mapping.getReadableCheckName();
				if (checkNameAndLanguagesToId
						.getCollectionOrEmpty(readableCheckName + determineLanguages(mapping.checkId)).size() > 1) {
					readableCheckName = disambiguateCheckReadableName(readableCheckName, mapping.checkId);
				}
				createFindingType(mapping.checkId, readableCheckName, getDescription(mapping.checkId), mapping.group,
						effectiveEnablement, mapping.autoAllowed,
						Objects.requireNonNull(checkIdToOption).get(mapping.checkId),
						codeScopeName);
			}
		}
	}

	/**
	 * Appends the check id to the readable name of checks that share their readable
	 * name and supported languages with other checks, so the names are unique.
	 * Subclasses may override this.
	 */
	protected String disambiguateCheckReadableName(String readableCheckName, String checkId) {
		// The parentheses are escaped with backslashes, so the display name carries them
		// literally. For example, "Unused import" with id "X1" becomes "Unused import \(X1\)".
		return readableCheckName + " \\(" + checkId + "\\)";
	}

	/**
	 * Returns a mapping from tool check IDs to the corresponding options.
	 * <p>
	 * If {@code optionsFilePath} is null, an empty mapping is returned and all options
	 * are ignored.
	 */
	protected Multimap<String, ToolCheckOption> readOptions(String optionsFilePath) {
		Multimap<String, ToolCheckOption> optionsPerCheck = ArrayListMultimap.create();
		if (optionsFilePath != null) {
			Resource optionsFile = Resource.of(getClass(), optionsFilePath);
			optionsPerCheck = CheckMappingAndCheckOptionTSVUtils.readCheckOptionsFromTsvByFullID(optionsFile);
		}
		return optionsPerCheck;
	}

	/**
	 * Creates a new finding type for the languages returned by
	 * {@link #determineLanguages(String)}.
	 */
	protected void createFindingType(String ruleId, String readableCheckName, String description, String group,
									 EFindingEnablement defaultEnablement, boolean autoAllowed,
									 Collection<ToolCheckOption> options, CodeScopeName codeScopeName)
			throws ProjectConfigurationException {
		createFindingType(ruleId, readableCheckName, description, group, defaultEnablement, autoAllowed,
				determineLanguages(ruleId), options, codeScopeName);
	}

	/**
	 * Creates a new finding type with the given options and registers it. Does nothing
	 * if no languages are given.
	 */
	private void createFindingType(String ruleId, String readableCheckName, String description, String group,
								   EFindingEnablement defaultEnablement, boolean autoAllowed, Set<ELanguage> languages,
								   Collection<ToolCheckOption> options, CodeScopeName codeScopeName)
			throws ProjectConfigurationException {

		// determineLanguages may return an empty set, for example from an override that limits a
		// check to certain languages. Such checks are skipped silently and never registered.
		if (languages.isEmpty()) {
			return;
		}

		// create the finding descriptor
		FindingDescriptor finding = new FindingDescriptor(ruleId, readableCheckName, tool, languages, defaultEnablement,
				description, autoAllowed);
		finding.addCheckNotes(getCheckNotes(ruleId));

		// add check options
		List<ConfigOptionDescriptorBase> checkOptions = loadCheckOptions(options, codeScopeName);
		for (ConfigOptionDescriptorBase checkOption : checkOptions) {
			finding.addReferencedOption(checkOption);
		}

		// add finding to result
		registerFinding(finding, group, ruleId, codeScopeName);
	}

	/**
	 * Converts the given collection of {@link ToolCheckOption}s into a list of
	 * {@link ConfigOptionDescriptorBase}s. This registers all
	 * {@link ExternalToolCheckOptionDescriptor}s in {@link #valueByOptionsId} and adds
	 * the options to this configuration.
	 */
	private List<ConfigOptionDescriptorBase> loadCheckOptions(Collection<ToolCheckOption> toolCheckOptions,
															  CodeScopeName codeScopeName) throws ProjectConfigurationException {
		if (!valueByOptionsId.contains(codeScopeName)) {
			valueByOptionsId.setValue(codeScopeName, new HashMap<>());
		}
		List<ConfigOptionDescriptorBase> checkOptions = new ArrayList<>();
		for (ToolCheckOption option : toolCheckOptions) {
			// Every descriptor of one code scope shares the same valueByOptionsId map, keyed by
			// the option's fully qualified id. That map must exist first, which the lines above
			// ensure.
			ExternalToolCheckOptionDescriptor descriptor = new ExternalToolCheckOptionDescriptor(
					valueByOptionsId.getValue(codeScopeName), option.fullQualifiedID, option.type);
			ConfigOptionDescriptorBase checkOption;
			// The switch is exhaustive over the option types, so adding an option type without a
			// case here stops compilation.
			checkOption = switch (option.type) {
				case STRING -> new StringOptionDescriptor(option.getReadableName(), option.getDescription(), false,
						descriptor);
				case MULTILINE_STRING -> new StringOptionDescriptor(option.getReadableName(), option.getDescription(),
						true, descriptor);
				case BOOLEAN -> new BooleanOptionDescriptor(option.getReadableName(), option.getDescription(),
						descriptor);
				case INTEGER -> new NumberOptionDescriptor<>(option.getReadableName(), option.getDescription(),
						descriptor, Integer::valueOf);
				case STRING_LIST -> new StringListOptionDescriptor(option.getReadableName(), option.getDescription(),
						false, descriptor);
				case DOUBLE_LIST -> new NumberListOptionDescriptor<>(option.getReadableName(), option.getDescription(),
						descriptor,
						Double::valueOf, Double.class.getSimpleName());
				case JSON -> new JsonOptionDescriptor(option.getReadableName(), option.getDescription(), descriptor);
			};
			// The default from the options file becomes both the current and the default value of
			// this option in this code scope.
			checkOption.setValueAndDefaultValue(option.getDefaultValue(), codeScopeName);
			checkOptions.add(checkOption);
			addOption(checkOption);
		}
		return checkOptions;
	}

	/** Provides a description for the given {@code checkId}. */
	protected abstract String getDescription(String checkId);

	/**
	 * Loads the description for the given {@code ruleId} from the {@code descriptionPath}.
	 * If no file is found, an error is logged and an empty string is returned.
	 */
	protected String getDescriptionFromPath(String ruleId, String descriptionPath) {
		// A slash is always inserted between the path and the file name, so a trailing slash on
		// the path would produce "//".
		CCSMAssert.isTrue(!descriptionPath.endsWith("/"), ("The path containing the descriptions "
				+ "must not end with a slash. We will append a slash and some JVMs won't find resource paths with two "
				+ "consecutive slashes."));

		Optional<String> description = CheckDescriptionLoader.getCheckDescription(getClass(),
				descriptionPath + "/" + getDescriptionFileName(ruleId));
		if (description.isEmpty()) {
			logMissingDescription(ruleId);
			// A missing description is logged but does not fail configuration. The finding type
			// then gets an empty description.
			return "";
		}
		return description.get();
	}

	/** Returns the check id's description file name. */
	protected String getDescriptionFileName(String ruleId) {
		return ruleId + ".md";
	}

	/**
	 * Returns the check notes for the given {@code ruleId}. Defaults to an empty list.
	 * Subclasses may override.
	 */
	protected List<ECheckNote> getCheckNotes(String ruleId) {
		return List.of();
	}

	/** Logs an error about a missing description */
	private void logMissingDescription(String ruleId) {
		LogManager.getLogger()
				.error("No description file found for rule {} from tool {}.", ruleId, tool.getReadableName());
	}

	/**
	 * Returns the languages for a specific check id. Defaults to all languages supported
	 * by the tool. Subclasses may override this to determine the languages per check id.
	 */
	protected Set<ELanguage> determineLanguages(String checkId) {
		return tool.getSupportedLanguages();
	}

	/**
	 * Call this method in the starter and indicate that this configuration is code scope
	 * aware
	 */
	protected void declareCodeScopeAware() {
		isCodeScopeAware = true;
	}

	/**
	 * @return a map mapping every {@link CodeScope} to all check names of checks this
	 * tool should execute on the code scope. If no checks should be executed on any
	 * code scope null is returned.
	 */
	protected @Nullable CodeScopeAware<Collection<String>> getActiveCheckPerCodeScope(List<CodeScopeName> codeScopes) {
		CodeScopeAware<Collection<String>> selectedChecksPerCodeScope = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : codeScopes) {
			selectedChecksPerCodeScope.setValue(codeScopeName, getActiveFindingGroupNames(codeScopeName));
		}
		// The collections of all code scopes are merged to test emptiness, so null is returned
		// only when no scope has any active check. Otherwise every requested scope has an entry,
		// possibly an empty one.
		if (selectedChecksPerCodeScope.getValues().stream().flatMap(Collection::stream).toList().isEmpty()) {
			return null;
		}
		return selectedChecksPerCodeScope;
	}
}
