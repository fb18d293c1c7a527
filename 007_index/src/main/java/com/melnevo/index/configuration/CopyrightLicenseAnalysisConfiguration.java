package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndexUpdater;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/** Configuration of the copyright/license detection and index. */
public class CopyrightLicenseAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Option to enable copyright and license analysis. */
	@ConfigExposed(name = "Enable Copyright License Analysis", description = "Enable Copyright License Analysis")
	public boolean enabled = false;

	/** Constructor. */
	public CopyrightLicenseAnalysisConfiguration() {
		// Turns the @ConfigExposed field into an option; registerQualityIndicators later fetches
		// that option by the field name "enabled".
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// With the default value false, a project gets neither the index nor the trigger.
		if (!enabled) {
			return;
		}

		proxy.createProjectIndex(CopyrightLicenseIndex.class);

		TriggerBuilder trigger = new TriggerBuilder(CopyrightLicenseIndexUpdater.class, ETriggerConcurrency.PARALLEL);
		proxy.createTrigger(trigger);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// With the toggle off, neither this configuration nor its global option is registered with
		// the template.
		if (EFeatureToggle.AUDIT_FEATURES.isEnabled()) {
			template.registerConfiguration(this);
			template.registerGlobalOption(getOptionForField("enabled"));
		}
	}

}
