package com.melnevo.index.configuration.tools;

import com.google.common.collect.Multimap;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.shared.CodeScopeName;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.Contract;

/**
 * Loads all available check mappings and check options for all supported sub-plugins from the {@value
 * MAPPINGS_TSV_ROOT_DIR} bundle directory. The sub-plugins must be listed in {@link #SUPPORTED_PLUGINS}.
 * <p>
 * The mappings contain the known checks and the default group and category. The check options define what properties can
 * be configured for certain checks. In the constructor, this {@link ToolConfigurationBase} registers a finding type for
 * each mapped check that has a default enablement.
 * <p>
 * In addition, this class also provides basic global options and a {@link Flake8Synchronizer} trigger so that properly
 * configured Flake8 checks are executed during {@link Flake8Synchronizer} execution.
 */
public class Flake8Configuration extends ToolConfigurationBase {

    public static final String FINDING_CATEGORY = "Flake8";
    /**
     * The root directory containing the Flake8 check metadata. Also used for Flake8 related data.
     */
    private static final String MAPPINGS_TSV_ROOT_DIR = "flake8";
    public static final String EXPECTED_VERSION_FILE = MAPPINGS_TSV_ROOT_DIR + "/version.txt";
    /**
     * The root directory containing the Flake8 plugin check descriptions, one sub-directory per sub-plugin.
     */
    private static final String DESCRIPTIONS_ROOT_DIR = "flake8";
    private static final String CHECKID_PREFIX = "flake8-";
    /**
     * List of supported sub-plugins. Each plugin in this list must have a sub-folder with a check-mappings.tsv and
     * optionally a check-options.tsv.
     */
    private static final List<String> SUPPORTED_PLUGINS = List.of("bugbear", "mccabe", "pycodestyle", "pyflakes");

    /**
     * Remove the Flake8 check ID prefix from a full check ID.
     */
    @Contract(pure = true)
    public static @NonNull String stripCheckIdPrefix(@NonNull String checkId) {
        return StringUtils.stripPrefix(checkId, CHECKID_PREFIX);
    }

    /**
     * Add the Flake8 check ID prefix to the base check ID.
     */
    @Contract(pure = true)
    public static @NonNull String addCheckIdPrefix(@NonNull String checkId) {
        return CHECKID_PREFIX + checkId;
    }

    @ConfigExposed(name = "Flake8: maximum line length", visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = "The maximum allowed line length")
    public int maxLineLength = 79;

    @ConfigExposed(name = "Flake8: maximum doc line length", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "The maximum allowed doc line length. `-1` means unconfigured (default)")
    public int maxDocLineLength = -1;

    @ConfigExposed(name = "Flake8: indent size", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Number of spaces used for indentation")
    public int indentSize = 4;

    public Flake8Configuration() throws ProjectConfigurationException {
        super(EAnalysisTool.FLAKE8, FINDING_CATEGORY);

        Map<String, String> groupToQualityIndicator = getGroupToQualityIndicator(CodeScopeAware.DEFAULT_CODE_SCOPE);

        try {
            Map<String, CheckInfo> checks = loadChecksForPlugins();
            for (CheckInfo check : checks.values()) {
                // Skip checks without a default enablement in the check mapping.
                EFindingEnablement enablement = check.mapping().defaultEnablement;
                if (enablement == null) {
                    continue;
                }

                String qualityIndicator = check.mapping().category;
                CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(check.mapping().group,
                        qualityIndicator, groupToQualityIndicator);
                groupToQualityIndicator.put(check.mapping().group, qualityIndicator);

                registerCheckInfoAsFinding(check);
            }
        } catch (IOException e) {
            throw new ProjectConfigurationException(e);
        }

        autoExpose();
    }

    /**
     * Container class for combined check data from check mappings and check options.
     */
    private record CheckInfo(
            String plugin, // The sub-plugin the check belongs to
            CheckMapping mapping, String description, // The full, user-friendly check description
            Collection<ToolCheckOption> options) {
    }

    /**
     * Return the check mapping path for the given sub-plugin.
     */
    @Contract(pure = true)
    private static @NonNull String getCheckMappingPathFor(@NonNull String plugin) {
        return MAPPINGS_TSV_ROOT_DIR + "/" + plugin + "/check-mappings.tsv";
    }

    /**
     * Return the check options path for the given sub-plugin.
     */
    @Contract(pure = true)
    private static @NonNull String getCheckOptionsPathFor(@NonNull String plugin) {
        return MAPPINGS_TSV_ROOT_DIR + "/" + plugin + "/check-options.tsv";
    }

    /**
     * Return the hierarchical check description base path for the given sub-plugin.
     */
    @Contract(pure = true)
    private static @NonNull String getCheckDescriptionBasePathFor(@NonNull String plugin) {
        return DESCRIPTIONS_ROOT_DIR + "/" + plugin;
    }

    /**
     * Load all checks from the mapping and option TSV files for all supported sub-plugins.
     *
     * @return map of checks from check ID to check info.
     * @throws IOException if one of the files could not be read.
     */
    private @NonNull Map<String, CheckInfo> loadChecksForPlugins() throws IOException {
        Map<String, CheckInfo> checkInfos = new HashMap<>();
        for (String plugin : SUPPORTED_PLUGINS) {
            // Load check mappings for plugin
            Map<String, CheckMapping> checkMappings = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(
                    Resource.of(Flake8Configuration.class, getCheckMappingPathFor(plugin)));

            // Load check options for plugin
            Optional<Multimap<String, ToolCheckOption>> pluginOptions =
                    Resource.asOptional(Flake8Configuration.class, getCheckOptionsPathFor(plugin))
                            .map(CheckMappingAndCheckOptionTSVUtils::readCheckOptionsFromTsvByFullID);

            String descriptionBasePath = getCheckDescriptionBasePathFor(plugin);
            // Store information in one global object
            for (CheckMapping mapping : checkMappings.values()) {
                String description = getDescription(mapping.checkId, descriptionBasePath);
                checkInfos.put(mapping.checkId,
                        new CheckInfo(plugin, mapping, description,
                                pluginOptions.map(o -> o.get(mapping.checkId)).orElse(Collections.emptyList())));
            }
        }
        return checkInfos;
    }

    /**
     * Register a {@link CheckInfo} as finding in the registry and global configuration.
     */
    private void registerCheckInfoAsFinding(@NonNull CheckInfo checkInfo)
            throws IOException, ProjectConfigurationException {
        String group = getGroup(checkInfo.mapping.group);
        createFindingType(
                checkInfo.mapping.checkId,
                checkInfo.mapping.getReadableCheckName(), checkInfo.description,
                group,
                checkInfo.mapping.defaultEnablement,
                checkInfo.mapping.autoAllowed,
                checkInfo.options,
                CodeScopeAware.DEFAULT_CODE_SCOPE);
    }

    /**
     * Determine the quality indicator for a given group. This is overwritten to use the categories from the check
     * mappings.
     */
    @Override
    protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
        return getGroupToQualityIndicator(CodeScopeAware.DEFAULT_CODE_SCOPE).getOrDefault(groupName,
                "Uncategorized Flake8 Check");
    }

    @Override
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Get all configured active findings
        Set<String> selectedChecks = new HashSet<>(getActiveFindingGroupNames(CodeScopeAware.DEFAULT_CODE_SCOPE));

        if (selectedChecks.isEmpty()) {
            // We don't want a trigger, so we just terminate early
            return;
        }

        TriggerBuilder trigger = new TriggerBuilder(Flake8Synchronizer.class, ETriggerConcurrency.PARALLEL);
        trigger.setTriggerParameter("checks", ITriggerParameter.of(selectedChecks));
        trigger.setTriggerParameter("max-line-length", maxLineLength);
        trigger.setTriggerParameter("max-doc-line-length", maxDocLineLength);
        trigger.setTriggerParameter("indent-size", indentSize);
        trigger.setTriggerParameter("check-options", ITriggerParameter.of(extractCheckOptions(selectedChecks)));

        proxy.createTrigger(trigger);

        super.configureProject(proxy);
    }

    private PairList<String, String> extractCheckOptions(Set<String> selectedChecks) {
        PairList<String, String> checkOptions = new PairList<>();

        // Find all enabled options
        for (Map.Entry<String, Object> entry : valueByOptionsId.getValue(CodeScopeAware.DEFAULT_CODE_SCOPE)
                .entrySet()) {
            // Option has not been set
            String value = Optional.ofNullable(entry.getValue()).map(String::valueOf).orElse(null);
            if (StringUtils.isEmpty(value)) {
                continue;
            }

            // Check if the option corresponds to one of the set checks
            String checkName = StringUtils.getFirstPart(entry.getKey(), "#");
            if (!selectedChecks.contains(checkName)) {
                continue;
            }

            // Option is set and can be used
            String optionName = StringUtils.getLastPart(entry.getKey(), "#");
            checkOptions.add(optionName, value);
        }

        return checkOptions;
    }

    @Override
    public void validateTools() throws ProjectConfigurationException {
        try {
            Flake8Synchronizer.verifyFlake8Version();
        } catch (SolmeRioException e) {
            throw new ProjectConfigurationException("Flake8 tool validation failed", e);
        }
    }

    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
                                          Set<EAnalysisTool> tools) throws ProjectConfigurationException {
        if (!tools.contains(tool)) {
            return;
        }

        super.registerQualityIndicators(template, languages, tools);
        template.registerConfiguration(this);
        template.registerGlobalOption(getOptionForField("maxLineLength"));
        template.registerGlobalOption(getOptionForField("maxDocLineLength"));
        template.registerGlobalOption(getOptionForField("indentSize"));
    }
}
