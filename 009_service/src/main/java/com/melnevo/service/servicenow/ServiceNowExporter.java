/*
 * Builds a stored, paginated ServiceNow export for one project. createExport gives the export a
 * random UUID and reads project properties from the project configuration. It gathers findings and
 * then violations for the given branches, passing the finding exclusion filter and the violation
 * deduplication filter. It splits the items into pages with ServiceNowResponseSizePaginator and
 * stores the meta info and pages in ServiceNowExportIndex under the export id. The four fields are
 * set once in the constructor and shared by every step.
 */
package com.melnevo.service.servicenow;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.servicenow.ServiceNowExportEvent;
import com.melnevo.index.servicenow.ServiceNowExportIndex;
import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.ServiceNowExportMetaInfo;
import com.melnevo.index.servicenow.ServiceNowExportPage;
import com.melnevo.index.servicenow.MelnevoProjectInfoForServiceNow;
import com.melnevo.service.servicenow.findings.ServiceNowFindingExclusionFilter;
import com.melnevo.service.servicenow.findings.ServiceNowFindingsExporter;
import com.melnevo.service.servicenow.software_composition.ServiceNowViolationDeduplicationFilter;
import com.melnevo.service.servicenow.software_composition.ServiceNowViolationsExporter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Exporter for ServiceNow vulnerabilities. */
public class ServiceNowExporter {

    /**
     * Logs only at debug level, at the start and the end of each export.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    private final ServerOptionIndex serverOptionIndex;
    private final ProjectStorageSystem projectStorageSystem;
    private final PublicProjectId primaryPublicProjectId;
    private final IndexLayer indexLayer;

    /** Constructor. */
    public ServiceNowExporter(ServerOptionIndex serverOptionIndex, ProjectStorageSystem projectStorageSystem,
                              PublicProjectId primaryPublicProjectId, IndexLayer indexLayer) {
        this.serverOptionIndex = serverOptionIndex;
        this.projectStorageSystem = projectStorageSystem;
        this.primaryPublicProjectId = primaryPublicProjectId;
        this.indexLayer = indexLayer;
    }

    /**
     * Creates a full ServiceNow export on the currently stored findings and violations in the given branches.
     *
     * @param branches the branches to consider for the export.
     * @return an export descriptor containing a unique id for the export.
     * @throws StorageException for index errors.
     */
    public ServiceNowExportMetaInfo createExport(List<String> branches, PublicProjectId serviceNowExportProjectId) throws StorageException {
        // The random UUID string is the key under which the meta info and pages are stored, and
        // clients later pass it to getVulnerabilities.
        String exportId = UUID.randomUUID().toString();
        // The same start time appears in the start log line and becomes the timestamp of the
        // export's EXPORT event.
        long exportStartTimestamp = DateTimeUtils.millisNow();

        LOGGER.debug("Started ServiceNow export with id {} for project {} at {}. Includes branches: {}", exportId, primaryPublicProjectId,
                DateTimeUtils.getUiFormattedDateString(exportStartTimestamp), branches);

        MelnevoProjectInfoForServiceNow projectInfoForServiceNow = collectProjectInfoForServiceNow(serviceNowExportProjectId);

        List<ServiceNowExportItem> vulnerabilityItems = retrieveVulnerabilities(branches, serviceNowExportProjectId);

        // Pagination is passed in as a function. Here it is the size-based paginator, while
        // paginateAndStoreExport also accepts any other IServiceNowPaginator.
        ServiceNowExportMetaInfo exportMetaInfo = paginateAndStoreExport(
                projectInfoForServiceNow,
                exportId,
                exportStartTimestamp,
                vulnerabilityItems,
                ServiceNowResponseSizePaginator::paginate);

        long exportEndTimestamp = DateTimeUtils.millisNow();
        LOGGER.debug("Finished ServiceNow export with id {} for project {} at {}. Total number of vulnerability items: {}", exportId,
                primaryPublicProjectId, DateTimeUtils.getUiFormattedDateString(exportEndTimestamp), vulnerabilityItems.size());
        return exportMetaInfo;
    }

    private MelnevoProjectInfoForServiceNow collectProjectInfoForServiceNow(PublicProjectId serviceNowExportProjectId) throws StorageException {
        ProjectConfiguration projectConfiguration =
                ProjectUtils.retrieveProjectConfig(projectStorageSystem.openProjectIndex(MetaIndex.class, null));
        // The project configuration must exist, because its properties are copied into the project
        // info that every export page response carries.
        CCSMAssert.isNotNull(projectConfiguration);

        return new MelnevoProjectInfoForServiceNow(
                primaryPublicProjectId,
                serviceNowExportProjectId,
                projectConfiguration.getProperties()
        );
    }

    @VisibleForTesting
    ServiceNowExportMetaInfo paginateAndStoreExport(MelnevoProjectInfoForServiceNow projectInfoForServiceNow,
                                                    String exportId,
                                                    long exportStartTimestamp,
                                                    List<ServiceNowExportItem> vulnerabilityItems,
                                                    IServiceNowPaginator paginator) throws StorageException {
        ServiceNowExportIndex serviceNowExportIndex = projectStorageSystem.openProjectIndex(ServiceNowExportIndex.class, null);
        List<ServiceNowExportPage> pages = paginator.paginate(vulnerabilityItems);
        // The page count is fixed here from the paginator's result. The event list starts empty,
        // so the EXPORT event added next is the first and only event until pages are read.
        ServiceNowExportMetaInfo exportMetaInfo = new ServiceNowExportMetaInfo(exportId, pages.size(), projectInfoForServiceNow, new ArrayList<>());
        exportMetaInfo.addEvent(exportStartTimestamp, ServiceNowExportEvent.EEventType.EXPORT);
        // The meta info is stored before the pages. If storing the pages fails, the meta info is
        // already in the index, and getVulnerabilities would then report the missing page as an
        // illegal state.
        serviceNowExportIndex.storeMetaInfo(exportId, exportMetaInfo);
        serviceNowExportIndex.storeExportParts(exportId, pages);
        return exportMetaInfo;
    }

    /**
     * Findings are added before violations, so within a page's item order findings come first.
     */
    private List<ServiceNowExportItem> retrieveVulnerabilities(List<String> branches,
                                                               PublicProjectId serviceNowExportProjectId) throws StorageException {
        ServiceNowFindingsExporter findingsExporter =
                new ServiceNowFindingsExporter(serverOptionIndex, projectStorageSystem, primaryPublicProjectId, indexLayer);
        ServiceNowViolationsExporter violationsExporter =
                new ServiceNowViolationsExporter(serverOptionIndex, projectStorageSystem, primaryPublicProjectId);
        List<ServiceNowExportItem> exportItems = new ArrayList<>();
        exportItems.addAll(findingsExporter.export(branches, serviceNowExportProjectId,
                new ServiceNowFindingExclusionFilter(ServiceNowFindingExclusionFilter::noApprovedFalsePositives)));
        exportItems.addAll(violationsExporter.export(branches, serviceNowExportProjectId, new ServiceNowViolationDeduplicationFilter()));
        return exportItems;
    }
}
