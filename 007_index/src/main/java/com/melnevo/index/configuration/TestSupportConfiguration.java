/*
 * Sets up the project indices and triggers for test-wise coverage and test impact data.
 * configureProject creates nine project indices and then seven triggers, all in the one call.
 * isCoreConfiguration returns true. registerQualityIndicators adds only the configuration itself
 * to the template.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.report.result.processor.CoverageUnitTempIndex;
import com.melnevo.index.testimpact.CodeToTestPathsMapIndex;
import com.melnevo.index.testimpact.CoverageUnitChangeIndex;
import com.melnevo.index.testimpact.CoverageUnitIntegrator;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.TestElementContentSynchronizer;
import com.melnevo.index.testimpact.TestExecutionMerger;
import com.melnevo.index.testimpact.TestHistorySynchronizer;
import com.melnevo.index.testimpact.TestImpactSynchronizer;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.testimpact.TestLinksSynchronizer;
import com.melnevo.index.testimpact.TestMetricsSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/**
 * Configuration that contains the test-wise coverage indices and triggers.
 */
public class TestSupportConfiguration extends AnalysisConfigurationBase {

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Each index is created under its default name, since no name argument is passed.
		// WorkItemCoreConfiguration, by contrast, gives every index an explicit name.
		proxy.createProjectIndex(MethodIdIndex.class);
		proxy.createProjectIndex(CoverageUnitToMethodsMapIndex.class);
		proxy.createProjectIndex(ImpactedTestsIndex.class);
		proxy.createProjectIndex(CoverageUnitTempIndex.class);
		proxy.createProjectIndex(TestImplementationIndex.class);
		proxy.createProjectIndex(TestLinksIndex.class);
		proxy.createProjectIndex(ExecutionUnitIndex.class);
		proxy.createProjectIndex(CoverageUnitChangeIndex.class);
		proxy.createProjectIndex(CodeToTestPathsMapIndex.class);

		// Triggers
		proxy.createTrigger(new TriggerBuilder(TestLinksSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestMetricsSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestElementContentSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestHistorySynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestExecutionMerger.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestImpactSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		// All seven trigger builders use OUTPUT_ISOLATED and set no cost, no trigger parameter and
		// no index renaming. Adding a trigger of the same kind here therefore needs only its
		// class.
		proxy.createTrigger(new TriggerBuilder(CoverageUnitIntegrator.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/**
	 * Returns a constant true, as WorkItemCoreConfiguration and WorkItemMetricsCoreConfiguration
	 * also do.
	 */
	@Override
	public boolean isCoreConfiguration() { return true; }

	/**
	 * The enabled language and tool sets are ignored. Unlike WorkItemMetricsCoreConfiguration, no
	 * quality indicator options are registered, so the template only learns about the
	 * configuration itself.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> enabledLanguages,
			Set<EAnalysisTool> enabledTools) throws ProjectConfigurationException {
		template.registerConfiguration(this);
	}
}
