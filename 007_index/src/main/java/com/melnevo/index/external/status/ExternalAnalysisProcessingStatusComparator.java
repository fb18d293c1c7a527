/*
 * Orders processing statuses by a fixed rank table instead of the enum's declaration order, so
 * SKIPPED sorts before PROCESSING and DELETING before FAILED. The shared INSTANCE holds no state
 * of its own and reads only the static rank map. compare returns the difference of the two ranks.
 * For example, compare(FAILED, PROCESSED) gives 7 - 5 = 2, so FAILED sorts after PROCESSED.
 */
package com.melnevo.index.external.status;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;

/**
 * @see EExternalAnalysisProcessingStatus
 */
public class ExternalAnalysisProcessingStatusComparator implements Comparator<EExternalAnalysisProcessingStatus> {

	/** Singleton instance. */
	public static final ExternalAnalysisProcessingStatusComparator INSTANCE = new ExternalAnalysisProcessingStatusComparator();

	/** The expected statuses in the desired order. */
	private static final Map<EExternalAnalysisProcessingStatus, Integer> EXPECTED_ORDER = new EnumMap<>(
			EExternalAnalysisProcessingStatus.class);

	static {
		// Every enum constant needs an entry here, because compare unboxes the looked-up rank. A
		// constant added to the enum without a rank here would throw in compare, just like null.
		EXPECTED_ORDER.put(EExternalAnalysisProcessingStatus.UPLOADED, 0);
		EXPECTED_ORDER.put(EExternalAnalysisProcessingStatus.STORED, 1);
		EXPECTED_ORDER.put(EExternalAnalysisProcessingStatus.QUEUED, 2);
		EXPECTED_ORDER.put(EExternalAnalysisProcessingStatus.SKIPPED, 3);
		EXPECTED_ORDER.put(EExternalAnalysisProcessingStatus.PROCESSING, 4);
		EXPECTED_ORDER.put(EExternalAnalysisProcessingStatus.PROCESSED, 5);
		EXPECTED_ORDER.put(EExternalAnalysisProcessingStatus.DELETING, 6);
		EXPECTED_ORDER.put(EExternalAnalysisProcessingStatus.FAILED, 7);
		EXPECTED_ORDER.put(EExternalAnalysisProcessingStatus.MIGRATING, 8);
		EXPECTED_ORDER.put(EExternalAnalysisProcessingStatus.CLUSTERED, 9);
		EXPECTED_ORDER.put(EExternalAnalysisProcessingStatus.MIGRATED, 10);
	}

	/** {@inheritDoc} */
	@Override
	public int compare(EExternalAnalysisProcessingStatus o1, EExternalAnalysisProcessingStatus o2) {
		// Subtracting ranks between 0 and 10 cannot overflow. A null status has no rank, so the
		// unboxing throws a NullPointerException.
		return EXPECTED_ORDER.get(o1) - EXPECTED_ORDER.get(o2);
	}

}
