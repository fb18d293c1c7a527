/*
 * Checks that the analysis profiles of several code scopes agree wherever a setting cannot differ
 * per scope. validate() skips all checks when there are fewer than two scopes. Otherwise it first
 * rejects bad code scope names by throwing at once. It then compares global options and
 * analysis-group options between each pair of adjacent scopes and gathers every mismatch into a
 * shared map. Once both passes finish, it throws a single exception that carries all gathered
 * violations. A mismatch is recorded when an item that is not code-scope-aware has different
 * normalized values in two scopes, or when one scope leaves it unset and the other deviates from
 * the item's default.
 */
package com.melnevo.core.analysis.configuration;

import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Performs consistency checks across code scopes of a {@link ProjectConfiguration}. This includes checks like global
 * options need to have the same value across code scopes etc.
 */
public class CodeScopedAnalysisConfigurationValidator {

    /**
     * The code scope names of this object are also used to look up profiles in
     * analysisProfilePerCodeScope, so both are expected to cover the same scopes.
     */
    private final CodeScopeAware<ConfigurationTemplate> configurationTemplatePerCodeScope;

    /**
     * Keyed by the violation's value description, either "[Advanced Option] name" or
     * "group/option". Because put replaces an existing entry, an item flagged by several adjacent
     * scope pairs appears only once, rebuilt from all profiles each time.
     */
    private final Map<String, CodeScopeValidationViolation> codeScopeValidationViolations;

    private final CodeScopeAware<AnalysisProfile> analysisProfilePerCodeScope;

    /**
     * Creates a validator for consistency checks across code scopes of a {@link ProjectConfiguration}. The list of
     * code scopes to configuration templates are used to validate the provided analysis profiles per code scope.
     *
     * @param configurationTemplatePerCodeScope List of configuration templates per code scope.
     * @param analysisProfilePerCodeScope       List of analysis profiles per code scope.
     */
    public CodeScopedAnalysisConfigurationValidator(CodeScopeAware<ConfigurationTemplate> configurationTemplatePerCodeScope,
                                                    CodeScopeAware<AnalysisProfile> analysisProfilePerCodeScope) {
        this.configurationTemplatePerCodeScope = configurationTemplatePerCodeScope;
        codeScopeValidationViolations = new HashMap<>();
        this.analysisProfilePerCodeScope = analysisProfilePerCodeScope;
    }

    /**
     * Validates analysis profiles consistencies across multiple code scopes.
     */
    public void validate() throws ProjectConfigurationException {
        // Checks for multiple code scopes make no sense if only one is provided so we abort here rather than validating
        // everything.
        if (analysisProfilePerCodeScope.getCodeScopeNames().size() <= 1) {
            // With zero or one scope there is no pair to compare, so even the name checks are
            // skipped.
            return;
        }

        // Name problems throw immediately and stop validation, while the two following passes only
        // collect violations so that one exception can report all of them together.
        validateCodeScopeName(configurationTemplatePerCodeScope);
        validateGlobalOptions(configurationTemplatePerCodeScope);
        validateAnalysisGroupOptions(configurationTemplatePerCodeScope);

        // Each map value is one inconsistent item together with its value in every profile.
        if (!codeScopeValidationViolations.isEmpty()) {
            // Each entry in the code scope validation violations represents one invalid/inconsistent analysis configuration.
            // E.g. the group <findingGroup/null-check> has the option Enabled with value de in profile1 and value true
            // in profile2.
            throw new ProjectConfigurationException("Inconsistencies for code scopes detected",
                    codeScopeValidationViolations.values());
        }
    }

    /**
     * Every scope name must be non-empty and free of commas, and the first name that fails throws.
     * For example, "api,web" is rejected.
     */
    private void validateCodeScopeName(CodeScopeAware<ConfigurationTemplate> configurationTemplatePerCodeScope) throws ProjectConfigurationException {
        for (CodeScopeName codeScopeName : configurationTemplatePerCodeScope.getCodeScopeNames()) {
            if (codeScopeName.isEmpty()) {
                throw new ProjectConfigurationException("Code scope without name found. Please give every code scope a unique name.");
            }

            if (codeScopeName.contains(",")) {
                throw new ProjectConfigurationException(
                        "The code scope '%s' may not contain comma characters ','. Please replace commas with other characters.".formatted(codeScopeName));
            }
        }
    }

    private void validateGlobalOptions(CodeScopeAware<ConfigurationTemplate> configurationTemplatePerCodeScope) throws ProjectConfigurationException {
        CodeScopeAware<List<ConfigOptionDescriptorBase>> globalOptionsPerCodeScope =
                configurationTemplatePerCodeScope.map(ConfigurationTemplate::getGlobalOptions);

        // Only neighbouring scopes are compared. For scopes [X, Y, Z], i takes 0 and 1, which
        // compares X with Y and then Y with Z; X and Z are never compared directly.
        for (int i = 0; i < globalOptionsPerCodeScope.getCodeScopeNames().size() - 1; i++) {
            CodeScopeName codeScopeNameA = globalOptionsPerCodeScope.getCodeScopeNames().get(i);
            CodeScopeName codeScopeNameB = globalOptionsPerCodeScope.getCodeScopeNames().get(i + 1);
            ConfigurationTemplate configurationTemplateA = configurationTemplatePerCodeScope.getValue(codeScopeNameA);
            ConfigurationTemplate configurationTemplateB = configurationTemplatePerCodeScope.getValue(codeScopeNameB);
            AnalysisProfile analysisProfileA = analysisProfilePerCodeScope.getValue(codeScopeNameA);
            AnalysisProfile analysisProfileB = analysisProfilePerCodeScope.getValue(codeScopeNameB);

            // The union of both templates' option names means an option defined in only one of the
            // two scopes is still checked.
            Set<String> globalOptionNames =
                    CollectionUtils.unionSet(
                            globalOptionsPerCodeScope.getValue(codeScopeNameA).stream().map(ConfigurationItemBase::getName).toList(),
                            globalOptionsPerCodeScope.getValue(codeScopeNameB).stream().map(ConfigurationItemBase::getName).toList());

            for (String optionName : globalOptionNames) {
                ConfigOptionDescriptorBase globalOptionA = configurationTemplateA.getGlobalOption(optionName);
                ConfigOptionDescriptorBase globalOptionB = configurationTemplateB.getGlobalOption(optionName);

                // A null value here means the profile does not set the option, so it keeps its
                // default.
                String optionValueA = analysisProfileA.getOptionValue(optionName);
                String optionValueB = analysisProfileB.getOptionValue(optionName);

                // A null group name marks this as a global option, which makes addViolation use
                // the "[Advanced Option]" description and normalized per-profile values.
                validateConfigurationItem(globalOptionA, optionValueA, globalOptionB, optionValueB, null);
            }
        }
    }

    private void validateAnalysisGroupOptions(CodeScopeAware<ConfigurationTemplate> configurationTemplatePerCodeScope) throws ProjectConfigurationException {
        // This uses the same adjacent-pair scheme as validateGlobalOptions, but group names come
        // from the two profiles' group-to-options maps. A group that neither profile configures is
        // therefore never checked.
        for (int i = 0; i < configurationTemplatePerCodeScope.getCodeScopeNames().size() - 1; i++) {
            CodeScopeName codeScopeNameA = configurationTemplatePerCodeScope.getCodeScopeNames().get(i);
            CodeScopeName codeScopeNameB = configurationTemplatePerCodeScope.getCodeScopeNames().get(i + 1);

            ConfigurationTemplate configurationTemplateA = configurationTemplatePerCodeScope.getValue(codeScopeNameA);
            ConfigurationTemplate configurationTemplateB = configurationTemplatePerCodeScope.getValue(codeScopeNameB);

            AnalysisProfile analysisProfileA = analysisProfilePerCodeScope.getValue(codeScopeNameA);
            AnalysisProfile analysisProfileB = analysisProfilePerCodeScope.getValue(codeScopeNameB);

            Map<String, Map<String, String>> groupToOptionsMappingA = analysisProfileA.getGroupToOptionsMapping();
            Map<String, Map<String, String>> groupToOptionsMappingB = analysisProfileB.getGroupToOptionsMapping();

            Set<String> analysisGroupNames = CollectionUtils.unionSet(groupToOptionsMappingA.keySet(), groupToOptionsMappingB.keySet());

            for (String analysisGroupName : analysisGroupNames) {
                validateAnalysisGroupOption(analysisGroupName, groupToOptionsMappingA, groupToOptionsMappingB,
                        configurationTemplateA, configurationTemplateB);
            }
        }
    }

    /**
     * Checks one group between two scopes across the union of option names set in either profile,
     * so an option set on only one side is still compared against the other side's default.
     */
    private void validateAnalysisGroupOption(String analysisGroupName, Map<String,
            Map<String, String>> groupToOptionsMappingA, Map<String,
            Map<String, String>> groupToOptionsMappingB, ConfigurationTemplate configurationTemplateA,
                                             ConfigurationTemplate configurationTemplateB) throws ProjectConfigurationException {
        // Both may be null. If we are missing one of it, we can assume it has the default values
        @Nullable Map<String, String> optionValueByNameA = groupToOptionsMappingA.get(analysisGroupName);
        @Nullable Map<String, String> optionValueByNameB = groupToOptionsMappingB.get(analysisGroupName);

        Set<String> optionNamesForGroup = new HashSet<>();

        if (optionValueByNameA != null) {
            optionNamesForGroup.addAll(optionValueByNameA.keySet());
        }
        if (optionValueByNameB != null) {
            optionNamesForGroup.addAll(optionValueByNameB.keySet());
        }

        @Nullable AnalysisGroupDescriptor analysisGroupDescriptorA =
                configurationTemplateA.getAnalysisGroup(analysisGroupName);
        @Nullable AnalysisGroupDescriptor analysisGroupDescriptorB =
                configurationTemplateB.getAnalysisGroup(analysisGroupName);

        for (String optionName : optionNamesForGroup) {
            // This stays null when scope A's template has no such group. The resulting null
            // descriptor is then handled by validateConfigurationItem.
            ConfigurationItemBase optionDescriptorA = null;
            if (analysisGroupDescriptorA != null) {
                optionDescriptorA = analysisGroupDescriptorA.getConfigurationItem(optionName);
            }

            ConfigurationItemBase optionDescriptorB = null;
            if (analysisGroupDescriptorB != null) {
                optionDescriptorB = analysisGroupDescriptorB.getConfigurationItem(optionName);
            }

            // A null value means the option is unset in this scope, either because the whole group
            // is missing or because only the option is.
            String optionValueA = optionValueByNameA == null ? null : optionValueByNameA.get(optionName);
            String optionValueB = optionValueByNameB == null ? null : optionValueByNameB.get(optionName);

            validateConfigurationItem(optionDescriptorA, optionValueA, optionDescriptorB, optionValueB,
                    analysisGroupName);
        }
    }

    /**
     * Chooses the comparison from which of the two values are set. For example, with A="true" and
     * B unset, a violation is added only if A is not code-scope-aware and "true" differs from A's
     * default.
     */
    private void validateConfigurationItem(@Nullable ConfigurationItemBase configurationA,
                                           @Nullable String configurationValueA,
                                           @Nullable ConfigurationItemBase configurationB,
                                           @Nullable String configurationValueB,
                                           @Nullable String analysisGroupName) throws ProjectConfigurationException {

        if (configurationValueA == null && configurationValueB == null) {
            // Both options are default, no configuration given.
            return;
        }

        if (configurationValueB == null) {
            // Config A is provided, but config B is not and therefore defaults to its default values.
            CCSMAssert.isNotNull(configurationA);
            // Scope B implicitly uses the default, so A counts as inconsistent only if it moves
            // away from that default.
            if (!configurationA.codeScopeAware() && deviatesFromDefault(configurationA, configurationValueA)) {
                addViolation(configurationA, analysisGroupName);
            }
            return;
        }

        // Both values are set, so they are compared after normalization, which lets equivalent
        // spellings match.
        if (configurationA != null && configurationValueA != null) {
            // This is the normal case, both types of configuration are provided.
            CCSMAssert.isNotNull(configurationA);
            CCSMAssert.isNotNull(configurationB);

            if (!configurationA.normalizeValue(configurationValueA).equals(configurationB.normalizeValue(configurationValueB))) {
                // A difference is tolerated only when both descriptors are code-scope-aware. The
                // violation is recorded under A's descriptor.
                if (!configurationA.codeScopeAware() || !configurationB.codeScopeAware()) {
                    addViolation(configurationA, analysisGroupName);
                }
            }
            return;
        }

        // Now we know that configuration A was not provided. We're now checking if B deviates from the default config
        // provided by Melnevo
        CCSMAssert.isNotNull(configurationB);
        // This is reached when A's value is unset, so B is checked against the default in the same
        // way A was checked above.
        if (!configurationB.codeScopeAware() && deviatesFromDefault(configurationB, configurationValueB)) {
            addViolation(configurationB, analysisGroupName);
        }
    }

    private void addViolation(ConfigurationItemBase configItem,
                              @Nullable String analysisGroupName) throws ProjectConfigurationException {
        if (analysisGroupName == null) {
            addViolationForGlobalOption(configItem);
        } else {
            addViolationForGroupConfiguration(configItem, analysisGroupName);
        }
    }

    /**
     * Reports the option's value in every profile, not just the two that differed. Set values are
     * normalized and unset ones stay null. Entries are keyed by profile name, so two profiles with
     * the same name would share one entry.
     */
    private void addViolationForGlobalOption(ConfigurationItemBase configOption) throws ProjectConfigurationException {
        Map<String, String> valueByProfile = new HashMap<>();

        for (AnalysisProfile analysisProfile : analysisProfilePerCodeScope.getValues()) {
            String optionValue = analysisProfile.getOptionValue(configOption.getName());

            if (optionValue != null) {
                optionValue = configOption.normalizeValue(optionValue);
            }

            valueByProfile.put(analysisProfile.getName(), optionValue);
        }

        // The prefix keeps global-option keys apart from group keys, which always have the form
        // "group/option".
        String valueDescription = "[Advanced Option] " + configOption.getName();
        codeScopeValidationViolations.put(valueDescription, new CodeScopeValidationViolation(valueDescription,
                valueByProfile));
    }

    private void addViolationForGroupConfiguration(ConfigurationItemBase configItem,
                                                   String analysisGroupName) {
        Map<String, String> valueByProfile = new HashMap<>();
        for (AnalysisProfile analysisProfile : analysisProfilePerCodeScope.getValues()) {
            AnalysisGroup analysisGroup = analysisProfile.getGroup(analysisGroupName);
            // "N/A" is shown when the profile lacks the group or does not set the option. Unlike
            // global options, these values are not normalized.
            String groupOptionValueOrNa = "N/A";

            if (analysisGroup != null && analysisGroup.getOptionValue(configItem.getName()) != null) {
                groupOptionValueOrNa = analysisGroup.getOptionValue(configItem.getName());
            }

            String optionValue = groupOptionValueOrNa;

            valueByProfile.put(analysisProfile.getName(), optionValue);
        }

        String valueDescription = analysisGroupName + "/" + configItem.getName();
        codeScopeValidationViolations.put(valueDescription, new CodeScopeValidationViolation(valueDescription,
                valueByProfile));
    }

    /**
     * The default differs by descriptor type. Findings count as default only when the value
     * exactly equals the OFF or UNDECIDED enum name. Config options compare normalized value and
     * normalized default. Metrics compare against the string form of isMetricEnabled(), for
     * example "true". Any other type throws UnsupportedOperationException.
     */
    private static boolean deviatesFromDefault(ConfigurationItemBase configurationItem,
                                               String optionValue) throws ProjectConfigurationException {
        if (configurationItem instanceof FindingDescriptor) {
            // These are exact string comparisons with no normalization, so any value other than
            // these two enum names counts as a deviation.
            return !optionValue.equals(EFindingEnablement.OFF.name()) && !optionValue.equals(EFindingEnablement.UNDECIDED.name());
        } else if (configurationItem instanceof ConfigOptionDescriptorBase configOption) {
            return !configurationItem.normalizeValue(optionValue).equals(configurationItem.normalizeValue(configOption.getDefaultValueAsString()));
        } else if (configurationItem instanceof MetricDescriptor metricDescriptor) {
            return !optionValue.equals(String.valueOf(metricDescriptor.isMetricEnabled()));
        } else {
            throw new UnsupportedOperationException("checking a deviation from the default is only supported for FindingDescriptor, ConfigOptionDescriptorBase, and MetricDescriptor types");
        }
    }
}
