package com.melnevo.service.reports.slides;

import com.melnevo.core.index.ISlideRenderInfo;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.index.quality_report.QualityArtifactProfile;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SlideParametersBase;

import jakarta.ws.rs.BadRequestException;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Holds the context to render slides. It contains the access to the profile
 * configurations of the report and other contextual informations that are
 * necessary to render slides.
 */
public class SlideRenderContext<T extends SlideParametersBase> {

	/**
	 * The parameters that are passed to the slide that will be rendered.
	 */
	private final T parameters;

	/** The report definition that will be used as base for the report */
	private final QualityArtifactProfile qualityArtifactProfile;

	/**
	 * Supplies user, permissions and storage access; every project lookup in this context goes
	 * through it.
	 */
	private final ISlideRenderInfo renderInfo;
	/**
	 * Identifier of the report the rendered slide belongs to, taken from the report's meta info.
	 */
	private final String reportId;

	public SlideRenderContext(ISlideRenderInfo renderInfo, T parameters,
			QualityArtifactProfile qualityArtifactProfile, String reportId) {
		this.renderInfo = renderInfo;
		this.parameters = parameters;
		this.qualityArtifactProfile = qualityArtifactProfile;
		this.reportId = reportId;
	}

	public T getParameters() {
		return parameters;
	}

	public QualityArtifactProfile getReportProfile() {
		return qualityArtifactProfile;
	}

	/**
	 * Resolves the project of the given project branch path, checks the view
	 * permission and returns the local storage info of the project
	 */
	protected IStorageInfo resolveProjectAndReturnLocalStorageInfo(ProjectBranchPath projectBranchPath)
			throws StorageException {
		// Resolving also checks view permission, so the storage info is only handed out for
		// projects the user may see.
		ProjectInfo projectInfo = resolveProject(projectBranchPath);
		return getLocalStorageInfo(projectInfo);
	}

	/**
	 * Resolves the public project id and enforces view permission; throws BadRequestException for
	 * unknown projects.
	 */
	protected ProjectInfo resolveProject(ProjectBranchPath projectBranchPath) throws StorageException {

		PublicProjectId projectId = projectBranchPath.getProjectId();
		ProjectInfo resolvedProject = renderInfo.getIndexLayer().resolveProject(projectId);

		// An unknown project is reported as a client error rather than returned as null.
		if (resolvedProject == null) {
			throw new BadRequestException("Project " + projectId + " does not exist.");
		}

		// The permission is checked against the primary public id, so aliases of the same project
		// get the same check.
		renderInfo.getPermissions().checkProjectPermission(resolvedProject.getPrimaryPublicId(),
				EProjectPermission.VIEW);

		return resolvedProject;
	}

	/**
	 * Storage is opened by internal id, so it stays valid even if the public id was an alias.
	 */
	protected IStorageInfo getLocalStorageInfo(ProjectInfo projectInfo) throws StorageException {
		return IStorageInfo.create(projectInfo, renderInfo.getIndexLayer().openProjectStorageSystem(projectInfo),
				getGlobalStorageSystem());
	}

	public String getReportId() {
		return reportId;
	}

	public User getUser() {
		return renderInfo.getUser();
	}

	public GlobalStorageSystem getGlobalStorageSystem() throws StorageException {
		return renderInfo.getIndexLayer().openGlobalStorageSystem();
	}

	public ProjectStorageSystem getProjectStorageSystem(PublicProjectId projectId) throws StorageException {
		return renderInfo.getIndexLayer().openProjectStorageSystem(projectId);
	}

	public IndexLayer getIndexLayer() {
		return renderInfo.getIndexLayer();
	}

	public ServicePermissions getPermissions() {
		return renderInfo.getPermissions();
	}
}
