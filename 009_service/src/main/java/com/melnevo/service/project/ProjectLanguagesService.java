/*
 * Returns a project's configured languages over REST and offers a static variant for in-process
 * callers. Both go to ProjectLanguagesServiceUtils, which reads the languages from the project
 * configuration.
 */
package com.melnevo.service.project;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.service.base.ApiBase;

import eu.galriro.check.framework.scanner.ELanguage;

import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Top-level service.
 */
@Path("api/projects/{project}/languages")
public class ProjectLanguagesService extends ApiBase implements IProjectLanguagesServiceApi {

	/** {@code GET /api/projects/{project}/languages} */
	@Override
	public List<ELanguage> getLanguages(PublicProjectId projectId) throws StorageException {
		// Goes through the static variant, so the REST call and in-process callers share one
		// lookup path.
		return getProjectLanguages(projectId, getIndexLayer());
	}

	/** Retrieves the project languages locally, i.e. without a REST call. */
	public static List<ELanguage> getProjectLanguages(PublicProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		return ProjectLanguagesServiceUtils.getProjectLanguages(indexLayer, projectId);
	}
}
