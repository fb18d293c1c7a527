package com.melnevo.service.reports;

import com.melnevo.index.quality_report.QualityArtifactDescriptor;
import com.melnevo.index.quality_report.QualityArtifactProfile;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.retrospective.Retrospective;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Validates if the given {@link QualityArtifactDescriptor} is valid and can be saved or generated. In particular the
 * quality artifact is not valid if:
 * <ul>
 *     <li>No default project is set</li>
 *     <li>No analyzed commits yet</li>
 *     <li>start date is before first commit in default project</li>
 *     <li>end date is not after start date</li>
 * </ul>
 */
public class QualityArtifactValidator<QUALIYARTIFACT extends QualityArtifactDescriptor> {

	protected final QUALIYARTIFACT qualityArtifact;
	protected final IMelnevoServiceInfo serviceInfo;

	protected QualityArtifactValidator(QUALIYARTIFACT qualityArtifact, IMelnevoServiceInfo serviceInfo) {
		this.qualityArtifact = qualityArtifact;
		this.serviceInfo = serviceInfo;
	}

	/**
	 * If a {@link QualityReport} is provided, this returns a special validator for {@link QualityReport}. Otherwise, it
	 * returns a validator class for {@link Retrospective}
	 */
	public static <T extends QualityArtifactDescriptor> QualityArtifactValidator<T> getValidator(T qualityArtifact,
																								 IMelnevoServiceInfo serviceInfo) {
		// A QualityReport gets its own validator; every other artifact is cast to Retrospective,
		// so any other subtype throws ClassCastException.
		if (qualityArtifact instanceof QualityReport qualityReport) {
			return (QualityArtifactValidator<T>) new QualityReportValidator(qualityReport, serviceInfo);
		}
		return (QualityArtifactValidator<T>) new QualityRetrospectiveValidator((Retrospective) qualityArtifact,
				serviceInfo);
	}

	/**
	 * Throws a {@link BadRequestException} with all validation messages if the quality artifact is not valid.
	 */
	public void validateOrThrow() throws StorageException, BadRequestException {
		List<String> validationErrors =
				validateArtifact((project) -> {
							try {
								return serviceInfo.getIndexLayer().openProjectStorageSystem(
										serviceInfo.getIndexLayer().resolveToPrimaryPublicProjectId(project));
							} catch (StorageException e) {
								return null;
							}
						}
				);
		if (!validationErrors.isEmpty()) {
			// All messages go into one 400 response, joined by commas, so the client sees every
			// problem at once.
			throw new BadRequestException(String.join(", ", validationErrors));
		}
	}

	/**
	 * Iterates over all the referenced projects of the report and the default project and collects all constraint
	 * violations.
	 */
	protected List<String> validateArtifact(Function<IProjectId, ProjectStorageSystem> storageSystemAccessor)
			throws StorageException {
		List<String> errors = new ArrayList<>();
		// Every check runs and adds its message; validation does not stop at the first failure.
		if (StringUtils.isEmpty(qualityArtifact.getMetaInfo().getName())) {
			errors.add("Name can not be empty");
		}
		QualityArtifactProfile qualityArtifactProfile = qualityArtifact.getQualityArtifactProfile();
		long startTimestamp = qualityArtifactProfile.getBaselineWithType().getTimestamp();
		if (qualityArtifactProfile.getDefaultProjectSetting() == null) {
			errors.add("No default project set");
		} else {
			// Project checks run only when a default project is set, since getReferencedProjects
			// reads it without a null check.
			for (PublicProjectId referencedProject : getReferencedProjects()) {
				errors.addAll(validateReportProjectSetting(referencedProject, startTimestamp, storageSystemAccessor));
			}
		}
		// Equal start and end count as invalid; the end must be strictly later.
		if (startTimestamp >= qualityArtifactProfile.getEndWithType().getTimestamp()) {
			errors.add("End date has to be after the start date.");
		}
		return errors;
	}

	/**
	 * Subclasses can widen this list; the base only checks the default project.
	 */
	protected List<PublicProjectId> getReferencedProjects() {
		return List.of(qualityArtifact.getQualityArtifactProfile().getDefaultProjectSetting().getProjectId());
	}

	/**
	 * Returns a list of errors for the first commit in the default project of the report. It checks if there are
	 * analyzed commits yet and if the start date of the report is before the first commit.
	 */
	private static List<String> validateReportProjectSetting(PublicProjectId projectId, long startTimestamp,
															 Function<IProjectId, ProjectStorageSystem> storageSystemAccessor) throws StorageException {
		List<String> errors = new ArrayList<>();
		ProjectStorageSystem projectStorage = storageSystemAccessor.apply(projectId);
		if (projectStorage == null) {
			errors.add("Project with id " + projectId + " cannot be found or accessed");
			return errors;
		}
		RepositoryLogIndex repoLogIndex = projectStorage.openProjectIndex(RepositoryLogIndex.class, null);
		long timestampOfFirstCommit = repoLogIndex.getOldestTimestamp();
		// The index reports Long.MAX_VALUE when it holds no commits.
		if (timestampOfFirstCommit == Long.MAX_VALUE) {
			// In this case there is no first commit yet.
			errors.add(
					"Cannot create quality artifact for project " + projectId + " until first commit is analyzed.");
		} else if (startTimestamp < timestampOfFirstCommit) {
			errors.add("Start date cannot be before first commit to project " + projectId + " on " +
					DateTimeUtils.getUiFormattedDateString(timestampOfFirstCommit));
		}
		return errors;
	}
}
