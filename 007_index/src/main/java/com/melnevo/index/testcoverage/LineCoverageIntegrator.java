/*
 * Copies line coverage for added or changed paths from the temporary coverage index into the
 * persistent line coverage index, turning some fully covered lines into partially covered ones.
 * execute builds a token element cache for those paths and passes them to executeInParallelBatches
 * in batches of up to 200, each handled by adjust. It then removes coverage for keys deleted from
 * the temporary index. adjust reads each batch's temporary coverage and token elements and
 * rewrites each coverage info from the file's shallow entities. It groups the results by partition
 * and uniform path, then merges them into the persistent index.
 */
package com.melnevo.index.testcoverage;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Integrates line coverage from the temporary coverage index into the line coverage index, adjusting it based on the
 * shallow entities of the covered files.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class LineCoverageIntegrator extends ChangeProcessorAnalysisStep {

	/**
	 * How many paths should be processed at once.
	 */
	private static final int BATCH_SIZE = 200;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex tokenElementIndex;

	@DeltaSource(LineCoverageTempIndex.class)
	private KeyDelta coverageDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private LineCoverageTempIndex coverageTempIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private LineCoverageIndex coverageIndex;

	/**
	 * Built anew by each execute call for the added or changed paths and read by every batch, so
	 * adjust relies on execute having set it first.
	 */
	private TokenElementIndexCache tokenElementIndexCache;

	@Override
	public void execute() throws Exception {
		// Delta keys arrive as strings and are parsed into partition and path pairs, which both
		// the temporary index lookup and the partition grouping need.
		List<PartitionAndPath> addedOrChanged = PartitionIndexBase
				.getPartitionAndPaths(coverageDelta.getAddedOrChangedKeysAsStrings());
		List<UniformPath> addedOrChangedPaths = CollectionUtils.map(addedOrChanged, PartitionAndPath::toUniformPath);
		tokenElementIndexCache = new TokenElementIndexCache(tokenElementIndex, addedOrChangedPaths);

		executeInParallelBatches(addedOrChanged, this::adjust, BATCH_SIZE);

		// Deleted paths never pass through adjust; their entries are only dropped from the
		// persistent index.
		coverageIndex.removeCoverage(PartitionIndexBase.getPartitionAndPaths(coverageDelta.getDeletedKeysAsStrings()));
	}

	private void adjust(List<PartitionAndPath> batch) throws StorageException {
		List<String> batchUniformPathStrings = CollectionUtils.map(batch, PartitionAndPath::getUniformPath);

		Map<PartitionAndPath, LineCoverageInfo> batchCoverageInfos = coverageTempIndex.getCoverageInfos(batch);
		// forEach below pairs this list with batch by position, so its order must match the order
		// of batch.
		List<TokenElementInfo> batchTokenElements = tokenElementIndexCache.getValues(batchUniformPathStrings);

		Map<String, Map<String, LineCoverageInfo>> coverageInfosToMerge = new LinkedHashMap<>();

		CollectionUtils.forEach(batch, batchTokenElements, (path, tokenElement) -> {
			// A path without token elements fails the whole batch instead of storing unadjusted
			// coverage.
			Objects.requireNonNull(tokenElement,
					"No token element stored for the given path " + path + ". ");
			LineCoverageInfo coverageInfo = batchCoverageInfos.get(path);
			// The coverage info is changed in place, so the adjusted object is the one stored
			// below.
			adjustCoverageInfo(coverageInfo, tokenElement);
			// The result is keyed first by partition and then by uniform path; a path repeated
			// within one partition keeps only its last info.
			Map<String, LineCoverageInfo> partitionCoverageInfos = coverageInfosToMerge
					.computeIfAbsent(path.getPartition(), partition -> new HashMap<>());
			partitionCoverageInfos.put(path.getUniformPath(), coverageInfo);
		});
		coverageIndex.setOrMergeCoverageInfos(coverageInfosToMerge);
	}

	/**
	 * Adjusts the coverage info based on the given token element information. The algorithm traverses all children
	 * from top to bottom and marks the fully covered lines of the parent entity as partially covered if all children
	 * are uncovered.
	 */
	private static void adjustCoverageInfo(LineCoverageInfo coverageInfo, TokenElementInfo tokenElementInfo) {
		@Nullable List<ShallowEntity> shallowEntities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();
		if (shallowEntities == null) {
			return;
		}
		// pop takes from the head and add appends to the tail, so entities are visited level by
		// level, starting with the top-level entities.
		Deque<ShallowEntity> worklist = new ArrayDeque<>(shallowEntities);
		while (!worklist.isEmpty()) {
			ShallowEntity work = worklist.pop();
			// Leaf entities are skipped, so only lines owned by a parent entity can ever be
			// downgraded.
			if (work.getChildren().isEmpty()) {
				continue;
			}
			boolean hasOnlyUncoveredChildren = true;
			for (ShallowEntity child : work.getChildren()) {
				if (!hasOnlyUncoveredLines(child, coverageInfo)) {
					hasOnlyUncoveredChildren = false;
				}
				// Every child is queued even after a covered one is found, so nested parents are
				// checked too.
				worklist.add(child);
			}
			// For example, if a method header line is fully covered but no line inside any of its
			// child statements is covered, the header line becomes partially covered.
			if (hasOnlyUncoveredChildren) {
				for (UnmodifiableList<IToken> ownSegment : work.ownTokens()) {
					for (IToken token : ownSegment) {
						// Tokens are zero-indexed whereas line numbers are one-indexed
						int line = token.getLineNumber() + 1;
						// Only fully covered lines change; lines with any other state keep it.
						if (ELineCoverage.FULLY_COVERED == coverageInfo.getLineCoverage(line)) {
							coverageInfo.replaceLineCoverage(line, ELineCoverage.PARTIALLY_COVERED);
						}
					}
				}
			}
		}
	}

	/** Determines whether the child entity contains only not covered lines. */
	private static boolean hasOnlyUncoveredLines(ShallowEntity shallowEntity, LineCoverageInfo coverageInfo) {
		// Start and end lines are inclusive; any state other than partially or fully covered,
		// including null, counts as uncovered.
		for (int line = shallowEntity.getStartLine(); line <= shallowEntity.getEndLine(); line++) {
			ELineCoverage coverage = coverageInfo.getLineCoverage(line);
			if (ELineCoverage.PARTIALLY_COVERED == coverage || ELineCoverage.FULLY_COVERED == coverage) {
				return false;
			}
		}
		return true;
	}
}
