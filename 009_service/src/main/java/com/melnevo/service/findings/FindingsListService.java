/*
 * REST resource for project findings under a path or filter: plain lists, lookups by ID, paged
 * lists with counts, and file exports. The list, count and export endpoints all start from the
 * request's path and filter settings and rely on the base class for filtering, sorting and
 * pagination, while the ID lookup goes through a findings retriever built for the resolved commit.
 * The count endpoint keeps the full result for totals and post-processes only the page it returns.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.ExtendedFindingsWithCount;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.findings.options.FindingsExportRequestOptions;
import com.melnevo.service.findings.options.FindingsRequestOptions;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Interface for accessing findings per project.
 */
@Path("api/projects/{project}/findings/list")
public class FindingsListService extends ElementFindingsServiceBase implements IElementFindingsServiceApi {

    /**
     * Returns only the findings of the sorted and paged result, so any count the retrieval
     * computes is dropped here.
     */
    @Override
    public List<ExtendedTrackedFinding> getFindings(FindingsRequestOptions requestOptions) throws StorageException {
        // remove the architecture path prefix from includedPaths
        if (requestOptions.getUniformPath().isArchitecturePath()) {
            // For an architecture path the stripped included paths are written back into the
            // caller's filter settings, so the request object is changed in place before retrieval
            // reads it.
            requestOptions.getFindingsFilterSettings().setIncludedPaths(
                    requestOptions.getFindingsFilterSettings().getIncludedPaths().stream()
                            .map(ArchitectureMetricsUtils::removeArchitecturePathPrefix).collect(Collectors.toList())
            );
        }
        // Unlike the export, this call honours the request's case-insensitive path flag.
        return super.retrieveFilteredFindingsWithSortingAndPagination(requestOptions.getUniformPath(),
                requestOptions.isCaseInsensitivePath(), requestOptions.getFindingsFilterSettings(),
                requestOptions.getSortOptions(), requestOptions.getPaginationOptions()).getFindings();
    }


    @Override
    public List<@Nullable TrackedFinding> getFindingsWithIds(List<String> findingIds, UnresolvedCommitDescriptor unresolvedCommit,
                                                             boolean specItemsOnly) throws StorageException {
        // The unresolved commit is resolved first because the retriever needs a concrete branch
        // name and the lookup needs a concrete commit.
        CommitDescriptor commit = resolve(unresolvedCommit);
        FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(),
                getProjectStorageSystem(),
                getIndexLayer());
        // The retriever is chosen by the spec-items-only flag, with the second flag fixed to false
        // here.
        IFindingsRetriever findingsRetriever =
                IFindingsRetriever.getFindingsRetriever(specItemsOnly, false, commit.getBranchName(), calculationInfo);

        // The declared element type is nullable, so callers must expect null entries in the
        // returned list.
        return findingsRetriever.getFindings(findingIds, commit);
    }

    @Override
    public PaginatedFindingsWithCount getFindingsWithCount(FindingsRequestOptions requestOptions)
            throws StorageException {
        UniformPath uniformPath = requestOptions.getUniformPath();
        FindingsFilterSettings findingsFilterSettings = requestOptions.getFindingsFilterSettings();
        ExtendedFindingsWithCount findingsWithCount = retrieveFilteredFindings(uniformPath, findingsFilterSettings,
                true);

        // The unpaged list is kept separately because the response is built from both the full
        // result and the page.
        List<ExtendedTrackedFinding> allFindings = findingsWithCount.getFindings();
        List<ExtendedTrackedFinding> adjustedFindings =
                applySortingAndPagination(allFindings, requestOptions.getSortOptions(),
                        requestOptions.getPaginationOptions());

        // Death-commit and location updates run only on the page, after sorting and pagination,
        // relative to the commit in the filter settings.
        adjustedFindings =
                updateDeathCommitsAndAdjustLocations(adjustedFindings, findingsFilterSettings.getCommit());

        // Referenced spec items are looked up only for findings on the page, and the next start
        // index comes from the request's pagination options.
        return PaginatedFindingsWithCount.from(findingsWithCount, allFindings, adjustedFindings,
                getReferencedSpecItemsById(adjustedFindings),
                requestOptions.getPaginationOptions().getNextStartIndex());
    }

    @Override
    public Response getFindingsExport(FindingsExportRequestOptions requestOptions) throws StorageException {
        FindingsFilterSettings findingsFilterSettings = requestOptions.getFindingsFilterSettings();
        // Pagination is forced to all, so every matching finding is exported in the requested sort
        // order, and paths are matched case-sensitively.
        List<ExtendedTrackedFinding> findings = super.retrieveFilteredFindingsWithSortingAndPagination(
                requestOptions.getUniformPath(), false,
                findingsFilterSettings, requestOptions.getSortOptions(),
                FindingsPaginationOptions.all()).getFindings();
        // The filter commit is resolved here only to pass a concrete commit into the export.
        return createFindingsExportDownload(requestOptions.getExportFormat(), findings,
                serviceInfo.getRequestBaseUri(),
                serviceInfo.getPrimaryPublicId(),
                resolve(findingsFilterSettings.getCommit()));
    }
}
