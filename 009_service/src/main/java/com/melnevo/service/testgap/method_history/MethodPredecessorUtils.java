package com.melnevo.service.testgap.method_history;

import com.melnevo.index.testgap.AssociatedMethodInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility for iteratively collecting the predecessor chain of a method, avoiding stack overflows
 * from deep recursive predecessor traversal.
 */
public final class MethodPredecessorUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Maximum number of predecessor steps before returning what we have. */
	private static final int MAX_CHAIN_DEPTH = 50000;

	private MethodPredecessorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** A single entry in the predecessor chain: a method info and its predecessors. */
	public record PredecessorChainEntry(AssociatedMethodInfo methodInfo, List<AssociatedMethodInfo> predecessors) {
	}

	/**
	 * Iteratively collects the full predecessor chain starting from the given method info.
	 *
	 * @param startMethodInfo    the method to start from (will be included as first entry)
	 * @param storageSystem      for loading index files
	 * @param stopBeforeTimestamp stop collecting when we encounter a predecessor older than this timestamp
	 * @return list of chain entries in order from the start method to the oldest ancestor
	 */
	public static List<PredecessorChainEntry> collectPredecessorChain(
			AssociatedMethodInfo startMethodInfo, ProjectStorageSystem storageSystem,
			long stopBeforeTimestamp) throws StorageException {
		List<PredecessorChainEntry> chain = new ArrayList<>();
		AssociatedMethodInfo current = startMethodInfo;

		for (int depth = 0; depth < MAX_CHAIN_DEPTH; depth++) {
			// The entry is recorded before the age check, so the first entry older than the bound
			// is still included; callers must filter it.
			List<AssociatedMethodInfo> predecessors = current.calculatePredecessors(storageSystem);
			chain.add(new PredecessorChainEntry(current, predecessors));

			if (current.getLastInfoUpdateCommit().getTimestamp() < stopBeforeTimestamp) {
				return chain;
			}
			if (predecessors.isEmpty()) {
				return chain;
			}
			// Only the first predecessor is followed; other predecessors stay in the entry for
			// merge handling.
			current = predecessors.getFirst();
		}

		// Reaching the cap is logged and the partial chain is returned rather than throwing.
		LOGGER.error("Predecessor chain for " + startMethodInfo + " exceeded the maximum depth of "
				+ MAX_CHAIN_DEPTH + ". History will be truncated at this point.");
		return chain;
	}
}
