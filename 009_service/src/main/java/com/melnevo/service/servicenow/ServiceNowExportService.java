/*
 * Serves REST endpoints under a project path that hand vulnerability items to ServiceNow.
 * requestExport checks the project's export setting and the configured target project id, then
 * collects the project's branch names. It has ServiceNowExporter build and store a paginated
 * export, and returns the export id and page count. getVulnerabilities then hands out the stored
 * pages, one per call, at the next-page position kept in the export's meta info. It records a READ
 * event for each call and deletes the export data once the last page is served.
 * getVulnerabilitiesMarkdown instead gathers findings and violations for the branch of one
 * resolved commit and returns them as a markdown file download.
 */
package com.melnevo.service.servicenow;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.servicenow.ServiceNowExportEvent;
import com.melnevo.index.servicenow.ServiceNowExportIndex;
import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.ServiceNowExportMetaInfo;
import com.melnevo.index.servicenow.ServiceNowExportPage;
import com.melnevo.index.servicenow.ServiceNowExportSettingsOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.project.branch_tags.BranchTagsOption;
import com.melnevo.service.repository.BranchesInfo;
import com.melnevo.service.repository.ProjectBranchesService;
import com.melnevo.service.repository.RequiredPartitionsChecker;
import com.melnevo.service.servicenow.findings.ServiceNowFindingsExporter;
import com.melnevo.service.servicenow.software_composition.ServiceNowViolationsExporter;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ServiceUnavailableException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NonNull;

/** Implementation of {@link IServiceNowExportService}. */
@Path("api/projects/{project}/service-now/export")
public class ServiceNowExportService extends ApiBase implements IServiceNowExportService {

    /**
     * Used only to log a failed cleanup in deleteExportData, where the error is swallowed rather
     * than thrown.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Request to fetch all vulnerabilities and store them as a paginated ServiceNow export. Returns metadata and pages
     * of the export.
     *
     * @throws ServiceNowConfigurationException if the export project id in the Melnevo project is invalid.
     */
    @Override
    public VulnerabilitiesExportRequestResponse requestExport() throws StorageException, ServiceNowConfigurationException {
        // The option index opened here is reused for the export settings and for the branch tags
        // in getRelevantBranches.
        ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
        ServiceNowExportSettingsOption settings = ServiceNowExportSettingsOption.getInstance(projectOptionIndex);
        // A disabled export stops the request with ServiceUnavailableException before any project
        // lookup or export work is done.
        if (!settings.isVulnerabilitiesExportEnabled()) {
            throw new ServiceUnavailableException(
                    "Export for project " + serviceInfo.getPrimaryPublicId() + " is currently disabled.");
        }

        // The configured id is checked against the global project index. An id that does not
        // resolve becomes null and fails the request, whereas getVulnerabilitiesMarkdown falls
        // back to the primary project id.
        PublicProjectId serviceNowExportProjectId = ServiceNowExportProjectIdLookup.tryValidateServiceNowExportProjectId(
                openGlobalIndex(ProjectIndex.class), settings.getServiceNowExportProjectId()).orElse(null);
        if (serviceNowExportProjectId == null) {
            throw new ServiceNowConfigurationException(
                    "The ServiceNow Export Project ID configured in the project " + serviceInfo.getPrimaryPublicId() + " does not point to an existing project: " + settings.getServiceNowExportProjectId());
        }
        ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);

        // Sorting turns the branch set into a list with a stable order before it is handed to the
        // exporter.
        List<String> branches = CollectionUtils.sort(getRelevantBranches(projectOptionIndex));

        ServiceNowExporter exporter = new ServiceNowExporter(
                serverOptionIndex,
                getProjectStorageSystem(),
                serviceInfo.getPrimaryPublicId(),
                getIndexLayer()
        );

        // The exporter creates the export id and stores both the meta info and the pages. The
        // response carries only the id and the page count, and clients fetch the items afterwards
        // through getVulnerabilities.
        ServiceNowExportMetaInfo exportMetaInfo = exporter.createExport(branches, serviceNowExportProjectId);
        return new VulnerabilitiesExportRequestResponse(
                ServiceNowServiceUtils.collectRelevantMelnevoInfo(serviceInfo, serverOptionIndex),
                exportMetaInfo.getProjectInfo(),
                exportMetaInfo.getId(),
                exportMetaInfo.getPages()
        );
    }

    /**
     * Loads branch information with the caller's permissions and user name, fills in tags from the
     * project's branch tag option, and returns the keys of the resulting branch-tag map as the
     * branches to export.
     */
    private Set<String> getRelevantBranches(ProjectOptionIndex projectOptionIndex) throws StorageException {
        ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(
                ProjectRepositoryChangeIndex.class,
                null);
        BranchesInfo branchesInfo = ProjectBranchesService.getBranchesInfo(getPermissions(), true,
                projectRepositoryChangeIndex, getUser().getUsername());

        BranchTagsOption branchTags = BranchTagsOption.getBranchTagsOption(projectOptionIndex);
        ProjectBranchesService.populateBranchTags(branchesInfo, branchTags.getBranchTagSupplier());

        return branchesInfo.getBranchTags().getKeys();
    }

    /** Returns the next unread page of a ServiceNow export.
     *
     * @param exportId the id of the export. Must exist in the index.
     * @return a response containing a ServiceNow export part.
     */
    @Override
    public VulnerabilityItemsResponse getVulnerabilities(String exportId) throws StorageException {
        ServiceNowExportIndex serviceNowExportIndex = openProjectIndex(ServiceNowExportIndex.class,
                null);
        ServiceNowExportMetaInfo exportMetaInfo = serviceNowExportIndex.readMetaInfo(exportId);
        // An unknown export id is reported as not found (404) rather than as a server error.
        if (exportMetaInfo == null) {
            throw new NotFoundException("Could not find export with id " + exportId);
        }

        // Every export stored by ServiceNowExporter.paginateAndStoreExport gets an EXPORT event. A
        // missing last event therefore means the stored meta info is inconsistent, and it is
        // treated as an illegal state.
        ServiceNowExportEvent lastEvent = exportMetaInfo.getLastEvent().orElse(null);
        if (lastEvent == null) {
            // This should never happen.
            throw new IllegalStateException("No state stored for export with id " + exportId);
        }

        ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
        MelnevoInfoForServiceNow instanceInfo =
                ServiceNowServiceUtils.collectRelevantMelnevoInfo(serviceInfo, serverOptionIndex);
        // A next page of -1 is the "no page left" case. Instead of failing, it answers with an
        // empty item list and 0 remaining pages, for example when an export was created with zero
        // pages.
        int nextPage = exportMetaInfo.getNextPage().orElse(-1);
        if (nextPage == -1) {
            return new VulnerabilityItemsResponse(
                    instanceInfo,
                    exportMetaInfo.getProjectInfo(),
                    Collections.emptyList(),
                    0
            );
        }
        // The meta info points at this page, so if the page is absent the stored export is
        // inconsistent and the call fails instead of skipping it.
        ServiceNowExportPage page = serviceNowExportIndex.readExportPage(exportId, nextPage);
        if (page == null) {
            throw new IllegalStateException(
                    "Page " + nextPage + " could not be found for export with id " + exportId);
        }
        // The read is persisted in the meta info before the items are returned, so later calls see
        // this page as already served.
        long readTimestamp = DateTimeUtils.millisNow();
        exportMetaInfo.addEvent(readTimestamp, ServiceNowExportEvent.EEventType.READ);
        serviceNowExportIndex.storeMetaInfo(exportId, exportMetaInfo);
        // Page numbers are zero-based. With 3 pages, serving page 0 leaves 3 - 1 = 2 pages, and
        // serving page 2 leaves 3 - 3 = 0, which triggers deletion.
        int remainingPages = exportMetaInfo.getPages() - (nextPage + 1);
        if (remainingPages == 0) {
            // Deletion runs after the READ event is stored. A failed deletion is only logged, so
            // the client still receives the final page.
            deleteExportData(serviceNowExportIndex, exportId);
        }
        return new VulnerabilityItemsResponse(
                instanceInfo,
                exportMetaInfo.getProjectInfo(),
                page.items(),
                remainingPages
        );
    }

    /**
     * Catches StorageException and logs it, so a failed cleanup never turns a successful page read
     * into an error response.
     */
    private static void deleteExportData(ServiceNowExportIndex serviceNowExportIndex, String exportId) {
        try {
            serviceNowExportIndex.deleteExportData(exportId);
        } catch (StorageException e) {
            LOGGER.error("Could not delete data for export with id {}", exportId, e);
        }
    }

    @Override
    public Response getVulnerabilitiesMarkdown(UnresolvedCommitDescriptor unresolvedCommit)
            throws StorageException, ProjectConfigurationException {
        CommitDescriptor commit = resolve(unresolvedCommit);

        CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
        // Looks for an actual commit at or before the resolved one. If none exists, the request
        // ends with a 404 that names the requested branch.
        Optional<CommitDescriptor> actualCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(commit, 0);
        if (actualCommit.isEmpty()) {
            throw new NotFoundException("No valid commit found for branch " + unresolvedCommit.getBranchName());
        }

        // Missing partition uploads for that commit are passed into the markdown, together with
        // the items.
        List<RequiredPartitionsChecker.MissingPartitionInfo> missingPartitions = fetchMissingPartitionInformation(actualCommit.get());

        ServiceNowExportSettingsOption settings = ServiceNowExportSettingsOption.getInstance(
                openProjectIndex(ProjectOptionIndex.class,
                        null));
        // Unlike requestExport, an invalid configured target id does not fail here. The markdown
        // falls back to the project's own primary id.
        PublicProjectId serviceNowExportProjectId =
                ServiceNowExportProjectIdLookup.tryValidateServiceNowExportProjectId(
                        openGlobalIndex(ProjectIndex.class), settings.getServiceNowExportProjectId())
                .orElse(serviceInfo.getPrimaryPublicId());

        // Items are gathered only for the single branch of the commit found above, not for all
        // branches.
        List<ServiceNowExportItem> exportItems = fetchVulnerabilityItems(actualCommit.get(), serviceNowExportProjectId);

        String markdownContent = ServiceNowMarkdownExporter.createMarkdownContent(
                serviceInfo.getPrimaryPublicId().toString(),
                actualCommit.get().getBranchName(),
                missingPartitions,
                exportItems);

        // For a project id "foo" and branch "main", the file name becomes
        // "vulnerabilities-foo-main.md".
        String markdownFileName =
                "vulnerabilities-" + serviceInfo.getPrimaryPublicId() + "-" + actualCommit.get().getBranchName() + ".md";
        return ResponseUtils.getFileDownloadResponse(markdownContent, MoreMediaTypes.TEXT_MARKDOWN_TYPE,
                markdownFileName);
    }

    /**
     * Builds a configuration context from the index layer and the global external credentials
     * index, then asks RequiredPartitionsChecker which partition uploads are missing for the
     * commit.
     */
    private List<RequiredPartitionsChecker.MissingPartitionInfo> fetchMissingPartitionInformation(CommitDescriptor commit)
            throws StorageException, ProjectConfigurationException {
        ConfigurationInitializationContext initializationContext = new ConfigurationInitializationContext(getIndexLayer(),
                (IExternalCredentialsProvider) openGlobalIndex(ExternalCredentialsIndex.class));

        RequiredPartitionsChecker checker = new RequiredPartitionsChecker(initializationContext, serviceInfo.getProjectStorageSystem());
        return checker.checkMissingPartitionUploads(commit);
    }

    /**
     * Adds findings first and violations after them into one mutable list. It calls the export
     * overloads without the exclusion and deduplication filters that
     * ServiceNowExporter.retrieveVulnerabilities passes.
     */
    private @NonNull List<ServiceNowExportItem> fetchVulnerabilityItems(CommitDescriptor commit, PublicProjectId serviceNowExportProjectId)
            throws StorageException {
        ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);

        ServiceNowFindingsExporter findingsExporter = new ServiceNowFindingsExporter(
                serverOptionIndex,
                getProjectStorageSystem(),
                serviceInfo.getPrimaryPublicId(),
                getIndexLayer()
        );

        List<ServiceNowExportItem> exportItems = new ArrayList<>(findingsExporter.export(
                List.of(commit.getBranchName()),
                serviceNowExportProjectId));

        ServiceNowViolationsExporter violationsExporter = new ServiceNowViolationsExporter(
                serverOptionIndex,
                getProjectStorageSystem(),
                serviceInfo.getPrimaryPublicId());

        exportItems.addAll(violationsExporter.export(
                List.of(commit.getBranchName()),
                serviceNowExportProjectId));

        return exportItems;
    }
}
