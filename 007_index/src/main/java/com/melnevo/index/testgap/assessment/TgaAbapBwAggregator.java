/*
 * Splits unassessed method data by whether its uniform path is a BW transformed path, keeps the
 * other entries unchanged and collapses each file's BW entries into one file-wide entry. The
 * merged entry's region runs from offset 0 to the largest method end. Its timestamps take the
 * latest change and test and the earliest creation. It counts as executed by cross annotation if
 * any merged method was. Results go into a fresh UnassessedTestGapData, non-BW entries first.
 */
package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Aggregates SAP BW related method test gap data.
 */
public class TgaAbapBwAggregator {

	/**
	 * Aggregates test gap data of SAP BW uniform paths and returns a new
	 * {@link UnassessedTestGapData} object.
	 */
	public UnassessedTestGapData aggregateBwObjects(UnassessedTestGapData unaggregatedData) {
		// partitioningBy always holds both the true and false keys, so the two lookups below
		// return lists, possibly empty, never null.
		Map<Boolean, List<UnassessedMethodData>> partitionedData = unaggregatedData.getMethods().stream()
				.collect(Collectors.partitioningBy(TgaAbapBwAggregator::hasBwPath));

		List<UnassessedMethodData> abapBwData = partitionedData.get(true);
		List<UnassessedMethodData> nonAbapBwData = partitionedData.get(false);
		List<UnassessedMethodData> aggregatedBwInfos = aggregateAll(abapBwData);

		UnassessedTestGapData aggregatedData = new UnassessedTestGapData();
		nonAbapBwData.forEach(aggregatedData::addMethod);
		aggregatedBwInfos.forEach(aggregatedData::addMethod);
		return aggregatedData;
	}

	private static List<UnassessedMethodData> aggregateAll(List<UnassessedMethodData> abapBwData) {
		// Grouping by uniform path gives exactly one aggregated entry per BW file, and no group is
		// ever empty.
		Map<String, List<UnassessedMethodData>> abapBwDataByUniformPath = abapBwData.stream()
				.collect(Collectors.groupingBy(data -> data.getLocation().getUniformPath()));

		List<UnassessedMethodData> aggregatedBwInfos = CollectionUtils
				.map(abapBwDataByUniformPath.entrySet(), entry -> aggregateForOneFile(entry.getKey(), entry.getValue()));
		return aggregatedBwInfos;
	}

	private static UnassessedMethodData aggregateForOneFile(String uniformPath,
			List<UnassessedMethodData> methods) {
		// The start values lose to any real value: -1 under max and Long.MAX_VALUE under min.
		int aggregatedEndOffset = 0;
		long aggregatedLastTestTimestamp = -1;
		long aggregatedLastChangeTimestamp = -1;
		long aggregatedCreationTimestamp = Long.MAX_VALUE;
		boolean aggregatedIsExecutedByCrossAnnotation = false;
		for (UnassessedMethodData method : methods) {
			// Methods ending at offsets 120 and 340 give the region 0 to 340.
			aggregatedEndOffset = Math.max(method.getLocation().getRegion().getEnd(), aggregatedEndOffset);
			aggregatedLastTestTimestamp = Math.max(method.getLastTestTimestamp(), aggregatedLastTestTimestamp);
			aggregatedLastChangeTimestamp = Math.max(method.getLastChangeTimestamp(), aggregatedLastChangeTimestamp);
			aggregatedCreationTimestamp = Math.min(method.getCreationTimestamp(), aggregatedCreationTimestamp);
			// Executed by cross annotation if any method in the file is.
			aggregatedIsExecutedByCrossAnnotation =
					aggregatedIsExecutedByCrossAnnotation || method.isExecutedByCrossAnnotation();
		}
		OffsetBasedRegion aggregatedRegion = new OffsetBasedRegion(0, aggregatedEndOffset);
		// The uniform path also serves as the method name of the merged entry.
		return new UnassessedMethodData(new MethodLocation(uniformPath, aggregatedRegion),
				aggregatedCreationTimestamp, aggregatedLastChangeTimestamp, aggregatedLastTestTimestamp, aggregatedIsExecutedByCrossAnnotation, uniformPath);
	}

	private static boolean hasBwPath(UnassessedMethodData data) {
		return AbapUtils.isBwTransformedPath(data.getLocation().getUniformPath());
	}
}
