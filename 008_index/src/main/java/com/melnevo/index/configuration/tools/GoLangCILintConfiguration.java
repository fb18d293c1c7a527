/*
 * Configures golangci-lint by passing its description directory and its mapping and options TSV
 * paths to the base constructor, so this class loads no checks itself. configureProjectInternal
 * creates one expensive, parallel trigger for GoLangCILintSynchronizer. The trigger carries the
 * active checks per code scope and three index-aligned lists per scope with the names, types and
 * values of the options those checks reference. validateTools checks the linter installation and
 * rewraps a failure as a configuration error.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.index.findings.golangcilint.GoLangCILintException;
import com.melnevo.index.findings.golangcilint.GoLangCILintRunner;
import com.melnevo.index.findings.golangcilint.GoLangCILintSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.string.StringUtils;

public class GoLangCILintConfiguration extends ToolConfigurationBase {

    /** The string used to identify findings from this tool */
    public static final String FINDING_CATEGORY = "golangci-lint";

    /** Resource path for check descriptions */
    private static final String DESCRIPTIONS_PATH = "golangci-lint";
    /** Path to TSV file containing check mapping */
    public static final String CHECK_MAPPINGS_TSV = "golangci-lint/check-mappings.tsv";
    /** Path to TSV file containing the available check options. */
    public static final String CHECK_OPTIONS_TSV = "golangci-lint/check-options.tsv";

    public GoLangCILintConfiguration() throws ProjectConfigurationException {
        super(EAnalysisTool.GOLANG_CI_LINT, "golangci-lint", DESCRIPTIONS_PATH, CHECK_MAPPINGS_TSV, CHECK_OPTIONS_TSV, null);
        // Called after super so the base has already been given the resource paths.
        declareCodeScopeAware();
    }

    @Override
    public void registerQualityIndicators(
            ConfigurationTemplate template,
            Set<ELanguage> languages,
            Set<EAnalysisTool> tools
    ) throws ProjectConfigurationException {
        // Registration is skipped unless golangci-lint is among the selected tools.
        if (!tools.contains(EAnalysisTool.GOLANG_CI_LINT)) {
            return;
        }
        template.registerConfiguration(this);
        super.registerQualityIndicators(template, languages, tools);
    }

    @Override
    protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(proxy.getCodeScopeNames());

        // With no active checks neither a trigger nor base configuration is created.
        if (activeChecksPerCodeScope == null) {
            return;
        }

        TriggerBuilder triggerBuilder = new TriggerBuilder(GoLangCILintSynchronizer.class, ETriggerConcurrency.PARALLEL);
        triggerBuilder.configureScheduling(config -> {
            // Marks the trigger as expensive for the scheduler, separately from its parallel
            // concurrency.
            config.setCost(ETriggerCost.EXPENSIVE);
        });
        triggerBuilder.setTriggerParameter("checks", activeChecksPerCodeScope);
        CodeScopeAware<Collection<String>> checkOptionsPerCodeScope = CodeScopeAware.empty();
        CodeScopeAware<Collection<String>> checkOptionsTypesPerCodeScope = CodeScopeAware.empty();
        CodeScopeAware<Collection<String>> checkOptionsValuesPerCodeScope = CodeScopeAware.empty();
        // Only scopes that have active checks get entries in the three option maps.
        for (CodeScopeName codeScopeName : activeChecksPerCodeScope.getCodeScopeNames()) {
            List<String> selectedOptions = new ArrayList<>();
            List<String> checkOptionTypes = new ArrayList<>();
            List<String> checkOptionValues = new ArrayList<>();

            for (String selectedCheckInCodeScope : activeChecksPerCodeScope.getValue(codeScopeName)) {
                // Looks up each active check's finding descriptor in this scope. Options
                // referenced by several active checks are appended once per referencing check, so
                // the lists may hold duplicates.
                Set<ConfigOptionDescriptorBase> options = findingDescriptorsByFindingTypeId.getValue(codeScopeName).get(selectedCheckInCodeScope).getReferencedOptions();
                collectOptionsTypesAndValues(codeScopeName, options, selectedOptions, checkOptionTypes, checkOptionValues);
            }

            // The three lists are parallel: position i in each describes the same option.
            checkOptionsPerCodeScope.setValue(codeScopeName, selectedOptions);
            checkOptionsTypesPerCodeScope.setValue(codeScopeName, checkOptionTypes);
            checkOptionsValuesPerCodeScope.setValue(codeScopeName, checkOptionValues);
        }

        triggerBuilder.setTriggerParameter("check-options", checkOptionsPerCodeScope);
        triggerBuilder.setTriggerParameter("check-option-types", checkOptionsTypesPerCodeScope);
        triggerBuilder.setTriggerParameter("check-option-values", checkOptionsValuesPerCodeScope);
        proxy.createTrigger(triggerBuilder);
        super.configureProjectInternal(proxy);
    }

    /**
     * Appends to all three lists together or not at all, keeping them aligned. For example, an
     * option "x" of type "int" with value "3" adds one entry at the same index in each list.
     */
    private static void collectOptionsTypesAndValues(
            CodeScopeName codeScopeName,
            Set<ConfigOptionDescriptorBase> options,
            List<String> selectedOptions,
            List<String> checkOptionTypes,
            List<String> checkOptionValues
    ) {
        for (ConfigOptionDescriptorBase option : options) {
            String value = option.retrieveValueAsString(codeScopeName);
            // Options with an empty string value for this scope are left out of all three lists.
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            selectedOptions.add(option.getName());
            checkOptionTypes.add(option.getType());
            checkOptionValues.add(value);
        }
    }

    @Override
    public void validateTools() throws ProjectConfigurationException {
        try {
            // A GoLangCILintException from the installation check is rewrapped with a fixed
            // message and the original as cause.
            GoLangCILintRunner.verifyLinterInstallation();
        } catch (GoLangCILintException e) {
            throw new ProjectConfigurationException("Could not validate GoLangCILint configuration", e);
        }
    }
}
