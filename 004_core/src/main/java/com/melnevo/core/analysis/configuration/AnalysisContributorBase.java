package com.melnevo.core.analysis.configuration;

import com.melnevo.core.analysis.IndexBasedAnalysisConstants;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;

/** Base implementation for contributing analysis configurations to projects. */
public abstract class AnalysisContributorBase implements IAnalysisContributor {

    protected GlobalStorageSystem globalStorageSystem;

    /**
     * Each factory is paired with the decider that gates it, in registration order.
     * createAllConfigurations ignores the deciders, while contributeToTemplates applies them.
     */
    private final PairList<IFactory<AnalysisConfigurationBase, ProjectConfigurationException>, IConfigurationDecider>
            configurations = new PairList<>();

    /**
     * Registers a contributor for which no additional conditions apply.
     */
    protected void registerContributor(
            IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory) {
        // A decider that always returns true, so the configuration is included for any languages
        // and tools.
        registerContributor(contributorFactory, (languages, tools) -> true);
    }

    /**
     * Registers a contributor for the given tool, i.e. only projects using the tool will be contributed to.
     */
    protected void registerContributor(
            IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory,
            EAnalysisTool tool) {
        // The configuration is included only if the chosen tool appears in the tool set passed to
        // the decider, which is the union over all code scopes.
        registerContributor(contributorFactory, (languages, tools) -> tools.contains(tool));
    }

    /**
     * Registers a contributor for the given languages, i.e. only projects with one of these languages will be
     * contributed to.
     */
    protected void registerContributor(
            IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory, ELanguage... languages) {
        // At least one of the given languages must occur in the project's languages. An empty
        // varargs list never matches, so the configuration is then never included.
        registerContributor(contributorFactory,
                (templateLanguages, tools) -> !CollectionUtils.intersectionSet(templateLanguages,
                        CollectionUtils.asHashSet(languages)).isEmpty());
    }

    /**
     * Registers a contributor for the given languages, i.e. only projects with one of these languages will be
     * contributed to.
     */
    protected void registerContributor(
            IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory, Set<ELanguage> languages) {
        // Same rule as the varargs overload. An empty set never matches.
        registerContributor(contributorFactory,
                (templateLanguages, tools) -> !CollectionUtils.intersectionSet(templateLanguages, languages).isEmpty());
    }

    /**
     * Registers a contributor that is only included if the project's languages contain a code language.
     */
    protected void registerCodeOnlyContributor(
            IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory) {
        registerContributor(contributorFactory,
                (languages, tools) -> IndexBasedAnalysisConstants.containsCodeLanguage(languages));
    }

    /**
     * Creates all quality criteria configurations registered by this contributor.
     */
    @Override
    public List<AnalysisConfigurationBase> createAllConfigurations(GlobalStorageSystem globalStorageSystem)
            throws ProjectConfigurationException {
        // The first storage system seen is kept, and later calls never replace it.
        // contributeToTemplates, by contrast, overwrites the field every time.
        if (this.globalStorageSystem == null) {
            this.globalStorageSystem = globalStorageSystem;
        }
        List<AnalysisConfigurationBase> createdConfigurations = new ArrayList<>();
        // Every registered factory is called regardless of its decider, in registration order. A
        // factory exception aborts the whole call.
        for (Pair<IFactory<AnalysisConfigurationBase, ProjectConfigurationException>, IConfigurationDecider> configuration : configurations) {
            createdConfigurations.add(configuration.getFirst().create());
        }
        return createdConfigurations;
    }

    /**
     * Registers a contributor that will only be included if the given decider returns true for the project's languages,
     * and tools.
     */
    private void registerContributor(
            IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory,
            IConfigurationDecider decider) {
        configurations.add(contributorFactory, decider);
    }

    /**
     * Initializes the quality criteria configurations and registers their quality indicators in the configuration
     * templates of the given {@link ConfigurationTemplateManager}.
     */
    @Override
    public void contributeToTemplates(ConfigurationTemplateManager templateManager,
                                      CodeScopeAware<Set<ELanguage>> languagesPerCodeScope,
                                      CodeScopeAware<Set<EAnalysisTool>> toolsPerCodeScope,
                                      GlobalStorageSystem storageSystem) throws ProjectConfigurationException {
        // Holds the class names of the configurations created in this call, so that a second
        // registration of the same class is caught.
        Set<String> createdConfigurations = new HashSet<>();

        // The indexed loop gives access to both halves of the PairList entry.
        for (int i = 0; i < configurations.size(); i++) {
            IConfigurationDecider decider = configurations.getSecond(i);
            // The decider sees the union of languages and tools across all code scopes. The
            // configuration is then registered in every template, and each template receives only
            // the languages and tools of its own scope.
            if (decider.shouldBeIncluded(
                    languagesPerCodeScope.getValues().stream().flatMap(Set::stream).collect(Collectors.toSet()),
                    toolsPerCodeScope.getValues().stream().flatMap(Set::stream).collect(Collectors.toSet()))) {
                // Set before create(), so factories that read the field see this call's storage
                // system.
                globalStorageSystem = storageSystem;

                AnalysisConfigurationBase configuration = configurations.getFirst(i).create();

                // The check is made after create(), so a duplicate is still instantiated before
                // the assertion fails. Only configurations that pass their decider take part in
                // the check.
                checkConfigurationsAreUnique(configuration, createdConfigurations);
                for (ConfigurationTemplate configurationTemplate : templateManager.getConfigurationTemplates()) {
                    configuration.registerQualityIndicators(configurationTemplate,
                            languagesPerCodeScope.getValue(configurationTemplate.getCodeScope()),
                            toolsPerCodeScope.getValue(configurationTemplate.getCodeScope()));
                }
            }
        }
    }

    private static void checkConfigurationsAreUnique(AnalysisConfigurationBase configuration,
                                                     Set<String> createdConfigurations) {
        // Uniqueness is decided by the runtime class name. Two instances of the same class count
        // as duplicates even if their contents differ.
        String configName = configuration.getClass().getName();
        boolean configAdded = createdConfigurations.add(configName);
        CCSMAssert.isTrue(configAdded,
                "Registering the same analysis configuration multiple times is not possible: " + configName);
    }
}
