package com.melnevo.index.testimpact;

import com.melnevo.core.index.CommitAssociatedObjectBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An entry in the {@link CoverageUnitChangeIndex}. Holds list of all test uniform path which have been
 * added/changed as well as the list of deleted test uniform path.
 */
@IndexValueClass
public class CoverageUnitChangeEntry extends CommitAssociatedObjectBase {

	/**
	 * Serializable index value; changing the fields breaks reading stored entries unless this is
	 * bumped.
	 */
	private static final long serialVersionUID = 1L;

	/** The coverage units changed (excluding deleted) in this commit. */
	private final List<PartitionAndPath> changedTests;

	/** The coverage units deleted in this commit. */
	private final List<PartitionAndPath> deletedTests;

	public CoverageUnitChangeEntry(CommitDescriptor commit) {
		super(commit);
		// Lists start empty and only grow; duplicates are not removed.
		changedTests = new ArrayList<>();
		deletedTests = new ArrayList<>();
	}

	/**
	 * Returns the list of non-deleted coverage units of the test associated with this entry.
	 */
	public List<PartitionAndPath> getChangedTests() {
		// Returns the live list, so callers modifying it change this entry.
		return changedTests;
	}

	/**
	 * Returns the list of deleted coverage units of the test associated with this entry.
	 */
	public List<PartitionAndPath> getDeletedTests() {
		// Returns the live list, so callers modifying it change this entry.
		return deletedTests;
	}

	/**
	 * Adds the given coverage units to the list of changed coverage units.
	 */
	public void addChangedTests(Collection<PartitionAndPath> changedTests) {
		this.changedTests.addAll(changedTests);
	}

	/**
	 * Adds the given coverage units to the list of deleted coverage units.
	 */
	public void addDeletedCoverageUnits(Collection<PartitionAndPath> deletedTests) {
		this.deletedTests.addAll(deletedTests);
	}

}
