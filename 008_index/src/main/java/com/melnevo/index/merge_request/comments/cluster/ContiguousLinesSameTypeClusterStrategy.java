package com.melnevo.index.merge_request.comments.cluster;

import com.melnevo.index.merge_request.comments.FindingUtils;
import com.melnevo.index.resource.CoverageAdjustmentData;
import com.melnevo.index.resource.TokenElementLineInfoIndex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Clusters contiguous code findings of the same analysis type. These are usually findings reported
 * at the same line or in neighboring lines based on their respective commentLocations.
 */
public class ContiguousLinesSameTypeClusterStrategy implements IFindingClusterStrategy {

	/**
	 * Fallback gap when a single coverage row has no line map: keeps e.g. {@code 3} and
	 * {@code 5} together while {@code 3} and {@code 7} stay split.
	 */
	private static final int FALLBACK_RAW_LINE_GAP = 2;

	/**
	 * Upper bound for raw (file) line gap when the interior region has no coverable lines —
	 * only blank lines, comments, or whitespace separate the findings. Larger gaps start a
	 * new cluster even without coverable line content between them.
	 */
	private static final int MAX_RAW_LINE_GAP = 10;

	private final TokenElementLineInfoIndex tokenElementLineInfoIndex;

	public ContiguousLinesSameTypeClusterStrategy(TokenElementLineInfoIndex tokenElementLineInfoIndex) {
		this.tokenElementLineInfoIndex = tokenElementLineInfoIndex;
	}

	@Override
	public List<FindingCluster> getFindingClusters(UniformPath uniformPath, List<TrackedFinding> findings) throws StorageException {
		// Architecture or Kubernetes findings with a secondary comment location are dropped so
		// each of their locations keeps its own comment.
		Map<String, List<TrackedFinding>> findingsByTypeId = findings.stream()
				.filter(finding -> !FindingUtils.isArchitectureOrKubernetesFindingWithSecondaryCommentLocation(finding))
				.collect(Collectors.groupingBy(IndexFinding::getTypeId));

		CompactLines coverableLines = loadCoverableLines(uniformPath);

		List<FindingCluster> clusters = new ArrayList<>();
		for (List<TrackedFinding> typedFindings : findingsByTypeId.values()) {
			// Sorting by start line is required: a run only ever grows forward from its end line,
			// so out-of-order findings would produce negative gaps and break runs apart. The sort
			// mutates the grouped list, not the caller's list.
			typedFindings.sort(Comparator.comparingInt(FindingUtils::getStartLine));
			clusters.addAll(buildContiguousRuns(typedFindings, coverableLines));
		}
		return clusters;
	}

	/**
	 * Returns null when the index holds no coverage data for the path; callers then fall back to
	 * the plain raw line gap.
	 */
	private CompactLines loadCoverableLines(UniformPath uniformPath) throws StorageException {
		Optional<CoverageAdjustmentData> data =
				tokenElementLineInfoIndex.getCoverageAdjustmentData(uniformPath.toStringAsMigrationFrontier());
		return data.map(CoverageAdjustmentData::rawCoverableLines).orElse(null);
	}

	private static List<FindingCluster> buildContiguousRuns(List<TrackedFinding> sortedFindings,
			CompactLines coverableLines) {
		List<FindingCluster> clusters = new ArrayList<>();
		ContiguousRun current = new ContiguousRun();

		for (TrackedFinding finding : sortedFindings) {
			if (!current.canExtendWith(finding, coverableLines)) {
				// A run holding a single finding yields no cluster, so that finding is left for
				// later strategies.
				current.asClusterIfMultiple().ifPresent(clusters::add);
				current = new ContiguousRun();
			}
			current.append(finding);
		}
		// This flushes the last run, which the loop never closes.
		current.asClusterIfMultiple().ifPresent(clusters::add);

		return clusters;
	}

	/**
	 * Accumulates findings into a run of contiguous lines and tracks the end line of the run.
	 */
	private static final class ContiguousRun {

		private final List<TrackedFinding> findings = new ArrayList<>();

		private int endLine = 0;

		private boolean canExtendWith(TrackedFinding finding, CompactLines coverableLines) {
			if (findings.isEmpty()) {
				return true;
			}
			int nextStartLine = FindingUtils.getStartLine(finding);
			// The gap is measured from the furthest end line seen so far. For example, an end line
			// of 12 and a next start line of 13 give a gap of 1, which means directly adjacent
			// lines.
			int rawGap = nextStartLine - endLine;
			if (coverableLines == null) {
				return rawGap <= FALLBACK_RAW_LINE_GAP;
			}
			// Adjacent or overlapping findings always join the run, with no lookup needed.
			if (rawGap <= 1) {
				return true;
			}
			if (rawGap > MAX_RAW_LINE_GAP) {
				return false;
			}
			// The run extends only if the lines strictly between the two findings hold no
			// coverable code. For example, with end line 12 and next start line 16, lines 13 to 15
			// are checked.
			return !coverableLines.containsAny(endLine + 1, nextStartLine - 1);
		}

		private void append(TrackedFinding finding) {
			findings.add(finding);
			// The maximum is kept because an earlier finding may end after a later-starting one,
			// and the run must not shrink.
			endLine = Math.max(endLine, FindingUtils.getEndLine(finding));
		}

		private Optional<FindingCluster> asClusterIfMultiple() {
			// This keeps the cluster from wrapping a lone finding, which would only duplicate
			// single-finding handling.
			if (findings.size() < 2) {
				return Optional.empty();
			}
			return Optional.of(new FindingCluster(EFindingClusterType.CONTIGUOUS_LINES_SAME_TYPE, findings));
		}
	}
}
