package com.melnevo.index.findings.cross_file_analysis;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.BidirectionalListIndexBase;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@link BidirectionalListIndexBase} whose keys and values are raw byte arrays, stored as they are. This allows
 * prefix queries over keys that are built from several fixed-length parts.
 */
public class BidirectionalByteArrayListIndex
		extends BidirectionalListIndexBase<InPlaceByteArrayWrapper, InPlaceByteArrayWrapper> {

	/** Stores a wrapped byte array as its bytes. */
	private static final ISerializer<InPlaceByteArrayWrapper, byte[]> SERIALIZER = ISerializer
			.of(InPlaceByteArrayWrapper::getBytes, InPlaceByteArrayWrapper::new);

	/** Constructor. */
	public BidirectionalByteArrayListIndex(IStore store) {
		super(store, SERIALIZER, SERIALIZER);
	}

	/**
	 * Returns the forward entries whose key starts with one of the given prefixes, prefix by prefix. The keys of the
	 * result are the store keys, i.e. they start with {@link #FORWARD_INDEX_KEY_PREFIX}.
	 */
	public PairList<InPlaceByteArrayWrapper, ArrayList<InPlaceByteArrayWrapper>> getForwardEntriesWithPrefix(
			List<byte[]> keyPrefixes) throws StorageException {
		PairList<byte[], ArrayList<InPlaceByteArrayWrapper>> entries = getForwardStoreEntriesWithPrefixes(keyPrefixes);
		PairList<InPlaceByteArrayWrapper, ArrayList<InPlaceByteArrayWrapper>> result = new PairList<>();
		for (int i = 0; i < entries.size(); i++) {
			result.add(new InPlaceByteArrayWrapper(entries.getFirst(i)), entries.getSecond(i));
		}
		return result;
	}
}
