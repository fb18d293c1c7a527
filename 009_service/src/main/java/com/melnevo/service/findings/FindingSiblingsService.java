/*
 * Answers which findings come immediately before and after a given finding in the list a client
 * sees under its current filter and sort options. The full filtered and sorted list of finding ids
 * is built, the given id is located in it, and its neighbours are returned together with its
 * position and the total count.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.dto.PreviousNextSiblings;
import com.melnevo.service.findings.options.FindingSortOptions;
import com.melnevo.service.findings.options.FindingsRequestOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides the API to retrieve previous and next sibling findings of a given
 * finding respecting the selection of current filter and sorting options
 */
@Path("api/projects/{project}/findings/previousNextSiblings/{finding}")
public class FindingSiblingsService extends ElementFindingsServiceBase {

	/**
	 * Example: with ids [a, b, c] and id b, the index is 1, so the result is previous a, next c,
	 * position 1 and size 3.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get finding siblings", description =
			"Gets next and prev finding respecting filter and sort options. ", tags = "Findings", responses = @ApiResponse(responseCode = "400",
			description = "One of the filter options is invalid."))
	public PreviousNextSiblings getFindingsSiblings(@BeanParam FindingsRequestOptions requestOptions,
			@PathParam("finding") String id) throws StorageException {

		List<String> ids = retrieveFilteredAndSortedFindingIds(requestOptions.getUniformPath(),
				requestOptions.getFindingsFilterSettings(), requestOptions.getSortOptions());

		// indexOf returns -1 for an id missing from the filtered list. The previous sibling is
		// then null, the next sibling is the first id, and the index -1 is returned as the
		// position.
		int index = ids.indexOf(id);

		return new PreviousNextSiblings(get(ids, index -1), get(ids, index + 1), index, ids.size());
	}

	/**
	 * Turns any out-of-range index, including -1 and -2, into null, so the first and last findings
	 * get a null neighbour instead of an error.
	 */
	private static String get(List<String> list, int index) {
		try {
			return list.get(index);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	private List<String> retrieveFilteredAndSortedFindingIds(UniformPath uniformPath,
			FindingsFilterSettings findingsFilterSettings, FindingSortOptions sortOptions) throws StorageException {
		// Requests all pages so that neighbours and position refer to the whole filtered, sorted
		// list rather than one page of it.
		List<ExtendedTrackedFinding> findings = retrieveFilteredFindingsWithSortingAndPagination(uniformPath, false,
				findingsFilterSettings, sortOptions, FindingsPaginationOptions.all()).getFindings();

		return CollectionUtils.map(findings, TrackedFinding::getId);
	}
}
