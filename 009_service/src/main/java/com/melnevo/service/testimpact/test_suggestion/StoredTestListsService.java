/*
 * Serves the test list REST endpoints of a project by plugging TestListIndex into the shared
 * element list base class. The public methods either read the index directly or go through the
 * base class, which works through the protected hooks below. These hooks store, fetch and remove
 * lists by name, and the permission hooks do nothing.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.index.testimpact.TestListDescriptor;
import com.melnevo.index.testimpact.TestListIndex;
import com.melnevo.service.base.ElementListServiceBase;

import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** Implements an API to manage/store test lists. */
@Path("api/projects/{project}/test-lists")
public class StoredTestListsService extends ElementListServiceBase<TestListDescriptor> implements
		IStoredTestListsService {

	@Override
	public List<TestListDescriptor> getStoredTestLists() throws StorageException {
		return getIndex().getAllTestLists();
	}

	@Override
	public List<String> getStoredTestListsNames() throws StorageException {
		// Names are derived by loading every full descriptor.
		return getIndex().getAllTestLists().stream()
				.map(TestListDescriptor::getName)
				.toList();
	}

	@Override
	public void saveTestListDescriptor(TestListDescriptor testListDescriptor) throws StorageException {
		createElementAndPermissions(testListDescriptor);
	}

	@Override
	public void deleteTestListDescriptor(String testListName) throws StorageException {
		// The descriptor is looked up by name before deletion; the interface documents a 404 for
		// unknown names.
		TestListDescriptor paretoListDescriptor = getElementWithExistsCheck(testListName);
		deleteElementAndPermissions(paretoListDescriptor);
	}

	/**
	 * The index is reopened on every call, without a history option.
	 */
	private TestListIndex getIndex() throws StorageException {
		return openProjectIndex(TestListIndex.class, null);
	}

	@Override
	protected void createPermissions(TestListDescriptor newElement) {
		// No permissions set
	}

	@Override
	protected void deleteElement(TestListDescriptor elementToDelete) throws StorageException {
		getIndex().removeTestList(elementToDelete.getName());
	}

	@Override
	protected void deletePermissions(TestListDescriptor deletedElement) {
		// No permissions to delete
	}

	@Override
	protected TestListDescriptor getElement(String elementName) throws StorageException {
		return getIndex().getTestList(elementName);
	}

	/**
	 * oldElement is not used; the new descriptor is stored just as on creation.
	 */
	@Override
	protected void updateElement(TestListDescriptor oldElement, TestListDescriptor newElement)
			throws StorageException {
		getIndex().storeTestList(newElement);
	}

	@Override
	protected void createElement(TestListDescriptor newElement) throws StorageException {
		getIndex().storeTestList(newElement);
	}

}
