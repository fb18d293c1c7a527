package com.melnevo.index.testcoverage;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Typed facade over the partitioned index, where each value is keyed by partition and uniform
 * path. Every method delegates directly to the base class.
 */
public abstract class CoverageIndexBase<T extends Serializable> extends PartitionedIndexBase<T>
        implements IProjectIndex {

    /** Constructor */
    protected CoverageIndexBase(IStore store) {
        // Passes true as the second constructor flag of PartitionedIndexBase, whose meaning is
        // defined there.
        super(store, true);
    }

    /** Returns the coverage information for the given resource in the given partition */
    public T getCoverageInfo(String partition, String uniformPath) throws StorageException {
        return getValue(partition, uniformPath);
    }

    /** Returns the coverage information for the given resources in the given partition */
    public List<T> getCoverageInfos(String partition, List<String> uniformPaths) throws StorageException {
        return getValues(partition, uniformPaths);
    }

    /** Returns the coverage information for the given resources in the given partitions */
    public Map<String, Map<String, T>> getCoverageInfos(List<String> partitions, List<String> uniformPaths) throws StorageException {
        return getValues(partitions, uniformPaths);
    }

    /**
     * Returns the coverage information for the given partitions and resources; those without coverage information
     * are left out.
     */
    public Map<PartitionAndPath, T> getCoverageInfos(List<PartitionAndPath> partitionAndPaths) throws StorageException {
        List<T> values = getValues(partitionAndPaths);
        Map<PartitionAndPath, T> result = new HashMap<>();
        for (int i = 0; i < partitionAndPaths.size(); i++) {
            if (values.get(i) != null) {
                result.put(partitionAndPaths.get(i), values.get(i));
            }
        }
        return result;
    }

    /** Returns all coverage information for the given file in the given partitions */
    public List<T> getAllCoverageForFile(List<String> coveragePartitions, UniformPath uniformPath) throws StorageException {
        return getValues(coveragePartitions, uniformPath);
    }

    /** Sets the coverage information for the given resources in the given partition */
    public void setCoverageInfos(String partition, PairList<String, T> uniformPathsAndCoverageInfos) throws StorageException {
        setValues(partition, uniformPathsAndCoverageInfos);
    }

    /** Sets the coverage information for the given resources and partitions */
    public void setCoverageInfos(Map<String, Map<String, T>> uniformPathsAndValuesWithPartition) throws StorageException {
        setValues(uniformPathsAndValuesWithPartition);
    }

    /** Sets the coverage information for the given resource in the given partition */
    public void setCoverageInfo(String partition, String uniformPath, T coverageInfo) throws StorageException {
        setValue(partition, uniformPath, coverageInfo);
    }

    /** Removes coverage information for the given resources from the given partition */
    public void removeCoverageInfos(String partition, List<String> uniformPaths) throws StorageException {
        removeValues(partition, uniformPaths);
    }

    /** Removes coverage information for the given resources from the given partitions */
    public void removeCoverage(Collection<PartitionAndPath> partitionAndPaths) throws StorageException {
        super.removeValues(partitionAndPaths);
    }
}
