package com.melnevo.index.findings.kubescore;

import com.melnevo.core.log.parse.EParseLogOrigin;
import com.melnevo.core.log.parse.ParseLogEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Runs kube-score checks on a Kubernetes uniform path
 */
public class KubernetesKubeScoreChecksRunner {

	private final List<ParseLogEntry> parseLogEntries = new ArrayList<>();
	private final CommitDescriptor schedulingCommit;

	/**
	 * The name of the VM property that contains the path to the kube-score executable. Can either be set as full file
	 * system path or it is assumed that the executable is in the path.
	 */
	private static final String KUBE_SCORE_EXE_VM_PROPERTY_NAME = "com.melnevo.worker.kube-score-executable";

	/** Matches the `# Source: /path/to/manifest/file` comments */
	private static final Pattern SOURCE_COMMENT_REGEX = Pattern.compile("# Source: .*\n");

	private final boolean disableCpuLimitCheck;

	public KubernetesKubeScoreChecksRunner(CommitDescriptor schedulingCommit, boolean disableCpuLimitCheck) {
		this.schedulingCommit = schedulingCommit;
		this.disableCpuLimitCheck = disableCpuLimitCheck;
	}

	/**
	 * Runs kube-score checks on a Kubernetes file in the uniform path
	 * 
	 * @param fileContent content of the uniform path
	 */
	protected List<IndexFinding> run(String fileContent, String uniformPath) {
		KubernetesManifestHandler kubernetesManifestHandler = new KubernetesManifestHandler(fileContent, uniformPath);

		try {
			ProcessBuilder builder = new ProcessBuilder(getKubeScoreCommandStaticManifest());

			// The source comments are stripped before kube-score sees the manifest, while the
			// handler keeps the original content to map lines back to origins.
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(builder, removeOriginReferences(fileContent));
			String stdout = result.getStdout();
			// Output on stderr with no stdout counts as an error; with stdout present it is only a
			// warning and the report is still parsed.
			if (!result.getStderr().isEmpty()) {
				if (stdout.isEmpty()) {
					parseLogEntries
							.add(new ParseLogEntry(EParseLogOrigin.KUBE_SCORE,
									"KubeScore execution error: " + result.getStderr(),
									uniformPath, schedulingCommit, 0));
				} else {
					parseLogEntries
							.add(new ParseLogEntry(EParseLogOrigin.KUBE_SCORE,
									"KubeScore execution warning: " + result.getStderr(), uniformPath,
									schedulingCommit, 0));
				}
			}

			if (!stdout.isEmpty()) {
				return KubeScoreReportReader.parseReport(stdout, uniformPath, kubernetesManifestHandler);
			}
		} catch (IOException | SolmeRioException e) {
			parseLogEntries
					.add(new ParseLogEntry(EParseLogOrigin.KUBE_SCORE, "Failed to execute kube-score for " + uniformPath,
							uniformPath, schedulingCommit, 1));
		}
		// Every failure or empty output returns an empty list; the problems are recorded only in
		// the parse log entries.
		return new ArrayList<>();
	}

	private static String removeOriginReferences(String fileContent) {
		// Replacing each comment with a newline keeps the line numbers in kube-score's report
		// aligned with the original content.
		return SOURCE_COMMENT_REGEX.matcher(fileContent).replaceAll("\n");
	}

	/**
	 * Provides the command for kube-score including arguments for static Kubernetes manifests
	 */
	private List<String> getKubeScoreCommandStaticManifest() {
		List<String> command = new ArrayList<>();
		command.add(loadConfiguredKubescoreExe());
		command.add("score");
		if (disableCpuLimitCheck) {
			command.add("--ignore-container-cpu-limit");
		}
		command.add("-o");
		command.add("json");
		// "-" makes kube-score read the manifest from standard input, which is what
		// ProcessUtils.execute feeds.
		command.add("-");
		
		return command;
	}

	public List<ParseLogEntry> getParseLogEntries() {
		return parseLogEntries;
	}

	/**
	 * Returns the path to the kube-score executable or kube-score if the VM property is not set. If the VM property is
	 * not set, it is assumed that the kube-score is on the path.
	 */
	public static String loadConfiguredKubescoreExe() {
		// Without the property the bare name "kube-score" is used and resolved through the system
		// path.
		return System.getProperty(KUBE_SCORE_EXE_VM_PROPERTY_NAME, "kube-score");
	}
}
