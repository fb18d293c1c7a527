/*
 * Factory contract for building a global contributor from an index layer, an end timestamp and the
 * detailed flag, possibly throwing StorageException.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.melnevo.core.index.IndexLayer;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Creates an {@link  GlobalComparisonContributorBase}.
 */
public interface GlobalComparisonContributorFactory {

	GlobalComparisonContributorBase create(IndexLayer indexLayer, long endTimestamp, boolean detailed)
			throws StorageException;

}
