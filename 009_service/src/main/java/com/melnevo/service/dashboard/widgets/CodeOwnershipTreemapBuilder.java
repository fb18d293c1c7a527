package com.melnevo.service.dashboard.widgets;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.user.User;
import com.melnevo.index.code_ownership.CodeOwnershipData;
import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.metrics.treemap.builder.NumericValueTreeMapBuilderBase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Treemap builder whose color value for each path is the number of distinct authors, resolved
 * through user aliases, of the files below it.
 */
public class CodeOwnershipTreemapBuilder extends NumericValueTreeMapBuilderBase<Integer,
		com.melnevo.index.testgap.treemap.TreeMapNode> {

	/** Needed for resolving file paths for files under architecture metrics. */
	private final MetricsToArchitectureMetricsMappingIndex mappingIndex;

	/**
	 * Authors whose commits all lie before this timestamp are dropped from the ownership data.
	 */
	private final long baselineTimestamp;

	private final CodeOwnershipIndex ownershipIndex;
	private final boolean excludeMergeCommits;
	private final boolean excludeImportCommits;
	private final UserAliasLookup userAliasLookup;

	/**
	 * @param areaMetricIndex           the index of the metric that determines the area of the
	 *                                  boxes, must be a {@link MetricDirectoryEntry#getDoubleValue(int)}
	 *                                  double value.
	 * @param defaultColorValue         the value to use as default for the color metric. May
	 *                                  only be {@code null} if the color metric is unit-typed or if all
	 *                                  boxes have this value.
	 * @param baseColor                 the color to use for color gradients (if a single
	 *                                  metric value is visualized), if this is {@code null} a green to red
	 *                                  gradient is used.
	 */
	protected CodeOwnershipTreemapBuilder(Pattern includePattern, Pattern excludePattern,
										  IMetricRetrievalStrategy metricRetrievalStrategy, HistoryAccessOption historyAccessOption,
										  int areaMetricIndex, Object defaultColorValue, Color baseColor,
										  CodeOwnershipIndex ownershipIndex, boolean excludeMergeCommits, boolean excludeImportCommits,
										  UserAliasLookup userAliasLookup, MetricsToArchitectureMetricsMappingIndex mappingIndex,
										  long baselineTimestamp) {
		super(includePattern, excludePattern, metricRetrievalStrategy, historyAccessOption, areaMetricIndex,
				defaultColorValue, baseColor, false);
		this.ownershipIndex = ownershipIndex;
		this.excludeMergeCommits = excludeMergeCommits;
		this.excludeImportCommits = excludeImportCommits;
		this.userAliasLookup = userAliasLookup;
		this.mappingIndex = mappingIndex;
		this.baselineTimestamp = baselineTimestamp;
	}

	@Override
	protected Map<String, Integer> calculateValues(String pathPrefix) throws StorageException {

		PairList<String, CodeOwnershipData> ownershipEntries;
		// Architecture paths have no ownership data of their own, so the files they stand for are
		// resolved and loaded instead.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix)) {
			ownershipEntries = loadCodeOwnershipDataForArchitecturePath(pathPrefix);
		} else {
			ownershipEntries = ownershipIndex.getCodeOwnershipData(pathPrefix);
		}

		// This removal runs a second time inside the loop below.
		ownershipEntries.forEach((uniformPath, ownershipData) -> ownershipData.removeAuthorsCommittedBefore(baselineTimestamp));

		Map<String, CodeOwnershipData> ownershipDataMap = new HashMap<>();
		ownershipEntries.forEach((uniformPath, ownershipData) -> {
			ownershipData.removeAuthorsCommittedBefore(baselineTimestamp);
			String path = uniformPath;
			// Each file's data is merged into the file and every ancestor that still starts with
			// the prefix. For prefix "src/" and file "src/a/B.java" that means "src/a/B.java",
			// "src/a" and "src"; the walk stops at the empty root path.
			while (!StringUtils.isEmpty(path) && path.startsWith(StringUtils.stripSuffix(pathPrefix, UniformPathUtils.SEPARATOR))) {
				ownershipDataMap.merge(path, ownershipData, CodeOwnershipData::merge);
				path = UniformPathUtils.getParentPath(path);
			}
		});
		CounterSet<String> result = new CounterSet<>();
		// Each path counts its distinct resolved usernames, not its commits.
		ownershipDataMap.forEach((uniformPath, ownershipData) -> result.inc(uniformPath, getUsernames(ownershipData
				, userAliasLookup).size()));

		return result.toMap();
	}

	/**
	 * Loads code ownership data for the given architecture path by resolving all files represented by the architecture
	 * node.
	 */
	private PairList<String, CodeOwnershipData> loadCodeOwnershipDataForArchitecturePath(String architecturePath)
			throws StorageException {
		Map<String, String> pathToArchitecturePath = ArchitectureMetricsUtils.getRecursivePathMappings(mappingIndex,
				architecturePath);
		List<String> paths = new ArrayList<>(pathToArchitecturePath.keySet());
		// The index returns data in the same order as the paths, so the two lists are paired by
		// position.
		List<CodeOwnershipData> codeOwnerShipData = ownershipIndex.getCodeOwnershipData(paths);
		PairList<String, CodeOwnershipData> ownershipEntries = new PairList<>(paths.size());
		for (int i = 0; i < paths.size(); i++) {
			// The key is the architecture path the file maps to, not the file path itself.
			ownershipEntries.add(pathToArchitecturePath.get(paths.get(i)), codeOwnerShipData.get(i));
		}
		return ownershipEntries;
	}

	private Set<String> getUsernames(CodeOwnershipData ownershipData, UserAliasLookup userAliasLookup) {
		Set<String> authors;
		// The authors set is taken from the ownership data and changed in place when the import
		// user is removed.
		if (excludeMergeCommits) {
			authors = ownershipData.getCommitters();
		} else {
			authors = ownershipData.getCommittersAndMergers();
		}
		if (excludeImportCommits) {
			authors.remove("Melnevo import");
		}
		Set<String> resolvedUsers = new HashSet<>();
		authors.forEach(s -> {
			// Aliases without a known user are kept under their raw name, so each unresolved alias
			// is counted on its own.
			resolvedUsers.add(userAliasLookup.resolveUser(s).map(User::getUsername).orElse(s));
		});
		return resolvedUsers;
	}

	/**
	 * {@inheritDoc} Truncates the author numbers to integers, as partial numbers are of
	 * course not possible.
	 */
	@Override
	protected String formatMetricValue(Object value) {
		// Parses the text form so that Integer, Long and Double values all work; casting to int
		// drops the fraction, so 2.9 becomes "2".
		double doubleValue = Double.parseDouble(value.toString());
		int intValue = (int) doubleValue;
		return String.valueOf(intValue);
	}

	@Override
	protected com.melnevo.index.testgap.treemap.TreeMapNode createNode(MetricDirectoryEntry entry) throws StorageException {
		// A missing color metric value falls back to the configured default before formatting.
		return new com.melnevo.index.testgap.treemap.TreeMapNode(entry.getUniformPath(),
				entry.getDoubleValue(areaMetricIndex), formatMetricValue(entry.getValueOrDefault(
				builderParameters.colorMetricIndex, builderParameters.colorMetricDefault)), determineColor(entry));
	}


}
