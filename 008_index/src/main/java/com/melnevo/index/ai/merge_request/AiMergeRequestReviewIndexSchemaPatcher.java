package com.melnevo.index.ai.merge_request;

import com.melnevo.core.index.IndexLayer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Patches existing project storage systems with the entries for the indices created for the AI merge-request review
 * feature.
 * <p>
 * Idempotent: projects that already contain all entries with the expected class are skipped without modification.
 */
public final class AiMergeRequestReviewIndexSchemaPatcher {

	private static final Logger LOGGER = LogManager.getLogger();

	/** All indices introduced together with the AI merge-request review feature. */
	private static final List<Class<? extends IProjectIndex>> INDICES_TO_PATCH = List.of(
			AiMergeRequestReviewIndex.class, AiReviewFindingRatingIndex.class);

	private AiMergeRequestReviewIndexSchemaPatcher() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Ensures that all given indices are contained in the schema of all existing projects that already have a
	 * merge-request index. Projects without a merge-request index remain untouched.
	 */
	public static void patchExistingProjects(IndexLayer indexLayer) throws StorageException {
		// Counts start at zero for every index and use insertion order, so the summary log lists
		// indices in patch order.
		Map<Class<? extends IProjectIndex>, Integer> patchedCounts = new LinkedHashMap<>();
		INDICES_TO_PATCH.forEach(indexClass -> patchedCounts.put(indexClass, 0));
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
			// A failure in one project is logged and does not stop patching of the remaining
			// projects.
			try {
				patchProject(indexLayer, project, patchedCounts);
			} catch (Exception e) {
				LOGGER.error("Failed to patch AI merge-request index schemas for project {}",
						project.getPrimaryPublicId(), e);
			}
		}
		patchedCounts.forEach((indexClass, count) -> {
			if (count > 0) {
				LOGGER.info("Added or updated {} in schema of {} project(s)", getIndexName(indexClass), count);
			}
		});
	}

	private static void patchProject(IndexLayer indexLayer, ProjectInfo project,
									 Map<Class<? extends IProjectIndex>, Integer> patchedCounts)
			throws StorageException {
		ProjectStorageSystem storageSystem = indexLayer.openNonCommitResolvingProjectStorageSystem(project.getInternalId());
		IndexSchema schema = storageSystem.getSchema();
		// only projects that already use the merge-request feature need the new indices
		if (schema.getEntry("merge-requests") == null) {
			return;
		}
		IndexSchema patchedSchema = schema;
		for (Class<? extends IProjectIndex> indexClass : INDICES_TO_PATCH) {
			String indexName = getIndexName(indexClass);
			SchemaEntry expectedEntry = new SchemaEntry(indexClass);
			// An entry is rewritten when it is missing or differs from the expected class entry,
			// which makes a second run a no-op.
			if (!expectedEntry.equals(patchedSchema.getEntry(indexName))) {
				patchedSchema = patchedSchema.toBuilder().updateProjectEntry(indexClass).build();
				patchedCounts.merge(indexClass, 1, Integer::sum);
				LOGGER.debug("Added or updated {} in schema of project {}", indexName, project.getPrimaryPublicId());
			}
		}
		// Reference comparison suffices because patchedSchema is only replaced when at least one
		// entry changed, so unchanged projects are never saved.
		if (patchedSchema != schema) {
			indexLayer.saveProjectIndexSchema(project.getInternalId(), patchedSchema);
		}
	}

	private static String getIndexName(Class<? extends IProjectIndex> indexClass) {
		return indexClass.getAnnotation(Index.class).name();
	}
}
