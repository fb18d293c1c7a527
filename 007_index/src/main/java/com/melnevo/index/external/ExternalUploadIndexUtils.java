/*
 * Copies the stored commit object of an external upload index from one store to another at a given
 * commit, and wraps such a copy in one repair-and-retry step. copyCommit picks a strategy by index
 * name. The generic path reads the commit info through a view of the input store fixed at the
 * commit's branch and timestamp, and checks that it matches the requested commit. It then writes
 * the object through a view of the output store built for the same branch and timestamp.
 * copyCommitWithRetry turns a second failed consistency check into a StorageException.
 */
package com.melnevo.index.external;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.index.external.tools.ExternalAnalysisResultIndexUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * Utility methods that make working with External uploads easier
 */
public class ExternalUploadIndexUtils {

	/** Copies all available storage content for the given parented commit descriptor to the given stores. */
	@SuppressWarnings("unchecked")
	public static <COMMIT extends Serializable> void copyCommit(String indexName,
			Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass, ParentedCommitDescriptor commit,
			IStore inputStore, IStore outputStore) throws StorageException, InconsistentCommitException {
		// Only the index name selects the strategy; indexClass is not used for
		// external-analysis-results, and any name not listed fails with an unchecked
		// AssertionError.
		switch (indexName) {
		case "external-analysis-results" -> ExternalAnalysisResultIndexUtils.copyCommit(commit, inputStore,
				outputStore);
		case "external-architecture-uploads", "finding-blacklist-staging",
				"element-review-uploads" -> copyGenericCommit(indexClass, commit, inputStore, outputStore);
		default -> throw new AssertionError("No commit copy support available for index " + indexName);
		}

	}

	/** Copies all available storage content for the given parented commit descriptor to the given stores. */
	private static <COMMIT extends Serializable> void copyGenericCommit(
			Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass, ParentedCommitDescriptor commit,
			IStore inputStore, IStore outputStore) throws StorageException, InconsistentCommitException {
		// Reading through this view returns the commit info as it was stored at the given branch
		// and timestamp, not the current head.
		IStore historizedInputStore = HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())
				.createStore(inputStore, new SchemaEntry<>(indexClass));

		ExternalUploadIndexBase<COMMIT> inputIndex = createIndex(indexClass, historizedInputStore);
		COMMIT commitFromInputStore = inputIndex.getCommitInfo();

		// The comparison only runs when the stored object is a CommitAssociatedObjectBase; other
		// commit types, and a null value, are copied without any check.
		if (commitFromInputStore instanceof CommitAssociatedObjectBase inputCommitObject) {
			if (!inputCommitObject.getCommit().equals(commit)) {
				throw new InconsistentCommitException(String.format(
						"Unexpected commit object read from store: got '%s', but should be '%s'. "
								+ "Possibly inconsistent head commit on branch '%s'.",
						inputCommitObject.getCommit(),
						commit,
						commit.getBranchName()));
			}
		}

		// The output view is created with the same branch and timestamp, so the copied commit info
		// is written at the commit's own point in time.
		IStore historizedOutputStore = HistoryAccessOption
				.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp())
				.createStore(outputStore, new SchemaEntry<>(indexClass));

		ExternalUploadIndexBase<COMMIT> outputIndex = createIndex(indexClass, historizedOutputStore);
		outputIndex.setCommitInfo(commitFromInputStore);
	}

	private static <COMMIT extends Serializable> ExternalUploadIndexBase<COMMIT> createIndex(
			Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass,
			IStore store)
			throws StorageException {
		try {
			// Every index class passed in needs a public constructor taking a single IStore.
			// Reflection failures, including exceptions thrown inside that constructor, are
			// rethrown as StorageException.
			return indexClass.getConstructor(IStore.class).newInstance(store);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException |
				 InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new StorageException("Failed to open index: " + e.getMessage(), e);
		}
	}

	/**
	 * Copies the given commit to the output store, attempting a repair operation if the commit is inconsistent.
	 *
	 * @param commitToCopy  The commit to copy.
	 * @param copyCommit    The operation to copy the commit.
	 * @param attemptRepair The operation to attempt to repair the commit.
	 */
	public static void copyCommitWithRetry(CommitDescriptor commitToCopy, CommitCopyOperation copyCommit,
			RunnableWithException<StorageException> attemptRepair) throws StorageException {
		// Only InconsistentCommitException leads to a repair; a StorageException from the first
		// attempt propagates at once.
		try {
			copyCommit.run();
		} catch (InconsistentCommitException e) {
			LogManager.getLogger().warn("Failed to copy commit '{}'. Attempting repair.", commitToCopy, e);
			// The repair runs exactly once. If it throws StorageException, the second copy is
			// never tried.
			attemptRepair.run();
			try {
				copyCommit.run();
			} catch (InconsistentCommitException e2) {
				throw new StorageException("Commit copy failed even after repair attempt.", e2);
			}
		}
	}

	/**
	 * Lets a copy lambda throw both checked exceptions, which copyCommitWithRetry handles
	 * differently.
	 */
	@FunctionalInterface
	public interface CommitCopyOperation {
		void run() throws InconsistentCommitException, StorageException;
	}

}
