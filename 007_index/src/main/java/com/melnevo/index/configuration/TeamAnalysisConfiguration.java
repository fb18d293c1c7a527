/*
 * Exposes one global option that, when switched on, makes project setup create a code ownership
 * index and the synchronizer trigger that feeds it; with the default value false, configureProject
 * adds nothing to the project.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.index.code_ownership.CodeOwnershipSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/** Core Melnevo configuration */
public class TeamAnalysisConfiguration extends AnalysisConfigurationBase {

	@ConfigExposed(name = "Enable Code Ownership Analysis", description = "Enables code ownership analysis needed for the Code Ownership Treemap.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private boolean ownerShipAnalysisEnabled = false;

	TeamAnalysisConfiguration() {
		autoExpose();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template,
										  Set<ELanguage> languages, Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		// The languages and tools arguments are not consulted, so this configuration and its
		// option are registered for every project.
		template.registerConfiguration(this);
		// The option is looked up by the field's name, so renaming the field requires changing
		// this string as well.
		template.registerGlobalOption(getOptionForField("ownerShipAnalysisEnabled"));
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		configureOwnershipAnalysis(proxy);
	}

	private void configureOwnershipAnalysis(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The index is created before its trigger, and both are created only when the flag is set.
		if (ownerShipAnalysisEnabled) {
			proxy.createProjectIndex(CodeOwnershipIndex.class);

			proxy.createTrigger(new TriggerBuilder(CodeOwnershipSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		}
	}
}
