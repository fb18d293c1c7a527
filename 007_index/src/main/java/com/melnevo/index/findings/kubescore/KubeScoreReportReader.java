package com.melnevo.index.findings.kubescore;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.findings.FindingReportAnalyzerBase;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads the kube-score report file and produces findings from it.
 */
public class KubeScoreReportReader extends FindingReportAnalyzerBase {

	public KubeScoreReportReader(IMatchingPathsLookup matchingPathsLookup) {
		super(matchingPathsLookup);
	}

	/**
	 * Parses the passed kube-score report and returns its findings.
	 */
	protected static List<IndexFinding> parseReport(String report, String uniformPath,
			KubernetesManifestHandler kubernetesManifestHandler) throws SolmeRioException {
		List<IndexFinding> findings = new ArrayList<>();
		// An empty or null report yields no findings instead of a JSON parse failure.
		if (StringUtils.isEmpty(report)) {
			return findings;
		}
		JsonNode jsonReport = JsonUtils.deserializeFromJson(report);
		// The report is a JSON array with one element per Kubernetes object; each element carries
		// its own row and list of checks.
		for (JsonNode object : jsonReport) {
			String name = object.get("object_name").asText();
			// file_row is the line of the object in the file given to kube-score, which has the
			// same line count as the original because source comments are replaced by a newline
			// rather than removed.
			int locationLine = object.get("file_row").asInt();

			JsonNode checks = object.get("checks");
			for (JsonNode check : checks) {
				List<IndexFinding> findingsFromCheck = parseFindingsFromCheck(uniformPath, check, locationLine, name,
						kubernetesManifestHandler.getOriginReferenceForLine(locationLine));
				findings.addAll(findingsFromCheck);
			}
		}
		return findings;
	}

	/**
	 * Converts the comments (sub-findings) of the check to {@link IndexFinding} items.
	 *
	 * @param uniformPath the uniform path of the file the check was run on
	 * @param check the json object containing the comments
	 * @param locationLine the line in the uniform path the check was run on
	 * @param name the name of the entity the check was run on
	 * @param originPath the uniform path of the origin the check was run on. Can be {@code null}.
	 */
	private static List<IndexFinding> parseFindingsFromCheck(String uniformPath, JsonNode check, int locationLine,
			String name, String originPath) {
		int grade = check.get("grade").asInt();
		JsonNode comments = check.get("comments");
		if (skipCheck(check, grade, comments)) {
			return CollectionUtils.emptyList();
		}
		// Prefixing with "kube-score." keeps the check ids apart from the cqse-prefixed ids
		// produced by KubernetesChecks.
		String id = "kube-score." + check.get("check").get("id").asText();
		// Column offsets of -1 mark a whole-line region covering only the object's line.
		ElementLocation location = new TextRegionLocation(uniformPath, -1, -1, locationLine, locationLine);
		ElementLocation secondaryLocation = null;
		if (originPath != null) {
			secondaryLocation = new ElementLocation(originPath);
		}

		return convertCommentsToFindings(name, comments, id, location, secondaryLocation);
	}

	/** Skip a check if it was skipped, has a grade of 10 or higher or if it contains no comments. */
	private static boolean skipCheck(JsonNode check, int grade, JsonNode comments) {
		// A grade of 10 or more counts as passing here, so only lower grades produce findings; a
		// check without comments has nothing to report even with a low grade.
		return check.get("skipped").asBoolean() || grade >= 10 || comments == null;
	}

	/** Converts sub-findings (comments) to {@link IndexFinding} items */
	private static @NonNull List<IndexFinding> convertCommentsToFindings(String name, JsonNode comments, String id,
			ElementLocation location, ElementLocation secondaryLocation) {
		List<IndexFinding> parsedFindings = new ArrayList<>();
		// One finding is created per comment, so a check with three comments yields three findings
		// with the same id and location.
		for (JsonNode comment : comments) {
			String description = comment.get("description").asText() + "\n\nKubernetes Object: " + name;
			DetachedFinding detachedFinding = new DetachedFinding(id, "kube-score", comment.get("summary").asText(),
					location, null, Collections.singletonMap("kube-score Comment", description));
			if (secondaryLocation != null) {
				detachedFinding.addSecondaryLocation(secondaryLocation);
			}
			parsedFindings.add(IndexFinding.asRealtimeFinding(detachedFinding));
		}
		return parsedFindings;
	}
}
