package com.melnevo.index.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.DeduplicatingIterator;
import org.solmerio.lib.commons.collections.IteratorWithNextValuePeek;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.jspecify.annotations.NullMarked;

/**
 * This index stores the import info fingerprints of all parsed reports by
 * report path, the mapping from partitions to their reports and the last
 * update timestamp of each partition.
 * <p>
 * The import infos of all reports of a partition can be merged into a single,
 * sorted view with {@link #getUniqueSortedImportInfosForPartition(String)}.
 */
@Index(name = ParsedReportMetadataIndex.INDEX_NAME,
		options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED},
		valueClasses = {ExternalAnalysisImportInfoFingerprint.class})
@NullMarked
public class ParsedReportMetadataIndex implements IProjectIndex {

	// Report lists are sorted with this order and merged with it too, so both must stay identical
	// or the merge yields unsorted output.
	private static final Comparator<ExternalAnalysisImportInfoFingerprint> IMPORT_INFO_WITH_FINGERPRINT_COMPARATOR =
			Comparator.comparing(ExternalAnalysisImportInfoFingerprint::getUniformPath)
					.thenComparing(ExternalAnalysisImportInfoFingerprint::getImportInfoType)
					.thenComparing(ExternalAnalysisImportInfoFingerprint::getFingerprint);

	public static final String INDEX_NAME = "parsed-report-metadata-index";

	/** Maps each report path to the sorted fingerprints of its import infos. */
	private final SimpleCrudIndex<String, ArrayList<ExternalAnalysisImportInfoFingerprint>> importInfoFingerprintsByReportPathIndex;

	/** Maps each partition to the paths of the reports uploaded to it. */
	private final SimpleCrudIndex<String, HashSet<String>> reportsByPartitionIndex;
	// Maps each partition to the timestamp of the commit that last updated it.
	private final SimpleCrudIndex<String, Long> lastPartitionUpdateIndex;

	public ParsedReportMetadataIndex(IStore store) {
		// The three maps share one store and stay apart only through these distinct partition
		// prefixes, so the prefixes must not collide.
		importInfoFingerprintsByReportPathIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "f"),
				ISerializer.forString(), ISerializer.forSerializable());

		reportsByPartitionIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "p"),
				ISerializer.forString(), ISerializer.forSerializable());

		lastPartitionUpdateIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "l"),
				ISerializer.forString(), ISerializer.forLong());
	}

	/**
	 * @param partitions The partitions that need to be updated.
	 * @param commit     The commit descriptor to be used to get the update timestamp.
	 */
	public void setLastPartitionUpdate(Collection<String> partitions,
									   CommitDescriptor commit) throws StorageException {
		// Every partition in one call gets the same commit timestamp; all entries are written with
		// a single put.
		PairList<String, Long> partitionsAndUpdateTimestamps = new PairList<>(partitions.size());
		long commitTimestamp = commit.getTimestamp();
		for (String partition : partitions) {
			partitionsAndUpdateTimestamps.add(partition, commitTimestamp);
		}
		lastPartitionUpdateIndex.put(partitionsAndUpdateTimestamps);
	}

	public PairList<String, Long> getLastPartitionUpdates() throws StorageException {
		return lastPartitionUpdateIndex.getEntries();
	}

	/**
	 * Returns an iterator over all {@link ExternalAnalysisImportInfoFingerprint}s
	 * in the index for the given partition path, sorted by
	 * {@link ExternalAnalysisImportInfoFingerprint#getUniformPath()}.
	 * <p>
	 * To efficiently perform the sort step we use {@link MergingExternalAnalysisResultsIterator}.
	 *
	 * @param partition the path of the partition for which the import infos should
	 *                  be returned.
	 */
	public Iterator<ExternalAnalysisImportInfoFingerprint> getUniqueSortedImportInfosForPartition(
			String partition) throws StorageException {
		// A partition without reports yields an empty iterator instead of an error.
		Set<String> reportPaths = getAllReportsForPartition(partition).orElseGet(Collections::emptySet);

		List<Iterator<ExternalAnalysisImportInfoFingerprint>> reportIterators = new ArrayList<>(reportPaths.size());

		// Sorting the report paths makes the merge input order, and so tie handling between equal
		// entries, independent of hash set order.
		for (String reportPath : CollectionUtils.sort(reportPaths)) {
			List<ExternalAnalysisImportInfoFingerprint> externalAnalysisImportInfos =
					importInfoFingerprintsByReportPathIndex.get(reportPath).orElseThrow();
			reportIterators.add(externalAnalysisImportInfos.iterator());
		}

		if (reportIterators.isEmpty()) {
			return Collections.emptyIterator();
		}
		// A single report is already sorted and was deduplicated by nothing else, so it is
		// returned as is without the merge wrapper.
		if (reportIterators.size() == 1) {
			return reportIterators.getFirst();
		}
		// Equal fingerprints from different reports end up adjacent after the merge, which lets
		// the deduplicating iterator drop the repeats.
		return new DeduplicatingIterator<>(new MergingExternalAnalysisResultsIterator(reportIterators));
	}

	/**
	 * Adds the report path to the set of reports of the given partition.
	 */
	private synchronized void addReportsToPartitionReportMapping(
			String partition, String reportPath) throws StorageException {
		HashSet<String> reportsInPartition = reportsByPartitionIndex.get(partition).orElseGet(HashSet::new);
		reportsInPartition.add(reportPath);
		reportsByPartitionIndex.put(partition, reportsInPartition);
	}

	public void removeReports(Collection<String> reportPathsToRemove) throws StorageException {
		if (reportPathsToRemove.isEmpty()) {
			return;
		}

		// Unlinks reports from partitions first, so a reader never finds a listed report whose
		// fingerprints were already removed.
		removeReportsFromPartitionReportMapping(reportPathsToRemove);
		for (String reportPath : reportPathsToRemove) {
			importInfoFingerprintsByReportPathIndex.remove(reportPath);
		}
	}

	/**
	 * Removes the given reports from the sets of reports of all partitions in
	 * {@link #reportsByPartitionIndex}.
	 */
	private void removeReportsFromPartitionReportMapping(
			Collection<String> reportPathsToRemove) throws StorageException {
		// Scans every partition since the index has no reverse mapping from report to partition;
		// only changed sets are written back.
		for (Pair<String, HashSet<String>> entry : reportsByPartitionIndex.getEntries()) {
			HashSet<String> reports = entry.getSecond();
			boolean madeChange = false;
			for (String reportPath : reportPathsToRemove) {
				madeChange |= reports.remove(reportPath);
			}
			if (madeChange) {
				reportsByPartitionIndex.put(entry.getFirst(), reports);
			}
		}
	}

	/**
	 * Persists all {@link ExternalAnalysisImportInfoFingerprint}s in the index.
	 */
	public void setReportFingerprints(String partition, String reportPath,
									  List<ExternalAnalysisImportInfoFingerprint.SerializedExternalAnalysisImportInfo> serializedImportInfos)
			throws StorageException {
		ArrayList<ExternalAnalysisImportInfoFingerprint> importInfoFingerprints =
				CollectionUtils.map(serializedImportInfos, ExternalAnalysisImportInfoFingerprint.SerializedExternalAnalysisImportInfo::importInfoFingerprint);
		// The stored list must be sorted with the merge comparator, otherwise the merging iterator
		// in getUniqueSortedImportInfosForPartition emits unsorted results.
		importInfoFingerprints.sort(IMPORT_INFO_WITH_FINGERPRINT_COMPARATOR);
		importInfoFingerprintsByReportPathIndex.put(reportPath, importInfoFingerprints);
		addReportsToPartitionReportMapping(partition, reportPath);
	}

	private Optional<Set<String>> getAllReportsForPartition(String partition) throws StorageException {
		return reportsByPartitionIndex.get(partition).map(Function.identity());
	}

	/**
	 * Returns all reports by partition.
	 */
	public SetMap<String, String> getReportsByPartition() throws StorageException {
		SetMap<String, String> reportsByPartition = new SetMap<>();
		reportsByPartitionIndex.getEntries()
				.forEach((partition, reportPaths) -> reportsByPartition.addAll(partition, reportPaths));
		return reportsByPartition;
	}

	/**
	 * Iterator that merges {@link ExternalAnalysisImportInfoFingerprint}s
	 * in {@link #IMPORT_INFO_WITH_FINGERPRINT_COMPARATOR} natural ordering
	 * of multiple iterators.
	 * <p>
	 * All iterators supplied to this iterator need to sort their results in the
	 * comparator natural ordering order.
	 */
	private static class MergingExternalAnalysisResultsIterator
			implements Iterator<ExternalAnalysisImportInfoFingerprint> {
		private final PriorityQueue<IteratorWithNextValuePeek<ExternalAnalysisImportInfoFingerprint>> minHeap;

		private MergingExternalAnalysisResultsIterator(
				List<Iterator<ExternalAnalysisImportInfoFingerprint>> reportIterators) {
			// Math.max avoids a capacity of zero, which PriorityQueue rejects; only non-empty
			// iterators are offered so peek always has a value.
			minHeap = new PriorityQueue<>(Math.max(1, reportIterators.size()), (firstIterator, secondIterator) ->
					IMPORT_INFO_WITH_FINGERPRINT_COMPARATOR.compare(
							firstIterator.peek(), secondIterator.peek()));
			for (Iterator<ExternalAnalysisImportInfoFingerprint> reportIterator : reportIterators) {
				if (reportIterator.hasNext()) {
					minHeap.offer(new IteratorWithNextValuePeek<>(reportIterator));
				}
			}
		}

		@Override
		public boolean hasNext() {
			return !minHeap.isEmpty();
		}

		@Override
		public ExternalAnalysisImportInfoFingerprint next() {
			if (minHeap.isEmpty()) {
				throw new NoSuchElementException();
			}

			// Takes the iterator with the smallest next value and puts it back only if it has
			// more, so the heap never holds an exhausted iterator.
			IteratorWithNextValuePeek<ExternalAnalysisImportInfoFingerprint> importInfoIterator = minHeap.poll();
			ExternalAnalysisImportInfoFingerprint nextValue = importInfoIterator.next();
			if (importInfoIterator.hasNext()) {
				minHeap.offer(importInfoIterator);
			}
			return nextValue;
		}
	}
}
