/*
 * Keeps test list descriptors in a compressed, backed-up project index, keyed by each descriptor's
 * name. Every operation delegates to a serializable value index. storeTestList takes the key from
 * the descriptor itself, so getTestList and removeTestList must be given that same name.
 */
package com.melnevo.index.testimpact;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index storing all stored <i>Test Lists</i>, keyed by their name.
 */
@Index(name = "pareto-list", options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK})
public class TestListIndex implements IProjectIndex {

	/**
	 * Delegate to the inner value index.
	 */
	private final ValueIndex<TestListDescriptor> delegate;

	public TestListIndex(IStore store) {
		// Values are stored through Java serialization, which TestListDescriptor supports.
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns all test list descriptions stored in the index.
	 */
	public List<TestListDescriptor> getAllTestLists() throws StorageException {

		// Keys are dropped because each descriptor carries its own name.
		return delegate.getAllEntries().extractSecondList();
	}

	public void removeTestList(String name) throws StorageException {

		delegate.removeValue(name);
	}

	public @Nullable TestListDescriptor getTestList(String name) throws StorageException {

		// Nullable result, so callers must handle a name with no stored list.
		return delegate.getValue(name);
	}

	public void storeTestList(TestListDescriptor testList) throws StorageException {

		delegate.setValue(testList.getName(), testList);
	}
}
