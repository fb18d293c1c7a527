package com.melnevo.index.findings.kubescore;

import com.melnevo.index.findings.kubescore.entitites.KubernetesEntity;
import com.melnevo.index.findings.kubescore.entitites.KubernetesEntityContainer;
import com.melnevo.index.findings.kubescore.entitites.KubernetesEntityContainerPort;
import com.melnevo.index.findings.kubescore.entitites.KubernetesEntityMetadata;
import com.melnevo.index.findings.kubescore.entitites.KubernetesEntitySpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Performs various additional checks on Kubernetes entities. Not all checks are implemented.
 */
public class KubernetesChecks {
	/**
	 * Findings accumulate over the lifetime of the instance, so calling execute twice returns the
	 * earlier findings again along with duplicates.
	 */
	private final List<IndexFinding> findings = new ArrayList<>();
	private final KubernetesManifestHandler kubernetesManifestHandler;
	private final String uniformPath;

	public KubernetesChecks(KubernetesManifestHandler kubernetesManifestHandler, String uniformPath) {
		this.kubernetesManifestHandler = kubernetesManifestHandler;
		this.uniformPath = uniformPath;
	}

	/**
	 * Executes additional checks and returns the collected findings
	 *
	 * @return findings
	 */
	public List<IndexFinding> execute() {
		// Each pair holds the text of one entity and its line region in the whole file; the region
		// start turns entity-relative lines into file lines.
		PairList<String, LineBasedRegion> entitiesWithLineOffsets = kubernetesManifestHandler.getEntitiesWithRegions();
		for (Pair<String, LineBasedRegion> entityWithLineOffset : entitiesWithLineOffsets) {
			executeChecksForEntity(entityWithLineOffset, uniformPath);
		}

		return findings;
	}

	private void executeChecksForEntity(Pair<String, LineBasedRegion> entitiesWithLineOffsets, String uniformPath) {
		String entityContent = entitiesWithLineOffsets.getFirst();

		KubernetesEntity entity = KubernetesUtils.readEntityContent(uniformPath, entityContent);

		if (entity == null) {
			return;
		}

		String kind = entity.getKind();
		if (kind == null) {
			return;
		}

		String type = kind.toLowerCase();
		// The limit of -1 keeps trailing empty strings, so the index of each element matches its
		// line within the entity.
		String[] lines = entityContent.split("\n", -1);
		// Example: an entity starting at file line 20 with "spec:" at index 3 gives a finding line
		// of 23.
		int currentLineOffset = entitiesWithLineOffsets.getSecond().getStart();
		// Generic metadata and pod checks run for every kind before the kind-specific checks.
		analyzePodAndMetadata(entity, uniformPath, type, lines, currentLineOffset);

		executeChecks(entity, uniformPath, currentLineOffset, lines, type);
	}

	/**
	 * Executes type-specific checks
	 */
	private void executeChecks(KubernetesEntity entity, String uniformPath, int currentLineOffset, String[] lines,
			String type) {
		switch (type) {
		case "serviceaccount":
			checkAutomountServiceAccountToken(entity.getAutomountServiceAccountToken(), uniformPath, lines,
					currentLineOffset, 0);
			break;
		case "service":
			checkTypeLoadBalancer(entity, uniformPath, lines, currentLineOffset);
			break;
		case "podsecuritypolicy":
			checkHostPidIpcNetwork(entity, uniformPath, currentLineOffset, lines);
			break;
		default:
			break;
		}
	}

	/**
	 * Adds a new finding
	 *
	 * @param groupName Name of the group; used to group the findings and reference a finding card
	 * @param message Finding message
	 * @param color Finding criticality
	 * @param uniformPath Uniform path of the file where the source of the finding is
	 * @param line Line with the issue
	 */
	private void addFinding(String groupName, String message, ETrafficLightColor color, String uniformPath, int line) {
		ElementLocation location = new TextRegionLocation(uniformPath, -1, -1, line, line);
		DetachedFinding finding = new DetachedFinding(groupName, "kube-score", message, location, color);
		String originReferenceUniformPath = kubernetesManifestHandler.getOriginReferenceForLine(line);
		if(originReferenceUniformPath != null) {
			ElementLocation secondaryLocation = new ElementLocation(originReferenceUniformPath);
			finding.addSecondaryLocations(List.of(secondaryLocation));
		}

		findings.add(IndexFinding.asRealtimeFinding(finding));
	}

	/**
	 * Finds the first line satisfying the passed function, starting at {@code start}. Returns 0 if there is none.
	 */
	private static int getLine(String[] lines, int start, Function<String, Boolean> function) {
		for (int i = start; i < lines.length; i++) {
			if(function.apply(lines[i])){
				return i;
			}
		}
		return 0;
	}

	/**
	 * Check for Services of type LoadBalancer
	 */
	private void checkTypeLoadBalancer(KubernetesEntity entity, String uniformPath, String[] lines,
			int currentLineOffset) {
		KubernetesEntitySpec spec = entity.getSpec();
		if (spec == null) {
			return;
		}
		String type = spec.getType();
		if (type == null || !type.equalsIgnoreCase("loadbalancer")) {
			return;
		}

		// The type line is searched only after "spec:" so that a "type:" key earlier in the entity
		// is not reported.
		int currentLineInEntity = getLine(lines, 0, line -> line.trim().equals("spec:")); // Unchecked assumption: the spec always exists
		// This finds the first "type:" below spec, which may belong to a nested key rather than
		// spec.type.
		currentLineInEntity = getLine(lines, currentLineInEntity , line -> line.trim().startsWith("type:")); // Unchecked assumption: the type exists

		addFinding("cqse-load-balancer", "The type LoadBalancer is used", ETrafficLightColor.YELLOW, uniformPath,
				currentLineOffset + currentLineInEntity);
	}

	/**
	 * Check if the namespace is explicitly set to default
	 */
	private void checkDefaultNamespace(String namespace, String uniformPath, String[] lines, int currentLineOffset,
			int currentLineInEntity) {
		if (namespace != null && namespace.equalsIgnoreCase("default")) {
			currentLineInEntity = getLine(lines, currentLineInEntity, line -> line.trim().startsWith("namespace:")); // Unchecked assumption: the namespace is present
			addFinding("cqse-default-namespace", "The namespace is explicitly set to default", ETrafficLightColor.YELLOW,
					uniformPath, currentLineOffset + currentLineInEntity);
		}
	}

	/**
	 * Check if no labels are assigned to a relevant item
	 */
	private void checkNoLabels(KubernetesEntity entity, String uniformPath, String type, int findingLocation) {
		String kind = entity.getKind();
		// These kinds are skipped here, but their pod templates still reach the label check
		// through the template analysis.
		if (kind != null && (kind.equalsIgnoreCase("replicaset") || kind.equalsIgnoreCase(
				"replicationcontroller"))) { // Skip replica sets and replication controllers
			return;
		}
		KubernetesEntityMetadata metadata = entity.getMetadata();
		if (metadata == null) {
			return;
		}
		Map<String, Object> labels = metadata.getLabels();
		// A present but empty labels map is reported the same as a missing one.
		if (labels == null || labels.isEmpty()) {
			addFinding("cqse-no-labels", "No labels assigned to " + type, ETrafficLightColor.YELLOW, uniformPath,
					findingLocation);
		}
	}

	/**
	 * Check if there is no automountServiceAccountToken or it is set to true. If there is no field for a Pod it
	 * defaults to true. If there is no field for a ServiceAccount it must be explicitly set, otherwise this issue is
	 * reported.
	 */
	private void checkAutomountServiceAccountToken(String automountServiceAccountToken, String uniformPath,
			String[] lines, int currentLineOffset, int currentLineInEntity) {
		// A missing field is reported at the start line passed in, since there is no line of its
		// own to point at.
		if (automountServiceAccountToken == null) {
			addFinding("cqse-automount-service-account-disabled",
					"The field 'automountServiceAccountToken' should be set to false", ETrafficLightColor.YELLOW,
					uniformPath, currentLineOffset + currentLineInEntity);
		} else {
			// Only a literal "true", in any case, is reported; any other value counts as disabled.
			if (Boolean.parseBoolean(automountServiceAccountToken)) {
				int findingLocation = getLine(lines, currentLineInEntity, line -> line.trim().startsWith("automountServiceAccountToken:"));
				addFinding("cqse-automount-service-account-disabled",
						"The field 'automountServiceAccountToken' should be set to false", ETrafficLightColor.YELLOW,
						uniformPath, currentLineOffset + findingLocation);
			}
		}
	}

	/**
	 * Check that the field 'hostPort' is not set
	 */
	private void checkHostPort(List<KubernetesEntityContainer> containers, String uniformPath, String type,
			int currentLineOffset, int currentLineInEntity, String[] lines) {
		for (KubernetesEntityContainer container : containers) {
			List<KubernetesEntityContainerPort> ports = container.getPorts();
			if (ports == null) {
				continue;
			}

			for (KubernetesEntityContainerPort port : ports) {
				if (port.getHostPort() == null) {
					continue;
				}
				// The search resumes from the last reported line, so several hostPort entries are
				// matched in order rather than all to the first one.
				currentLineInEntity = getLine(lines, currentLineInEntity, line -> line.trim().startsWith("hostPort:")); // Unchecked assumption: the port is present
				addFinding("cqse-host-port-set",
						"The field 'hostPort' should not be set in the container within " + type,
						ETrafficLightColor.YELLOW,
						uniformPath, currentLineOffset + currentLineInEntity);
				// Continue the search after the reported line so the next hostPort is found
				currentLineInEntity++;
			}
		}
	}

	/**
	 * Checks if HostPID, HostIPC or HostNetwork are set to true
	 */
	private void checkHostPidIpcNetwork(KubernetesEntity entity, String uniformPath, int currentLineOffset,
			String[] lines) {
		KubernetesEntitySpec spec = entity.getSpec();
		if (spec != null) {
			// For a PodSecurityPolicy the host fields sit directly under spec, so the search
			// starts at the spec line.
			checkHostPidIpcNetwork(spec, uniformPath, lines, currentLineOffset,  getLine(lines, 0, line -> line.trim().equals("spec:"))); // Unchecked assumption: the spec always exists
		}		
	}

	/**
	 * Checks if HostPID, HostIPC or HostNetwork are set to true
	 */
	private void checkHostPidIpcNetwork(KubernetesEntitySpec spec, String uniformPath, String[] lines,
			int currentLineOffset, int currentLineInEntity) {
		String hostPID = spec.getHostPID();
		if (Boolean.parseBoolean(hostPID)) {
			// All three host searches start at the spec line independently, as the fields may
			// appear in any order.
			int findingLocation = getLine(lines, currentLineInEntity, line -> line.trim().startsWith("hostPID:")); // Unchecked assumption: the hostPID is present
			addFinding("cqse-host-pid", "The field 'hostPID' is set to true", ETrafficLightColor.YELLOW, uniformPath,
					currentLineOffset + findingLocation);
		}

		String hostIPC = spec.getHostIPC();
		if (Boolean.parseBoolean(hostIPC)) {
			int findingLocation = getLine(lines, currentLineInEntity, line -> line.trim().startsWith("hostIPC:")); // Unchecked assumption: the hostIPC is present
			addFinding("cqse-host-ipc", "The field 'hostIPC' is set to true", ETrafficLightColor.YELLOW, uniformPath,
					currentLineOffset + findingLocation);
		}

		String hostNetwork = spec.getHostNetwork();
		if (Boolean.parseBoolean(hostNetwork)) {
			int findingLocation = getLine(lines, currentLineInEntity, line -> line.trim().startsWith("hostNetwork:")); // Unchecked assumption: the hostnetwork is present
			addFinding("cqse-host-network", "The field 'hostNetwork' is set to true", ETrafficLightColor.YELLOW,
					uniformPath, currentLineOffset + findingLocation);
		}
	}

	/**
	 * Checks if TerminationGracePeriodSeconds is not set or completely missing in the entity
	 */
	private void checkTerminationGracePeriodSeconds(KubernetesEntitySpec spec, String uniformPath, String[] lines,
			int currentLineOffset, int currentLineInEntity) {
		if (spec == null) {
			// A missing spec is reported at the first line of the entity.
			addFinding("cqse-termination-grace-period-seconds", "No termination grace period specified",
					ETrafficLightColor.YELLOW, uniformPath,
					currentLineOffset);
			return;
		}
		String terminationGracePeriodSeconds = spec.getTerminationGracePeriodSeconds();
		if (terminationGracePeriodSeconds == null) {
			int lineSpec = getLine(lines, currentLineInEntity, line -> line.trim().equals("spec:")); // Unchecked assumption: the spec always exists
			addFinding("cqse-termination-grace-period-seconds", "No termination grace period specified",
					ETrafficLightColor.YELLOW, uniformPath,
					currentLineOffset + lineSpec);
		}
	}

	/**
	 * Analyzes metadata and sub-entities (e.g., pods)
	 */
	private void analyzePodAndMetadata(KubernetesEntity entity, String uniformPath, String type, String[] lines,
			int currentLineOffset) {
		// Every kind-specific analysis starts at entity line 0 and narrows down by searching
		// successive keys.
		int currentLineInEntity = 0;
		KubernetesEntitySpec spec = entity.getSpec();
		analyzeMetadata(entity, uniformPath, type, lines, currentLineOffset, currentLineInEntity);
		switch (type) {
		case "pod":
			analyzePod(entity, uniformPath, type, lines, currentLineOffset, currentLineInEntity);
			break;
		case "statefulset":
			analyzeStatefulSet(uniformPath, type, lines, currentLineOffset, spec, currentLineInEntity);
			break;
		case "daemonset":
		case "deployment":
		case "replicaset":
		case "replicationcontroller":
		case "job":
			// These kinds share the structure spec.template with a pod spec inside, so one routine
			// serves all of them.
			analyzeDaemonSet(uniformPath, type, lines, currentLineOffset, spec, currentLineInEntity);
			break;
		case "cronjob":
			analyzeCronjob(uniformPath, type, lines, currentLineOffset, spec, currentLineInEntity);
			break;
		default:
			break;
		}
	}

	private void analyzeDaemonSet(String uniformPath, String type, String[] lines, int currentLineOffset,
			KubernetesEntitySpec spec, int currentLineInEntity) {
		if (spec == null) {
			return;
		}
		currentLineInEntity = getLine(lines, currentLineInEntity, line -> line.trim().startsWith("spec:")); // Unchecked assumption: the spec always exists
		analyzeTemplate(uniformPath, type, lines, currentLineOffset, spec, currentLineInEntity);
	}

	private void analyzeStatefulSet(String uniformPath, String type, String[] lines, int currentLineOffset,
			KubernetesEntitySpec spec, int currentLineInEntity) {
		if (spec == null) {
			return;
		}

		currentLineInEntity = getLine(lines, currentLineInEntity, line -> line.trim().startsWith("spec:")); // Unchecked assumption: the spec always exists
		List<KubernetesEntity> volumeClaimTemplates = spec.getVolumeClaimTemplates();
		if (volumeClaimTemplates != null) {
			int metadataLine = getLine(lines, currentLineInEntity, line -> line.trim().startsWith("volumeClaimTemplates:")); // Unchecked assumption: the volumeclaim is present

			for (KubernetesEntity entity : volumeClaimTemplates) {
				// Each volume claim template starts with a "-" list item; searching from the
				// previous position finds them in order.
				metadataLine = getLine(lines, metadataLine,
						line -> line.trim().startsWith("-")); // Unchecked assumption: the element is present
				// Results are only correct for one template; for more, each search starts on the
				// item already found, so it matches the same line again.
				analyzeMetadata(entity, uniformPath, type, lines, currentLineOffset, metadataLine);
			}
		}
		analyzeTemplate(uniformPath, type, lines, currentLineOffset, spec, currentLineInEntity);
	}

	private void analyzeCronjob(String uniformPath, String type, String[] lines, int currentLineOffset,
			KubernetesEntitySpec spec, int currentLineInEntity) {
		if (spec == null) {
			return;
		}

		KubernetesEntity jobTemplate = spec.getJobTemplate();
		if (jobTemplate == null) {
			return;
		}
		currentLineInEntity = getLine(lines, currentLineInEntity, line -> line.trim().startsWith("jobTemplate:")); // Unchecked assumption: the template is present
		// The job template's metadata is checked before its spec so the search position moves
		// forward through the entity.
		analyzeMetadata(jobTemplate, uniformPath, type, lines, currentLineOffset, currentLineInEntity);
		KubernetesEntitySpec jobTemplateSpec = jobTemplate.getSpec();
		if (jobTemplateSpec != null) {
			currentLineInEntity = getLine(lines, currentLineInEntity, line -> line.trim().startsWith("spec:")); // Unchecked assumption: the spec is present
			analyzeTemplate(uniformPath, type, lines, currentLineOffset, jobTemplateSpec, currentLineInEntity);
		}
	}

	private void analyzeTemplate(String uniformPath, String type, String[] lines, int currentLineOffset,
			KubernetesEntitySpec spec, int currentLineInEntity) {
		KubernetesEntity template = spec.getTemplate();
		if (template == null) {
			return;
		}
		currentLineInEntity = getLine(lines, currentLineInEntity, line -> line.trim().startsWith("template:")); // Unchecked assumption: the template is present
		analyzeMetadata(template, uniformPath, type, lines, currentLineOffset, currentLineInEntity);
		// Template metadata and pod checks share the template line as their starting point.
		analyzePod(template, uniformPath, type, lines, currentLineOffset, currentLineInEntity);
	}

	private void analyzePod(KubernetesEntity entity, String uniformPath, String type, String[] lines,
			int currentLineOffset, int currentLineInEntity) {
		KubernetesEntitySpec spec = entity.getSpec();
		checkTerminationGracePeriodSeconds(spec, uniformPath, lines, currentLineOffset, currentLineInEntity);

		if (spec == null) {
			// Without a spec the top-level field is checked from entity line 0.
			checkAutomountServiceAccountToken(entity.getAutomountServiceAccountToken(), uniformPath, lines,
					currentLineOffset, 0);
			return;
		}
		// The following additional checks are only relevant for Pod definitions

		int lineSpec = getLine(lines, currentLineInEntity, line -> line.trim().equals("spec:")); // Unchecked assumption: the spec always exists
		List<KubernetesEntityContainer> containers = spec.getContainers();
		if (containers != null) {
			// The containers and initContainers searches both start at spec, so their order in the
			// file does not matter.
			int lineContainers = getLine(lines, lineSpec ,line -> line.trim().equals("containers:")); // Unchecked assumption: the container is present
			checkHostPort(containers, uniformPath, type, currentLineOffset, lineContainers, lines);
		}
		List<KubernetesEntityContainer> initContainers = spec.getInitContainers();
		if (initContainers != null) {
			int lineInitContainers = getLine(lines, lineSpec, line -> line.trim().equals("initContainers:")); // Unchecked assumption: the containers are present
			checkHostPort(initContainers, uniformPath, type, currentLineOffset, lineInitContainers, lines);
		}
		checkAutomountServiceAccountToken(spec.getAutomountServiceAccountToken(), uniformPath, lines, currentLineOffset,
				lineSpec);
		checkHostPidIpcNetwork(spec, uniformPath, lines, currentLineOffset, lineSpec);
	}

	/**
	 * Analyzes an entity's metadata
	 */
	private void analyzeMetadata(KubernetesEntity entity, String uniformPath, String type, String[] lines,
			int currentLineOffset, int currentLineInEntity) {
		KubernetesEntityMetadata metadata = entity.getMetadata();
		if (metadata == null) {
			return;
		}
		// Findings for the namespace and labels are placed relative to this metadata line rather
		// than the entity start.
		currentLineInEntity = getLine(lines, currentLineInEntity, line -> line.trim().equals("metadata:")); // Unchecked assumption: metadata are present
		checkDefaultNamespace(metadata.getNamespace(), uniformPath, lines, currentLineOffset, currentLineInEntity);
		checkNoLabels(entity, uniformPath, type, currentLineOffset + currentLineInEntity);
	}
}
