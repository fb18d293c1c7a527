package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.ExtendedFindingsWithCount;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.findings.options.FindingsExportRequestOptions;
import com.melnevo.service.findings.options.FindingsRequestOptions;
import com.melnevo.wia.SpecItem;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.IMelnevoIssueFindingLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Interface for accessing findings per project.
 */
@Path("api/projects/{project}/findings/list")
public class FindingsListService extends ElementFindingsServiceBase implements IElementFindingsServiceApi {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * For architecture paths, the included paths are stripped of the architecture prefix in place,
     * changing the caller's request options before the lookup.
     */
    @Override
    public List<ExtendedTrackedFinding> getFindings(FindingsRequestOptions requestOptions) throws StorageException {
        // remove the architecture path prefix from includedPaths
        if (requestOptions.getUniformPath().isArchitecturePath()) {
            requestOptions.getFindingsFilterSettings().setIncludedPaths(
                    requestOptions.getFindingsFilterSettings().getIncludedPaths().stream()
                            .map(ArchitectureMetricsUtils::removeArchitecturePathPrefix).collect(Collectors.toList())
            );
        }
        return super.retrieveFilteredFindingsWithSortingAndPagination(requestOptions.getUniformPath(),
                requestOptions.isCaseInsensitivePath(), requestOptions.getFindingsFilterSettings(),
                requestOptions.getSortOptions(), requestOptions.getPaginationOptions()).getFindings();
    }


    @Override
    public List<@Nullable TrackedFinding> getFindingsWithIds(List<String> findingIds, UnresolvedCommitDescriptor unresolvedCommit,
                                                             boolean specItemsOnly) throws StorageException {
        CommitDescriptor commit = resolve(unresolvedCommit);
        FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(),
                getProjectStorageSystem(),
                getIndexLayer());
        // The second argument is fixed to false here; only specItemsOnly comes from the caller.
        // Unknown ids yield null entries, hence the nullable element type.
        IFindingsRetriever findingsRetriever =
                IFindingsRetriever.getFindingsRetriever(specItemsOnly, false, commit.getBranchName(), calculationInfo);

        return findingsRetriever.getFindings(findingIds, commit);
    }

    @Override
    public PaginatedFindingsWithCount getFindingsWithCount(FindingsRequestOptions requestOptions)
            throws StorageException {
        UniformPath uniformPath = requestOptions.getUniformPath();
        FindingsFilterSettings findingsFilterSettings = requestOptions.getFindingsFilterSettings();
        // All filtered findings are loaded first so the total counts in the result cover the full
        // set, not just the current page.
        ExtendedFindingsWithCount findingsWithCount = retrieveFilteredFindings(uniformPath, findingsFilterSettings,
                true);

        List<ExtendedTrackedFinding> allFindings = findingsWithCount.getFindings();
        List<ExtendedTrackedFinding> adjustedFindings =
                applySortingAndPagination(allFindings, requestOptions.getSortOptions(),
                        requestOptions.getPaginationOptions());

        // Death commits and locations are adjusted only for the paginated page, so this cost stays
        // bounded by page size.
        adjustedFindings =
                updateDeathCommitsAndAdjustLocations(adjustedFindings, findingsFilterSettings.getCommit());

        return PaginatedFindingsWithCount.from(findingsWithCount, allFindings, adjustedFindings,
                getReferencedSpecItemsById(adjustedFindings),
                requestOptions.getPaginationOptions().getNextStartIndex());
    }

    private Map<String, SpecItem> getReferencedSpecItemsById(List<ExtendedTrackedFinding> findings) {
        // Issue ids are grouped by birth commit so each spec item index is opened once per
        // distinct commit, read at that commit's timestamp.
        SetMap<UnresolvedCommitDescriptor, String> issueIdsByBirthCommits = new SetMap<>();
        for (ExtendedTrackedFinding finding : findings) {
            if (finding.getLocation() instanceof IMelnevoIssueFindingLocation issueLocation) {
                issueIdsByBirthCommits.add(finding.getBirthCommit().toUnresolvedCommitDescriptor(),
                        issueLocation.getIssueId());
            }
        }

        Map<String, SpecItem> specItemsById = new HashMap<>();
        // A storage failure is logged rather than thrown: findings are still returned, with the
        // spec item map possibly incomplete.
        try {
            for (Map.Entry<UnresolvedCommitDescriptor, Set<String>> entry : issueIdsByBirthCommits.entrySet()) {
                SpecItemIndex specItemIndex = openProjectIndex(SpecItemIndex.class,
                        HistoryAccessOption.readTimestamp(entry.getKey().getBranchName(), entry.getKey().getTimestamp()));
                for (SpecItem specItem : CollectionUtils.filterNullEntries(
                        specItemIndex.getIssuesForInternalIds(entry.getValue().stream().toList()))) {
                    specItemsById.put(specItem.getIdAsString(), specItem);
                }
            }
        } catch (StorageException e) {
            LOGGER.error("Error loading spec items for findings, result may be incomplete", e);
        }
        return specItemsById;
    }

    @Override
    public Response getFindingsExport(FindingsExportRequestOptions requestOptions) throws StorageException {
        FindingsFilterSettings findingsFilterSettings = requestOptions.getFindingsFilterSettings();
        // Export ignores the request's case-insensitive flag and takes all findings without
        // pagination.
        List<ExtendedTrackedFinding> findings = super.retrieveFilteredFindingsWithSortingAndPagination(
                requestOptions.getUniformPath(), false,
                findingsFilterSettings, requestOptions.getSortOptions(),
                FindingsPaginationOptions.all()).getFindings();
        return createFindingsExportDownload(requestOptions.getExportFormat(), findings,
                serviceInfo.getRequestBaseUri(),
                serviceInfo.getPrimaryPublicId(),
                resolve(findingsFilterSettings.getCommit()));
    }
}
