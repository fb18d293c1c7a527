package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.melnevo.core.index.IndexLayer;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Collects one contribution from the index as of endTimestamp; detailed tells subclasses whether
 * to gather detail values.
 */
public abstract class InstanceComparisonContributorBase {

	protected final IndexLayer indexLayer;
	protected final long endTimestamp;
	protected final boolean detailed;

	protected InstanceComparisonContributorBase(IndexLayer indexLayer, long endTimestamp, boolean detailed) {
		this.indexLayer = indexLayer;
		this.endTimestamp = endTimestamp;
		this.detailed = detailed;
	}

	/**
	 * Reads the state at endTimestamp, ignoring branches.
	 */
	protected HistoryAccessOption getHistoryAccessOptionUnbranched() {
		return HistoryAccessOption.readTimestampUnbranched(endTimestamp);
	}

	/**
	 * Gets a {@link GlobalStorageSystem} from the connected <code>indexLayer</code>. Opens a storage if necessary. The
	 * caller is in charge of closing the {@link GlobalStorageSystem} if it is no longer needed.
	 */
	protected GlobalStorageSystem getGlobalStorageSystem() throws StorageException {
		return indexLayer.openGlobalStorageSystem();
	}

	public abstract InstanceComparisonContributionBase createComparisonInput() throws SolmeRioException;
}
