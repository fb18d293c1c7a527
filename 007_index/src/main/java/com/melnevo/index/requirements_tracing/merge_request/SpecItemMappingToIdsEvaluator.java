/*
 * Runs the spec item mapping query of each architecture component and keeps the resulting spec
 * item ids per component name. Call evaluate first: it walks all components, skips those with an
 * empty mapping, passes each remaining mapping to evaluateMapping, and stores the result in a
 * shared map. getComponentToSpecItemIds then reads that map. A query that fails to compile or
 * parse yields an empty list, while a StorageException stops evaluate and propagates.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.core.user.User;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

public class SpecItemMappingToIdsEvaluator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Filled only by evaluate and keyed by component name, so a later component with the same name
	 * replaces the earlier entry's ids.
	 */
	private final Map<String, List<MelnevoIssueId>> componentToSpecItemIds = new HashMap<>();

	private final SpecItemHistoryIndex specItemHistoryIndex;
	private final GlobalStorageSystem globalStorageSystem;
	private final ProjectStorageSystem projectStorageSystem;
	private final User currentUser;

	public SpecItemMappingToIdsEvaluator(SpecItemHistoryIndex specItemHistoryIndex, GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem, User currentUser) {
		this.specItemHistoryIndex = specItemHistoryIndex;
		this.globalStorageSystem = globalStorageSystem;
		this.projectStorageSystem = projectStorageSystem;
		this.currentUser = currentUser;
	}

	public void evaluate(ArchitectureDefinition architectureDefinition) throws StorageException {
		for (ComponentNode component : architectureDefinition.getAllComponents()) {
			// Components without a mapping get no map entry at all, unlike components whose query
			// fails, which get an empty list.
			if (StringUtils.isEmpty(component.getSpecItemMapping())) {
				continue;
			}

			List<MelnevoIssueId> specItemIds = evaluateMapping(component.getName(), component.getSpecItemMapping());
			componentToSpecItemIds.put(component.getName(), specItemIds);
		}
	}

	/**
	 * Evaluates the given specItemMapping and returns the ids of the spec items it maps to. Exceptions during query
	 * compilation and parsing are caught and logged.
	 */
	public List<MelnevoIssueId> evaluateMapping(String componentName, String specItemMapping)
			throws StorageException {
		try {
			// The query runs against the index state at the moment of the call, taken from
			// System.currentTimeMillis, so repeated evaluations may return different ids.
			QueryableEntityUtils.QueryContext queryContext = QueryableEntityUtils.QueryContext.ofTimestamp(
					projectStorageSystem, globalStorageSystem, currentUser, StoredQueryIndex.EStoredQueryType.SPEC_ITEM,
					System.currentTimeMillis());

			// run the query on the queryable issue index (specItem)
			return QueryableEntityUtils.runIssueQuery(this.specItemHistoryIndex, specItemMapping, queryContext);

		} catch (QueryCompilationException | QueryParsingException e) {
			LOGGER.error("Evaluating spec item mapping query " + specItemMapping + " for component " +
					componentName + " failed badly.", e);
			// A broken query therefore looks to callers like a query matching no spec items, and
			// evaluate still records an entry for the component.
			return Collections.emptyList();
		}
	}

	public Map<String, List<MelnevoIssueId>> getComponentToSpecItemIds() {
		// Returns the internal map itself, so it is empty until evaluate has run, and changes made
		// by the caller change this evaluator's state.
		return componentToSpecItemIds;
	}

}
