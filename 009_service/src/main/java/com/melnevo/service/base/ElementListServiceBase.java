package com.melnevo.service.base;

import jakarta.ws.rs.NotFoundException;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for services that manage elements in the Melnevo configuration, like e.g. roles.
 */
public abstract class ElementListServiceBase<T> extends ApiBase {

	/** Reads an element if it exists or throws an appropriate exception */
	protected T getElementWithExistsCheck(String elementName) throws StorageException {
		// Subclasses signal absence by returning null, which is turned into a 404 here rather than
		// passed on to callers.
		T element = getElement(elementName);
		if (element == null) {
			throw new NotFoundException("Resource for " + elementName + " doesn't exist.");
		}
		return element;
	}

	/**
	 * Deletes an element and it's corresponding permissions.
	 */
	protected void deleteElementAndPermissions(T elementToDelete) throws StorageException {
		// The element is deleted before its permissions; if deleting permissions fails, the
		// element is already gone.
		deleteElement(elementToDelete);
		deletePermissions(elementToDelete);
	}

	protected abstract void deleteElement(T element) throws StorageException;

	protected abstract void deletePermissions(T element) throws StorageException;

	protected abstract T getElement(String elementName) throws StorageException;

	/**
	 * Receives both versions so implementations can handle renames or compare old and new state.
	 */
	protected abstract void updateElement(T oldElement, T newElement) throws StorageException;

	/**
	 * Creates an element and its permissions.
	 */
	protected void createElementAndPermissions(T newElement) throws StorageException {
		// The element must exist before permissions for it are created; a failure in
		// createPermissions leaves the element without permissions.
		createElement(newElement);
		createPermissions(newElement);
	}

	protected abstract void createElement(T element) throws StorageException;

	protected abstract void createPermissions(T element) throws StorageException;
}
