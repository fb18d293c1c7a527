/*
 * Creates the indices and triggers for test impact analysis, test links, test metrics, test
 * history and coverage integration in every project. Each trigger is registered as
 * output-isolated, with no cost setting and no parameters. One feature toggle, checked in two
 * places, decides whether the term frequency indices and the information retrieval synchronizer
 * are created; when the toggle is enabled, all three are left out.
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
import com.melnevo.index.testcoverage.LineCoverageIntegrator;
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
import com.melnevo.index.tests.information_retrieval.PathTermFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TermPathFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TestInformationRetrievalSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Configuration that sets up the indices and triggers for test impact analysis and test support.
 */
public class TestSupportConfiguration extends AnalysisConfigurationBase {

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(MethodIdIndex.class);
		proxy.createProjectIndex(CoverageUnitToMethodsMapIndex.class);
		proxy.createProjectIndex(ImpactedTestsIndex.class);
		proxy.createProjectIndex(CoverageUnitTempIndex.class);
		proxy.createProjectIndex(TestImplementationIndex.class);
		proxy.createProjectIndex(TestLinksIndex.class);
		proxy.createProjectIndex(ExecutionUnitIndex.class);
		proxy.createProjectIndex(CoverageUnitChangeIndex.class);
		proxy.createProjectIndex(CodeToTestPathsMapIndex.class);
		// The toggle disables the feature when it is enabled, hence the negation: the two
		// frequency indices exist only while the toggle is off.
		if (!EFeatureToggle.DISABLE_INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.isEnabled()) {
			proxy.createProjectIndex(PathTermFrequencyIndex.class);
			proxy.createProjectIndex(TermPathFrequencyIndex.class);
		}

		proxy.createTrigger(new TriggerBuilder(TestLinksSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestMetricsSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestElementContentSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestHistorySynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestExecutionMerger.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestImpactSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(CoverageUnitIntegrator.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(LineCoverageIntegrator.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		// This repeats the check used for the frequency indices, so the synchronizer and those two
		// indices are created together or not at all; a change to one check should be mirrored in
		// the other.
		if (!EFeatureToggle.DISABLE_INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.isEnabled()) {
			proxy.createTrigger(new TriggerBuilder(TestInformationRetrievalSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		}
	}

	/**
	 * Returns true unconditionally, marking this configuration as core, as the test gap and work
	 * item configurations also do.
	 */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Registration happens regardless of the given languages and tools, unlike the test gap
		// configuration, which derives its optional ABAP and PL/SQL parts from them.
		template.registerConfiguration(this);
	}
}
