package com.melnevo.index.report;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.external.input.info.EExternalAnalysisImportInfoType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Calculates the {@link ReportDelta} for a single partition, i.e., only the
 * delta of this particular partition without other partitions.
 * <p>
 * This is done by comparing the persisted
 * {@link #previousImportInfoFingerprintIndex} with the newly provided imports for the partition in question.
 * After the {@link ReportDelta} is calculated we persist the new fingerprints to
 * {@link #importInfoFingerprintIndex}.
 */
@NullMarked
class ReportDeltaForPartitionCalculator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final Iterator<ExternalAnalysisImportInfoFingerprintsForPath> importInfoFingerprintsForPathIterator;

	private final ExternalAnalysisImportInfoFingerprintsForPathIndex importInfoFingerprintIndex;
	private final ExternalAnalysisImportInfoFingerprintsForPathIndex previousImportInfoFingerprintIndex;
	private final Set<String> changedFilesSinceLastUpload;
	private final ByteArrayBloomFilter changedFilesSinceLastUploadBloomFilter;

	private final ReportDelta reportDelta;

	/**
	 * The compact fingerprints of the new import infos, collected while walking
	 * and persisted after the delta is computed.
	 */
	private final ArrayList<CompactExternalAnalysisImportInfoFingerprintsForPath> newImportInfoFingerprints =
			new ArrayList<>();

	/**
	 * This flag indicates whether the report contains partial results.
	 * <p>
	 * If partial results are detected, no deletions are reported, since they
	 * could remove results that are not part of this upload. The new fingerprints
	 * are then merged with the previous ones instead of replacing them.
	 */
	private boolean containsPartialData = false;

	private ReportDeltaForPartitionCalculator(
			Iterator<ExternalAnalysisImportInfoFingerprintsForPath> importInfoFingerprintsForPathIterator,
			ExternalAnalysisImportInfoFingerprintsForPathIndex importInfoFingerprintIndex,
			ExternalAnalysisImportInfoFingerprintsForPathIndex previousImportInfoFingerprintIndex, String partition,
			Set<String> changedFilesSinceLastUpload, ByteArrayBloomFilter changedFilesSinceLastUploadBloomFilter) {
		this.importInfoFingerprintsForPathIterator = importInfoFingerprintsForPathIterator;
		this.importInfoFingerprintIndex = importInfoFingerprintIndex;
		this.previousImportInfoFingerprintIndex = previousImportInfoFingerprintIndex;
		this.changedFilesSinceLastUpload = changedFilesSinceLastUpload;
		this.changedFilesSinceLastUploadBloomFilter = changedFilesSinceLastUploadBloomFilter;
		this.reportDelta = new ReportDelta(partition);
	}

	/**
	 * Calculates the delta between the previous and new report for the given
	 * partition and persists the new compact fingerprints to
	 * {@link #importInfoFingerprintIndex}.
	 */
	ReportDelta computeReportDelta() throws StorageException {
		// Previous fingerprints must be sorted by uniform path just like the new iterator, since
		// the walk compares the two by that key.
		List<CompactExternalAnalysisImportInfoFingerprintsForPath> previousFingerprints =
				previousImportInfoFingerprintIndex.getFingerPrints(reportDelta.partition);

		SortedMergeWalker.walk(previousFingerprints.iterator(), this.importInfoFingerprintsForPathIterator,
				CompactExternalAnalysisImportInfoFingerprintsForPath::getUniformPath,
				ExternalAnalysisImportInfoFingerprintsForPath::getUniformPath, this::processDeletedPath,
				this::processAddedPath, this::processIdenticalPath);

		// Persisting happens after the walk because only then is it known whether the upload held
		// partial data.
		persistFingerprints(previousFingerprints);

		// Deletions are collected during the walk and discarded afterwards, since the partial flag
		// may be set by any path, even a late one.
		if (containsPartialData) {
			// Removals can't be derived from partial data.
			reportDelta.deletedPathsByImportInfoType.clear();
		}

		return reportDelta;
	}

	private void processDeletedPath(
			CompactExternalAnalysisImportInfoFingerprintsForPath currentPreviousFingerprintsForPath) {
		String uniformPath = currentPreviousFingerprintsForPath.getUniformPath();
		currentPreviousFingerprintsForPath.getFingerprintsByImportInfoType()
				.forEach((importInfoType, __) -> reportDelta.reportDeletion(importInfoType, uniformPath));
	}

	private void processAddedPath(ExternalAnalysisImportInfoFingerprintsForPath importInfoFingerprintsForPath) {
		reportImportInfoPresentInNewReports(importInfoFingerprintsForPath);
		addImportInfoFingerprintsForAllTypes(importInfoFingerprintsForPath);

		newImportInfoFingerprints.add(importInfoFingerprintsForPath.createCompactFingerprintsForPath());
	}

	/**
	 * A path in both uploads is fully reported when its file changed since the last upload;
	 * otherwise only types whose fingerprints differ or whose data overlaps a changed file are
	 * reported.
	 */
	private void processIdenticalPath(
			CompactExternalAnalysisImportInfoFingerprintsForPath previousFingerprintsForPath,
			ExternalAnalysisImportInfoFingerprintsForPath newImportInfoFingerprintsForPath) {
		reportImportInfoPresentInNewReports(newImportInfoFingerprintsForPath);
		CompactExternalAnalysisImportInfoFingerprintsForPath newCompactImportInfoFingerprintForPath =
				newImportInfoFingerprintsForPath.createCompactFingerprintsForPath();

		if (changedFilesSinceLastUpload.contains(newImportInfoFingerprintsForPath.getUniformPath())) {
			addImportInfoFingerprintsForAllTypes(newImportInfoFingerprintsForPath);
		} else {
			CompactExternalAnalysisImportInfoFingerprintsForPath.ChangedTypesDelta changedTypesDelta =
					newCompactImportInfoFingerprintForPath.getChangedTypes(previousFingerprintsForPath);

			// The bloom filter can give false positives, which only add types to the delta; it
			// never drops a truly overlapping type.
			Set<EExternalAnalysisImportInfoType> typesWithChangedFilesOverlap =
					newImportInfoFingerprintsForPath.getTypesWithChangedFilesOverlap(
							changedFilesSinceLastUploadBloomFilter);

			addImportInfoFingerprintsForChangedTypes(newImportInfoFingerprintsForPath, changedTypesDelta,
					typesWithChangedFilesOverlap);
		}

		// The new compact fingerprints are kept even when nothing was reported, so the next
		// comparison starts from this upload.
		newImportInfoFingerprints.add(newCompactImportInfoFingerprintForPath);
	}

	private void reportImportInfoPresentInNewReports(
			ExternalAnalysisImportInfoFingerprintsForPath importInfoFingerprintsForPath) {
		if (importInfoFingerprintsForPath.containsPartialData()) {
			this.containsPartialData = true;
		}

		for (EExternalAnalysisImportInfoType importInfoType : importInfoFingerprintsForPath.getImportInfoTypes()) {
			reportDelta.analysisResultTypes.add(importInfoType.externalAnalysisResultType);
		}
	}

	private void addImportInfoFingerprintsForAllTypes(
			ExternalAnalysisImportInfoFingerprintsForPath importInfosForPath) {
		reportDelta
				.reportAddedOrChangedImportInfoFingerprints(importInfosForPath.getUniformPath(),
						importInfosForPath.getImportInfoFingerprints());
	}

	private void addImportInfoFingerprintsForChangedTypes(
			ExternalAnalysisImportInfoFingerprintsForPath importInfosForPath,
			CompactExternalAnalysisImportInfoFingerprintsForPath.ChangedTypesDelta changedTypesDelta,
			Set<EExternalAnalysisImportInfoType> typesWithChangedFilesOverlap) {
		// Copied because the result is modified below and must not alter the delta object.
		EnumSet<EExternalAnalysisImportInfoType> addedOrChangedTypes =
				EnumSet.copyOf(changedTypesDelta.getAddedOrChangedTypes());

		addedOrChangedTypes.addAll(typesWithChangedFilesOverlap);

		if (!addedOrChangedTypes.isEmpty()) {
			reportDelta
					.reportAddedOrChangedImportInfoFingerprints(importInfosForPath.getUniformPath(),
							importInfosForPath.getImportInfoFingerprints(addedOrChangedTypes));
		}

		for (EExternalAnalysisImportInfoType removedType : changedTypesDelta.getRemovedTypes()) {
			reportDelta.reportDeletion(removedType, importInfosForPath.getUniformPath());
		}
	}

	private void persistFingerprints(
			List<CompactExternalAnalysisImportInfoFingerprintsForPath> previousImportInfoFingerprints) throws StorageException {
		if (!containsPartialData) {
			importInfoFingerprintIndex
					.setFingerPrints(reportDelta.partition, newImportInfoFingerprints);
			return;
		}

		// With partial data, the new fingerprints are merged into the previous ones instead of replacing them.
		ArrayList<CompactExternalAnalysisImportInfoFingerprintsForPath> mergedFingerprints =
				new ArrayList<>(Math.max(previousImportInfoFingerprints.size(), newImportInfoFingerprints.size()));
		SortedMergeWalker.walk(previousImportInfoFingerprints.iterator(),
				newImportInfoFingerprints.iterator(),
				CompactExternalAnalysisImportInfoFingerprintsForPath::getUniformPath,
				mergedFingerprints::add, mergedFingerprints::add,
				(previous, current) -> mergedFingerprints.add(previous.mergeForPartialUpdate(current)));

		importInfoFingerprintIndex.setFingerPrints(reportDelta.partition, mergedFingerprints);
	}

	public static ReportDeltaForPartitionCalculator create(
			Iterator<ExternalAnalysisImportInfoFingerprintsForPath> importInfosForPathIterator,
			ExternalAnalysisImportInfoFingerprintsForPathIndex fingerprintIndex,
			ExternalAnalysisImportInfoFingerprintsForPathIndex previousFingerprintIndex,
			String partition, Set<String> changedFilesSinceLastUpload) {
		ByteArrayBloomFilter changedFilesSinceLastUploadBloomFilter =
				createBloomFilter(changedFilesSinceLastUpload, partition);

		return new ReportDeltaForPartitionCalculator(importInfosForPathIterator, fingerprintIndex,
				previousFingerprintIndex, partition, changedFilesSinceLastUpload,
				changedFilesSinceLastUploadBloomFilter);
	}

	/**
	 * The warning threshold only affects logging; the filter is always built over the full set.
	 */
	private static ByteArrayBloomFilter createBloomFilter(Set<String> changedFilesSinceLastUpload,
														  String updatedPartition) {
		if (changedFilesSinceLastUpload.size() >
				MelnevoSystemProperties.TEST_WISE_COVERAGE_MAX_EXPECTED_PATHS_PER_TEST.getValue()) {
			LOGGER.warn("Encountered more than "
					+ MelnevoSystemProperties.TEST_WISE_COVERAGE_MAX_EXPECTED_PATHS_PER_TEST.getValue()
					+ " changed files since the last upload partition '" + updatedPartition + "'. " +
					"This is normal for the first upload to a partition but if this occurs regularly performance of" +
					" the AnalysisReportPersister can't' be effectively optimized. "
					+ ExternalAnalysisImportInfoFingerprint.JVM_OPTION_SUGGESTION);
		}

		return ExternalAnalysisImportInfoFingerprint.createBloomFilterForPaths(changedFilesSinceLastUpload);
	}

	/**
	 * Walks two sorted iterators in ascending order of the extracted key
	 * simultaneously.
	 * <p>
	 * This works very similar to a single step of merge sort. Callbacks are called
	 * whether an entry is only present in the left or right iterator or is present
	 * in both with the same extracted key.
	 */
	private static class SortedMergeWalker {

		/**
		 * Walks the two provided sorted iterators until both are exhausted
		 * <p>
		 * An iterator could be extracted from collection sorted using the
		 * provided key.
		 *
		 * @param leftKeyExtractor  This is necessary if the compared objects are not of the same type.
		 * @param rightKeyExtractor This is necessary if the compared objects are not of the same type.
		 */
		public static <L, R, K extends Comparable<K>> void walk(Iterator<L> leftIterator, Iterator<R> rightIterator,
																Function<L, K> leftKeyExtractor,
																Function<R, K> rightKeyExtractor,
																Consumer<L> onlyInLeft, Consumer<R> onlyInRight,
																BiConsumer<L, R> inBoth) {
			// Null marks an exhausted iterator, so the walked iterators must not yield null
			// elements.
			L currentLeft = advance(leftIterator);
			R currentRight = advance(rightIterator);

			while (currentLeft != null || currentRight != null) {
				if (currentLeft == null) {
					// no more left iterator objects
					onlyInRight.accept(currentRight);
					currentRight = advance(rightIterator);
					continue;
				} else if (currentRight == null) {
					// no more right iterator objects
					onlyInLeft.accept(currentLeft);
					currentLeft = advance(leftIterator);
					continue;
				}

				// compare if both iterators have another object
				K leftKey = leftKeyExtractor.apply(currentLeft);
				K rightKey = rightKeyExtractor.apply(currentRight);

				// Keys must ascend strictly in each iterator; a duplicate key on one side gets
				// reported as only on that side.
				int comparison = leftKey.compareTo(rightKey);
				if (comparison < 0) {
					onlyInLeft.accept(currentLeft);
					currentLeft = advance(leftIterator);
				} else if (comparison > 0) {
					onlyInRight.accept(currentRight);
					currentRight = advance(rightIterator);
				} else {
					inBoth.accept(currentLeft, currentRight);
					currentLeft = advance(leftIterator);
					currentRight = advance(rightIterator);
				}
			}
		}

		/**
		 * Walks the two provided sorted iterators until both are exhausted
		 * <p>
		 * An iterator could be extracted from collection sorted using the
		 * provided key.
		 */
		public static <T, K extends Comparable<K>> void walk(Iterator<T> leftIterator, Iterator<T> rightIterator,
															 Function<T, K> keyExtractor,
															 Consumer<T> onlyInLeft, Consumer<T> onlyInRight,
															 BiConsumer<T, T> inBoth) {
			walk(leftIterator, rightIterator, keyExtractor, keyExtractor, onlyInLeft, onlyInRight, inBoth);
		}

		private static <T> @Nullable T advance(Iterator<T> iterator) {
			return iterator.hasNext() ? iterator.next() : null;
		}
	}
}
