package com.melnevo.index.findings.kubescore;

import com.melnevo.core.log.parse.EParseLogOrigin;
import com.melnevo.core.log.parse.ParseLogEntry;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;

/**
 * Runs the checks Melnevo implements itself ({@link KubernetesChecks}) on a Kubernetes manifest. Failures are
 * recorded as parse log entries.
 */
public class KubernetesMelnevoChecksRunner {

	private final List<ParseLogEntry> parseLogEntries = new ArrayList<>();

	/** The commit the parse log entries are reported for. */
	private final CommitDescriptor schedulingCommit;

	/** Constructor. */
	public KubernetesMelnevoChecksRunner(CommitDescriptor schedulingCommit) {
		this.schedulingCommit = schedulingCommit;
	}

	/**
	 * Runs the checks on the manifest with the given content and uniform path and returns their findings. On a
	 * failure the findings are empty and a parse log entry tells of it.
	 */
	public List<IndexFinding> run(String fileContent, String uniformPath) {
		try {
			KubernetesManifestHandler kubernetesManifestHandler = new KubernetesManifestHandler(fileContent,
					uniformPath);
			return new KubernetesChecks(kubernetesManifestHandler, uniformPath).execute();
		} catch (RuntimeException e) {
			parseLogEntries.add(new ParseLogEntry(EParseLogOrigin.KUBE_SCORE,
					"Failed to run the Kubernetes checks for " + uniformPath + ": " + e.getMessage(), uniformPath,
					schedulingCommit, 1));
			return new ArrayList<>();
		}
	}

	/** Returns the parse log entries of the runs so far. */
	public List<ParseLogEntry> getParseLogEntries() {
		return parseLogEntries;
	}
}
