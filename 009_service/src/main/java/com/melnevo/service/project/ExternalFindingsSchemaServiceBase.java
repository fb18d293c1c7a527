package com.melnevo.service.project;

import com.melnevo.service.base.ElementListServiceBase;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** Base class for services managing the external findings schema. */
public abstract class ExternalFindingsSchemaServiceBase<T> extends ElementListServiceBase<T> {

	/**
	 * Schema elements carry no per-element permissions; access is governed only by the global
	 * permission on each endpoint.
	 */
	@Override
	protected void createPermissions(T newElement) {
		// no permissions handled here
	}

	@Override
	protected void deletePermissions(T deletedElement) {
		// no permissions handled here
	}

	@Override
	protected T getElement(String elementName) throws StorageException {
		// May return null when the name is unknown; the base class turns that into the not-found
		// response.
		return getElementFromIndex(elementName);
	}

	/**
	 * Returns the element with the given name from the index, or null if it
	 * doesn't exist.
	 */
	protected abstract T getElementFromIndex(String elementName) throws StorageException;

	/** Returns all elements from the index. */
	protected abstract List<T> getAllElementsFromIndex() throws StorageException;

	/** Returns the name of the given element. */
	protected abstract String getName(T element);

}
