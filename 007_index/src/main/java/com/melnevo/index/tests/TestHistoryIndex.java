/*
 * Stores TestHistoryEntry objects as a branched keyed-object index, compressed and with
 * abbreviated strings, described by TestDescriber. IDs are kept as the int the store's abbreviator
 * assigns to each ID string, encoded as bytes. Reading an ID decodes the int and unabbreviates it.
 */
package com.melnevo.index.tests;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.BranchedKeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Tests index */
@Index(name = TestHistoryIndex.INDEX_NAME, options =
		{EStorageOption.BRANCHED, EStorageOption.COMPRESSED, EStorageOption.ABBREVIATE_STRINGS})
public class TestHistoryIndex extends BranchedKeyedObjectIndexBase<TestHistoryEntry>
		implements IProjectIndex, IQueryableTestHistoryIndex {

	/** Index name */
	public static final String INDEX_NAME = "test-execution-history";

	/** Describer */
	public static final IKeyedObjectDescriber<TestHistoryEntry> DESCRIBER = new TestDescriber();

	/** Constructor */
	public TestHistoryIndex(IStore store) {
		// After the base setup, the store is cast to StoreWithAbbreviationSupport, so any other
		// store type fails with a ClassCastException. Range queries are then enabled on it.
		super(store, DESCRIBER);

		((StoreWithAbbreviationSupport) store).setAllowRangeQueries(true);
	}

	// Maps the ID string to its abbreviator int, then encodes that int as a byte array.
	protected byte[] convertIdToBytes(String id) throws StorageException {
		return ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(id));
	}

	// Inverse of convertIdToBytes: decodes the int from the bytes and looks up its string in the
	// same abbreviator.
	protected String convertBytesToId(byte[] id) throws StorageException {
		return store.getAbbreviator().unabbreviate(ByteArrayUtils.byteArrayToInt(id));
	}

}
