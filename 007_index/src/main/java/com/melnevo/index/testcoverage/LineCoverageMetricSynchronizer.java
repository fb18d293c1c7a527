/*
 * Computes per-file line coverage metrics for one partition group and one batch of paths. It loads
 * corrected, merged coverage and records each file's covered line count and coverable lines as
 * doubles. It hands both lists to storeData, and falls back to the two partition constants when no
 * groups are configured.
 */
package com.melnevo.index.testcoverage;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A change processor analysis step used to generate line-coverage based metrics.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class LineCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

    /** Name of metric for coverable lines */
    public static final String COVERABLE_LINES_PARTITION = "test-coverable-lines";

    /** Name of metric for covered lines */
    public static final String COVERED_LINES_PARTITION = "test-covered-lines";

    @Override
    protected void updateCoverageMetrics(CoveragePartitionGroup partitionGroup, List<String> batchedUniformPaths) throws StorageException {
        // Passing false skips method-accurate partition coverage during merging; paths without
        // line info are absent from the result.
        PairList<String, LineCoverageInfo> coverageInfos = getLineCoverageInfosToUpdate(partitionGroup, false, batchedUniformPaths);

        PairList<String, Double> coveredLinesData = new PairList<String, Double>();
        PairList<String, Double> coverableLinesData = new PairList<String, Double>();
        // Both lists are filled in the same order, so each path has matching covered and coverable
        // entries.
        for (Pair<String, LineCoverageInfo> coverageInfoPair : coverageInfos) {
            LineCoverageInfo coverageInfo = coverageInfoPair.getSecond();
            String uniformPath = coverageInfoPair.getFirst();

            coveredLinesData.add(uniformPath, (double) coverageInfo.getCoveredLineCount());
            coverableLinesData.add(uniformPath, (double) coverageInfo.getCoverableLines());
        }

        // An empty batch yields an empty coverable list, for which storeData writes nothing.
        storeData(coverableLinesData, coveredLinesData, partitionGroup);
    }

    @Override
    protected String getDefaultCoverablePartitionName() {
        // Used only for the default group, whose pattern ".*" matches every coverage partition.
        return COVERABLE_LINES_PARTITION;
    }

    @Override
    protected String getDefaultCoveredPartitionName() {
        return COVERED_LINES_PARTITION;
    }

}
