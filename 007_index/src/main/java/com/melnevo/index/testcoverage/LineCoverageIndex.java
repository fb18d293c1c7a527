package com.melnevo.index.testcoverage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Index for storing test-coverage information for elements of the content
 * index. For each file the coverage information for each test/partition is
 * stored.
 */
@Index(name = LineCoverageIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class LineCoverageIndex extends CoverageIndexBase<LineCoverageInfo> {

	/** The name of the index. */
	public static final String INDEX_NAME = "line-coverage";

	/** Constructor */
	public LineCoverageIndex(IStore store) {
		super(store);
	}

	// The result holds only keys whose stored data deserializes to a non-null value. Keys that are
	// absent are left out, not mapped to null.
	public Map<PartitionAndPath, LineCoverageInfo> getCoverageInfos(List<PartitionAndPath> rawKeys)
			throws StorageException {
		Map<PartitionAndPath, LineCoverageInfo> infos = new HashMap<>();
		List<byte[]> serializedData = store.getWithStrings(getRawKeys(rawKeys));
		// This relies on getWithStrings returning one entry per key, in key order.
		for (int i = 0; i < rawKeys.size(); i++) {
			LineCoverageInfo info = (LineCoverageInfo) StorageUtils.deserialize(serializedData.get(i));
			if (info != null) {
				infos.put(rawKeys.get(i), info);
			}
		}
		return infos;
	}

	/**
	 * Sets or merges the given coverage information for the corresponding elements
	 * in the given partitions.
	 */
	public void setOrMergeCoverageInfos(Map<String, Map<String, LineCoverageInfo>> newLineCoverageInfos)
			throws StorageException {
		// Values for existing keys are combined through LineCoverageInfo.merge instead of being
		// replaced.
		setOrMergeValues(newLineCoverageInfos, LineCoverageInfo::merge);
	}

}
