/*
 * Builds per-file branch coverage counts by combining branches found in parsed token elements with
 * stored line coverage. execute first fills the shared synchronized map of branch lists per
 * uniform path, then runs the base class's execution, and updateCoverageMetrics reads that map for
 * each path it processes. Each path gets one coverable count and one covered count, collected into
 * two pair lists and stored together for the partition group. Paths with no map entry fall back to
 * at most one uncovered branch.
 */
package com.melnevo.index.testcoverage;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Searches for coverable branches and tries to count the number of branches that were covered.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class BranchCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String COVERABLE_BRANCHES_PARTITION = "test-coverable-branches";
    public static final String COVERED_BRANCHES_PARTITION = "test-covered-branches";

    /** Stores branch level coverage extracted from a file corresponding to a uniform path. */
    private final Map<String, CoverableBranchAnalyzer.CoverableBranchInfo> branchCoverage;

    public BranchCoverageMetricSynchronizer() {
        // Synchronized so that batches run by executeInParallelBatches can put entries into the
        // map concurrently.
        branchCoverage = Collections.synchronizedMap(new HashMap<>());
    }

    @Override
    public void execute() throws StorageException, ExecutionException {
        // Branch collection must finish before super.execute(), so that calculateBranchCoverage
        // finds the entries it looks up.
        executeInParallelBatches(getDeltaKeys(),this::collectBranchCoverage);
        super.execute();
    }

    private void collectBranchCoverage(List<String> uniformPaths) throws StorageException {
        List<TokenElementInfo> elementsAtPaths = contentIndex.getTokenElements(uniformPaths, false);

        for (TokenElementInfo elementAtPath : elementsAtPaths) {
            // Null elements and languages without branch support get no map entry and later use
            // the fallback counts.
            if (elementAtPath == null ||
                    !ConditionalStatementSubtypes.supportsLanguageForBranchCoverage(elementAtPath.getLanguage())) {
                continue;
            }
            try {
                CoverableBranchAnalyzer.CoverableBranchInfo elementBranchInfo =
                        CoverableBranchAnalyzer.extractBranchInfo(elementAtPath);
                branchCoverage.put(elementAtPath.getUniformPath(), elementBranchInfo);
            } catch (SolmeRioException e) {
                LOGGER.error("Could not determine branch info for "
                        + elementAtPath.getUniformPath() + ": " + e.getMessage(), e);
            }
        }
    }

    private List<String> getDeltaKeys() {
        // Copies the paths to update into a new list for the batch runner.
        return new ArrayList<>(getUniformPathsToUpdate());
    }

    @Override
    protected void updateCoverageMetrics(CoveragePartitionGroup partitionGroup, List<String> pathsToUpdate)
            throws StorageException {
        // The false flag is passed through to the base helper unchanged; each returned pair is a
        // uniform path with its line coverage.
        PairList<String, LineCoverageInfo> coverageInfos = getLineCoverageInfosToUpdate(partitionGroup, false, pathsToUpdate);
        PairList<String, Double> coverableBranchesData = new PairList<>();
        PairList<String, Double> coveredBranchesData = new PairList<>();
        for (Pair<String, LineCoverageInfo> coverageInfoPair : coverageInfos) {
            calculateBranchCoverage(coverageInfoPair.getFirst(), coverageInfoPair.getSecond(),
                    coverableBranchesData, coveredBranchesData);
        }
        // The two lists hold one entry per path in the same order, because calculateBranchCoverage
        // adds to both on every path.
        storeData(coverableBranchesData, coveredBranchesData, partitionGroup);
    }

    private void calculateBranchCoverage(String uniformPath, LineCoverageInfo lineCoverageInfo,
                                         PairList<String, Double> coverableBranchesData,
                                         PairList<String, Double> coveredBranchesData) {
        CoverableBranchAnalyzer.CoverableBranchInfo coverableBranchInfo = branchCoverage.get(uniformPath);
        if (coverableBranchInfo == null) {
            coveredBranchesData.add(uniformPath, 0.0);
            // A file with 12 coverable lines yields 1 coverable branch, while a file with 0
            // coverable lines yields 0; covered is always 0 here.
            coverableBranchesData.add(uniformPath, (double) Math.min(1, lineCoverageInfo.getCoverableLines()));
            return;
        }
        List<CodeBranch> coverableBranchInfos = coverableBranchInfo.getCodeBranches();
        LineCoverageToBranchCoverageConverter converter =
                new LineCoverageToBranchCoverageConverter(lineCoverageInfo, coverableBranchInfos);
        // The converter maps the file's line coverage onto the extracted branches to count the
        // covered ones.
        int coveredBranchCount = converter.calculateNumberOfCoveredBranches();
        int coverableBranchCount = coverableBranchInfos.size();

		// For paths selected by this C++ check, the coverable count drops branches where neither
		// the branch nor its counter branch touches a coverable line; the covered count is left as
		// computed.
		if (CoverableVolumeUtils.useCoverableVolumeFilterForCpp(uniformPath)) {
			coverableBranchCount = BranchCoverageToCoverableLinesAdjuster
					.calculateAdjustedCoverableBranchCount(coverableBranchInfos, lineCoverageInfo);
		}
        // Clamps the counts so that covered never exceeds coverable; for example, covered 5 with
        // coverable 4 stores 5 and 5.
        if (coveredBranchCount > coverableBranchCount) {
            LOGGER.error("Branch coverage error for " + uniformPath
                    + ": coveredBranchCount = " + coveredBranchCount + " coverableBranchCount = " + coverableBranchCount);
            // This should never happen; raise the coverable count to the covered count.
            coverableBranchCount = coveredBranchCount;
        }
        coverableBranchesData.add(uniformPath, (double) coverableBranchCount);
        coveredBranchesData.add(uniformPath, (double) coveredBranchCount);
    }

    @Override
    protected String getDefaultCoverablePartitionName() {
        // Partition that receives the coverable branch counts.
        return COVERABLE_BRANCHES_PARTITION;
    }

    @Override
    protected String getDefaultCoveredPartitionName() {
        return COVERED_BRANCHES_PARTITION;
    }
}
