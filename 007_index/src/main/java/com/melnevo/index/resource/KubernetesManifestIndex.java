/*
 * Stores one TokenElementInfo per uniform path for Kubernetes yaml manifests, in a branched,
 * compressed index, by passing every call straight to a ValueIndex built over the given store.
 * Setting, reading, listing and bulk removal all use the uniform path string as the key, so a
 * manifest is read back only under the exact path string it was stored with.
 */
package com.melnevo.index.resource;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Index with a {@link TokenElementInfo} for Kubernetes yaml files.
 */
@Index(name = KubernetesManifestIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED})
public class KubernetesManifestIndex implements IProjectIndex {

	// The @Index annotation above reads its index name from this constant.
	public static final String INDEX_NAME = "kubernetes-manifest";

	/** The wrapped index. */
	private final ValueIndex<TokenElementInfo> delegate;

	/** Constructor. */
	public KubernetesManifestIndex(IStore store) {
		// The delegate keeps its entries in the store handed to this constructor.
		delegate = ValueIndex.forSerializable(store);
	}

	/** @see ValueIndex#getValue(String) */
	public TokenElementInfo getKubernetesManifest(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/** @see ValueIndex#setValue(String, Object) */
	public void setKubernetesManifest(String uniformPath, TokenElementInfo kubernetesManifest) throws StorageException {
		delegate.setValue(uniformPath, kubernetesManifest);
	}

	/** @see ValueIndex#getAllEntries() */
	@VisibleForTesting
	public PairList<String, TokenElementInfo> getAllKubernetesManifests() throws StorageException {
		// Returns every stored path together with its manifest, which is why it is marked as
		// visible for tests.
		return delegate.getAllEntries();
	}

	/** @see ValueIndex#removeValues(List) */
	public void removeKubernetesManifests(List<String> uniformPaths) throws StorageException {
		// All given paths are removed in a single call to the delegate.
		delegate.removeValues(uniformPaths);
	}

}
