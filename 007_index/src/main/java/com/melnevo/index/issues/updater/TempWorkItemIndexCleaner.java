package com.melnevo.index.issues.updater;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Cleans up the {@link TempWorkItemIndex} by removing all temporary work items of the current commit. If you make
 * further changes to the design, make sure to also update its companion class {@link IssueTrackerContentUpdaterBase}
 * and {@link IssueRepositoryUpdater}.
 */
public class TempWorkItemIndexCleaner extends PostRevisionAnalysisTriggerBase {

	@Override
	public void execute() throws Exception {
		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		String connectorId = getConnectorId(schedulingCommit);
		// Commits on branches that belong to no requirement connector have no temporary index, so
		// there is nothing to clean.
		if (connectorId == null) {
			return;
		}
		// index name based on connector id
		TempWorkItemIndex tempWorkItemIndex = openNamedIndexInProject(
				TempWorkItemIndex.getIndexNameForRepository(connectorId),
				TempWorkItemIndex.class, null);
		// Runs after the revision so the staged changes of this commit stay readable by the
		// updaters until then.
		tempWorkItemIndex.removeChangesForCommit(schedulingCommit);
	}

	/** Returns the connector id for the given scheduling commit. */
	private String getConnectorId(CommitDescriptor schedulingCommit) throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(getProjectId(),
				indexLayer);
		List<ConnectorConfiguration> requirementConnectors = ProjectConfigurationUtils.getRequirementConnectors(
				projectConfiguration);

		// Get matching requirement connector based on scheduling commit, contains the connector id
		for (ConnectorConfiguration requirementConnector : requirementConnectors) {
			// The connector is matched by comparing the branch name derived from its identifier
			// with the commit's branch; the first match wins.
			String requirementConnectorBranchName =
					SpecItemIndex.matchRequirementsManagementConnectorIdToBranchName(
					requirementConnector.getIdentifier());
			if (schedulingCommit.getBranchName().equals(requirementConnectorBranchName)) {
				return requirementConnector.getIdentifier();
			}
		}

		// None available
		return null;
	}


	@Override
	public ETriggerCost getExpectedCost() {
		// Cost is reported as cheap because the step only removes entries for one commit.
		return ETriggerCost.CHEAP;
	}

	@Override
	public boolean canCauseSchedulingConflicts() {
		// Only this commit's temporary entries are removed, which is why the trigger reports that
		// it cannot cause scheduling conflicts.
		return false;
	}
}
