/*
 * Adds the redundant literal analysis to project setup: if the exposed enabled option is set,
 * project configuration creates the literal index and a trigger that updates it in parallel;
 * otherwise it adds nothing. Registering quality indicators exposes this configuration and its
 * enabled option only while the audit feature toggle is on.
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
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralIndex;
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralIndexUpdater;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Configuration for the redundant literal analysis.
 */
public class RedundantLiteralAnalysisConfiguration extends AnalysisConfigurationBase {

    /**
     * Enable redundant literal analysis.
     */
    @ConfigExposed(name = "Enable Redundant Literal Analysis", description = "Enable Redundant Literal Analysis")
    public boolean enabled = false;

    public RedundantLiteralAnalysisConfiguration() {
        // Runs once per instance at construction, before configureProject or the option lookup by
        // field name can be called on this object.
        autoExpose();
    }

    @Override
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // With the default value false, the project gets neither the index nor the trigger.
        if (!enabled) {
            return;
        }
        proxy.createProjectIndex(RedundantLiteralIndex.class);

        // PARALLEL concurrency, unlike the OUTPUT_ISOLATED triggers that the repository
        // configuration registers.
        TriggerBuilder trigger = new TriggerBuilder(RedundantLiteralIndexUpdater.class, ETriggerConcurrency.PARALLEL);
        proxy.createTrigger(trigger);

    }

    /**
     * Only register redundant literal analysis global configurations, if the audit feature toggle is enabled.
     */
    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
                                          Set<EAnalysisTool> tools) throws ProjectConfigurationException {
        if (EFeatureToggle.AUDIT_FEATURES.isEnabled()) {
            template.registerConfiguration(this);
            // The string has to match the field name enabled exactly, so renaming that field also
            // requires changing this lookup.
            template.registerGlobalOption(getOptionForField("enabled"));
        }
    }

}
