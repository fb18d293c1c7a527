/*
 * Implements the element-list create, read, update and delete hooks for quality artifacts by
 * delegating each to the index that a subclass opens in openQualityArtifactIndex, which is called
 * again on every operation. Creating and copying pass the artifact through
 * QualityArtifactValidator first, so invalid input fails with BadRequestException before anything
 * is stored. The permission hooks make the current user owner of a new artifact's id and remove
 * role assignments for a deleted one, both under the subclass's permission scope.
 */
package com.melnevo.service.reports;

import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.quality_report.QualityArtifactDescriptor;
import com.melnevo.index.quality_report.QualityArtifactIndexBase;
import com.melnevo.index.quality_report.QualityArtifactParameters;
import com.melnevo.service.base.ElementListServiceBase;

import jakarta.ws.rs.NotFoundException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Base implementation of {@link ElementListServiceBase} to fetch/create/delete/update quality artifacts
 */
public abstract class QualityArtifactServiceBase<QUALITYARTIFACT extends QualityArtifactDescriptor>
		extends ElementListServiceBase<QUALITYARTIFACT> {


	protected abstract QualityArtifactIndexBase<QUALITYARTIFACT> openQualityArtifactIndex() throws StorageException;

	@Override
	protected void deleteElement(QUALITYARTIFACT elementToDelete) throws StorageException {
		openQualityArtifactIndex().remove(elementToDelete);
	}

	@Override
	protected QUALITYARTIFACT getElement(String artifactId) throws StorageException {
		return openQualityArtifactIndex().getById(artifactId);
	}

	@Override
	protected void updateElement(QUALITYARTIFACT oldElement, QUALITYARTIFACT newElement) throws StorageException {
		// The update timestamp is set on the new element before storing, and the element is
		// written under its own meta-info id; oldElement is not consulted here.
		newElement.getMetaInfo().setUpdatedTimestamp(DateTimeUtils.millisNow());
		openQualityArtifactIndex().setQualityArtifact(newElement.getMetaInfo().getId(), newElement);
	}

	@Override
	protected void createElement(QUALITYARTIFACT newQualityArtifact) throws StorageException {
		// Validation comes before the index is opened, so a rejected artifact never reaches
		// storage; for a QualityReport, validation may also add a title slide to the artifact
		// before it is stored.
		QualityArtifactValidator.getValidator(newQualityArtifact, serviceInfo).validateOrThrow();
		QualityArtifactIndexBase<QUALITYARTIFACT> qualityArtifactIndex = openQualityArtifactIndex();
		qualityArtifactIndex.storeQualityArtifactWithNewId(newQualityArtifact);
	}

	/**
	 * Order matters: the subclass permission check runs first, then the template is loaded,
	 * missing templates raise NotFoundException, and only then is the copy built and validated;
	 * the returned copy is not stored by this method.
	 */
	protected QUALITYARTIFACT copyQualityArtifact(String templateQualityArtifactId, QualityArtifactParameters tempQualityArtifact) throws StorageException {
		checkMayCreateQualityArtifact(tempQualityArtifact);

		QualityArtifactIndexBase<QUALITYARTIFACT> artifactIndex = openQualityArtifactIndex();
		QUALITYARTIFACT existingArtifact = artifactIndex.getById(templateQualityArtifactId);

		ensureQualityArtifactExists(templateQualityArtifactId, existingArtifact);
		QUALITYARTIFACT newQualityArtifact = createQualityArtifactCopy(tempQualityArtifact, existingArtifact);

		QualityArtifactValidator.getValidator(newQualityArtifact, serviceInfo).validateOrThrow();

		return newQualityArtifact;
	}

	/**
	 * Turns a null lookup result into NotFoundException so callers receive a not-found error
	 * rather than a null template.
	 */
	private static <QUALITYARTIFACT> void ensureQualityArtifactExists(String templateQualityArtifactId,
																	  QUALITYARTIFACT existingQualityArtifact) {
		if (existingQualityArtifact == null) {
			throw new NotFoundException("Existing report with id " + templateQualityArtifactId + " was not found");
		}
	}

	protected abstract void checkMayCreateQualityArtifact(QualityArtifactParameters qualityArtifactParameters)
			throws StorageException;

	protected abstract QUALITYARTIFACT createQualityArtifactCopy(QualityArtifactParameters qualityArtifactParameters,
																 QUALITYARTIFACT existingArtifact);

	protected abstract EBasicPermissionScope getPermissionScope();

	@Override
	protected void createPermissions(QUALITYARTIFACT newElement) throws StorageException {
		// Ownership is keyed on the meta-info id, so this hook relies on the id already being
		// assigned when the element was stored.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(getPermissionScope(),
				newElement.getMetaInfo().getId());
	}

	@Override
	protected void deletePermissions(QUALITYARTIFACT deletedElement) throws StorageException {
		getPermissions().createPermissionModifier()
				.removeBasicRoleInstanceAssignments(getPermissionScope(), deletedElement.getMetaInfo().getId());
	}
}
