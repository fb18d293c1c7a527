/*
 * Abstract contributor for instance-wide data that only forwards its settings to the base and
 * narrows the produced input to a global contribution.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributorBase;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Contributor which handles global data.
 */
public abstract class GlobalComparisonContributorBase extends InstanceComparisonContributorBase {

	protected GlobalComparisonContributorBase(IndexLayer indexLayer, long endTimestamp, boolean detailed) {
		super(indexLayer, endTimestamp, detailed);
	}

	/**
	 * The covariant return type means callers get a GlobalComparisonContributionBase without
	 * casting.
	 */
	@Override
	public abstract GlobalComparisonContributionBase createComparisonInput() throws StorageException;
}
