/*
 * Expands one history access option into the options for every branch where requirement items for
 * a path may be stored, based on the project configuration. The configuration sits behind a
 * memoizing supplier, so it is read on first use rather than in the constructor. The path,
 * path-list and connector methods all share it.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.wia.MelnevoIssueId;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class WorkItemHistoryAccessOptionExpander {

	private final SupplierWithException<ProjectConfiguration, StorageException> projectConfiguration;

	public WorkItemHistoryAccessOptionExpander(ProjectStorageSystem projectStorageSystem) {
		projectConfiguration = SupplierWithException.memoize(() ->
				ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem, false));
	}

	public List<HistoryAccessOption> expandHistoryAccessOption(UniformPath uniformPath,
			HistoryAccessOption baseOption) throws StorageException {
		String branchName = baseOption.getBranchName();

		// If the branch name indicates we are already in the requirements
		// management branch, no need to expand.
		if (SpecItemIndex.isRequirementsManagementConnectorBranch(baseOption.getBranchName())) {
			return List.of(baseOption);
		}

		// Three callbacks cover what can be derived from the path. A type alone yields a clone for
		// each possible spec item branch of the current branch. A connector id yields the single
		// option for that connector. An item id uses the connector of that item.
		return MelnevoIssueId.calculateBasedOnUniformPath(uniformPath,
				type -> SpecItemIndex.getPossibleSpecItemBranches(branchName, projectConfiguration.get()) //
						.stream().map(baseOption::cloneToBranchedAccessOption).toList(),
				(type, connectorId) ->
						List.of(resolveHistoryAccessOptionForConnector(baseOption, connectorId)),
				(type, itemId) -> List.of(
						resolveHistoryAccessOptionForConnector(baseOption, itemId.getConnectorId())));
	}

	public List<HistoryAccessOption> expandHistoryAccessOption(List<UniformPath> uniformPaths,
			HistoryAccessOption baseOption) throws StorageException {
		// Several paths are reduced to their common prefix and expanded as one path.
		UniformPath prefix = UniformPathUtils.reduceToCommonPrefix(uniformPaths);
		return expandHistoryAccessOption(prefix, baseOption);
	}

	public HistoryAccessOption resolveHistoryAccessOptionForConnector(HistoryAccessOption historyAccessOption,
			String connectorId)
			throws StorageException {
		Set<String> requirementManagementConnectorIds =
				SpecItemIndex.getRequirementManagementConnectorIds(projectConfiguration.get());
		// Only requirements management connectors get their own branch; any other connector leaves
		// the option unchanged.
		if (requirementManagementConnectorIds.contains(connectorId)) {
			return historyAccessOption.cloneToBranchedAccessOption(
					SpecItemIndex.matchRequirementsManagementConnectorIdToBranchName(connectorId));
		}

		return historyAccessOption;
	}
}
