/*
 * Registers the analysis configuration contributors that build the project configuration
 * templates, and then turns on selected findings options for the default dashboards. The
 * constructor fixes which contributors exist, and in what order, by passing factories to the base
 * class. Some registrations carry a language or a language set, and others go through a separate
 * code-only registration method. When templates are contributed, the base class does its work
 * first, and then this class overrides options of a few quality indicator templates in the default
 * code scope.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.AnalysisContributorBase;
import com.melnevo.core.analysis.configuration.ConfigurationTemplateManager;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.QualityIndicatorTemplate;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * A contributor to the project configuration for registering the enabled
 * analysis tools.
 */
@SuppressWarnings("unused")
public class AnalysisContributor extends AnalysisContributorBase {

    /** Constructor */
    public AnalysisContributor() {
        // Registration order follows the call order in this constructor. A factory passed alone
        // has no language restriction at this call site, while the trailing arguments on some
        // calls hand a single language, several languages or a language set to the base class.
        registerContributor(CoreConfiguration::new);
        registerContributor(StructuringConfiguration::new);
        registerContributor(RepositoryConfiguration::new);
        // The lambda reads globalStorageSystem when the supplier is invoked, not when the
        // constructor registers it, so it sees the value the field holds at that later time.
        registerContributor(() -> new ResourceConfiguration(globalStorageSystem));
        registerContributor(FileMetadataConfiguration::new, LanguageGroups.SAP_LANGUAGES);
        registerContributor(LanguageAdjustmentConfiguration::new, ELanguage.CPP, ELanguage.C,
                ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);
        registerContributor(SwiftLanguageAdjustmentConfiguration::new, ELanguage.SWIFT);
        registerContributor(CloningConfiguration::new);
        // This goes through registerCodeOnlyContributor rather than registerContributor, so its
        // handling is decided by that base class method.
        registerCodeOnlyContributor(CommentAnalysisConfiguration::new);
        registerContributor(PreCommitAnalysisConfiguration::new);
        registerContributor(ArchitectureAnalysisConfiguration::new);
        registerContributor(NamingConventionConfiguration::new);
        registerContributor(TestCoverageConfiguration::new);
        registerContributor(SimulinkAnalysisConfiguration::new, ELanguage.SIMULINK);
        registerContributor(SimulinkNamingConventionAnalysisConfiguration::new, ELanguage.SIMULINK);
        registerContributor(SimulinkCloneConfiguration::new, ELanguage.SIMULINK);
        // The toggle is read once, while the constructor runs. If it is switched on afterwards, an
        // instance that already exists never gains the binary size contributor.
        if (EFeatureToggle.ENABLE_EXPERIMENTAL_BINARY_SIZE_CHECKS.isEnabled()) {
            registerContributor(BinarySizeAnalysisConfiguration::new,
                    BinarySizeAnalysisConfiguration.SUPPORTED_LANGUAGES);
        }
        registerContributor(ChecksConfiguration::new);
        registerContributor(WorkItemCoreConfiguration::new);
        registerContributor(WorkItemMetricsCoreConfiguration::new);
        registerContributor(DataflowAnalysisConfiguration::new);
        registerContributor(TaintAnalysisConfiguration::new);
        registerContributor(TestGapConfiguration::new);
        registerContributor(TestSupportConfiguration::new);
        registerCodeOnlyContributor(RedundantLiteralAnalysisConfiguration::new);
        registerCodeOnlyContributor(CopyrightLicenseAnalysisConfiguration::new);
        registerContributor(TeamAnalysisConfiguration::new);
        registerContributor(InconsistentCloneChangeAlertConfiguration::new);
        registerCodeOnlyContributor(ReviewAnalysisConfiguration::new);
    }

    public int orderingHint() {
        return -2147483647;
    }

    /**
     * The base contribution runs first, and the dashboard options are adjusted afterwards on the
     * templates it produced.
     */
    @Override
    public void contributeToTemplates(ConfigurationTemplateManager templateManager,
                                      CodeScopeAware<Set<ELanguage>> languagesPerCodeScope,
                                      CodeScopeAware<Set<EAnalysisTool>> toolsPerCodeScope, GlobalStorageSystem storageSystem)
            throws ProjectConfigurationException {
        super.contributeToTemplates(templateManager, languagesPerCodeScope, toolsPerCodeScope, storageSystem);
        enableQualityIndicatorOptionsForDefaultDashboards(templateManager);
    }

    /**
     * Enables the findings options of some quality indicator templates of the default code scope, so that they are
     * shown on default dashboards.
     */
    private static void enableQualityIndicatorOptionsForDefaultDashboards(ConfigurationTemplateManager templateManager)
            throws ProjectConfigurationException {
        // For the Architecture category, both the red and the yellow findings density options are
        // set to true, as value and as default in the default code scope.
        adjustIndicatorIfAvailable(templateManager, Set.of("Architecture"), categoryTemplate -> {
            categoryTemplate.getOption("Findings Density (Red)")
                    .setValueAndDefaultValue("true", CodeScopeAware.DEFAULT_CODE_SCOPE);
            categoryTemplate.getOption("Findings Density (Yellow)")
                    .setValueAndDefaultValue("true", CodeScopeAware.DEFAULT_CODE_SCOPE);
        });

        // The same adjuster runs for each of the four categories, and any category whose indicator
        // is absent is skipped. Because the categories come from Set.of, their iteration order is
        // unspecified.
        adjustIndicatorIfAvailable(templateManager, Set.of("Comprehensibility", "Documentation", "Correctness", "Error Handling"), categoryTemplate -> {
            categoryTemplate.getOption("Number of Findings (Red)")
                    .setValueAndDefaultValue("true", CodeScopeAware.DEFAULT_CODE_SCOPE);
            categoryTemplate.getOption("Findings Density")
                    .setValueAndDefaultValue("true", CodeScopeAware.DEFAULT_CODE_SCOPE);
        });
    }

    /** Adjusts the indicator of each given category if available, otherwise does nothing for it. */
    private static void adjustIndicatorIfAvailable(ConfigurationTemplateManager templateManager, Set<String> qualityCategories, ConsumerWithException<QualityIndicatorTemplate, ProjectConfigurationException> adjuster) throws ProjectConfigurationException {
        // The default code scope template is fetched again for every category, and each lookup
        // only reads from it.
        for (String category : qualityCategories) {
            QualityIndicatorTemplate categoryTemplate = templateManager.getConfigurationTemplate(CodeScopeAware.DEFAULT_CODE_SCOPE)
                    .getQualityIndicator(category);
            // A null template means the category has no quality indicator in the default scope, so
            // nothing is changed and the loop continues.
            if (categoryTemplate != null) {
                // If the adjuster throws ProjectConfigurationException, the exception propagates
                // and the remaining categories are not adjusted.
                adjuster.accept(categoryTemplate);
            }
        }
    }
}
