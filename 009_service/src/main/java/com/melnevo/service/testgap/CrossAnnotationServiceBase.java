package com.melnevo.service.testgap;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentOptionsBase;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/** Base class for resources including TGA annotation across projects and branches. */
public abstract class CrossAnnotationServiceBase extends ApiBase {

	/**
	 * Checks if the user has the required permissions on all the projects including test coverage
	 * in the request.
	 */
	public void checkCrossAnnotationPermissions(CoverageSourceParameterBase coverageSourceParameters)
			throws StorageException {
		// Read permission is required in every project the request pulls coverage from, not only
		// the project in the path, so a caller cannot see test data of a project they have no
		// access to through cross annotation.
		getPermissions().checkReadInProjects(
				coverageSourceParameters.getCrossAnnotationProjects(openGlobalIndex(ProjectIndex.class)));
	}

	/**
	 * Create an {@link ITgaRequest} from the given REST parameters
	 *
	 * @throws BadRequestException if inputs don't make sense
	 */
	protected ITgaRequest createTgaRequest(
			CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters,
			IssueTgaParameters issueTgaParameters,
			TgaRequestAssessmentOptionsBase assessmentOptions
	) throws StorageException, RepositoryException {
		// Invalid combinations of parameters surface as IllegalArgumentException or
		// BranchPointNotFoundException; both are turned into a 400 response so the client gets the
		// message instead of a server error.
		try {
			return ITgaRequest.createRequest(
					coverageParameters,
					timeIntervalParameters,
					tgaRequestParameters,
					issueTgaParameters,
					assessmentOptions.getAssessmentType(),
					serviceInfo.getIndexLayer(),
					serviceInfo.getPrimaryPublicId(),
					serviceInfo.getUser()
			);
		} catch (IllegalArgumentException | BranchPointNotFoundException e) {
			// The original exception is kept as cause so the stack trace stays available in the
			// log.
			throw new BadRequestException(e.getMessage(), e);
		}
	}
}
