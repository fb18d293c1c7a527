/*
 * Fills the shared spec item describer with link role names already present in stored data, so
 * relationship queries can resolve them before any new spec item is described. Roles come first
 * from the global Polarion link role index, then from the spec items on each
 * requirements-connector branch of every project. Each role is mapped to a string-list field. A
 * process-wide flag ensures only the first call does this work.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.wia.SpecItem;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Initializes the {@link SpecItemHistoryIndex#DESCRIBER} with link roles known from stored data. */
public class SpecItemDescriberInitializer {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Set on the first call before importing, so later callers return at once, even while that
	 * import is still running or after it has failed.
	 */
	private static final AtomicBoolean INITIALIZED = new AtomicBoolean();

	/** Initializes the describer with known spec item link roles from the index. */
	public static void initializeDescriber(IndexLayer indexLayer) {
		// Run only once - afterwards, new fields are added to the describer when spec items are described
		if (INITIALIZED.getAndSet(true)) {
			return;
		}
		// A storage failure in the Polarion step also skips the spec item step. The failure is
		// only logged and is not retried, because the flag stays set.
		try {
			importRolesFromConfiguredPolarionLinkRoles(indexLayer);
			importRolesFromSpecItems(indexLayer);
		} catch (StorageException e) {
			LOGGER.warn(
					"Failed to initialize SpecItemDescriber. Spec Item Queries including relationships may fail until the next item with such a relationship is imported.",
					e);
		}
	}

	/** Adds in-memory mappings for known link roles */
	private static void importRolesFromConfiguredPolarionLinkRoles(IndexLayer indexLayer) throws StorageException {
		PolarionWorkItemLinkRoleIndex polarionCustomFieldIndex = indexLayer.openGlobalIndex(PolarionWorkItemLinkRoleIndex.class);
		Set<String> linkRoles = polarionCustomFieldIndex.getAllWorkItemLinkRoles();

		// Each role becomes a string-list key on the describer.
		SpecItemHistoryIndex.DESCRIBER.addLinkRolesMapping(linkRoles);
	}

	private static void importRolesFromSpecItems(IndexLayer indexLayer) throws StorageException {

		// Covers every project known to the project index, not just one.
		List<InternalProjectId> projects = indexLayer.openProjectIndex().getAllInternalProjectIds();

		for (InternalProjectId project : projects) {
			ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(project, indexLayer);

			for (String branch : SpecItemIndex.getRequirementManagementConnectorBranches(projectConfiguration)) {
				// Reads each connector branch at its head state.
				SpecItemIndex specItemIndex = indexLayer.openProjectIndex(
						project, SpecItemIndex.class, HistoryAccessOption.readHead(branch));

				// Collects the distinct link roles over all spec items on that branch; a branch
				// without spec items adds nothing.
				Set<String> linkRoles = specItemIndex.getAllIssues().stream()
						.map(SpecItem::getLinkRoles)
						.flatMap(Collection::stream)
						.collect(Collectors.toSet());

				SpecItemHistoryIndex.DESCRIBER.addLinkRolesMapping(linkRoles);
			}
		}
	}
}
