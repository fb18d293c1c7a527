/*
 * Runs the external kube-score executable on one manifest and turns its JSON report into findings.
 * The command is built from the CPU-limit flag and the list of optional checks. The manifest is
 * piped in on standard input after its "# Source:" comment lines are removed. The report is read
 * against a handler built from the unchanged content; stderr is only logged, and a failure or
 * empty stdout yields an empty list.
 */
package com.melnevo.index.findings.kubescore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.system.SystemProperties;

/**
 * Executes kube-score and converts the results into {@link IndexFinding}.
 */
public class KubernetesKubeScoreChecksRunner extends KubernetesChecksRunner {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String KUBE_SCORE_EXE_VM_PROPERTY_NAME = "com.melnevo.worker.kube-score-executable";
	/**
	 * Each match includes its line break and is replaced by a bare newline, so the line count of
	 * the content sent to kube-score matches the original text the handler reads.
	 */
	private static final Pattern SOURCE_COMMENT_REGEX = Pattern.compile("# Source: .*\n");
	private final boolean disableCpuLimitCheck;
	private final List<String> enabledKubeScoreChecks;

	public KubernetesKubeScoreChecksRunner(boolean disableCpuLimitCheck, List<String> enabledKubeScoreChecks) {
		this.disableCpuLimitCheck = disableCpuLimitCheck;
		this.enabledKubeScoreChecks = enabledKubeScoreChecks;
	}

	@Override
	protected List<IndexFinding> run(String fileContent, String uniformPath) {
		// Built from the original content, not the stripped one, so findings refer to the text
		// that was passed in.
		KubernetesManifestHandler kubernetesManifestHandler = new KubernetesManifestHandler(fileContent, uniformPath);
		try {
			ProcessUtils.ExecutionResult result =
					KubernetesUtils.executeKubernetesProcess(getKubeScoreCommandStaticManifest(), removeOriginReferences(fileContent));
			String stderr = result.getStderr();
			if (!stderr.isEmpty()) {
				LOGGER.warn("kube-score execution error for {}: {}", uniformPath, stderr);
			}
			String stdout = result.getStdout();
			if (!stdout.isEmpty()) {
				// A report is only parsed when stdout has text; warnings on stderr do not prevent
				// parsing.
				return KubeScoreReportReader.parseReport(stdout, uniformPath, kubernetesManifestHandler);
			}
		} catch (IOException | SolmeRioException e) {
			LOGGER.error("Failed to execute kube-score for {}", uniformPath, e);
		}
		return new ArrayList<>();
	}

	private static String removeOriginReferences(String fileContent) {
		return SOURCE_COMMENT_REGEX.matcher(fileContent).replaceAll("\n");
	}

	/**
	 * Example: with the CPU flag set and the checks [x], the command is [exe, score,
	 * --ignore-container-cpu-limit, --enable-optional-test, x, -o, json, -], where the final "-"
	 * makes kube-score read the manifest from standard input.
	 */
	private List<String> getKubeScoreCommandStaticManifest() {
		List<String> command = new ArrayList<>();
		command.add(loadConfiguredKubescoreExe());
		command.add("score");
		if(disableCpuLimitCheck) {
			command.add("--ignore-container-cpu-limit");
		}
		for (String checkName : enabledKubeScoreChecks) {
			command.add("--enable-optional-test");
			command.add(checkName);
		}
		command.add("-o");
		command.add("json");
		command.add("-");
		return command;
	}

	/**
	 * Loads the path of the kube-score executable, passed in via a VM argument when starting the melnevo service.
	 *
	 * @return Path to the kube-score executable passed in via the VM argument, or "kube-score" if none is set.
	 */
	public static String loadConfiguredKubescoreExe() {
		String propertyValue = SystemProperties.get(KUBE_SCORE_EXE_VM_PROPERTY_NAME);
		if (propertyValue != null) {
			return propertyValue;
		}

		return "kube-score";
	}

}
