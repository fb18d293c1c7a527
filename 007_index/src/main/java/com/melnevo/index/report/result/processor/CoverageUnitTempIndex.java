package com.melnevo.index.report.result.processor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index that temporarily stores incoming coverage information per partition.
 */
@Index(name = CoverageUnitTempIndex.NAME, options = EStorageOption.VIRTUAL)
public class CoverageUnitTempIndex extends PartitionedIndexBase<MultiFileRangeCoverageInfo> implements IProjectIndex {

	/**
	 * Key under which the index is registered; the index is marked virtual, so its values live in
	 * the store passed to the constructor.
	 */
	protected static final String NAME = "coverage-unit-temp";

	/**
	 * Creates the object.
	 *
	 * @param store The store can be used to persist changes made by the processor.
	 */
	public CoverageUnitTempIndex(IStore store) {
		super(store, true);
	}

	/** Writes the list of partitions that will contain new coverage data. */
	public void setPartitions(Set<String> partitions) throws StorageException {
		// The list is stored under one fixed key, so each call replaces the previously written
		// partition list.
		store.putWithString("#-#partition-list#-#", StorageUtils.serialize(new ArrayList<>(partitions)));
	}

	/** Adds coverage to an existing partition.
	 * Note that this method expects to be called only once per partition (as it does not check for duplicate keys
	 * and will overwrite the previous value in this case).
	 */
	public void addCoverage(String partition, PairList<String, MultiFileRangeCoverageInfo> multiFileRangeCoverageInfos) throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < multiFileRangeCoverageInfos.size(); i++) {
			String key = makeKey(partition, multiFileRangeCoverageInfos.getFirst(i));
			byte[] value = StorageUtils.serialize(multiFileRangeCoverageInfos.getSecond(i));
			keysValues.add(key, value);
		}
		// All entries go to the store in one batch call rather than one put per path.
		store.putWithStrings(keysValues);
	}

	/**
	 * Reads values for the given partition and path pairs through the base class lookup.
	 */
	public List<MultiFileRangeCoverageInfo> getCoverage(List<PartitionAndPath> partitionAndPaths) throws StorageException {
		return getValues(partitionAndPaths);
	}
}
