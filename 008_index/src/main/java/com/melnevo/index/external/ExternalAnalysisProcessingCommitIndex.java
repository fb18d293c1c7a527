/*
 * Keeps the external analysis commits that still await processing as one list, stored under the
 * single key of a virtual simple CRUD index. Reads give an empty list when nothing has been
 * stored, and each write replaces the whole list.
 */
package com.melnevo.index.external;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index that tracks the external analysis commits that still need to be processed.
 */
@Index(name = ExternalAnalysisProcessingCommitIndex.INDEX_NAME, options = EStorageOption.VIRTUAL)
public class ExternalAnalysisProcessingCommitIndex implements IProjectIndex {

	public static final String INDEX_NAME = "external-analysis-commits";

	/**
	 * Holds one ArrayList value under ESingletonKey.INSTANCE, written with the Serializable-based
	 * serializer.
	 */
	private final SimpleCrudIndex<SimpleCrudIndex.ESingletonKey, ArrayList<ExternalAnalysisCommitInfo>> delegate;

	public ExternalAnalysisProcessingCommitIndex(IStore store) {
		delegate = SimpleCrudIndex.forSingleKey(store, ISerializer.forSerializable());
	}

	/** Retrieves the list of {@link ExternalAnalysisCommitInfo}s that need to be processed */
	public List<ExternalAnalysisCommitInfo> getProcessingCommits() throws StorageException {
		// The identity map only widens Optional<ArrayList> to Optional<List>, so orElseGet can
		// supply an immutable empty list when the key was never written.
		return delegate.get(SimpleCrudIndex.ESingletonKey.INSTANCE)
				.<List<ExternalAnalysisCommitInfo>>map(Function.identity())
				.orElseGet(Collections::emptyList);
	}

	/** Sets the commits that need processing. */
	public void setProcessingCommits(Collection<ExternalAnalysisCommitInfo> externalAnalysisCommits)
			throws StorageException {
		// An ArrayList argument is passed on as is; any other collection, e.g. a Set of two
		// commits, is copied into a new two-element ArrayList in its iteration order.
		delegate.put(SimpleCrudIndex.ESingletonKey.INSTANCE,
				externalAnalysisCommits instanceof ArrayList<ExternalAnalysisCommitInfo> arrayList ? arrayList
						: new ArrayList<>(externalAnalysisCommits));
	}
}
