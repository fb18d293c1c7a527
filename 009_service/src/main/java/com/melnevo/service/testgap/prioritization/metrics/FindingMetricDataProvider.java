package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.index.findings.calculation.CodeFindingsRetriever;
import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.prioritization.MethodPrioritizationInputData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.jetbrains.annotations.TestOnly;

/**
 * Loads finding data across the provided methods and computes separate counts (for red/yellow)
 * per {@link com.melnevo.index.testgap.MethodLocation}, that multiple finding-based metrics can use.
 * <p>
 * Findings are counted within the region of each method's own location.
 * <p>
 * Must be populated via {@link #prepare} before {@link #getCounts} is used; {@link #endBatch()} resets the
 * batch state so that the next call to {@link #prepare} loads data again.
 */
public class FindingMetricDataProvider {

	/**
	 * Delta per file path (batch-loaded).
	 */
	private final Map<String, FindingDelta> deltasByPath = new HashMap<>();

	/**
	 * Caches computed counts per method location.
	 */
	private final Map<MethodLocation, MethodFindingCounts> countsByMethod = new HashMap<>();

	private boolean prepared = false;

	/**
	 * Prepares finding delta data for the given methods of the current batch.
	 * Computes the finding delta between the baseline commit and the current commit for files that are not yet
	 * prepared by this provider.
	 */
	void prepare(List<AssessedTgaData.AssessedMethodData> methods, MetricComputationContext context) throws StorageException {
		// Without this guard, each metric sharing the provider would recompute the deltas in the
		// same batch.
		if (prepared) {
			return;
		}
		prepared = true;

		// Filter to uncached file paths (a file may contain multiple methods)
		List<String> missingPaths = methods.stream()
				.map(m -> m.getLocation().getUniformPath())
				.distinct()
				.filter(path -> !deltasByPath.containsKey(path.toString()))
				.toList();

		if (missingPaths.isEmpty()) {
			return;
		}

		CommitResolvingStorageSystem storage = context.indexLayer().openProjectStorageSystem(context.projectId());
		CodeFindingsRetriever retriever = new CodeFindingsRetriever(storage);
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(context.projectId(), storage,
				context.indexLayer());

		// The baseline is the same branch at the baseline timestamp, which need not be an exact
		// commit.
		CommitDescriptor baselineCommit = new CommitDescriptor(context.commit().getBranchName(), context.baselineTimestamp());

		for (String path : missingPaths) {
			FindingDelta delta = FindingDeltaCalculator.computeUnfilteredDelta(path, baselineCommit, context.commit(), true, retriever,
					calculationInfo);

			deltasByPath.put(path.toString(), delta);
		}
	}

	void endBatch() {
		prepared = false;
		// Counts are cleared because they depend on batch-specific reference regions; the deltas
		// themselves stay cached.
		countsByMethod.clear();
	}

	/**
	 * Returns the finding counts for the given method, computing and caching them on first access.
	 */
	MethodFindingCounts getCounts(AssessedTgaData.AssessedMethodData method, MethodPrioritizationInputData sharedInput) {
		// The key is the method's location only; sharedInput from a later call with the same
		// location is ignored.
		return countsByMethod.computeIfAbsent(method.getLocation(), location -> computeCountsForMethod(method, sharedInput));
	}

	private MethodFindingCounts computeCountsForMethod(AssessedTgaData.AssessedMethodData method, MethodPrioritizationInputData sharedInput) {
		FindingDelta delta = deltasByPath.get(method.getLocation().getUniformPath().toString());
		// A file without a prepared delta yields zero counts instead of an error.
		if (delta == null) {
			return MethodFindingCounts.ZERO;
		}
		// added findings and findings in changed code are matched against the current method region
		OffsetBasedRegion currentRegion = method.getLocation().getRegion();
		// removed findings are matched against the reference method region
		OffsetBasedRegion referenceRegion = sharedInput.referenceMethodRegion();

		int[] added = countFindingsBySeverity(delta.getAddedFindings(), currentRegion);
		int[] inChangedCode = countFindingsBySeverity(delta.getFindingsInChangedCode(), currentRegion);
		// Stays {0, 0} when there is no reference region, i.e. for new methods or when the
		// reference could not be found.
		int[] removed = new int[]{0, 0};
		if (referenceRegion != null) { // in case of new methods we cannot have removed findings
			removed = countFindingsBySeverity(delta.getRemovedFindings(), referenceRegion);
		}

		return new MethodFindingCounts(added[0], added[1], inChangedCode[0], inChangedCode[1], removed[0], removed[1]);
	}

	/**
	 * Counts findings bucketed by severity, specifically only those that fall within the given region.
	 *
	 * @return int[] where index 0 = critical count, index 1 = non-critical count
	 */
	private static int[] countFindingsBySeverity(List<TrackedFinding> findings, OffsetBasedRegion region) {
		int critical = 0;
		int nonCritical = 0;
		for (TrackedFinding finding : findings) {
			if (isFindingInRegion(finding, region)) {
				if(isCritical(finding)) {
					critical++;
				} else {
					nonCritical++;
				}
			}
		}
		return new int[]{critical, nonCritical};
	}

	private static boolean isFindingInRegion(TrackedFinding finding, OffsetBasedRegion region) {
		// Only text-region findings can be counted; other location types never fall within a
		// method.
		if (finding.getLocation() instanceof TextRegionLocation textLocation) {
			// The finding must lie entirely inside the region; findings that straddle a boundary
			// are excluded.
			return textLocation.getRawStartOffset() >= region.getStart()
					&& textLocation.getRawEndOffset() <= region.getEnd();
		}
		return false;
	}

	private static boolean isCritical(TrackedFinding finding) {
		// Only RED is critical; YELLOW and all other assessments count as non-critical.
		return finding.getAssessment() == ETrafficLightColor.RED;
	}

	/**
	 * Pre-populates deltas for unit testing, bypassing the actual storage loading.
	 * Marks the provider as prepared and clears the cached counts.
	 */
	@TestOnly
	void setDeltasForTesting(Map<String, FindingDelta> deltas) {
		deltasByPath.clear();
		deltasByPath.putAll(deltas);
		prepared = true;
		countsByMethod.clear();
	}

	/**
	 * Counts for findings bucketed by severity for addition, changed, and deleted findings.
	 */
	protected record MethodFindingCounts(
			int addedCritical, int addedNonCritical,
			int inChangedCodeCritical, int inChangedCodeNonCritical,
			int removedCritical, int removedNonCritical) {

		static final MethodFindingCounts ZERO = new MethodFindingCounts(0, 0, 0, 0, 0, 0);
	}
}
