/*
 * Integrates kube-score checks for Kubernetes manifests and Helm charts. The constructor loads
 * descriptions, mappings and options from the kubescore resources and exposes the two Helm fields.
 * At project setup it builds one parallel, expensive trigger for the findings synchronizer,
 * carrying the Helm folder and value-file regex when they are set, plus the CPU-limit toggle from
 * the default-scope option values. Tool validation runs kube-score, Helm and Kustomize with a
 * "version" argument and checks both exit code and output. Registration, only when kube-score is
 * selected, adds the Helm fields as global options.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.index.findings.kubescore.KubeScoreFindingsSynchronizer;
import com.melnevo.index.findings.kubescore.KubernetesKubeScoreChecksRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.io.ProcessUtils.ExecutionResult;
import org.solmerio.lib.commons.string.StringUtils;

/** Configuration used to integrate kube-score checks as findings */
public class KubeScoreConfiguration extends ToolConfigurationBase {

	public static final String KUBE_SCORE_FINDING_CATEGORY = "kube-score";
	private static final String KUBESCORE_DESCRIPTIONS_PATH = "kubescore";
	private static final String KUBESCORE_MAPPINGS_TSV = KUBESCORE_DESCRIPTIONS_PATH + "/check-mappings.tsv";
	private static final String KUBESCORE_OPTIONS_TSV = KUBESCORE_DESCRIPTIONS_PATH + "/check-options.tsv";
	/**
	 * Key under which the CPU-limit option's value is stored in the default-scope option values
	 * map.
	 */
	private static final String DISABLE_CPU_LIMIT_OPTION_KEY =
			"kube-score.container-resources#kube-score.container-resources.disable-cpu-limit-check";

	@ConfigExposed(name = "Helm values folder", description =
			"The folder within a Helm chart that contains additional value files, which should be used for templating.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public String helmValueFolder;

	/**
	 * The default matches any file name ending in ".yaml", e.g. "values.yaml", but not
	 * "values.yml".
	 */
	@ConfigExposed(name = "Helm value files regex",
			description = "The regular expression that matches all value files, which should be used for templating.",
			visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public String helmValueFilesRegex = ".*\\.yaml";

	public KubeScoreConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.KUBE_SCORE, KUBE_SCORE_FINDING_CATEGORY, KUBESCORE_DESCRIPTIONS_PATH,
				KUBESCORE_MAPPINGS_TSV,
				KUBESCORE_OPTIONS_TSV,
				"");
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder =
				new TriggerBuilder(KubeScoreFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);
		// An empty folder leaves the parameter out, so the synchronizer receives no folder at all
		// rather than an empty one.
		if (!StringUtils.isEmpty(helmValueFolder)) {
			triggerBuilder.setTriggerParameter("helm-value-folder", helmValueFolder);
		}
		// Clearing the default regex to empty also omits the parameter instead of sending an empty
		// pattern.
		if (!StringUtils.isEmpty(helmValueFilesRegex)) {
			triggerBuilder.setTriggerParameter("helm-value-files-regex", helmValueFilesRegex);
		}
		// Cast: the default-scope value of this option key is assumed to be a Boolean. A
		// null entry throws a NullPointerException when unboxed.
		Boolean disableCpuLimit =
				(Boolean) valueByOptionsId.getValue(CodeScopeAware.DEFAULT_CODE_SCOPE).get(
						DISABLE_CPU_LIMIT_OPTION_KEY);
		triggerBuilder.setTriggerParameter("disable-cpu-limit-check", disableCpuLimit.booleanValue());
		// The trigger is created before the base class setup runs.
		proxy.createTrigger(triggerBuilder);
		super.configureProject(proxy);
	}

	/**
	 * Verifies that kube-score, Helm and Kustomize can be executed and report the
	 * expected versions.
	 *
	 * @throws ProjectConfigurationException if one of the programs cannot be executed or reports an unexpected
	 *                                       version
	 */
	@Override
	public void validateTools() throws ProjectConfigurationException {
		// Each program is called with "version" and its stdout must contain the given marker;
		// Helm's check looks for its build-info prefix.
		checkProgramAvailability(KubernetesKubeScoreChecksRunner.loadConfiguredKubescoreExe(), "kube-score version:");
		checkProgramAvailability(KubeScoreFindingsSynchronizer.loadConfiguredHelmExe(), "version.BuildInfo{Version:");
		// The Kustomize check accepts any output containing "v5.", so "v5.3.0" passes while
		// "v4.5.7" fails.
		checkProgramAvailability(KubeScoreFindingsSynchronizer.loadConfiguredKustomizeExe(), "v5.");
	}

	private static void checkProgramAvailability(String executablePath,
												 String expectedVersionString) throws ProjectConfigurationException {
		try {
			String[] pathAndArgument = new String[]{executablePath, "version"};
			ExecutionResult result = ProcessUtils.execute(pathAndArgument);
			Predicate<ExecutionResult> availabilityPredicate = executionResult ->
					executionResult.getReturnCode() == 0 && executionResult.getStdout().contains(expectedVersionString);
			if (!availabilityPredicate.test(result)) {
				// The message includes the full command and its stdout so the mismatch can be
				// diagnosed from the error alone.
				throw new ProjectConfigurationException("Output of command '" + String.join(" ", pathAndArgument) +
						"' did not contain expected string '" + expectedVersionString + "' but only '" + result.getStdout() + "'");
			}
		} catch (IOException e) {
			// Only a failure to run the process lands here; a process that ran but failed is
			// reported by the check above.
			throw new ProjectConfigurationException(
					"Could not execute " + executablePath + ": " + e.getMessage(),
					e
			);
		}
	}

	@Override
	public void registerQualityIndicators(
			ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools
	) throws ProjectConfigurationException {
		if (!tools.contains(EAnalysisTool.KUBE_SCORE)) {
			return;
		}
		// Base indicators come first, then both Helm fields become global options, looked up by
		// their exact field names.
		super.registerQualityIndicators(template, languages, tools);
		template.registerGlobalOption(getOptionForField("helmValueFolder"));
		template.registerGlobalOption(getOptionForField("helmValueFilesRegex"));
	}
}
