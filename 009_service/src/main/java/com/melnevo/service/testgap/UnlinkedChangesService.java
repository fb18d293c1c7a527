/*
 * Answers whether any unlinked change exists by running the full unlinked-changes treemap
 * computation and reducing its result to a boolean.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;

/** Service for checking whether unlinked changes exist. */
@Path("api/projects/{project}/unlinked-changes")
public class UnlinkedChangesService {

	/**
	 * Injected by JAX-RS. It is used to obtain the treemap service as a managed resource, so that
	 * the service's own injected fields are populated.
	 */
	@Context
	private ResourceContext resourceContext;

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Checks if unlinked changes exist", description = "Checks if methods have unlinked changes since a given baseline.", tags = {
			"Test Gap Analysis", "Issues" })
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	public boolean getHasUnlinkedChangesExist(
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TgaRequestAssessmentQueryOptions assessmentQueryOptions) throws StorageException {
		// The treemap service receives the same three parameter beans, so baseline, end and
		// coverage source resolve identically for both endpoints.
		UnlinkedChangesTgaService.UnlinkedChangesWrapper treemap =
				resourceContext.getResource(UnlinkedChangesTgaService.class)
						.getNonIssueTgaCommitsAndTreemap(timeIntervalParameters,
								coverageSourceParameters, assessmentQueryOptions);
		// Only the commit set decides the answer, and it is true once at least one non-import
		// commit remains. The treemap and its methods are computed but then discarded here.
		return !treemap.isEmpty();
	}
}
