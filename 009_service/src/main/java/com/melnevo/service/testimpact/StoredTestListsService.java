/*
 * Serves a project's stored test lists on top of ElementListServiceBase. The read endpoints query
 * TestListIndex directly, while save and delete go through the base class's create and delete
 * helpers, which call back into the protected hooks here. Both permission hooks do nothing, so
 * storing or removing the descriptor in TestListIndex is the whole effect of a write.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.TestListDescriptor;
import com.melnevo.index.testimpact.TestListIndex;
import com.melnevo.service.base.ElementListServiceBase;

import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** {@link IStoredTestListsService} endpoint implementation. */
@Path("api/projects/{project}/test-lists")
public class StoredTestListsService extends ElementListServiceBase<TestListDescriptor>
		implements IStoredTestListsService {

	@Override
	public List<TestListDescriptor> getStoredTestLists() throws StorageException {
		return getIndex().getAllTestLists();
	}

	@Override
	public List<String> getStoredTestListsNames() throws StorageException {
		// Only the names are returned, in the order the index lists them.
		return getIndex().getAllTestLists().stream().map(TestListDescriptor::getName).toList();
	}

	@Override
	public void saveTestListDescriptor(TestListDescriptor testListDescriptor) throws StorageException {
		createElementAndPermissions(testListDescriptor);
	}

	@Override
	public void deleteTestListDescriptor(String testListName) throws StorageException {
		// The descriptor is looked up through the base class's existence check, and deletion then
		// uses the name of the descriptor that was found.
		TestListDescriptor paretoListDescriptor = getElementWithExistsCheck(testListName);
		deleteElementAndPermissions(paretoListDescriptor);
	}

	private TestListIndex getIndex() throws StorageException {
		// A null history option is passed, so every call reads the index without naming a point in
		// history.
		return openProjectIndex(TestListIndex.class, null);
	}

	/** Test lists get no permissions of their own, so nothing is created here. */
	@Override
	protected void createPermissions(TestListDescriptor newElement) {
		// No extra permissions for test lists.
	}

	@Override
	protected void deleteElement(TestListDescriptor elementToDelete) throws StorageException {
		getIndex().removeTestList(elementToDelete.getName());
	}

	/** See {@link StoredTestListsService#createPermissions} for details */
	@Override
	protected void deletePermissions(TestListDescriptor deletedElement) {
		// No extra permissions for test lists.
	}

	@Override
	protected TestListDescriptor getElement(String elementName) throws StorageException {
		return getIndex().getTestList(elementName);
	}

	@Override
	protected void updateElement(TestListDescriptor oldElement, TestListDescriptor newElement) throws StorageException {
		// oldElement is not used; the new descriptor is simply stored, the same call that
		// createElement makes.
		getIndex().storeTestList(newElement);
	}

	@Override
	protected void createElement(TestListDescriptor newElement) throws StorageException {
		getIndex().storeTestList(newElement);
	}
}
