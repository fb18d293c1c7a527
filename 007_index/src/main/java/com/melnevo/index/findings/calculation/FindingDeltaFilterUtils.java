package com.melnevo.index.findings.calculation;

import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Helpers that narrow the added, changed-code and removed lists of a finding delta. The finding
 * summary is never filtered.
 */
public class FindingDeltaFilterUtils {

	/**
	 * Returns the delta between startCommit and endCommit for the filtered findings.
	 *
	 * WARNING: These deltas are not correct deltas, i.e. X findings in the next revision might not have disappeared
	 * entirely but still exist in the next revision outside the area filtered by our filter query. In other words, the
	 * sum of all filtered deltas over all file paths will not yield X-fixed. X fixed findings in the next revision
	 * might still occur in the deltas.
	 */
	public static ExtendedFindingDelta calculateFindingDeltaForPath(CommitDescriptor startCommit,
			CommitDescriptor endCommit, BasicFindingsFilterSettings filterSettings, boolean numericDeltaOnly,
			String uniformPath, FindingsCalculationInfo calculationInfo) throws StorageException {
		IFindingsRetriever findingsRetriever = IFindingsRetriever.getFindingsRetriever(
				filterSettings.isOnlySpecItemFindings(), false, endCommit.getBranchName(), calculationInfo);
		FindingDelta findingDelta = FindingDeltaCalculator
				.computeUnfilteredDelta(uniformPath, startCommit, endCommit, numericDeltaOnly, findingsRetriever,
						calculationInfo);
		ExtendedFindingDelta extendedFindingsDelta = ExtendedTrackedFindingUtils
				.fromFindingDelta(findingDelta, calculationInfo, findingsRetriever, endCommit);
		return applyFiltersToFindingDelta(filterSettings, calculationInfo, extendedFindingsDelta);
	}

	/**
	 * Same effect as applyFilterWithoutBlacklisting but reads the storage system from
	 * calculationInfo. The category filter flag is passed as true.
	 */
	public static @NonNull ExtendedFindingDelta applyFiltersToFindingDelta(BasicFindingsFilterSettings filterSettings,
			FindingsCalculationInfo calculationInfo, ExtendedFindingDelta findingDelta) throws StorageException {
		return applyFilter(findingDelta, (findings) -> BasicFindingFilterUtils
				.filterFindings(findings, filterSettings, calculationInfo.projectStorageSystem(), true).getFindings());
	}

	/**
	 * Applies the given filter settings to the given finding delta.
	 */
	public static ExtendedFindingDelta applyFilterWithoutBlacklisting(ExtendedFindingDelta findingDelta,
			BasicFindingsFilterSettings filterSettings, ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		return applyFilter(findingDelta,
				findings -> BasicFindingFilterUtils.filterFindings(findings, filterSettings, projectStorageSystem, true)
						.getFindings());
	}

	private static ExtendedFindingDelta applyFilter(ExtendedFindingDelta findingDelta,
			FunctionWithException<List<ExtendedTrackedFinding>, List<ExtendedTrackedFinding>, StorageException> filterFunction)
			throws StorageException {
		// Each of the three lists is filtered on its own with the same function, so a finding
		// removed by the filter in one list stays in the others.
		List<ExtendedTrackedFinding> filteredAddedFindings = filterFunction.apply(findingDelta.getAddedFindings());
		List<ExtendedTrackedFinding> filteredChangedCodeFindings = filterFunction
				.apply(findingDelta.getFindingsInChangedCode());
		List<ExtendedTrackedFinding> filteredDeletedFindings = filterFunction.apply(findingDelta.getRemovedFindings());
		// the finding summary of the unfiltered delta is kept as is
		return ExtendedFindingDelta.create(filteredAddedFindings, filteredChangedCodeFindings, filteredDeletedFindings,
				findingDelta.getFindingSummary());
	}

}
