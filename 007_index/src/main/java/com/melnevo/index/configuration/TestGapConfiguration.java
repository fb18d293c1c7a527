/*
 * Sets up the indexes and triggers for test gap analysis. A fixed set of method, test-info and
 * trend indexes plus two output-isolated synchronizer triggers is always created. The three enable
 * flags start false and are set only in registerQualityIndicators from the detected languages and
 * tools. configureProject reads them to add the ABAP, PL/SQL profiler and .NET method-mapping
 * parts, so those parts appear only if registerQualityIndicators ran first. The class declares
 * itself a core configuration that requires RepositoryConfiguration.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MergedTestInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodIssueSynchronizer;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.TestGapSynchronizer;
import com.melnevo.index.testgap.abap.AbapIncludeIndex;
import com.melnevo.index.testgap.abap.AbapIncludeSynchronizer;
import com.melnevo.index.testgap.abap.AbapMethodMappingSynchronizer;
import com.melnevo.index.testgap.abap.AbapMethodMovementSynchronizer;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.plsql.HProfMethodMappingIndex;
import com.melnevo.index.testgap.plsql.HProfMethodMappingSynchronizer;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TestGapConfiguration extends AnalysisConfigurationBase {

	/**
	 * Set only by registerQualityIndicators; until then these flags are false and configureProject
	 * skips the optional mapping parts.
	 */
	private boolean enableDotNetMethodMapping;
	private boolean enableAbapMethodMapping;
	private boolean enablePlSqlMethodMapping;

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(MethodLastTestedIndex.class);
		proxy.createProjectIndex(MergedTestInfoIndex.class);
		proxy.createProjectIndex(NewlyCoveredMethodsIndex.class);
		proxy.createProjectIndex(TestCoverageDeltaIndex.class);
		proxy.createProjectIndex(ExecutedMethodIndex.class);

		proxy.createProjectIndex(MethodIssueIndex.class);

		// This ABAP index is created for every project, unlike the rest of the ABAP
		// infrastructure, which needs ABAP to be detected.
		proxy.createProjectIndex(AbapScovMethodMappingIndex.class);

		if (enableDotNetMethodMapping) {
			proxy.createProjectIndex(DotNetMethodMappingIndex.class);
			proxy.createProjectIndex(DotNetVersionIndex.class);
		}

		if (enableAbapMethodMapping) {
			createAbapMethodMappingInfrastructure(proxy);
		}

		if (enablePlSqlMethodMapping) {
			createPlSqlMethodMappingInfrastructure(proxy);
		}

		// The test gap synchronizer is the only trigger here marked expensive. It and the method
		// issue synchronizer are created for every project.
		proxy.createTrigger(new TriggerBuilder(TestGapSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.setCost(ETriggerCost.EXPENSIVE));

		proxy.createTrigger(new TriggerBuilder(MethodIssueSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	private static void createPlSqlMethodMappingInfrastructure(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(HProfMethodMappingIndex.class);
		proxy.createTrigger(new TriggerBuilder(HProfMethodMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/**
	 * Adds the include index plus the include, method-movement and method-mapping synchronizers,
	 * all output-isolated.
	 */
	private static void createAbapMethodMappingInfrastructure(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(AbapIncludeIndex.class);
		proxy.createTrigger(new TriggerBuilder(AbapIncludeSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(
				new TriggerBuilder(AbapMethodMovementSynchronizer.class,
						ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(
				new TriggerBuilder(AbapMethodMappingSynchronizer.class,
						ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		enableAbapMethodMapping = languages.contains(ELanguage.ABAP);
		enablePlSqlMethodMapping = tools.contains(EAnalysisTool.PLSQL_HPROF);
		// .NET mapping is enabled when either C# or VB is present.
		enableDotNetMethodMapping = languages.contains(ELanguage.CS) || languages.contains(ELanguage.VB);
		template.registerConfiguration(this);
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Copies the base list before appending, so the base class's returned list is not
		// modified.
		List<Class<? extends AnalysisConfigurationBase>> result = new ArrayList<>(super.getRequiredConfigurations());
		result.add(RepositoryConfiguration.class);
		return result;
	}
}
