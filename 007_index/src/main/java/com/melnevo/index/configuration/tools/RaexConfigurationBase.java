/*
 * Provides the shared setup for C# analyses whose findings come in through the RAËX findings
 * synchronizer. The constructor places each subclass's description path under a common "raex"
 * folder. configureProject adds the parallel synchronizer trigger at most once per project and
 * then runs the base configuration. validateTools fails when dotnet is missing, and every rule
 * maps to C#.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.findings.raex.RaexFindingsSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.io.DotNetUtils;

/**
 * Base class for RAËX-based C# analyses.
 */
public abstract class RaexConfigurationBase extends ToolConfigurationBase {

	/** Category to collect RAËX findings into. */
	public static final String CATEGORY_NAME = "RAËX";

	private static final String DESCRIPTION_BASE_PATH = "raex";

	protected RaexConfigurationBase(EAnalysisTool tool, String categoryName, String descriptionPath,
									String mappingsFile)
			throws ProjectConfigurationException {
		// Nests the subclass path under the base folder: for example, "security-code-scan" becomes
		// "raex/security-code-scan".
		super(tool, categoryName, DESCRIPTION_BASE_PATH + "/" + descriptionPath, mappingsFile, "");
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(RaexFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// Several RAËX-based configurations can configure the same project, so the trigger's
		// simple name is checked first to keep the synchronizer trigger from being created twice.
		if (!proxy.isTriggerAlreadyCreated(triggerBuilder.getSimpleTriggerName())) {
			proxy.createTrigger(triggerBuilder);
		}
		super.configureProject(proxy);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		ensureDotnetIsInstalled();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate configurationTemplate,
										  Set<ELanguage> supportedLanguages, Set<EAnalysisTool> supportedTools)
			throws ProjectConfigurationException {
		// The configuration registers itself with the template before the base class registers its
		// quality indicators.
		configurationTemplate.registerConfiguration(this);
		super.registerQualityIndicators(configurationTemplate, supportedLanguages, supportedTools);
	}

	/** Validates that a dotnet installation exists on the system. */
	private static void ensureDotnetIsInstalled() throws ProjectConfigurationException {
		String dotnetInstallationStatus = DotNetUtils.checkDotnetIsInstalled();
		// A non-null result is taken as the error text and becomes the exception message; null
		// means dotnet was found.
		if (dotnetInstallationStatus != null) {
			throw new ProjectConfigurationException(dotnetInstallationStatus);
		}
	}

	/**
	 * The rule id is ignored, so every rule of these tools is reported for C# only.
	 */
	protected Set<ELanguage> determineLanguages(String ruleId) {
		return Set.of(ELanguage.CS);
	}

}
