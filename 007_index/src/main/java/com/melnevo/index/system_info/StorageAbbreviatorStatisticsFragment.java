/*
 * Reports the StorageStringAbbreviator cache's hit and miss counts, hit percentage, estimated size
 * and configured maximum size. The fragment holds no fields of its own, so every call to
 * convertToKeyValuePairs reads the static counters of the abbreviator in the calling process.
 */
package com.melnevo.index.system_info;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * {@link SystemInfoFragmentBase} that displays the state of the
 * {@link StorageStringAbbreviator}'s cache.
 */
@IndexValueClass
public class StorageAbbreviatorStatisticsFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1;

	public StorageAbbreviatorStatisticsFragment(long updateInterval) {
		super(updateInterval);
	}

	@Override
	public String getFragmentCaption() {
		return "Internal String Abbreviator Cache Statistics";
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();
		result.add(new SystemInfoEntry("Cache Hits",
				StorageStringAbbreviator.getCacheHits().longValue()));
		result.add(new SystemInfoEntry("Cache Misses",
				StorageStringAbbreviator.getCacheMisses().longValue()));
		// Hits divided by hits plus misses, times 100; for example 30 hits and 10 misses give 75.
		// Before any lookup the division is 0/0, which yields NaN, and formatPercentage then shows
		// "-".
		double cacheHitsPercentage = (double) StorageStringAbbreviator
				.getCacheHits() / (StorageStringAbbreviator.getCacheMisses() + StorageStringAbbreviator.getCacheHits()) * 100;
		result.add(new SystemInfoEntry("Cache Hit %:", formatPercentage(cacheHitsPercentage), cacheHitsPercentage));
		// The estimate is truncated to whole bytes. Both size entries keep the raw byte count as
		// their numeric value for graphing, while the text is produced by
		// SystemLoadFragment.convertToMB.
		long estimatedCacheSizeInBytes = (long) StorageStringAbbreviator.getEstimatedCacheSizeInBytes();
		result.add(new SystemInfoEntry("Cache Estimated Size",
				SystemLoadFragment.convertToMB(estimatedCacheSizeInBytes, ByteUnit.BYTES),
				estimatedCacheSizeInBytes));
		long maximumCacheSizeInBytes = StorageStringAbbreviator.getMaximumCacheSizeInBytes();
		result.add(new SystemInfoEntry("Max Configured Size",
				SystemLoadFragment.convertToMB(maximumCacheSizeInBytes, ByteUnit.BYTES),
				maximumCacheSizeInBytes));
		return result;
	}
}
