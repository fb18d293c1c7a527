/*
 * Configures import of jQAssistant results without creating an analysis trigger.
 * configureProjectInternal reads four boolean options for each code scope, bundles them with the
 * global findings-file list into a JQAssistantOptions record, and adds that record to the meta
 * index. registerQualityIndicators creates finding types from the mapping TSV, the options TSV and
 * per-check descriptions for the template's code scope. It then exposes and registers the
 * findings-file option on the default code scope only. Every finding, whatever its group, is
 * assigned to the "Architecture" quality indicator.
 */
package com.melnevo.index.configuration.tools;

import com.google.common.collect.Multimap;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Configuration for the jQAssistant import. */
public class JQAssistantConfiguration extends ToolConfigurationBase {
    private static final String MAPPINGS_FILE =
            "jqassistant/check-mappings.tsv";
    private static final String OPTIONS_FILE =
            "jqassistant/check-options.tsv";
    private static final String DESCRIPTIONS_PATH = "jqassistant";

    private static final String PROJECT_FINDINGS_FILE_UNIFORM_PATH_OPTION_NAME = "jQAssistant Project Findings Files";

    /**
     * A single list shared by all code scopes; it is exposed and registered on DEFAULT_CODE_SCOPE
     * only and copied as is into JQAssistantOptions.
     */
    @ConfigExposed(name = PROJECT_FINDINGS_FILE_UNIFORM_PATH_OPTION_NAME, description = "Comma-separated list of paths of the files in the Melnevo project to attach jQAssistant project findings to. These are jQAssistant findings that are not associated with a specific file. If multiple paths are given, the first matching file on a per-repository basis will be used.", visibility = ConfigExposed.EConfigVisibility.DEFAULT)
    public List<String> globalFindingsFiles = new ArrayList<>();

    /**
     * Unlike the flake8 configuration, nothing is read at construction, so no checked exception is
     * declared; resources are read later, when finding types are created.
     */
    public JQAssistantConfiguration() {
        super(EAnalysisTool.JQASSISTANT, "Architecture Guidelines");
        declareCodeScopeAware();
    }

    @Override
    protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Each of the four maps gets one entry per code scope reported by the proxy.
        CodeScopeAware<Boolean> warningsEnabledForConstraints = CodeScopeAware.empty();
        CodeScopeAware<Boolean> warningsEnabledForConcepts = CodeScopeAware.empty();
        CodeScopeAware<Boolean> failuresEnabledForConstraints = CodeScopeAware.empty();
        CodeScopeAware<Boolean> failuresEnabledForConcepts = CodeScopeAware.empty();

        for (CodeScopeName codeScopeName : proxy.getCodeScopeNames()) {
            // Option names are looked up by these exact strings, so they must match the names of
            // options declared for this tool.
            warningsEnabledForConstraints.setValue(codeScopeName, getBooleanValueOfOption("Enable warnings from constraints", codeScopeName));
            warningsEnabledForConcepts.setValue(codeScopeName,getBooleanValueOfOption("Enable warnings from concepts", codeScopeName));
            failuresEnabledForConstraints.setValue(codeScopeName,getBooleanValueOfOption("Enable failures from constraints", codeScopeName));
            failuresEnabledForConcepts.setValue(codeScopeName,getBooleanValueOfOption("Enable failures from concepts", codeScopeName));
        }

        JQAssistantOptions jQAssistantOptions = new JQAssistantOptions(globalFindingsFiles, warningsEnabledForConstraints, warningsEnabledForConcepts, failuresEnabledForConstraints, failuresEnabledForConcepts);

        // The options travel through the meta index rather than through trigger parameters.
        proxy.addMetaIndexEntry(jQAssistantOptions);
        super.configureProjectInternal(proxy);
    }

    @Override
    public void registerQualityIndicators(
            ConfigurationTemplate template,
            Set<ELanguage> languages,
            Set<EAnalysisTool> tools
    ) throws ProjectConfigurationException {
        if (!tools.contains(EAnalysisTool.JQASSISTANT)) {
            return;
        }
        CodeScopeName codeScope = template.getCodeScope();
        // Finding types for this scope are created before the superclass registration runs.
        createFindingTypes(codeScope);

        super.registerQualityIndicators(template, languages, tools);
        template.registerConfiguration(this);
        // Exposes fields on the default code scope, not the template's scope, because
        // globalFindingsFiles is registered as a global option below.
        autoExpose(CodeScopeAware.DEFAULT_CODE_SCOPE);
        template.registerGlobalOptionCodeScopeAware(getOptionForField("globalFindingsFiles", CodeScopeAware.DEFAULT_CODE_SCOPE));
    }

    private void createFindingTypes(CodeScopeName codeScopeName) throws ProjectConfigurationException {
        Resource mappingsFile = Resource.of(JQAssistantConfiguration.class, MAPPINGS_FILE);
        Map<String, CheckMapping> stringCheckMappingMap = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);
        // Options are loaded once; each mapping then picks its own options from the whole multimap
        // by comparing check IDs.
        Multimap<String, ToolCheckOption> optionsMap = readOptions(OPTIONS_FILE);

        for (CheckMapping checkMapping : stringCheckMappingMap.values()) {
            EFindingEnablement defaultEnablement = checkMapping.getEffectiveDefaultEnablement();
            // Mappings with a null effective default enablement produce no finding type.
            if (defaultEnablement == null) {
                continue;
            }

            String ruleId = checkMapping.checkId;
            String readableCheckName = checkMapping.getReadableCheckName();
            String description = getDescription(checkMapping.checkId, DESCRIPTIONS_PATH);
            String group = checkMapping.group;
            boolean autoAllowed = checkMapping.autoAllowed;

            // Scans all option values for each mapping and keeps those whose checkId matches, so a
            // mapping without options gets an empty list.
            Collection<ToolCheckOption> options = optionsMap.values().stream()
                    .filter(option -> option.checkId.equals(checkMapping.checkId))
                    .toList();
            createFindingType(ruleId, readableCheckName, description, group, defaultEnablement, autoAllowed, options, codeScopeName);
        }
    }

    private boolean getBooleanValueOfOption(String optionName, CodeScopeName codeScopeName) {
        // Casting to primitive boolean unboxes the value, so a null option value throws
        // NullPointerException and a non-Boolean throws ClassCastException.
        return (boolean) getOption(optionName).retrieveValue(codeScopeName);
    }

    /**
     * Record stored as a meta index entry by configureProjectInternal, holding the file list and
     * the four per-scope warning and failure switches.
     */
    @IndexValueClass
    public record JQAssistantOptions(
            List<String> globalFindingsFiles,
            CodeScopeAware<Boolean> warningsEnabledForConstraints,
            CodeScopeAware<Boolean> warningsEnabledForConcepts,
            CodeScopeAware<Boolean> failuresEnabledForConstraints,
            CodeScopeAware<Boolean> failuresEnabledForConcepts
    ) implements MetaIndex.IMetaIndexEntry { }

    /**
     * Both the group name and the code scope are ignored.
     */
    @Override
    protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
        // all jQAssistant findings belong to the architecture quality indicator
        return "Architecture";
    }
}
