/*
 * Counts, per file, how many methods are coverable and how many are covered, and stores both
 * counts through storeData into the method partitions. updateCoverageMetrics fetches the line
 * coverage of the paths and then the token elements for exactly those paths. It pairs them by list
 * index and hands each pair to insertMethodCoverage, which classifies each method by whether its
 * line range overlaps covered or coverable lines.
 */
package com.melnevo.index.testcoverage;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Generates coverage metrics on methods.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class MethodCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/**
	 * Partition for coverable methods.
	 */
	public static final String COVERABLE_METHODS_PARTITION = "test-coverable-methods";

	/**
	 * Partition for covered methods.
	 */
	public static final String COVERED_METHODS_PARTITION = "test-covered-methods";

	@Override
	protected void updateCoverageMetrics(CoveragePartitionGroup partitionGroup,
			List<String> pathsToUpdate)
			throws StorageException {

		PairList<String, LineCoverageInfo> coverageInfos = getLineCoverageInfosToUpdate(partitionGroup, true,
				pathsToUpdate);
		// Elements are requested for the paths of the returned coverage infos, not for
		// pathsToUpdate, so that index i here matches index i of coverageInfos in the loop.
		List<TokenElementInfo> elements = contentIndex.getTokenElements(coverageInfos.extractFirstList());

		PairList<String, Double> coverableMethodsData = new PairList<>();
		PairList<String, Double> coveredMethodsData = new PairList<>();

		for (int i = 0; i < coverageInfos.size(); i++) {
			String uniformPath = coverageInfos.getFirst(i);
			TokenElementInfo element = elements.get(i);
			LineCoverageInfo coverage = coverageInfos.getSecond(i);

			insertMethodCoverage(uniformPath, element, coverage, coverableMethodsData, coveredMethodsData);
		}

		storeData(coverableMethodsData, coveredMethodsData, partitionGroup);
	}

	/**
	 * Inserts the method number of the element in the given file as coverable and covered
	 */
	private static void insertMethodCoverage(String uniformPath, TokenElementInfo element,
			LineCoverageInfo coverage, PairList<String, Double> coverableMethodsData,
			PairList<String, Double> coveredMethodsData) {
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();

		int methodCount = 0;
		int coveredMethodCount = 0;
		// Without shallow entities the path is still stored, with zero coverable and zero covered
		// methods.
		if (entities != null) {
			List<ShallowEntity> methods = ShallowEntityTraversalUtils.listMethodsNonRecursive(entities);
			CompactLines covered = coverage.getCoveredLines();
			CompactLines coverable = coverage.getAllCoverableLines();
			for (ShallowEntity method : methods) {
				if (isAnyMethodLineContained(method, covered)) {
					methodCount++;
					coveredMethodCount++;
				} else if (isAnyMethodLineContained(method, coverable)) {
					methodCount++;
				}
			}
		}

		coverableMethodsData.add(uniformPath, (double) methodCount);
		coveredMethodsData.add(uniformPath, (double) coveredMethodCount);
	}

	/**
	 * Returns true, if any of the line number covered by the method are contained in the given set of lines.
	 */
	private static boolean isAnyMethodLineContained(ShallowEntity method, CompactLines lines) {
		// Lines are checked one by one from start to end line inclusive, stopping at the first
		// match, so the cost grows with the method's length.
		for (int line = method.getStartLine(); line <= method.getEndLine(); line++) {
			if (lines.contains(line)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The names returned by these two overrides are the partitions the counts are stored in by
	 * default.
	 */
	@Override
	protected String getDefaultCoverablePartitionName() {
		return COVERABLE_METHODS_PARTITION;
	}

	@Override
	protected String getDefaultCoveredPartitionName() {
		return COVERED_METHODS_PARTITION;
	}
}
