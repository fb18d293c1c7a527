/*
 * Sets up the test gap analysis indices and triggers for a project, and adds the ABAP and PL/SQL
 * method-mapping parts only when the project's languages or tools call for them.
 * registerQualityIndicators records those two choices in instance flags and exposes the enablement
 * option. configureProjectInternal later reads the flags, so it must run after registration;
 * otherwise both flags stay false and the optional parts are skipped. The enablement value is
 * passed to the two expensive triggers as their "enable-tga" parameter. The configuration also
 * declares a dependency on RepositoryConfiguration.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MergedTestInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodIssueSynchronizer;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.TestGapInfoMerger;
import com.melnevo.index.testgap.TestGapSynchronizer;
import com.melnevo.index.testgap.abap.AbapIncludeIndex;
import com.melnevo.index.testgap.abap.AbapIncludeSynchronizer;
import com.melnevo.index.testgap.abap.AbapMethodMappingSynchronizer;
import com.melnevo.index.testgap.abap.AbapMethodMovementSynchronizer;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.testgap.plsql.HProfMethodMappingIndex;
import com.melnevo.index.testgap.plsql.HProfMethodMappingSynchronizer;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Configuration for the Test Gap Analysis feature.
 */
public class TestGapConfiguration extends AnalysisConfigurationBase {

	/**
	 * Defaults to true for the default code scope, and this field is passed to the synchronizer
	 * and merger triggers under the key "enable-tga".
	 */
	@ConfigExposed(name = TGA_ENABLEMENT_OPTION_NAME, description = "Enables Test Gap Analysis, Pareto Optimization and Test Impact Analysis")
	private CodeScopeAware<Boolean> enableTga = CodeScopeAware.defaultCodeScopeWithValue(true);

	/**
	 * The constant is both the option name in the annotation above and a public constant, so
	 * changing its text changes the name under which the option is exposed.
	 */
	public static final String TGA_ENABLEMENT_OPTION_NAME = "Enable Test Gap Analysis, Pareto Optimization and Test Impact Analysis";

	/**
	 * Both flags start as false and are set only in registerQualityIndicators, so without that
	 * call configureProjectInternal creates neither mapping infrastructure.
	 */
	private boolean enableAbapMethodMapping;
	private boolean enablePlSqlMethodMapping;

	@Override
	protected void configureProjectInternal(final ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(MethodLastTestedIndex.class);
		proxy.createProjectIndex(MergedTestInfoIndex.class);
		proxy.createProjectIndex(NewlyCoveredMethodsIndex.class);
		proxy.createProjectIndex(TestCoverageDeltaIndex.class);
		proxy.createProjectIndex(ExecutedMethodIndex.class);
		proxy.createProjectIndex(MethodIssueIndex.class);
		// This index is created for every project, unlike the ABAP include index and the ABAP
		// triggers, which depend on the flag below.
		proxy.createProjectIndex(AbapScovMethodMappingIndex.class);

		if (enableAbapMethodMapping) {
			createAbapMethodMappingInfrastructure(proxy);
		}
		if (enablePlSqlMethodMapping) {
			createPlSqlMethodMappingInfrastructure(proxy);
		}

		// Both test gap triggers are marked expensive for scheduling and receive the enablement
		// option, while the method issue trigger below gets neither a cost nor that parameter.
		proxy.createTrigger(new TriggerBuilder(TestGapSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE))
				.setTriggerParameter("enable-tga", this.enableTga));
		proxy.createTrigger(new TriggerBuilder(TestGapInfoMerger.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE))
				.setTriggerParameter("enable-tga", this.enableTga));
		proxy.createTrigger(new TriggerBuilder(MethodIssueSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	private static void createPlSqlMethodMappingInfrastructure(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(HProfMethodMappingIndex.class);

		proxy.createTrigger(new TriggerBuilder(HProfMethodMappingSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	private static void createAbapMethodMappingInfrastructure(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(AbapIncludeIndex.class);

		proxy.createTrigger(new TriggerBuilder(AbapIncludeSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(AbapMethodMovementSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(AbapMethodMappingSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Example: a project with ABAP among its languages but without PLSQL_HPROF among its tools
		// gets the ABAP include index and its three triggers, but no HProf mapping index or
		// synchronizer.
		this.enableAbapMethodMapping = languages.contains(ELanguage.ABAP);
		this.enablePlSqlMethodMapping = tools.contains(EAnalysisTool.PLSQL_HPROF);

		template.registerConfiguration(this);
		autoExpose(template.getCodeScope());
		// The field is looked up by its name as a string, so renaming enableTga also requires
		// changing this literal.
		template.registerGlobalOptionCodeScopeAware(getOptionForField("enableTga", template.getCodeScope()));
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// The inherited list is copied into a new ArrayList before the addition, so the list
		// returned by the superclass is left unchanged.
		List<Class<? extends AnalysisConfigurationBase>> result = new ArrayList<>(super.getRequiredConfigurations());
		result.add(RepositoryConfiguration.class);
		return result;
	}
}
