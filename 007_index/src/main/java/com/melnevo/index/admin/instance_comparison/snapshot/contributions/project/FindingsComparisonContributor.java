/*
 * Builds the findings contribution for one project. It reads all findings for the history access
 * option, flattens them across paths, and loads the blacklist and the code root's lines of code.
 * It then files each finding as unflagged, false positive or tolerated under a category made of
 * its qualified group name and type id. The lines of code come from a metric schema read without a
 * branch, and from either the hidden or the visible metric directory index, depending on the
 * visibility of the LOC entry. Missing metric data yields 0 rather than an error, while an unknown
 * blacklist type fails the whole build.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.metrics.directory.HiddenMetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexBase;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.FindingsBlacklistFilter;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class FindingsComparisonContributor extends ProjectComparisonContributorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public FindingsComparisonContributor(IndexLayer indexLayer, InternalProjectId internalProjectId,
			PublicProjectId publicProjectId, long endTimestamp, boolean detailed, @Nullable String branchName) {
		super(indexLayer, endTimestamp, detailed, internalProjectId, publicProjectId, branchName);
	}

	@Override
	public FindingsComparisonContribution createComparisonInput() throws StorageException {
		ProjectStorageSystem projectStorageSystem = getProjectStorageSystem();
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils.getFindingsArchitectureAware(projectStorageSystem, getHistoryAccessOption(), "");
		List<TrackedFinding> findings = new ArrayList<>();
		// The paths are dropped here; only the findings themselves are kept for counting.
		findingsByPath.forEach((path, findingsForPath) -> findings.addAll(findingsForPath));
		Map<String, FindingBlacklistInfo> blackListedEntries = FindingsBlacklistFilter.getBlacklist(getProjectStorageSystem(), getHistoryAccessOption());
		// Read before the loop because the contribution's constructor needs it.
		int linesOfCode = getLinesOfCode(projectStorageSystem, getHistoryAccessOption());

		FindingsComparisonContribution findingsComparisonContribution = new FindingsComparisonContribution("Findings",
				publicProjectId.toString(), linesOfCode, detailed);
		for (TrackedFinding finding : findings) {
			// For example, group "Style" and type "line-too-long" give the category
			// "Style/line-too-long".
			String findingCategory = finding.getQualifiedGroupName() + "/" + finding.getTypeId();
			String findingId = finding.getId();

			// A finding whose id is absent from the blacklist counts as unflagged and skips the
			// type lookup.
			if (!blackListedEntries.containsKey(findingId)) {
				findingsComparisonContribution.addNonBlacklisted(findingCategory, finding);
				continue;
			}

			FindingBlacklistInfo findingBlacklistInfo = blackListedEntries.get(findingId);
			// requireNonNull raises NullPointerException if the returned info still has no type.
			EFindingBlacklistType blacklistType = Objects
					.requireNonNull(FindingBlacklistInfo.ensureBlacklistTypeSet(findingBlacklistInfo).getType());
			switch (blacklistType) {
				case FALSE_POSITIVE -> findingsComparisonContribution.addFalsePositive(findingCategory, finding);
				case TOLERATION -> findingsComparisonContribution.addTolerated(findingCategory, finding);
				// Any type other than these two aborts the build of the whole contribution.
				default -> throw new UnsupportedOperationException("Unsupported flagging type: " + blacklistType);
			}

		}
		return findingsComparisonContribution;
	}

	private int getLinesOfCode(ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The schema is read through an unbranched copy of the access option, while the metric
		// values below use the original option.
		MetricDirectorySchema schema = projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, "metric-schema",
						historyAccessOption.cloneToUnbranchedAccessOption())
				.getSchema(false);
		if (schema == null) {
			LOGGER.warn("No metrics schema found for project '{}'. "
					+ "This may be caused by the project being empty.", publicProjectId);
			return 0;
		}
		// A schema without this entry is logged as an error, unlike the other missing-data cases,
		// but still yields 0.
		MetricDirectorySchemaEntry locEntry = schema.getEntry("Lines of Code");
		if (locEntry == null) {
			LOGGER.error("No metric '{}' found for project '{}'.", "Lines of Code",
					publicProjectId);
			return 0;
		}

		MetricDirectoryIndexBase metricDirectoryIndex = getMetricDirectoryIndexBase(projectStorageSystem,
				historyAccessOption, locEntry);
		// Only the code root's entry is read, so the count covers the whole project tree.
		MetricDirectoryEntry metrics = metricDirectoryIndex.getMetricDirectoryEntry(UniformPath.codeRoot().toString());
		if (metrics == null) {
			LOGGER.warn("Unable to get metrics for code root of project '{}' from '{}'.", publicProjectId,
					metricDirectoryIndex.getName());
			return 0;
		}
		// Position of the LOC entry among the entries with the same visibility (hidden or not)
		int locEntryPosition = (int) schema.getAllEntries().stream().filter(entry -> entry.isHidden() == locEntry.isHidden()).takeWhile(entry -> entry != locEntry).count();
		Number value = metrics.getValueWithoutNullAssert(locEntryPosition, Number.class);
		// A missing value is logged and counted as 0, like the other missing-data cases.
		if (value == null) {
			LOGGER.warn("No value found for metric '{}' for project '{}'.", "Lines of Code",
					publicProjectId);
			return 0;
		}
		return value.intValue();
	}

	private static MetricDirectoryIndexBase getMetricDirectoryIndexBase(ProjectStorageSystem projectStorageSystem,
	                                                                    HistoryAccessOption historyAccessOption, MetricDirectorySchemaEntry locEntry) throws StorageException {
		// The hidden flag picks the index whose entry layout the position computed above refers
		// to.
		if (locEntry.isHidden()) {
			return projectStorageSystem.openProjectIndex(HiddenMetricDirectoryIndex.class, historyAccessOption);
		} else {
			return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccessOption);
		}
	}
}
