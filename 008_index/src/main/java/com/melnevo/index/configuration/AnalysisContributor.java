/*
 * Sets up the analysis index's configuration contributors in its constructor, some for every
 * language and some only for given languages or language groups. When templates are built, the
 * base class contributes first, and then selected quality indicator options are switched on for
 * the default code scope.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.AnalysisContributorBase;
import com.melnevo.core.analysis.configuration.ConfigurationTemplateManager;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.QualityIndicatorTemplate;
import com.melnevo.index.configuration.rust.RustLanguageAdjustmentConfiguration;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * Melnevo engine plugin contributions for the analysis index.
 */
public class AnalysisContributor extends AnalysisContributorBase {

	/**
	 * Constructor.
	 */
	public AnalysisContributor() {
		registerContributor(CoreConfiguration::new);
		registerContributor(StructuringConfiguration::new);
		registerContributor(RepositoryConfiguration::new);
		// The lambda reads globalStorageSystem only when the supplier is called, not while this
		// constructor runs.
		registerContributor(() -> new ResourceConfiguration(globalStorageSystem));
		registerContributor(FileMetadataConfiguration::new, LanguageGroups.SAP_LANGUAGES);

		// Languages using a target triple: all C languages and derivatives, and also Rust.
		EnumSet<ELanguage> languagesUsingTargetTriple = EnumSet.copyOf(LanguageGroups.C_AND_DERIVATIVES);
		// EnumSet.copyOf builds a new set, so adding Rust here leaves the shared C_AND_DERIVATIVES
		// group unchanged.
		languagesUsingTargetTriple.add(ELanguage.RUST);
		registerContributor(LanguageAdjustmentConfiguration::new, languagesUsingTargetTriple);
		registerContributor(CompilationDatabasesConfiguration::new, LanguageGroups.C_AND_DERIVATIVES);
		// Rust is registered both here and, through the target-triple set above, for
		// LanguageAdjustmentConfiguration.
		registerContributor(RustLanguageAdjustmentConfiguration::new, ELanguage.RUST);
		registerContributor(SwiftLanguageAdjustmentConfiguration::new, ELanguage.SWIFT);

		registerContributor(CloningConfiguration::new);
		registerCodeOnlyContributor(CommentAnalysisConfiguration::new);
		registerContributor(PreCommitAnalysisConfiguration::new);
		registerContributor(ArchitectureAnalysisConfiguration::new);
		registerContributor(NamingConventionConfiguration::new);
		registerContributor(TestCoverageConfiguration::new);
		registerContributor(SimulinkAnalysisConfiguration::new, ELanguage.SIMULINK);
		registerContributor(SimulinkNamingConventionAnalysisConfiguration::new, ELanguage.SIMULINK);
		registerContributor(SimulinkCloneConfiguration::new, ELanguage.SIMULINK);
		registerContributor(BinarySizeAnalysisConfiguration::new, BinarySizeAnalysisConfiguration.SUPPORTED_LANGUAGES);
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
		// One above the smallest int value.
		return Integer.MIN_VALUE + 1;
	}

	@Override
	public void contributeToTemplates(
			ConfigurationTemplateManager templateManager,
			CodeScopeAware<Set<ELanguage>> languagesPerCodeScope,
			CodeScopeAware<Set<EAnalysisTool>> toolsPerCodeScope,
			GlobalStorageSystem storageSystem
	) throws ProjectConfigurationException {
		// The base contributions run before the option changes below, which then work on the
		// templates as the base call left them.
		super.contributeToTemplates(templateManager, languagesPerCodeScope, toolsPerCodeScope, storageSystem);

		enableQualityIndicatorOptionsForDefaultDashboards(templateManager);
	}

	/**
	 * Enables selected quality indicator options for the default dashboards.
	 */
	private static void enableQualityIndicatorOptionsForDefaultDashboards(ConfigurationTemplateManager templateManager)
			throws ProjectConfigurationException {
		// For Architecture, both findings density thresholds are set to "true" as value and
		// default in the default code scope.
		adjustIndicatorIfAvailable(templateManager, Set.of("Architecture"), categoryTemplate -> {
			categoryTemplate.getOption("Findings Density (Red)")
					.setValueAndDefaultValue("true", CodeScopeAware.DEFAULT_CODE_SCOPE);
			categoryTemplate.getOption("Findings Density (Yellow)")
					.setValueAndDefaultValue("true", CodeScopeAware.DEFAULT_CODE_SCOPE);
		});

		// All four categories share one adjuster and are looked up one by one, so a category
		// missing from the template doesn't stop the others.
		adjustIndicatorIfAvailable(templateManager, Set.of(
						"Comprehensibility",
						"Documentation",
						"Correctness",
						"Error Handling"
				), categoryTemplate -> {
					// Option names must match the template's option names exactly.
					categoryTemplate.getOption("Number of Findings (Red)")
							.setValueAndDefaultValue("true", CodeScopeAware.DEFAULT_CODE_SCOPE);
					categoryTemplate.getOption("Findings Density")
							.setValueAndDefaultValue("true", CodeScopeAware.DEFAULT_CODE_SCOPE);
				}
		);
	}

	/**
	 * Applies the adjuster to each named quality indicator of the default code scope template, and
	 * skips any name that has no indicator there.
	 */
	private static void adjustIndicatorIfAvailable(
			ConfigurationTemplateManager templateManager,
			Set<String> qualityCategories,
			ConsumerWithException<QualityIndicatorTemplate, ProjectConfigurationException> adjuster
	) throws ProjectConfigurationException {
		// The iteration order of Set.of is not fixed, which is harmless here because each
		// category's adjustment touches only its own template.
		for (String category : qualityCategories) {
			QualityIndicatorTemplate categoryTemplate = templateManager.getConfigurationTemplate(
					CodeScopeAware.DEFAULT_CODE_SCOPE).getQualityIndicator(category);
			// A missing category is skipped without a log message. A ProjectConfigurationException
			// thrown by the adjuster ends the loop and propagates to the caller.
			if (categoryTemplate != null) {
				adjuster.accept(categoryTemplate);
			}
		}
	}

}
