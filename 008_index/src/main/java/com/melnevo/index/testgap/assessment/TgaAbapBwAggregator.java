/*
 * Splits unassessed method data into entries whose uniform path is a BW-transformed ABAP path and
 * all other entries, then merges the BW entries into one synthetic method entry per uniform path.
 * Non-BW entries are copied unchanged into a new data object, followed by the merged entries.
 * Merging takes the furthest end offset, the latest test and change timestamps, the earliest
 * creation timestamp, the OR of the cross-annotation flags and the span of all line regions.
 */
package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

import eu.galriro.check.framework.abap.AbapUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Aggregates ABAP Business Warehouse (BW) method objects to a single one per object. */
public class TgaAbapBwAggregator {

	/**
	 * Aggregates ABAP Business Warehouse (BW) method objects to a single one for the
	 * whole object.
	 */
	public UnassessedTestGapData aggregateBwObjects(UnassessedTestGapData unaggregatedData) {

		// partitioningBy always yields both the true and false keys, so the two lookups below
		// never return null, even when one side is empty.
		Map<Boolean, List<UnassessedMethodData>> partitionedData = unaggregatedData.getMethods().stream()
				.collect(Collectors.partitioningBy(TgaAbapBwAggregator::hasBwPath));
		List<UnassessedMethodData> abapBwData = partitionedData.get(true);
		List<UnassessedMethodData> nonAbapBwData = partitionedData.get(false);

		List<UnassessedMethodData> aggregatedBwInfos = aggregateAll(abapBwData);

		UnassessedTestGapData aggregatedData = new UnassessedTestGapData();
		nonAbapBwData.forEach(aggregatedData::addMethod);
		// Merged entries come after the non-BW ones; their order among themselves follows the
		// grouping map's iteration order, which is not specified.
		aggregatedBwInfos.forEach(aggregatedData::addMethod);

		return aggregatedData;
	}

	/**
	 * Takes the data from methods which have a BW path and aggregates them to a single
	 * one per object.
	 */
	private static List<UnassessedTestGapData.UnassessedMethodData> aggregateAll(
			List<UnassessedMethodData> abapBwData) {
		Map<UniformPath, List<UnassessedMethodData>> abapBwDataByUniformPath = abapBwData.stream()
				.collect(Collectors.groupingBy(data -> data.getLocation().getUniformPath()));

		return CollectionUtils.map(abapBwDataByUniformPath.entrySet(),
				entry -> aggregateForOneFile(entry.getKey(), entry.getValue()));
	}

	/**
	 * Aggregates the data from methods with BW path to a single one per file.
	 */
	private static UnassessedTestGapData.UnassessedMethodData aggregateForOneFile(UniformPath uniformPath,
			List<UnassessedMethodData> methods) {
		// Start values that the first method always replaces: -1 lies below any non-negative
		// timestamp, and Long.MAX_VALUE lies above any creation time (e.g. creation times 500 and
		// 300 give 300).
		int aggregatedEndOffset = 0;
		long aggregatedLastTestTimestamp = -1;
		long aggregatedLastChangeTimestamp = -1;
		long aggregatedCreationTimestamp = Long.MAX_VALUE;
		boolean aggregatedIsExecutedByCrossAnnotation = false;

		for (UnassessedMethodData method : methods) {
			aggregatedEndOffset = Math.max(method.getLocation().getRegion().getEnd(), aggregatedEndOffset);
			aggregatedLastTestTimestamp = Math.max(method.getLastTestTimestamp(), aggregatedLastTestTimestamp);
			aggregatedLastChangeTimestamp = Math.max(method.getLastChangeTimestamp(), aggregatedLastChangeTimestamp);
			aggregatedCreationTimestamp = Math.min(method.getCreationTimestamp(), aggregatedCreationTimestamp);
			aggregatedIsExecutedByCrossAnnotation = aggregatedIsExecutedByCrossAnnotation
					|| method.isExecutedByCrossAnnotation();
		}

		// The region starts at offset 0, so it spans the object from its start to the furthest
		// method end (e.g. ends 120 and 80 give [0, 120]).
		OffsetBasedRegion aggregatedRegion = new OffsetBasedRegion(0, aggregatedEndOffset);

		LineBasedRegion aggregatedLineRegion = methods.stream().map(UnassessedMethodData::getLineBasedRegion)
				.reduce((acc, region) -> new LineBasedRegion(Math.min(acc.getStart(), region.getStart()),
						Math.max(acc.getEnd(), region.getEnd())))
				.orElse(new LineBasedRegion(1, 1));

		// The uniform path string stands in for the method name of the merged entry.
		return new UnassessedTestGapData.UnassessedMethodData(new MethodLocation(uniformPath, aggregatedRegion),
				aggregatedCreationTimestamp,
				aggregatedLastChangeTimestamp, aggregatedLastTestTimestamp, aggregatedIsExecutedByCrossAnnotation,
				uniformPath.toString(), aggregatedLineRegion);
	}

	private static boolean hasBwPath(UnassessedMethodData data) {
		return AbapUtils.isBwTransformedPath(data.getLocation().getUniformPath().toStringAsMigrationFrontier());
	}
}
