/*
 * Builds an ETag fragment that changes whenever an issue index of a given type records a new last
 * change for any of its connectors. The subclass passes the index class to the constructor and
 * picks which history access options are read. When the project has no such index, a constant
 * marker is returned instead.
 */
package com.melnevo.service.issues;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.cache.etag.IETagContributor;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * An ETagContributor that is used to check if any aspect of the given
 * {@link IssueIndexBase} implementation has changed.
 */
public abstract class IssueIndexBaseLastUpdatedContributor<T extends IssueIndexBase<?>> implements IETagContributor {

	/**
	 * Fragment returned when the project has no index of this class.
	 */
	private static final String NOT_CONFIGURED = "NOT_CONFIGURED";

	private final Class<T> indexClass;

	protected IssueIndexBaseLastUpdatedContributor(Class<T> indexClass) {
		CCSMAssert.isNotNull(indexClass, () -> String.format("Expected \"%s\" to be not null", "indexClass"));
		this.indexClass = indexClass;
	}

	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo) throws Exception {

		CommitResolvingStorageSystem storageSystem = serviceInfo.getProjectStorageSystem();
		if (storageSystem.hasIndex(indexClass)) {
			// A TreeMap keeps the connector ids sorted, so the same data always gives the same
			// string whatever order the index returns them in.
			Map<String, Long> resultRepresentation = new TreeMap<>();
			for (HistoryAccessOption historyAccessOption : getHistoryAccessOptions(serviceInfo)) {
				T index = storageSystem.openProjectIndex(indexClass, historyAccessOption);
				for (String connectorId : index.getAllConnectorIds()) {
					// A connector with no recorded change is stored as -1; if it appears under
					// several history options, the value from the last option read wins.
					long lastChange = index.getLastChange(connectorId).orElse(-1L);
					resultRepresentation.put(connectorId, lastChange);
				}
			}
			// For example, connectors a and b with last changes 5 and none give "{a=5, b=-1}".
			return resultRepresentation.toString();
		} else {
			return NOT_CONFIGURED;
		}
	}

	/**
	 * Returns all {@link HistoryAccessOption} that should be processed. I.e.
	 * all indices for which the etag should be calculated.
	 */
	protected abstract @NonNull List<@Nullable HistoryAccessOption> getHistoryAccessOptions(
			IMelnevoServiceInfo serviceInfo) throws Exception;
}
