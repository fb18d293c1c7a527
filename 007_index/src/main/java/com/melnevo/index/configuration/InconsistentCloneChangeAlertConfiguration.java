/*
 * Offers an advanced option, on by default, that makes a project create an output-isolated trigger
 * running InconsistentCloneChangeAlerter. The option is exposed in the constructor and later
 * placed first in the Code Clones analysis group, but only when the template's languages include
 * code. CloningConfiguration is declared as a required configuration.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.IndexBasedAnalysisConstants;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.commit_alert.clone.InconsistentCloneChangeAlerter;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A configuration that registers the {@link InconsistentCloneChangeAlerter}.
 */
public class InconsistentCloneChangeAlertConfiguration extends AnalysisConfigurationBase {
	/**
	 * Read by configureProject; when false, no alert trigger is created for the project.
	 */
	@ConfigExposed(name = "Alert inconsistent changes", description = "Whether to add alerts for inconsistent clone changes.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private boolean alertInconsistentChanges = true;

	public InconsistentCloneChangeAlertConfiguration() {
		// Exposes the annotated field as an option, so registerQualityIndicators can later look it
		// up by its field name.
		autoExpose();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Without a code language nothing is registered, so the option does not appear in the
		// template.
		if (!IndexBasedAnalysisConstants.containsCodeLanguage(languages)) {
			return;
		}

		template.registerConfiguration(this);
		AnalysisGroupDescriptor cloningAnalysisGroup = template.getAnalysisGroup("Code Clones");
		if (cloningAnalysisGroup != null) {
			// Index 0 puts this option at the top of the clone group's options.
			cloningAnalysisGroup.insert(getOptionForField("alertInconsistentChanges"), 0);
		} else {
			// Reaching this branch means no Code Clones group exists in the template at the time
			// this runs.
			CCSMAssert.fail("Analysis group Code Clones not found");
		}
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (alertInconsistentChanges) {
			createCloneAlertTrigger(proxy);
		}
	}

	private static void createCloneAlertTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createTrigger(
				new TriggerBuilder(InconsistentCloneChangeAlerter.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return Collections.singletonList(CloningConfiguration.class);
	}
}
