package com.melnevo.index.requirements_tracing.index;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.WiaUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The {@link SpecItem} index stores the requirements per branch.
 */
@Index(name = SpecItemIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class SpecItemIndex extends IssueIndexBase<SpecItem> {

	/** The name of this index. */
	public static final String INDEX_NAME = "spec-items";

	/** Returns the name of the index for the given repository. */
	public static String getIndexNameForRepository(String repositoryIdentifier) {
		// For example, repository "repo1" gives "repo1-spec-items".
		return repositoryIdentifier + "-" + INDEX_NAME;
	}

	/** Constructor for the index. */
	public SpecItemIndex(IStore store) {
		super(store);
	}

	public static String matchRequirementsManagementConnectorIdToBranchName(String connectorId) {
		return WiaUtils.getWorkItemConnectorBranchName(connectorId);
	}

	public static boolean isRequirementsManagementConnectorBranch(String branch) {
		return WiaUtils.isWorkItemConnectorBranch(branch);
	}

	// Maps every configured requirements management connector id to its work item connector branch
	// name. Duplicates collapse, because the result is a set.
	public static Set<String> getRequirementManagementConnectorBranches(ProjectConfiguration projectConfiguration) {
		return getRequirementManagementConnectorIds(projectConfiguration)
				.stream()
				.map(SpecItemIndex::matchRequirementsManagementConnectorIdToBranchName)
				.collect(Collectors.toSet());
	}


	/** Returns the unique ids of the currently configured requirement management connectors. */
	public static @NonNull Set<String> getRequirementManagementConnectorIds(ProjectConfiguration projectConfiguration) {
		// Selects connectors by the readable names of all requirements management tools.
		List<ConnectorConfiguration> requirementManagementConnectors =
				projectConfiguration.getConnectorsByNames(ERequirementsManagementTool.getReadableNames());
		return requirementManagementConnectors.stream().map(ConnectorConfiguration::getIdentifier)
				.collect(Collectors.toSet());
	}


	/**
	 * Returns the possible branches to check for Spec Item data for a given code branch depending on the project configuration.
	 */
	public static Set<String> getPossibleSpecItemBranches(String codeBranch,
														  ProjectConfiguration projectConfiguration) {
		// The code branch is always included; connector branches are added only when a
		// configuration is given, so a null configuration yields just the code branch.
		Set<String> branches = new HashSet<>();
		branches.add(codeBranch);
		if (projectConfiguration != null) {
			branches.addAll(getRequirementManagementConnectorBranches(projectConfiguration));
		}
		return branches;
	}
}
