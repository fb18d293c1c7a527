/*
 * Configures flake8 analysis from classpath resources: the constructor reads, for each of four
 * plugins, a required check-mapping TSV, an optional check-options TSV and per-check descriptions
 * into checksById. registerQualityIndicators turns each loaded check with a non-null default
 * enablement into a finding type for the template's code scope, records its group-to-category
 * pair, then registers the three line-length and indent options globally. configureProjectInternal
 * builds one parallel trigger for Flake8Synchronizer. The trigger carries the active checks per
 * code scope, the three numeric settings, and the option name/value pairs that belong to active
 * checks. validateTools hands version checking to Flake8Synchronizer and rewraps its failure.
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
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.findings.flake8.Flake8Synchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.NonNull;

/** Configuration for the flake8 tool */
public class Flake8Configuration extends ToolConfigurationBase {

    /** The string used to identify findings of this tool */
    public static final String FINDING_CATEGORY = "Flake8";

    /** All, relative to this resource path, there should be a folder for every plugin with the check mapping. */
    private static final String MAPPINGS_TSV_ROOT_DIR = "flake8";
    /** Resource file containing the expected version of flake8 */
    public static final String EXPECTED_VERSION_FILE = MAPPINGS_TSV_ROOT_DIR + "/version.txt";
    /** All check descriptions should be found within this resource dir. */
    private static final String DESCRIPTIONS_ROOT_DIR = "flake8";
    /**
     * The prefix that is added to every generated Check-ID.
     */
    private static final String CHECKID_PREFIX = "flake8-";
    /** Allowed check plugins */
    private static final List<String> SUPPORTED_PLUGINS = List.of("bugbear", "mccabe", "pycodestyle", "pyflakes");
    /** Strip our custom check ID prefix */
    @Contract(pure = true)
    public static @NonNull String stripCheckIdPrefix(@NonNull String checkId) {
        return StringUtils.stripPrefix(checkId, CHECKID_PREFIX);
    }

    /** Add our custom check ID prefix */
    @Contract(pure = true)
    public static @NonNull String addCheckIdPrefix(@NonNull String checkId) {
        // Plain concatenation, so "E1" becomes "flake8-E1"; the result is not checked for an
        // existing prefix, and applying it twice gives "flake8-flake8-E1".
        return CHECKID_PREFIX + checkId;
    }

    /**
     * Default scope value 79; forwarded to the trigger as "max-line-length" and looked up by the
     * literal field name "maxLineLength" in registerQualityIndicators, so a rename must update
     * that string too.
     */
    @ConfigExposed(
            name = "Flake8: maximum line length",
            visibility = ConfigExposed.EConfigVisibility.DEFAULT,
            description = "The maximum allowed line length"
    )
    public CodeScopeAware<Integer> maxLineLength = CodeScopeAware.defaultCodeScopeWithValue(79);

    /**
     * Default -1, which the exposed description defines as unconfigured; forwarded unchanged as
     * "max-doc-line-length" and looked up by the string "maxDocLineLength".
     */
    @ConfigExposed(
            name = "Flake8: maximum doc line length",
            visibility = ConfigExposed.EConfigVisibility.ADVANCED,
            description = "The maximum allowed doc line length. `-1` means unconfigured (default)"
    )
    public CodeScopeAware<Integer> maxDocLineLength = CodeScopeAware.defaultCodeScopeWithValue(-1);

    /**
     * Default 4; forwarded as "indent-size" and looked up by the string "indentSize" when
     * registering global options.
     */
    @ConfigExposed(
            name = "Flake8: indent size",
            visibility = ConfigExposed.EConfigVisibility.ADVANCED,
            description = "Number of spaces used for indentation"
    )
    public CodeScopeAware<Integer> indentSize = CodeScopeAware.defaultCodeScopeWithValue(4);

    /** Helper record to combine the mapping information and the check description */
    private record CheckInfo(String plugin, CheckMapping mapping, String description, Collection<ToolCheckOption> options) {
    }

    /** Map of check ID to information */
    private final Map<String, CheckInfo> checksById;

    /** Returns the path to the check mapping file for the given plugin relative to the resource root directory. */
    @Contract(pure = true)
    private static @NonNull String getCheckMappingPathFor(@NonNull String plugin) {
        // For plugin "mccabe" this yields "flake8/mccabe/check-mappings.tsv"; loadChecksForPlugins
        // opens it with Resource.of, so it is required for every supported plugin.
        return MAPPINGS_TSV_ROOT_DIR + "/" + plugin + "/check-mappings.tsv";
    }

    /** Returns the path to the check options file for the given plugin relative to the resource root directory. */
    @Contract(pure = true)
    private static @NonNull String getCheckOptionsPathFor(@NonNull String plugin) {
        // For "mccabe" this yields "flake8/mccabe/check-options.tsv"; this file is opened via
        // Resource.asOptional, so a plugin may omit it.
        return MAPPINGS_TSV_ROOT_DIR + "/" + plugin + "/check-options.tsv";
    }

    /** Returns the directory with the check descriptions for the given plugin relative to the resource root directory. */
    @Contract(pure = true)
    private static @NonNull String getCheckDescriptionBasePathFor(@NonNull String plugin) {
        // For "mccabe" this yields "flake8/mccabe", the base passed to getDescription for each of
        // that plugin's checks.
        return DESCRIPTIONS_ROOT_DIR + "/" + plugin;
    }

    /**
     * Loads all checks before declareCodeScopeAware runs; an unreadable resource aborts
     * construction instead of leaving an empty check map.
     */
    public Flake8Configuration() throws ProjectConfigurationException {
        super(EAnalysisTool.FLAKE8, "Flake8");
        try {
            checksById = loadChecksForPlugins();
        } catch (IOException e) {
            // checksById is final, so an IOException cannot fall through; it is wrapped in the
            // configuration exception the constructor declares.
            throw new ProjectConfigurationException(e);
        }
        declareCodeScopeAware();
    }

    /**
     * Walks SUPPORTED_PLUGINS in list order into one HashMap keyed by check ID. If two plugins
     * define the same ID, the later plugin's entry replaces the earlier one (bugbear, then mccabe,
     * pycodestyle, pyflakes).
     */
    private @NonNull Map<String, CheckInfo> loadChecksForPlugins() throws IOException {
        Map<String, CheckInfo> checkInfos = new HashMap<>();

        for (String plugin : SUPPORTED_PLUGINS) {
            Map<String, CheckMapping> checkMappings = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(Resource.of(Flake8Configuration.class, getCheckMappingPathFor(plugin)));
            Optional<Multimap<String, ToolCheckOption>> pluginOptions = Resource.asOptional(Flake8Configuration.class, getCheckOptionsPathFor(plugin))
                    .map(CheckMappingAndCheckOptionTSVUtils::readCheckOptionsFromTsvByFullID);
            String descriptionBasePath = getCheckDescriptionBasePathFor(plugin);

            for (CheckMapping mapping : checkMappings.values()) {
                String description = getDescription(mapping.checkId, descriptionBasePath);
                // Guava's Multimap.get returns an empty collection for unknown keys, so a check
                // without options gets an empty collection whether or not the options file exists.
                checkInfos.put(mapping.checkId, new CheckInfo(plugin, mapping, description, pluginOptions.map(o -> o.get(mapping.checkId)).orElse(Collections.emptyList())));
            }
        }
        return checkInfos;
    }

    private void registerCheckInfoAsFinding(
            @NonNull CheckInfo checkInfo,
            CodeScopeName codeScope
    ) throws ProjectConfigurationException {
        String group = getGroup(checkInfo.mapping.group);
        // Registers the finding type for the given code scope with the readable name, description,
        // default enablement, auto-allow flag and options captured at construction.
        createFindingType(checkInfo.mapping.checkId, checkInfo.mapping.getReadableCheckName(), checkInfo.description, group, checkInfo.mapping.getEffectiveDefaultEnablement(), checkInfo.mapping.autoAllowed, checkInfo.options, codeScope);
    }

    @Override
    protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
        // Groups missing from this scope's group-to-indicator map, which registerQualityIndicators
        // fills, fall back to "Uncategorized Flake8 Check".
        return getGroupToQualityIndicator(codeScopeName).getOrDefault(groupName, "Uncategorized Flake8 Check");
    }

    @Override
    protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(proxy.getCodeScopeNames());
        // With no active checks the method returns before creating a trigger and also skips
        // super.configureProjectInternal.
        if (activeChecksPerCodeScope == null) {
            return;
        }
        TriggerBuilder trigger = new TriggerBuilder(Flake8Synchronizer.class, ETriggerConcurrency.PARALLEL);

        // The active checks are wrapped with ITriggerParameter.of, while the three CodeScopeAware
        // fields below are passed directly.
        trigger.setTriggerParameter("checks", ITriggerParameter.of(activeChecksPerCodeScope));
        trigger.setTriggerParameter("max-line-length", maxLineLength);
        trigger.setTriggerParameter("max-doc-line-length", maxDocLineLength);
        trigger.setTriggerParameter("indent-size", indentSize);

        // Options are computed from the same active-check map, so options of inactive checks never
        // reach the trigger.
        trigger.setTriggerParameter("check-options", ITriggerParameter.of(extractCheckOptions(activeChecksPerCodeScope)));

        proxy.createTrigger(trigger);

        // The base class is configured only after the trigger has been handed to the proxy.
        super.configureProjectInternal(proxy);
    }

    private CodeScopeAware<PairList<String, String>> extractCheckOptions(
            CodeScopeAware<Collection<String>> selectedChecks
    ) {
        CodeScopeAware<PairList<String, String>> checkOptions = CodeScopeAware.empty();
        for (CodeScopeName codeScopeName : selectedChecks.getCodeScopeNames()) {
            Collection<String> checksForCodeScope = selectedChecks.getValue(codeScopeName);
            // Every scope present in selectedChecks gets a PairList, even an empty one, so later
            // getValue calls for that scope return a list.
            checkOptions.setValue(codeScopeName, new PairList<>());
            if (checksForCodeScope.isEmpty()) {
                continue;
            }
            // Option IDs have the form "check#option". For example, in a scope with active check
            // "E1", key "E1#limit" with value 10 adds the pair ("limit", "10"). The same key in a
            // scope where E1 is inactive adds nothing.
            for (Map.Entry<String, Object> entry : valueByOptionsId.getValue(codeScopeName).entrySet()) {
                // Null values map to null and then fail the emptiness test, so both null and
                // empty-string options are skipped.
                String value = Optional.ofNullable(entry.getValue()).map(String::valueOf).orElse(null);
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                String checkName = StringUtils.getFirstPart(entry.getKey(), "#");
                if (!checksForCodeScope.contains(checkName)) {
                    continue;
                }
                String optionName = StringUtils.getLastPart(entry.getKey(), "#");
                checkOptions.getValue(codeScopeName).add(optionName, value);
            }
        }
        return checkOptions;
    }

    @Override
    public void validateTools() throws ProjectConfigurationException {
        try {
            // Any SolmeRioException from the version check becomes a ProjectConfigurationException
            // with a fixed message and the original as cause.
            Flake8Synchronizer.verifyFlake8Version();
        } catch (SolmeRioException e) {
            throw new ProjectConfigurationException("Flake8 tool validation failed", e);
        }
    }

    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) throws ProjectConfigurationException {
        // Nothing is registered unless flake8 is among the selected tools.
        if (!tools.contains(this.tool)) {
            return;
        }
        CodeScopeName codeScope = template.getCodeScope();
        // autoExpose runs for this code scope before getOptionForField is called for the same
        // scope at the end.
        autoExpose(codeScope);

        Map<String, String> groupToQualityIndicator = getOrInitGroupToQualityIndicator(codeScope);
        for (CheckInfo check : checksById.values()) {
            EFindingEnablement enablement = check.mapping.getEffectiveDefaultEnablement();
            // Checks whose effective default enablement is null get neither a group mapping nor a
            // finding type.
            if (enablement == null) {
                continue;
            }
            // The group/category pair is validated against the entries put by earlier checks
            // before this check's own pair is put.
            CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(check.mapping.group, check.mapping.category, groupToQualityIndicator);
            groupToQualityIndicator.put(check.mapping.group, check.mapping.category);

            registerCheckInfoAsFinding(check, codeScope);
        }

        // The superclass runs after all flake8 finding types for this scope are created.
        super.registerQualityIndicators(template, languages, tools);
        template.registerConfiguration(this);
        // Each of the three numeric options is registered as a global code-scope-aware option for
        // the template's scope.
        template.registerGlobalOptionCodeScopeAware(getOptionForField("maxLineLength", codeScope));
        template.registerGlobalOptionCodeScopeAware(getOptionForField("maxDocLineLength", codeScope));
        template.registerGlobalOptionCodeScopeAware(getOptionForField("indentSize", codeScope));
    }
}
