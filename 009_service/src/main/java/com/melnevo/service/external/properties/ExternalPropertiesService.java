/*
 * Backs the project-scoped external properties REST API by forwarding each call to the project's
 * ExternalPropertiesIndex, once for findings and again, mirrored, for violations. Every method
 * opens the index itself with openProjectIndex and a null second argument, so no index handle or
 * other state is kept between calls. Due dates travel as Long values and generic properties as
 * string maps. Single-item writes turn those maps into a PairList, and reads turn the result back
 * with toMap. Only the two due-date deletes check that a value exists first; all other calls pass
 * straight through.
 */
package com.melnevo.service.external.properties;

import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.Path;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Implementation for supplementary, user-provided properties for findings and violations.
 */
@Path("api/projects/{project}/external-properties")
public class ExternalPropertiesService extends ApiBase implements IExternalPropertiesServiceApi {

	/**
	 * Used only by the due-date deletes, to report requests for IDs that have no due date.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public List<String> getAllFindingIdsWithDueDates() throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		return index.getAllIdsForFindingDueDates();
	}

	@Override
	public List<String> getAllFindingIdsWithGenericProperties() throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		return index.getAllIdsForFindingGenericProperties();
	}

	@Override
	public @Nullable Long getFindingDueDate(String findingId) throws StorageException {
		// A null from the index is passed through unchanged, and JAX-RS answers a null return with
		// 204 No Content, matching the 204 the interface documents.
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		return index.getFindingDueDate(findingId);
	}

	@Override
	public void setFindingDueDate(String findingId, long dueDate) throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		index.setFindingDueDate(findingId, dueDate);
	}

	@Override
	public void setFindingDueDates(Map<String, Long> dueDates) throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		// The whole map goes to the index in one call rather than through repeated
		// setFindingDueDate calls.
		index.setFindingDueDates(dueDates);
	}

	@Override
	public void deleteFindingDueDate(String findingId) throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		// Deleting a missing due date is treated as a no-op: it logs a warning and returns
		// normally, so the client sees success rather than an error.
		if (index.getFindingDueDate(findingId) == null) {
			LOGGER.warn("Attempted to delete non-existent due date for finding ID: {}", findingId);
			return;
		}
		index.deleteFindingDueDate(findingId);
	}

	@Override
	public Map<String, String> getFindingGenericProperties(String findingId) throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		// The index hands back a PairList; toMap converts it into the Map type the API declares.
		return index.getFindingGenericProperties(findingId).toMap();
	}

	@Override
	public void setFindingGenericProperties(String findingId, Map<String, String> properties) throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		// The request map is wrapped in a PairList for the index, while the multi-item variant
		// below passes its nested maps unconverted.
		index.setFindingGenericProperties(findingId, new PairList<>(properties));
	}

	@Override
	public void setMultipleFindingGenericProperties(Map<String, Map<String, String>> properties)
			throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		index.setFindingGenericPropertiesMultiple(properties);
	}

	@Override
	public void deleteFindingGenericProperties(String findingId) throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		// Unlike the due-date delete, no existence check or warning happens here; the call goes
		// straight to the index.
		index.deleteFindingGenericProperties(findingId);
	}

	@Override
	public List<String> getAllViolationIdsWithDueDates() throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		return index.getAllIdsForViolationDueDates();
	}

	@Override
	public List<String> getAllViolationIdsWithGenericProperties() throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		return index.getAllIdsForViolationGenericProperties();
	}

	@Override
	public @Nullable Long getViolationDueDate(String violationId) throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		// Same null pass-through as getFindingDueDate, giving a 204 when the index has no due
		// date.
		return index.getViolationDueDate(violationId);
	}

	@Override
	public void setViolationDueDate(String violationId, long dueDate) throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		index.setViolationDueDate(violationId, dueDate);
	}

	@Override
	public void setViolationDueDates(Map<String, Long> dueDates) throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		index.setViolationDueDates(dueDates);
	}

	@Override
	public void deleteViolationDueDate(String violationId) throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		// Mirror of the finding check: a missing violation due date only logs and returns.
		if (index.getViolationDueDate(violationId) == null) {
			LOGGER.warn("Attempted to delete non-existent due date for violation ID: {}", violationId);
			return;
		}
		index.deleteViolationDueDate(violationId);
	}

	@Override
	public Map<String, String> getViolationGenericProperties(String violationId) throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		return index.getViolationGenericProperties(violationId).toMap();
	}

	@Override
	public void setViolationGenericProperties(String violationId, Map<String, String> properties)
			throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		index.setViolationGenericProperties(violationId, new PairList<>(properties));
	}

	/**
	 * Overload of the single-violation setter, told apart by its nested-map parameter; the finding
	 * side names the same operation setMultipleFindingGenericProperties.
	 */
	@Override
	public void setViolationGenericProperties(Map<String, Map<String, String>> properties) throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		index.setViolationGenericPropertiesMultiple(properties);
	}

	@Override
	public void deleteViolationGenericProperties(String violationId) throws StorageException {
		ExternalPropertiesIndex index = openProjectIndex(ExternalPropertiesIndex.class, null);
		index.deleteViolationGenericProperties(violationId);
	}
}
