/*
 * Declares two GET endpoints that take the same RelatedTestsRequestOptions bean and return tests
 * related to a code delta, one as a RelatedTestsResult object and the other as CSV under the csv
 * sub-path. Both require the RETRIEVE_TEST_SUGGESTIONS project permission and are cached with a
 * max age of 1 and an ETag built from the analysis state and the request. Both document 412 for an
 * unprocessed commit and 400 for invalid options. Only the object-returning method is marked as
 * public API.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/** Provides information retrieval results for a given code delta. */
public interface IRelatedTestSearchService {

	/**
	 * Interface fields are compile-time constants, so both operations can use this text in their
	 * annotations; the CSV operation prefixes it with "As CSV: ".
	 */
	String TEST_SELECTION_IR_SUMMARY = "Get the set of tests that are related to the given code delta. The code delta is defined by a baseline and an issue id.";
	/**
	 * Shared by both operations so their docs stay identical; it states how a baseline and an
	 * issue id combine into one delta.
	 */
	String TEST_SELECTION_IR_DESCRIPTION = "Tests are selected based on information retrieval techniques. The scoring operator to use can be configured by a corresponding parameter. If an issue id is provided, all code modified or added in context of the issue is considered. If both a baseline and an issue id are provided, the union of the deltas is considered.";

	/** Returns the related tests. */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_2026_5_0)
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = TEST_SELECTION_IR_SUMMARY, description = TEST_SELECTION_IR_DESCRIPTION, tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	RelatedTestsResult getRelatedTests(@BeanParam RelatedTestsRequestOptions options) throws StorageException;

	/** Returns the related tests as CSV */
	@GET
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "As CSV: " + TEST_SELECTION_IR_SUMMARY, description = TEST_SELECTION_IR_DESCRIPTION, tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	@Path("csv")
	@Produces(MoreMediaTypes.TEXT_CSV)
	Response getRelatedTestsCsv(@BeanParam RelatedTestsRequestOptions options) throws StorageException;

}
