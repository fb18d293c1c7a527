package com.melnevo.core.analysis.configuration;

import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.Nullable;

/**
 * Validator for analysis configurations and the underlying configuration templates. Validates configurations against
 * each other to check if the code scope information they contained was used properly in the end.
 *
 * @see ConfigOptionDescriptorBase#codeScopeAware
 */
public class CodeScopedAnalysisConfigurationValidator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final Map<String, CodeScopeValidationViolation> codeScopeValidationViolations;
	private final CodeScopeAware<ConfigurationTemplate> configurationTemplatePerCodeScope;
	private final CodeScopeAware<AnalysisProfile> analysisProfilePerCodeScope;

	/**
	 * @param configurationTemplatePerCodeScope Configuration templates from which the configurations were derived from.
	 *                                          One configuration template per code scope.
	 * @param analysisProfilePerCodeScope       Profiles containing configurations for each code scope to validate.
	 *                                          One profile per code scope.
	 */
	public CodeScopedAnalysisConfigurationValidator(
			CodeScopeAware<ConfigurationTemplate> configurationTemplatePerCodeScope,
			CodeScopeAware<AnalysisProfile> analysisProfilePerCodeScope) {
		this.configurationTemplatePerCodeScope = configurationTemplatePerCodeScope;
		this.codeScopeValidationViolations = new HashMap<>();
		this.analysisProfilePerCodeScope = analysisProfilePerCodeScope;
	}

	/**
	 * Performs the code scope validation.
	 *
	 * @throws ProjectConfigurationException If inconsistencies for code scopes are detected.
	 */
	public void validate() throws ProjectConfigurationException {
		// A single profile has nothing to compare against, so validation is skipped; this also
		// covers an empty profile set.
		if (analysisProfilePerCodeScope.parameter().size() <= 1) {
			// only default code scope
			return;
		}

		validateGlobalOptions(configurationTemplatePerCodeScope);
		validateAnalysisGroupOptions(configurationTemplatePerCodeScope);

		// All violations from both passes are collected before throwing, so one exception reports
		// every inconsistency at once. Entries are keyed by description, so the same item found
		// again across several scope pairs overwrites its earlier entry instead of being listed
		// twice.
		if (!codeScopeValidationViolations.isEmpty()) {
			throw new ProjectConfigurationException(
					"Inconsistencies for code scopes detected: " + codeScopeValidationViolations.values(),
					codeScopeValidationViolations.values());
		}
	}

	private void validateGlobalOptions(CodeScopeAware<ConfigurationTemplate> configurationTemplatePerCodeScope)
			throws ProjectConfigurationException {
		CodeScopeAware<List<ConfigOptionDescriptorBase>> globalOptionsPerCodeScope = configurationTemplatePerCodeScope.map(
				ConfigurationTemplate::getGlobalOptions);
		List<CodeScopeName> codeScopeNames = globalOptionsPerCodeScope.getCodeScopeNames();

		// Compare subsequent code scopes
		for (int i = 0; i < codeScopeNames.size() - 1; i++) {
			CodeScopeName codeScopeNameA = codeScopeNames.get(i);
			CodeScopeName codeScopeNameB = codeScopeNames.get(i + 1);

			ConfigurationTemplate configurationTemplateA = configurationTemplatePerCodeScope.getValue(codeScopeNameA);
			ConfigurationTemplate configurationTemplateB = configurationTemplatePerCodeScope.getValue(codeScopeNameB);

			AnalysisProfile analysisProfileA = analysisProfilePerCodeScope.getValue(codeScopeNameA);
			AnalysisProfile analysisProfileB = analysisProfilePerCodeScope.getValue(codeScopeNameB);

			// The union makes sure an option defined by only one of the two templates is still
			// checked; the template lookup for the other side may then yield nothing.
			Set<String> globalOptionNames = CollectionUtils.unionSet(
					globalOptionsPerCodeScope.getValue(codeScopeNameA).stream().map(ConfigurationItemBase::getName)
							.toList(),
					globalOptionsPerCodeScope.getValue(codeScopeNameB).stream().map(ConfigurationItemBase::getName)
							.toList());

			for (String optionName : globalOptionNames) {
				ConfigOptionDescriptorBase globalOptionA = configurationTemplateA.getGlobalOption(optionName);
				ConfigOptionDescriptorBase globalOptionB = configurationTemplateB.getGlobalOption(optionName);

				String optionValueA = analysisProfileA.getOptionValue(optionName);
				String optionValueB = analysisProfileB.getOptionValue(optionName);

				// A null group name marks the items as global options, which selects the
				// global-option violation format in addViolation.
				validateConfigurationItem(globalOptionA, optionValueA, globalOptionB, optionValueB, null);
			}
		}
	}

	private void validateAnalysisGroupOptions(CodeScopeAware<ConfigurationTemplate> configurationTemplatePerCodeScope)
			throws ProjectConfigurationException {
		List<CodeScopeName> codeScopeNames = configurationTemplatePerCodeScope.getCodeScopeNames();

		// Compare every combination of code scopes to each other
		for (int i = 0; i < codeScopeNames.size(); i++) {
			for (int j = i + 1; j < codeScopeNames.size(); j++) {
				CodeScopeName codeScopeNameA = codeScopeNames.get(i);
				CodeScopeName codeScopeNameB = codeScopeNames.get(j);

				ConfigurationTemplate configurationTemplateA = configurationTemplatePerCodeScope.getValue(
						codeScopeNameA);
				ConfigurationTemplate configurationTemplateB = configurationTemplatePerCodeScope.getValue(
						codeScopeNameB);

				AnalysisProfile analysisProfileA = analysisProfilePerCodeScope.getValue(codeScopeNameA);
				AnalysisProfile analysisProfileB = analysisProfilePerCodeScope.getValue(codeScopeNameB);

				Map<String, Map<String, String>> groupToOptionsMappingA = analysisProfileA.getGroupToOptionsMapping();
				Map<String, Map<String, String>> groupToOptionsMappingB = analysisProfileB.getGroupToOptionsMapping();

				// Groups present in only one profile are still visited; the missing side is then
				// handled as a null option map.
				Set<String> analysisGroupNames = CollectionUtils.unionSet(groupToOptionsMappingA.keySet(),
						groupToOptionsMappingB.keySet());
				for (String analysisGroupName : analysisGroupNames) {
					validateAnalysisGroupOption(analysisGroupName, groupToOptionsMappingA, groupToOptionsMappingB,
							configurationTemplateA, configurationTemplateB, analysisProfileA.getLanguages(),
							analysisProfileB.getLanguages(), codeScopeNameA, codeScopeNameB);
				}
			}
		}
	}

	private void validateAnalysisGroupOption(String analysisGroupName,
											 Map<String, Map<String, String>> groupToOptionsMappingA,
											 Map<String, Map<String, String>> groupToOptionsMappingB,
											 ConfigurationTemplate configurationTemplateA,
											 ConfigurationTemplate configurationTemplateB,
											 UnmodifiableSet<ELanguage> languagesA,
											 UnmodifiableSet<ELanguage> languagesB,
											 CodeScopeName codeScopeNameA, CodeScopeName codeScopeNameB)
			throws ProjectConfigurationException {
		// Either map may be null when the group is absent from that profile, so names are
		// collected only from the maps that exist.
		Map<String, String> optionValueByNameA = groupToOptionsMappingA.get(analysisGroupName);
		Map<String, String> optionValueByNameB = groupToOptionsMappingB.get(analysisGroupName);
		Set<String> optionNamesForGroup = new HashSet<>();
		if (optionValueByNameA != null) {
			optionNamesForGroup.addAll(optionValueByNameA.keySet());
		}
		if (optionValueByNameB != null) {
			optionNamesForGroup.addAll(optionValueByNameB.keySet());
		}

		AnalysisGroupDescriptor analysisGroupDescriptorA = configurationTemplateA.getAnalysisGroup(analysisGroupName);
		AnalysisGroupDescriptor analysisGroupDescriptorB = configurationTemplateB.getAnalysisGroup(analysisGroupName);

		Set<String> skippableOptions = new HashSet<>();

		PairList<ConfigOptionDescriptorBase, ConfigOptionDescriptorBase> configOptions = new PairList<>();

		for (String optionName : optionNamesForGroup) {
			ConfigurationItemBase optionDescriptorA = null;
			if (analysisGroupDescriptorA != null) {
				optionDescriptorA = analysisGroupDescriptorA.getConfigurationItem(optionName);
			}

			ConfigurationItemBase optionDescriptorB = null;
			if (analysisGroupDescriptorB != null) {
				optionDescriptorB = analysisGroupDescriptorB.getConfigurationItem(optionName);
			}

			if (optionDescriptorA == null && optionDescriptorB == null) {
				// The option is not present in any configuration: skip
				continue;
			}

			// The non-null descriptor decides the item kind; the code assumes both sides, when
			// present, have the same kind.
			ConfigurationItemBase configItem = ObjectUtils.firstNonNull(optionDescriptorA, optionDescriptorB);

			// Config options are held back and checked after the loop, because findings handled
			// later in the loop may mark some of them as skippable. Checking them at this point
			// would miss those names.
			if (configItem instanceof ConfigOptionDescriptorBase) {
				// One side of the pair may be null when the option exists in only one template.
				configOptions.add((ConfigOptionDescriptorBase) optionDescriptorA,
						(ConfigOptionDescriptorBase) optionDescriptorB);
				continue;
			}

			// Skipping only applies to non-option items, such as findings, that one scope's
			// languages do not support.
			if (canSkipAnalysisGroupOptionPair(languagesA, languagesB,
					optionDescriptorA, optionDescriptorB, codeScopeNameA, codeScopeNameB)) {
				// Either the finding/option is not applicable for the code scope and should therefore always be off for the
				// other code scope or one of its referenced options is not code scope aware and therefore profile-specific.
				// So, we cannot check those options automatically.
				skippableOptions.addAll(getSkippableOptions(configItem));
				continue;
			}

			String optionValueA = optionValueByNameA == null ? null : optionValueByNameA.get(optionName);
			String optionValueB = optionValueByNameB == null ? null : optionValueByNameB.get(optionName);

			validateConfigurationItem(optionDescriptorA, optionValueA, optionDescriptorB, optionValueB,
					analysisGroupName);
		}

		validateConfigurationOptions(analysisGroupName, configOptions, skippableOptions,
				optionValueByNameA, optionValueByNameB);
	}

	/**
	 * Returns names of all skippable options, i.e.,
	 * options that are not code scope aware themselves or via their references.
	 */
	private static Set<String> getSkippableOptions(ConfigurationItemBase configItem) {
		// Only a finding that is itself not code scope aware passes its references on; of those,
		// only the references that are also not code scope aware are collected. In every other
		// case nothing is skipped.
		if (!configItem.codeScopeAware() &&
				configItem instanceof FindingDescriptor findingDescriptor) {
			return findingDescriptor.getReferencedOptions()
					.stream()
					.filter(c -> !c.codeScopeAware())
					.map(ConfigurationItemBase::getName)
					.collect(Collectors.toSet());
		}
		return CollectionUtils.emptySet();
	}

	private void validateConfigurationOptions(String analysisGroupName,
											  PairList<ConfigOptionDescriptorBase, ConfigOptionDescriptorBase> configOptions,
											  Set<String> skippableOptions,
											  Map<String, String> optionValueByNameA,
											  Map<String, String> optionValueByNameB)
			throws ProjectConfigurationException {
		Set<String> skippedOptionNames = new HashSet<>();

		for (Pair<ConfigOptionDescriptorBase, ConfigOptionDescriptorBase> configPair : configOptions) {
			ConfigOptionDescriptorBase configItem = ObjectUtils.firstNonNull(configPair.getFirst(),
					configPair.getSecond());
			String optionName = configItem.getName();

			// Skipped names are collected so they can be reported in a single warning after the
			// loop instead of being silently dropped.
			if (skippableOptions.contains(optionName)) {
				skippedOptionNames.add(optionName);
				continue;
			}

			String optionValueA = optionValueByNameA == null ? null : optionValueByNameA.get(optionName);
			String optionValueB = optionValueByNameB == null ? null : optionValueByNameB.get(optionName);

			validateConfigurationItem(configPair.getFirst(), optionValueA, configPair.getSecond(), optionValueB,
					analysisGroupName);
		}

		if (!skippedOptionNames.isEmpty()) {
			LOGGER.warn(
					"The following configuration options have been skipped during code scope validation as Melnevo cannot check them automatically: {}. Please report them in case of unexpected analysis results.",
					String.join(", ", skippedOptionNames));
		}
	}

	private static boolean canSkipAnalysisGroupOptionPair(UnmodifiableSet<ELanguage> languagesA,
														  UnmodifiableSet<ELanguage> languagesB,
														  ConfigurationItemBase optionDescriptorA,
														  ConfigurationItemBase optionDescriptorB,
														  CodeScopeName codeScopeNameA, CodeScopeName codeScopeNameB) {
		// True only when B has no descriptor and A's item does not apply to B's languages, so B
		// cannot be expected to match A.
		var optionAisUnsupportedForCodeScopeB = (optionDescriptorB == null && findingDescriptorNotApplicable(
				optionDescriptorA, languagesB));

		// When A is the default scope, only the direction toward B counts; the reverse direction
		// is never used to skip.
		if (CodeScopeName.DEFAULT.equals(codeScopeNameA)) {
			// default code scope is special: always ignore
			return optionAisUnsupportedForCodeScopeB;
		}

		var optionBisUnsupportedForCodeScopeA = (optionDescriptorA == null && findingDescriptorNotApplicable(
				optionDescriptorB, languagesA));
		// The same rule applies when B is the default scope; A cannot be the default here because
		// that case returned above.
		if (CodeScopeName.DEFAULT.equals(codeScopeNameB)) {
			// default code scope is special: always ignore
			return optionBisUnsupportedForCodeScopeA;
		}

		// neither code scope is the default one here
		return optionAisUnsupportedForCodeScopeB || optionBisUnsupportedForCodeScopeA;
	}

	private static boolean findingDescriptorNotApplicable(@Nullable ConfigurationItemBase option,
														  Collection<ELanguage> languagesB) {
		// A missing descriptor counts as not applicable, so an item defined on neither side is
		// always treated as skippable.
		if (option == null) {
			// not set for other configuration means either disabled or not supported
			return true;
		}

		if (option instanceof FindingDescriptor findingDescriptor) {
			// A finding applies only if it shares at least one language with the other scope; an
			// empty language set on either side makes it not applicable.
			return Collections.disjoint(languagesB, findingDescriptor.getLanguages());
		}

		return false;
	}

	/**
	 * Validates the passed {@link ConfigurationItemBase}s with their configured values.
	 *
	 * @param configurationA      One code scope configuration item.
	 * @param configurationValueA Configured value for the first configuration item.
	 * @param configurationB      The other code scope configuration item.
	 * @param configurationValueB Configured value for the second configuration item.
	 * @param analysisGroupName   Name of the analysis group the given configuration items belong to. {@code null} if the configuration items are global options.
	 * @throws ProjectConfigurationException When one item violates the code scope requirements.
	 */
	private void validateConfigurationItem(@Nullable ConfigurationItemBase configurationA,
										   @Nullable String configurationValueA,
										   @Nullable ConfigurationItemBase configurationB,
										   @Nullable String configurationValueB,
										   @Nullable String analysisGroupName)
			throws ProjectConfigurationException {
		// When only one side carries a value, the other scope runs with the default, so a
		// difference arises only if the set value differs from the default.
		if (configurationValueA == null && configurationValueB == null) {
			// no profile contains its value, so inconsistency regarding code scope can not be incurred
			return;
		}

		if (configurationValueB == null) {
			// (configurationValueA != null)
			//
			// for code scopeB, no deviation occurs that configurationItemA could compensate, so checking the value for
			// configurationItemA suffices
			CCSMAssert.isNotNull(configurationA);
			// Deviating is allowed only for code scope aware items; for the others, any
			// non-default value on one side is a violation.
			if (!configurationA.codeScopeAware() && deviatesFromDefault(configurationA, configurationValueA)) {
				addViolation(configurationA, analysisGroupName);
			}
			return;
		}

		if (configurationValueA == null) {
			// (configurationValueB != null)
			//
			// same as above but reversed for configurationItemB
			CCSMAssert.isNotNull(configurationB);
			if (!configurationB.codeScopeAware() && deviatesFromDefault(configurationB, configurationValueB)) {
				addViolation(configurationB, analysisGroupName);
			}
			return;
		}

		// configurationValueA != null && configurationValueB != null
		// => both values are set and therefore must be checked
		CCSMAssert.isNotNull(configurationA);
		CCSMAssert.isNotNull(configurationB);
		// Values are normalized before comparing so that different spellings of the same setting
		// are not reported.
		if (!configurationA.normalizeValue(configurationValueA).equals(
				configurationB.normalizeValue(configurationValueB))) {
			// Values for options are allowed to differ between code scopes only if both items are code scope aware,
			// so add a violation if at least one of the items is not code scope aware
			if (!configurationA.codeScopeAware() || !configurationB.codeScopeAware()) {
				// The violation is always recorded under item A, which keeps the key stable no
				// matter which side is not code scope aware.
				addViolation(configurationA, analysisGroupName);
			}
		}
	}

	private void addViolation(ConfigurationItemBase configItem, @Nullable String analysisGroupName)
			throws ProjectConfigurationException {
		if (analysisGroupName == null) {
			addViolationForGlobalOption(configItem);
		} else {
			addViolationForGroupConfiguration(configItem, analysisGroupName);
		}
	}

	private void addViolationForGlobalOption(ConfigurationItemBase configOption) throws ProjectConfigurationException {

		// A null entry marks a profile that does not set the option; present values are normalized
		// so the report shows comparable values.
		Map<String, @Nullable String> valueByProfile = new HashMap<>();
		for (AnalysisProfile analysisProfile : analysisProfilePerCodeScope.getValues()) {
			String optionValue = analysisProfile.getOptionValue(configOption.getName());
			if (optionValue != null) {
				optionValue = configOption.normalizeValue(optionValue);
			}
			valueByProfile.put(analysisProfile.getName(), optionValue);
		}

		String valueDescription = "[Advanced Option] " + configOption.getName();
		// The last flag is always false for global options; only group items can be reported as
		// missing in some profile.
		codeScopeValidationViolations.put(valueDescription,
				new CodeScopeValidationViolation(valueDescription, valueDescription, valueByProfile, false));
	}

	private void addViolationForGroupConfiguration(ConfigurationItemBase configItem, String analysisGroupName)
			throws ProjectConfigurationException {

		Map<String, @Nullable String> valueByProfile = new HashMap<>();
		for (AnalysisProfile analysisProfile : analysisProfilePerCodeScope.getValues()) {
			AnalysisGroup analysisGroup = analysisProfile.getGroup(analysisGroupName);
			String optionValue = null;
			if (analysisGroup != null) {
				// Group values are stored as they are, without normalizing, unlike global option
				// values.
				optionValue = analysisGroup.getOptionValue(configItem.getName());
			}
			valueByProfile.put(analysisProfile.getName(), optionValue);
		}

		String valueDescription = analysisGroupName + "/" + configItem.getName();
		String readableValueDescription = analysisGroupName + "/" + getReadableName(configItem);
		codeScopeValidationViolations.put(valueDescription,
				new CodeScopeValidationViolation(valueDescription, readableValueDescription, valueByProfile,
						isMissingInSomeProfile(configItem, valueByProfile)));
	}

	private static boolean isMissingInSomeProfile(ConfigurationItemBase configItem,
												  Map<String, @Nullable String> valueByProfile)
			throws ProjectConfigurationException {
		// If every profile sets a value, nothing is missing.
		if (!valueByProfile.containsValue(null)) {
			return false;
		}

		Set<String> distinctValues = new HashSet<>();
		for (String optionValue : valueByProfile.values()) {
			if (optionValue != null) {
				distinctValues.add(configItem.normalizeValue(optionValue));
			}
		}
		// At most one distinct value among the profiles that set one means the difference comes
		// only from missing entries. For example {p1: "ON", p2: null} gives true, while {p1: "ON",
		// p2: "OFF", p3: null} gives false.
		return distinctValues.size() < 2;
	}

	private static String getReadableName(ConfigurationItemBase configItem) {
		if (configItem instanceof FindingDescriptor findingDescriptor) {
			return findingDescriptor.getReadableName();
		}

		return configItem.getName();
	}

	private static boolean deviatesFromDefault(ConfigurationItemBase configurationItem, String optionValue)
			throws ProjectConfigurationException {
		if (configurationItem instanceof FindingDescriptor) {
			// For a finding, only the OFF and UNDECIDED names count as default; the value is
			// compared exactly, with no normalizing.
			return !optionValue.equals(EFindingEnablement.OFF.name()) &&
					!optionValue.equals(EFindingEnablement.UNDECIDED.name());
		}
		if (configurationItem instanceof ConfigOptionDescriptorBase configOption) {
			return !configurationItem.normalizeValue(optionValue).equals(
					configurationItem.normalizeValue(configOption.getDefaultValueAsString()));
		}
		if (configurationItem instanceof MetricDescriptor metricDescriptor) {
			// For a metric, the value is compared with the text form of isMetricEnabled, that is
			// "true" or "false".
			return !optionValue.equals(String.valueOf(metricDescriptor.isMetricEnabled()));
		}
		// Any other item kind throws, so new descriptor types must be added here before they can
		// reach the one-sided checks.
		throw new UnsupportedOperationException("checking a deviation from the default is only supported for " +
				"FindingDescriptor, ConfigOptionDescriptorBase, and MetricDescriptor types");
	}
}
