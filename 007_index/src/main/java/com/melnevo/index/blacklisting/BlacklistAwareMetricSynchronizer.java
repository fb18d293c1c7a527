/*
 * Recomputes the findings count metrics for every file containing a finding whose blacklist state
 * changed. The blacklist delta is resolved to finding IDs, those IDs are looked up in the
 * tracked-findings-by-ID index to get their paths, and all tracked findings on those paths are
 * gathered. The recomputed counts are then written to the metrics index. The blacklist index is
 * read twice: once to resolve the delta and again when the metrics are persisted.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.metrics.FindingsCountMetricUtils;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Recomputes the findings count metrics for all paths whose findings were affected by changes in the
 * {@link FindingBlacklistIndex}.
 */
public class BlacklistAwareMetricSynchronizer extends ChangeProcessorAnalysisStep {

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private FindingBlacklistIndex blacklistIndex;
	/**
	 * Holds storage keys, not finding IDs; it must go through resolveDelta before its keys can be
	 * used as IDs.
	 */
	@DeltaSource(FindingBlacklistIndex.class)
	private KeyDelta blackListDelta;
	/**
	 * The only index this step writes to.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private TrackedFindingsIndex trackedFindingsIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	@Override
	public void execute() throws StorageException {

		Set<String> findingIds = getChangedFindingIds();
		// Null lookups are dropped, and the HashSet merges duplicate paths. For example, three
		// changed IDs, two in a.java and one in b.java, yield two paths.
		List<UniformPath> affectedPaths = UniformPathCompatibilityUtil.convertCollection(new HashSet<>(
				CollectionUtils.filterAndMap(trackedFindingsByIdIndex.getFindings(new ArrayList<>(findingIds)),
						Objects::nonNull, finding -> finding.getLocation().getUniformPath()))
		);

		SetMap<UniformPath, TrackedFinding> uniformPathToTrackedFindings = FindingsCountMetricUtils
				.createPathToFindingsMap(trackedFindingsIndex, affectedPaths);

		// Metrics are rewritten only for the affected paths, from all of their tracked findings,
		// not just the changed ones.
		FindingsCountMetricUtils.persistMetrics(metricsIndex, blacklistIndex, CollectionUtils.emptySet(),
				uniformPathToTrackedFindings);
	}

	/**
	 * Gets IDs of all changed findings, i.e. found in the blacklist index delta.
	 */
	private Set<String> getChangedFindingIds() {
		KeyDelta resolvedDelta = blacklistIndex.resolveDelta(blackListDelta);
		// Deleted keys count too, since lifting a blacklisting changes the counts as much as
		// adding one; an ID found in both sets appears once.
		return CollectionUtils.unionSet(resolvedDelta.getAddedOrChangedKeysAsStrings(),
				resolvedDelta.getDeletedKeysAsStrings());
	}
}
