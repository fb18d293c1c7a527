/*
 * Declares one POST endpoint under the requirement sub-path that finds tests related to a
 * requirement text passed as the request body, with options taken from a
 * RelatedTestsRequestOptionsBase bean. It requires RETRIEVE_TEST_SUGGESTIONS, uses the same
 * caching as the code-delta search and documents only a 400 response. The Retrofit annotations let
 * the interface also describe the call for a Retrofit client, which sends the text as the body
 * with an Accept text/plain header.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;

import retrofit2.http.Body;
import retrofit2.http.Headers;

/**
 * Provides information retrieval results for a given requirement text instead
 * of a code diff.
 */
public interface IRequirementRelatedTestSearchService {

	/**
	 * These have the same constant names as in IRelatedTestSearchService, but they are separate
	 * fields of this interface.
	 */
	String TEST_SELECTION_IR_SUMMARY = "Get the set of tests that are related to the given requirement text.";
	String TEST_SELECTION_IR_DESCRIPTION = "Tests are selected based on information retrieval techniques. The scoring operator to use can be configured by a corresponding parameter. ";

	/** Returns the related tests. */
	@POST
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = TEST_SELECTION_IR_SUMMARY, description = TEST_SELECTION_IR_DESCRIPTION, tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	@Headers("Accept: text/plain")
	@Path("requirement")
	RelatedTestsResult getRequirementRelatedTests(@BeanParam RelatedTestsRequestOptionsBase options,
			@Body String requirementText) throws StorageException;

}
