package com.melnevo.core.analysis.configuration;

import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ICommitTreeConnectorDescriptor;
import com.melnevo.core.index.IndexLayer;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Provides utility methods for calculating and setting the project default branch based on connector descriptors. The
 * priority for selecting a connector is as follows:
 *
 * <ol>
 *   <li>Commit tree connector with branching enabled</li>
 *   <li>Commit tree connector without branching enabled</li>
 *   <li>No commit tree connector</li>
 * </ol>
 */
public final class ProjectDefaultBranchUtils {
	/** Fallback branch name, will be used when no commit tree connector is configured. */
	private static final String FALLBACK_DEFAULT_BRANCH_NAME = "default";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Fallback branch name, that will be used when the calculated branch name could not be set.
	 */
	private static final String PROBLEM_FALLBACK_BRANCH_NAME = "default-with-connector-problems";

	/**
	 * Determines the project default branch name based on the given connector descriptors. See
	 * {@link ProjectDefaultBranchUtils} for details on the priority of connectors. When no commit tree connectors are
	 * configured, {@value FALLBACK_DEFAULT_BRANCH_NAME} is returned.
	 */
	public static String determineProjectDefaultBranch(List<ConnectorDescriptorBase> connectors) {
		// Repository connectors keep the order of the input list, so "first" means the earliest
		// configured connector of that kind, not any ranking among connectors.
		List<ICommitTreeConnectorDescriptor> repositoryConnectors = selectRepositoryConnectors(connectors);
		if (repositoryConnectors.isEmpty()) {
			return FALLBACK_DEFAULT_BRANCH_NAME;
		}

		// Filters the full input list again rather than the already selected repository
		// connectors; both give the same result because the branching filter reselects commit tree
		// connectors itself.
		List<ICommitTreeConnectorDescriptor> branchingEnabledConnectors = selectBranchingEnabledConnectors(connectors);
		if (branchingEnabledConnectors.isEmpty()) {
			// Notice that any repositoryConnector implements ICommitTreeConnectorDescriptor, such that this getFirst()
			// call is legal
			return repositoryConnectors.getFirst().getTransformedDefaultBranchName();
		} else {
			// With several branching-enabled connectors, only the first in configuration order
			// decides the branch name; the others are ignored.
			return branchingEnabledConnectors.getFirst().getTransformedDefaultBranchName();
		}
	}

	/**
	 * @param projectValidation Whether the default branch calculation is performed in the context of a project
	 *                          validation. In this case an error while setting the branch is rethrown.
	 * @param defaultBranchName The calculated branch name. If null, the fallback branch name will be set.
	 * @throws StorageException if the project storage system cannot be opened.
	 * @throws ProjectConfigurationException if the calculated branch name could not be set during a project
	 *                                       validation, or if a fallback branch name could not be set.
	 */
	public static void setProjectDefaultBranch(IndexLayer indexLayer, boolean projectValidation,
			String defaultBranchName, InternalProjectId internalId)
			throws StorageException, ProjectConfigurationException {
		// Opening the storage system happens before the null check, so a StorageException here
		// propagates even when only the fallback would be written.
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(internalId);
		// A null name skips the validation handling below: a storage failure while setting the
		// fallback always surfaces as ProjectConfigurationException.
		if (defaultBranchName == null) {
			setProjectDefaultBranch(projectStorageSystem, FALLBACK_DEFAULT_BRANCH_NAME,
					"Failed to set fallback default branch");
			return;
		}

		try {
			setProjectDefaultBranch(projectStorageSystem, defaultBranchName);
		} catch (StorageException e) {
			// During validation the failure must reach the caller instead of being masked by a
			// fallback branch.
			if (projectValidation) {
				throw new ProjectConfigurationException("Failed to set project default branch: " + e.getMessage(), e);
			}
			// Outside validation the project keeps working under a distinct branch name, so the
			// connector problem stays visible in the stored name.
			LOGGER.warn("Failed to set pre-calculated default branch. Setting fallback: {}", PROBLEM_FALLBACK_BRANCH_NAME, e);
			// If writing the fallback also fails, the exception carries the fallback name in its
			// text to tell it apart from the first failure.
			setProjectDefaultBranch(projectStorageSystem, PROBLEM_FALLBACK_BRANCH_NAME,
					"Failed to set '%s' fallback".formatted(PROBLEM_FALLBACK_BRANCH_NAME));
		}
	}

	/**
	 * Tries to set the default branch name in the given project storage and rethrows a
	 * {@link ProjectConfigurationException} with additional detail if that fails.
	 */
	private static void setProjectDefaultBranch(ProjectStorageSystem projectStorageSystem,
			String defaultBranchName, String errorText) throws ProjectConfigurationException {
		try {
			setProjectDefaultBranch(projectStorageSystem, defaultBranchName);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(errorText + ": " + e.getMessage(), e);
		}
	}

	/** Selects all connectors that implement {@link ICommitTreeConnectorDescriptor}. */
	private static List<ICommitTreeConnectorDescriptor> selectRepositoryConnectors(
			List<ConnectorDescriptorBase> connectorDescriptors) {
		return CollectionUtils.filterAndMap(connectorDescriptors, ICommitTreeConnectorDescriptor.class::isInstance,
				ICommitTreeConnectorDescriptor.class::cast);
	}

	/**
	 * Selects all connectors that implement {@link ICommitTreeConnectorDescriptor} and have branching enabled by using
	 * {@link ICommitTreeConnectorDescriptor#isBranchingEnabled()}.
	 */
	private static List<ICommitTreeConnectorDescriptor> selectBranchingEnabledConnectors(
			List<ConnectorDescriptorBase> connectorDescriptors) {
		List<ICommitTreeConnectorDescriptor> repositoryConnectors = selectRepositoryConnectors(connectorDescriptors);
		return CollectionUtils.filterAndMap(repositoryConnectors, ICommitTreeConnectorDescriptor::isBranchingEnabled,
				it -> it);
	}

	private static void setProjectDefaultBranch(ProjectStorageSystem projectStorageSystem, String defaultBranch)
			throws StorageException {
		// The null argument is passed through to openProjectIndex unchanged; the default branch
		// lives in the project's MetaIndex.
		projectStorageSystem.openProjectIndex(MetaIndex.class, null).setDefaultBranchName(defaultBranch);
	}

	/**
	 * Throws even on reflective instantiation, keeping this class a pure holder of static methods.
	 */
	private ProjectDefaultBranchUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
