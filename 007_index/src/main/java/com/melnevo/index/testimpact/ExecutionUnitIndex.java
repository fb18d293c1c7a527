package com.melnevo.index.testimpact;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Index for a commit's {@link ExecutionUnit}s. */
@Index(name = ExecutionUnitIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.AGGREGATE_DELTAS,
		EStorageOption.ABBREVIATE_STRINGS})
public class ExecutionUnitIndex extends PartitionedIndexBase<ExecutionUnit> implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "execution-unit";

	/** Constructor. */
	public ExecutionUnitIndex(IStore store) {
		// The false flag is handed to PartitionedIndexBase unchanged; storage layout, compression,
		// branching, delta aggregation and string abbreviation all come from the @Index options
		// above.
		super(store, false);
	}

	/** Returns an execution unit by partition and uniform path or null if the key does not exist. */
	public ExecutionUnit getExecutionUnit(String partitionName, UniformPath uniformPath) throws StorageException {
		return getValue(partitionName, uniformPath);
	}

	/**
	 * Returns execution units for keys or null if the key does not exist.
	 */
	public List<@Nullable ExecutionUnit> getExecutionUnits(Collection<PartitionAndPath> partitionAndPaths)
			throws StorageException {
		// The returned list holds a null for each key without a stored unit, so callers must check
		// entries rather than the list.
		return getValues(partitionAndPaths);
	}

	/** Sets execution units. Replaces the existing elements that have the same partition and uniform path. */
	public void setExecutionUnits(Map<String, Map<String, ExecutionUnit>> executionUnitsByPartition)
			throws StorageException {
		// Outer keys are partition names and inner keys uniform paths; units already stored under
		// the same pair are overwritten.
		setValues(executionUnitsByPartition);
	}

	/** Sets execution units. Replaces the existing elements that have the same partition and uniform path. */
	public void setExecutionUnits(PairList<PartitionAndPath, ExecutionUnit> uniformPathsAndValues)
			throws StorageException {
		setValues(uniformPathsAndValues);
	}

	/** Deletes execution units of given partition and uniform paths. */
	public void removeExecutionUnits(Collection<PartitionAndPath> uniformPathsAndPartitions)
			throws StorageException {
		// Keys that have no stored unit are passed on to removeValues like any other key.
		removeValues(uniformPathsAndPartitions);
	}
}
