package com.melnevo.index.findings.calculation;

import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Service class containing logic to filter findings by blacklisting information */
public class FindingsBlacklistFilter {

	/** The name of the request parameter that controls the blacklisting filter */
	public static final String BLACKLISTING_PARAMETER_NAME = "blacklisted";

	/**
	 * These counters hold per-call state that applyBlacklistFilter resets on each call. Concurrent
	 * calls on one instance would mix their counts.
	 */
	private int numberOfToleratedFindings;
	private int numberOfFalsePositives;
	private int numberOfNonBlacklistedFindings;

	/** Defines whether and how blacklisted findings of the project should be flagged */
	private final EBlacklistingOption blacklistingOption;

	public FindingsBlacklistFilter(EBlacklistingOption blacklistingOption) {
		this.blacklistingOption = blacklistingOption;
	}

	/** Removes the findings regarding the blacklisting option specified */
	public ExtendedFindingsWithCount applyBlacklistFilter(List<ExtendedTrackedFinding> findings) {
		resetFindingsCounters();
		List<ExtendedTrackedFinding> result = new ArrayList<>();
		for (ExtendedTrackedFinding finding : findings) {
			FindingBlacklistInfo blacklistInfo = finding.getBlacklistInfo().orElse(null);

			// Counts are taken for every input finding before the option filter, so they describe
			// the unfiltered input rather than the result.
			updateFindingCounters(blacklistInfo);

			if (!shouldFindingBeIncluded(blacklistingOption, blacklistInfo)) {
				continue;
			}

			result.add(finding);
		}

		return new ExtendedFindingsWithCount(result, numberOfNonBlacklistedFindings, numberOfToleratedFindings,
				numberOfFalsePositives);
	}

	/** Flag indicating whether the given finding should be included based on the blacklisting info and the options */
	private static boolean shouldFindingBeIncluded(EBlacklistingOption blacklistingOption,
			FindingBlacklistInfo blacklistInfo) {
		EFindingBlacklistType blacklistType = null;
		if (blacklistInfo != null) {
			blacklistType = blacklistInfo.getType();
		}
		// A finding with no blacklist info is tested as a null type, so every option's predicate
		// must accept null.
		return blacklistingOption.filter.test(blacklistType);
	}

	private void updateFindingCounters(FindingBlacklistInfo blacklistInfo) {
		// Info with a null type is counted as not blacklisted, the same as a finding with no info.
		// Any type other than false positive or toleration throws.
		if (blacklistInfo != null && blacklistInfo.getType() != null) {
			switch (blacklistInfo.getType()) {
			case FALSE_POSITIVE -> numberOfFalsePositives++;
			case TOLERATION -> numberOfToleratedFindings++;
			default -> throw new AssertionError("Unknown flagging type: " + blacklistInfo.getType());
			}
		} else {
			numberOfNonBlacklistedFindings++;
		}
	}

	private void resetFindingsCounters() {
		numberOfFalsePositives = 0;
		numberOfToleratedFindings = 0;
		numberOfNonBlacklistedFindings = 0;
	}

	/**
	 * Convenience method to retrieve the blacklist containing infos for all findings of the storage system at the
	 * provided history access option
	 */
	public static Map<String, FindingBlacklistInfo> getBlacklist(ProjectStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		FindingBlacklistIndex blacklistIndex = storageSystem
				.openProjectIndex(FindingBlacklistIndex.class, historyAccessOption);
		return blacklistIndex.getAllBlacklistInfos();
	}
}
