/*
 * Serves a sorted, paginated list of a project's security findings for one commit. The endpoint
 * builds filter settings, loads the matching findings for the whole code tree through the base
 * class, sorts and pages that list, and then updates death commits and locations for the returned
 * page only. Lookups of flagged (blacklisted) findings are routed to the branch's latest commit by
 * the overridden hook.
 */
package com.melnevo.ui.security;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.code_change.UnresolvedBaseline;
import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.ExtendedFindingsWithCount;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.findings.ElementFindingsServiceBase;
import com.melnevo.service.findings.PaginatedFindingsWithCount;
import com.melnevo.service.findings.options.FindingSortOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;

/** Service to retrieve security findings. */
@Path("api/projects/{project}/security/findings")
public class SecurityFindingsService extends ElementFindingsServiceBase {

	@Override
	protected UnresolvedCommitDescriptor getFlaggedFindingsCommit(UnresolvedCommitDescriptor commitDescriptor) {
		// Only the branch name of the requested commit is kept, so flag information is read from
		// the branch head even when an older commit is viewed.
		return UnresolvedCommitDescriptor.latestOnBranch(commitDescriptor.getBranchName());
	}

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get security findings", description = "Gets security findings with blacklist info "
			+ "loaded from the branch HEAD.", tags = "Security Analysis")
	public PaginatedFindingsWithCount getSecurityFindings(
			@BeanParam FindingSortOptions sortOptions,
			@BeanParam FindingsPaginationOptions paginationOptions,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Set up filter settings.
		FindingsFilterSettings findingsFilterSettings = new FindingsFilterSettings();

		// The "Security" category group filter is combined with the inverted flag on the next
		// line.
		findingsFilterSettings.setCategoryGroupTypeFilters(List.of("Security"));
		findingsFilterSettings.setInvertCategoryGroupTypeFilters(true);
		// Findings of every blacklisting status are included, with flag info resolved through the
		// branch-head override above.
		findingsFilterSettings.setBlacklistingOption(EBlacklistingOption.ALL);
		findingsFilterSettings.setCommit(commit);
		// For security findings we don't have a baseline
		findingsFilterSettings.setBaseline(UnresolvedBaseline.parse(""));

		// Load filtered findings
		ExtendedFindingsWithCount filteredFindings = retrieveFilteredFindings(CodeUniformPath.ROOT, findingsFilterSettings,
				true);

		// Sort and paginate the complete list of findings
		List<ExtendedTrackedFinding> allFindings = filteredFindings.getFindings();
		// The full list stays untouched in allFindings so the response can still report totals
		// beyond the page.
		List<ExtendedTrackedFinding> adjustedFindings = applySortingAndPagination(allFindings, sortOptions,
				paginationOptions);

		// Adjust location of findings
		adjustedFindings = updateDeathCommitsAndAdjustLocations(adjustedFindings, findingsFilterSettings.getCommit());

		// The next start index from the pagination options lets the client request the following
		// page.
		return PaginatedFindingsWithCount.from(filteredFindings, allFindings, adjustedFindings,
				getReferencedSpecItemsById(adjustedFindings), paginationOptions.getNextStartIndex());
	}
}
