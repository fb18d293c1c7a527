package com.melnevo.index.external.tools;

import com.melnevo.core.runtime.impl.worker.RecordingStore;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This tool removes duplicate External Analysis coverage values from our external analysis result store index.
 * <p>
 * We merge the line coverage from all uploads to files that are in the same partition and were uploaded to the same
 * branch, each within 100ms of the previously merged upload. The uploads are merged into a single commit in the
 * backup.
 */
public class CoverageMergingBackupMinimizer extends StoreModifierBase {

	private static final SchemaEntry EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA = new SchemaEntry(
			ExternalAnalysisResultIndex.class);
	/**
	 * Counts the commits written to the output across all branches, because it is never reset per
	 * branch. The "After" figure printed for later branches therefore includes the commits of the
	 * earlier ones.
	 */
	private int mergedCount = 0;

	/**
	 * Parent for the next merged commit, so the written commits form one chain. It is carried
	 * across branches and is not reset when a new branch starts.
	 */
	private ParentedCommitDescriptor lastWrittenCommit = null;
	/**
	 * The open merge chain, or null when none is open. It must be flushed before a new chain
	 * starts, or the coverage it has collected is lost.
	 */
	private LineCoverageMerger merger = null;

	@Override
	protected Set<String> getChangedStoreNames() {
		return Set.of("external-analysis-results");
	}

	@Override
	protected void modifyStore(String storeName, CompressingStore inputStore, CompressingStore outputStore,
							   Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
		System.out.println("Reading commits...");

		for (Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
			String branch = entry.getKey();
			System.out.println("Starting branch " + branch);
			List<ParentedCommitDescriptor> commits = entry.getValue();
			int count = 0;

			for (ParentedCommitDescriptor commitDescriptor : commits) {
				System.out.println("  Commit " + (++count) + " of " + commits.size() + " (branch: " + branch + ")");
				ExternalAnalysisResultIndex index = new ExternalAnalysisResultIndex(
						HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(),
								commitDescriptor.getTimestamp()).createStore(inputStore,
								EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA));

				processCoverageCommit(outputStore, commitDescriptor, index);
			}

			// Flushes the last open chain of the branch. Without this, the final group of commits
			// on each branch would never be written.
			if (merger != null) {
				writeMergeToIndex(outputStore);
			}

			System.out.println();
			// The count is the number of input commits on this branch, but mergedCount is the
			// total for all branches so far.
			System.out.println("Before: " + count + " commits. After: " + mergedCount + " commits.");
		}
	}

	private void processCoverageCommit(CompressingStore outputStore, ParentedCommitDescriptor commitDescriptor,
									   ExternalAnalysisResultIndex index) throws StorageException {
		ExternalAnalysisCommitInfo commit = index.getCommitInfo();
		String partition = commit.getPartition();
		List<String> paths = index.getAllElementPaths(partition);
		List<ExternalAnalysisResults> results = index.getAnalysisResults(partition, paths);

		// The first commit seen, or the first one after a flush, opens a new chain.
		if (merger == null) {
			merger = new LineCoverageMerger(commitDescriptor, paths, results, partition, commit);
			printlnCommit("in:  ", commit);
		} else if (merger.shouldBeMerged(commitDescriptor, partition)) {
			merger.merge(commitDescriptor, paths, results);
			printlnCommit("merge:  ", commit);
		} else {
			// The current chain is written before the new chain replaces it, so every chain is
			// written exactly once.
			writeMergeToIndex(outputStore);
			merger = new LineCoverageMerger(commitDescriptor, paths, results, partition, commit);
			printlnCommit("in:  ", commit);
		}
	}

	private void writeMergeToIndex(CompressingStore outputStore) throws StorageException {
		lastWrittenCommit = merger.writeToIndex(outputStore, lastWrittenCommit);
		mergedCount++;

		System.out.println("    merged " + merger.getNumberOfMergedCommits() + " commits");

		// Resetting to null marks that no chain is open, so the next commit opens a fresh one.
		merger = null;
	}

	private static class LineCoverageMerger {

		/**
		 * The gap is measured from the latest merged commit, not from the first one. A chain can
		 * therefore grow without limit as long as each gap is 100ms or less. For example, commits
		 * at 0, 90 and 180 all merge.
		 */
		private static final int MERGE_THRESHOLD_MILLISECONDS = 100;

		private final ParentedCommitDescriptor initialCommit;
		private ParentedCommitDescriptor latestMergedCommit;
		private final String partition;
		private final ExternalAnalysisCommitInfo commitInfo;

		private final Map<String, ExternalAnalysisResultLineCoverage> mergedResultsByPath = new HashMap<String, ExternalAnalysisResultLineCoverage>();

		/**
		 * Starts at 1 because the constructor already adds the initial commit.
		 */
		private int numberOfMergedCommits = 1;

		private LineCoverageMerger(ParentedCommitDescriptor initialCommit, List<String> paths,
								   List<ExternalAnalysisResults> results, String partition, ExternalAnalysisCommitInfo commitInfo) {
			this.initialCommit = initialCommit;
			this.latestMergedCommit = initialCommit;
			this.partition = partition;
			this.commitInfo = commitInfo;

			addLineCoverage(paths, results);
		}

		/**
		 * Decides whether the given commit should be merged into this one by checking whether the commit (partition) was
		 * uploaded within 100ms of the latest merged commit in this chain and to the same branch.
		 */
		public boolean shouldBeMerged(ParentedCommitDescriptor subsequentCommit, String partition) {
			if (!partition.equals(this.partition)) {
				return false;
			}
			if (!subsequentCommit.getBranchName().equals(initialCommit.getBranchName())) {
				return false;
			}
			// A negative difference also passes this check, so a commit that is older than the
			// latest merged commit is merged as well.
			return subsequentCommit.getTimestamp() - latestMergedCommit.getTimestamp() <= MERGE_THRESHOLD_MILLISECONDS;
		}

		/**
		 * Merges the given next commit with this merger.
		 */
		public void merge(ParentedCommitDescriptor subsequentCommit, List<String> paths,
						  List<ExternalAnalysisResults> results) {
			addLineCoverage(paths, results);

			latestMergedCommit = subsequentCommit;
			numberOfMergedCommits++;
		}

		public int getNumberOfMergedCommits() {
			return numberOfMergedCommits;
		}

		/**
		 * Each path is wrapped as a result holding only its merged line coverage. Any other result
		 * types from the input are dropped.
		 */
		private PairList<String, ExternalAnalysisResults> createMergedResults() {
			return mergedResultsByPath.entrySet().stream()
					.collect(PairList.<Entry<String, ExternalAnalysisResultLineCoverage>, String, ExternalAnalysisResults> toPairList(Entry::getKey, e -> new ExternalAnalysisResults(e.getValue())));
		}

		/**
		 * Merges all commits that have been read in this commit chain into one commit and writes it to the index.
		 */
		public ParentedCommitDescriptor writeToIndex(CompressingStore outputStore,
													 ParentedCommitDescriptor lastWrittenCommit) throws StorageException {
			// The merged commit is written with the last written commit as its parent
			ParentedCommitDescriptor writeCommit = fixParentCommits(lastWrittenCommit, initialCommit);

			// Paths are needed both to compute the removals and to store the results, so the map
			// is converted once here.
			PairList<String, ExternalAnalysisResults> mergedResults = createMergedResults();

			RecordingStore recordingStore = ExternalAnalysisResultIndexUtils.createRecordingOutputStore(writeCommit,
					outputStore);

			ExternalAnalysisResultIndex resultIndex = new ExternalAnalysisResultIndex(recordingStore);

			// First delete all paths of the partition that are not part of the merged results, then re-add the
			// merged paths.
			Set<String> pathsToRemove = new HashSet<String>();
			// These are the paths that the new commit inherits from its parent. Any path that is
			// not re-added gets removed, so the commit holds only the merged paths.
			pathsToRemove.addAll(resultIndex.getAllElementPaths(partition));
			pathsToRemove.removeAll(mergedResults.getFirstList());
			resultIndex.removeElementResults(partition, new ArrayList<String>(pathsToRemove));

			ExternalAnalysisResultIndexUtils.storeElementResults(partition, mergedResults.getFirstList(),
					mergedResults.getFirstList(), mergedResults.getSecondList(), resultIndex, Collections.emptySet());

			printlnCommit("out: ",
					ExternalAnalysisResultIndexUtils.writeCommit(commitInfo, recordingStore, resultIndex));

			// The returned commit becomes the parent of the next merged commit.
			return writeCommit;
		}

		/**
		 * Adds the given result paths with line coverage results to this merger
		 */
		private void addLineCoverage(List<String> paths, List<ExternalAnalysisResults> results) {
			// paths and results must be parallel lists, where index i of one belongs to index i of
			// the other. A path with no line coverage adds nothing.
			for (int i = 0; i < results.size(); i++) {
				ExternalAnalysisResults resultList = results.get(i);
				String path = paths.get(i);

				List<ExternalAnalysisResultLineCoverage> coverageList = resultList
						.getByType(ExternalAnalysisResultLineCoverage.class);

				for (ExternalAnalysisResultLineCoverage coverage : coverageList) {
					// Coverage for a path that was already seen is combined with mergeCoverage.
					// Coverage for a new path is stored as is.
					mergedResultsByPath.merge(path, coverage, ExternalAnalysisResultLineCoverage::mergeCoverage);
				}
			}
		}
	}

	public static void main(String[] args) {
		LoggingUtils.initLogger();
		execute(CoverageMergingBackupMinimizer::new, args);
	}
}
