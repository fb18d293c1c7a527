/*
 * Adds a retrospective-specific rule to the shared artifact validation: a project may be
 * referenced at most once. The base class's errors are kept and extended, so an empty result still
 * means the retrospective is valid.
 */
package com.melnevo.service.reports;

import com.melnevo.index.quality_report.retrospective.Retrospective;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Validates a {@link Retrospective} for correctness.
 */
public class QualityRetrospectiveValidator extends QualityArtifactValidator<Retrospective> {

	public QualityRetrospectiveValidator(Retrospective qualityArtifact, IMelnevoServiceInfo serviceInfo) {
		super(qualityArtifact, serviceInfo);
	}

	/**
	 * Returns list of errors, including duplicate referenced projects. An empty list means the qualityArtifact is
	 * valid.
	 */
	@Override
	protected List<String> validateArtifact(Function<IProjectId, ProjectStorageSystem> storageSystemAccessor)
			throws StorageException {
		// The base result is appended to in place, so super.validateArtifact must return a
		// modifiable list.
		List<String> errors = super.validateArtifact(storageSystemAccessor);
		Set<PublicProjectId> duplicates = CollectionUtils.getDuplicates(getReferencedProjects());
		// All repeated projects are reported together in one error message, not one message per
		// project.
		if (!duplicates.isEmpty()) {
			errors.add("Duplicate referenced projects: " + duplicates);
		}
		return errors;
	}

	@Override
	protected List<PublicProjectId> getReferencedProjects() {
		// A List rather than a Set is returned, so repeated projects are kept for the duplicate
		// check in validateArtifact.
		return qualityArtifact.getReferencedProjects();
	}
}
