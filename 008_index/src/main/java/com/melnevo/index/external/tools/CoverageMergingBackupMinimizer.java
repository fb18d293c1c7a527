/*
 * Rewrites the external analysis upload store so that each run of consecutive coverage commits
 * collapses into a single commit. For each branch, commits are read from the input store in the
 * given order and handed to a LineCoverageMerger. The merger accumulates line coverage per path
 * for as long as each new commit shares the first commit's partition and branch and lies within
 * the time threshold of the last merged commit. When a commit breaks the run, or the branch has no
 * more commits, the merger writes one commit to the output store and is discarded. The merger and
 * mergedCount fields carry this state between calls, so commits must be processed in order.
 */
package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.ExternalAnalysisUploadIndexUtils;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Combines several consecutive commits with coverage results into a single commit to reduce storage space.
 */
public class CoverageMergingBackupMinimizer extends StoreModifierBase {

	/**
	 * Number of merged commits written to the output store. It is never reset, so the printed
	 * "After" figure counts every branch processed so far.
	 */
	private int mergedCount = 0;

	/**
	 * The run in progress; null means no commit is buffered, so the next commit starts a new run.
	 */
	private LineCoverageMerger merger = null;

	@Override
	protected Set<String> getChangedStoreNames() {
		return Set.of("external-analysis-uploads");
	}

	@Override
	protected List<ParentedCommitDescriptor> getCommits(String storeName, IStore store) throws StorageException {
		return new ExternalAnalysisUploadIndex(store).getCommits().stream()
				.map(commit -> new ParentedCommitDescriptor(commit))
				.toList();
	}

	@Override
	protected void modifyStore(String storeName, CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch)
			throws StorageException {
		System.out.println("Reading commits...");

		for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
			String branch = entry.getKey();
			System.out.println("Starting branch " + branch);

			List<ParentedCommitDescriptor> commits = entry.getValue();
			int count = 0;
			for (ParentedCommitDescriptor commitDescriptor : commits) {
				System.out.println("  Commit " + (++count) + " of " + commits.size() + " (branch: " + branch + ")");
				ExternalAnalysisUploadIndex index = new ExternalAnalysisUploadIndex(inputStore);
				processCoverageCommit(outputStore, commitDescriptor, index);
			}
			// Writes the branch's last open run so that it is stored before the next branch
			// begins.
			if (merger != null) {
				writeMergeToIndex(outputStore);
			}
			System.out.println();
			System.out.println("Before: " + count + " commits. After: " + mergedCount + " commits.");
		}
	}

	private void processCoverageCommit(CompressingStore outputStore, ParentedCommitDescriptor commitDescriptor,
			ExternalAnalysisUploadIndex index) throws StorageException {
		// orElseThrow throws NoSuchElementException when the index has no info for a commit it
		// listed.
		ExternalAnalysisCommitInfo commit = index.getCommitInfo(commitDescriptor.getCommit()).orElseThrow();
		String partition = commit.getPartition();

		// The paths list fixes the order of the fetched results; addLineCoverage pairs the i-th
		// result with the i-th path.
		List<String> paths = new ArrayList<>(commit.getContainedFilePaths());
		List<ExternalAnalysisResults> results = index.getAnalysisResults(commit, paths);
		if (merger == null) {
			merger = new LineCoverageMerger(commit, paths, results);
			printlnCommit("in:  ", commit);
		} else if (merger.shouldBeMerged(commit, partition)) {
			merger.merge(commit, paths, results);
			printlnCommit("merge:  ", commit);
		} else {
			// This commit breaks the run, so the buffered run is written first and a new run
			// starts with this commit as its initial commit.
			writeMergeToIndex(outputStore);
			merger = new LineCoverageMerger(commit, paths, results);
			printlnCommit("in:  ", commit);
		}
	}

	private void writeMergeToIndex(CompressingStore outputStore) throws StorageException {
		merger.writeToIndex(outputStore);
		mergedCount++;
		System.out.println("    merged " + merger.getNumberOfMergedCommits() + " commits");
		// Setting the field to null marks that no run is open, so the next commit starts fresh and
		// the same merger cannot be written twice.
		merger = null;
	}

	private static class LineCoverageMerger {

		/**
		 * Largest allowed gap to the latest merged commit. For example, with the latest merged
		 * commit at 1000 ms, a commit at 1100 merges and one at 1101 does not.
		 */
		private static final int MERGE_THRESHOLD_MILLISECONDS = 100;
		private final ExternalAnalysisCommitInfo initialCommit;

		private ExternalAnalysisCommitInfo latestMergedCommit;

		private final Map<String, ExternalAnalysisResultLineCoverage> mergedResultsByPath = new HashMap<>();

		/**
		 * Starts at 1 because the initial commit already counts as merged.
		 */
		private int numberOfMergedCommits = 1;

		private LineCoverageMerger(ExternalAnalysisCommitInfo commitInfo, List<String> paths,
				List<ExternalAnalysisResults> results) {
			initialCommit = commitInfo;
			latestMergedCommit = initialCommit;

			addLineCoverage(paths, results);
		}

		/**
		 * Merges commits of the same partition and branch whose timestamps lie within the threshold of the latest
		 * merged commit.
		 */
		public boolean shouldBeMerged(ExternalAnalysisCommitInfo subsequentCommit, String partition) {
			if (!partition.equals(initialCommit.getPartition())) {
				return false;
			}

			if (!subsequentCommit.getCommit().isOnSameBranchAs(initialCommit.getCommit())) {
				return false;
			}

			// The gap is measured from the latest merged commit, not the initial one, so commits
			// at 0, 100 and 200 ms all merge although they span 200 ms. A negative gap also
			// passes.
			return subsequentCommit.getTimestamp() - latestMergedCommit.getTimestamp() <= MERGE_THRESHOLD_MILLISECONDS;
		}

		public void merge(ExternalAnalysisCommitInfo subsequentCommit, List<String> paths,
				List<ExternalAnalysisResults> results) {
			addLineCoverage(paths, results);
			latestMergedCommit = subsequentCommit;
			numberOfMergedCommits++;
		}

		public int getNumberOfMergedCommits() {
			return numberOfMergedCommits;
		}

		private PairList<String, ExternalAnalysisResults> createMergedResults() {
			return mergedResultsByPath.entrySet().stream()
					.collect(PairList.toPairList(Map.Entry::getKey, e -> new ExternalAnalysisResults(e.getValue())));
		}

		public void writeToIndex(CompressingStore outputStore) throws StorageException {
			PairList<String, ExternalAnalysisResults> mergedResults = createMergedResults();
			ExternalAnalysisUploadIndex uploadIndex = new ExternalAnalysisUploadIndex(outputStore);
			// The merged commit is registered under the latest commit's descriptor, user, message,
			// session and upload time, so the earlier commits of the run do not appear in the
			// output.
			ExternalAnalysisCommitInfo outputCommitInfo = uploadIndex.registerCommit(latestMergedCommit.getCommit(),
					latestMergedCommit.getUsername(),
					latestMergedCommit.getMessage(),
					latestMergedCommit.getPartition(),
					latestMergedCommit.getSessionId(),
					latestMergedCommit.getUploadTimestamp());
			mergedResults = ExternalAnalysisUploadIndexUtils
					.transformResults(outputCommitInfo.getPartition(), mergedResults.getFirstList(),
							mergedResults.getFirstList(),
							mergedResults.getSecondList(), Collections.emptySet());
			uploadIndex.setAnalysisResults(outputCommitInfo, mergedResults);
			printlnCommit("out: ", outputCommitInfo);
		}

		private void addLineCoverage(List<String> paths, List<ExternalAnalysisResults> results) {
			for (int i = 0; i < results.size(); i++) {
				ExternalAnalysisResults resultList = results.get(i);
				String path = paths.get(i);
				// Only line coverage is collected, so other result types of the input commits are
				// not written to the output.
				var coverageList = resultList.getByType(ExternalAnalysisResultLineCoverage.class);
				for (var coverage : coverageList) {
					// Map.merge combines further coverage for an already seen path through
					// mergeCoverage, so coverage accumulates per path across the whole run.
					mergedResultsByPath.merge(path, coverage, ExternalAnalysisResultLineCoverage::mergeCoverage);
				}
			}
		}
	}

	/**
	 * Command-line entry point; the arguments are passed to StoreModifierBase.execute together
	 * with a factory for this minimizer.
	 */
	public static void main(String[] args) {
		LoggingUtils.initLogger();
		StoreModifierBase.execute(CoverageMergingBackupMinimizer::new, args);
	}

}
