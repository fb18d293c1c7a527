/*
 * Reports, for each coverage source, the oldest and newest coverage upload inside a time interval.
 * A coverage source is a partition of the current project or a cross-annotated project. For
 * current-project partitions, upload time ranges from the coverage delta index are combined with
 * each partition's last recorded update, and the result is sorted by partition name. For
 * cross-annotated projects, one entry is produced per project, covering all of its partitions.
 * Each entry also carries commit messages for its first and last upload, looked up in the
 * repository log on the end commit's branch.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.CoverageSourceInfo;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Provides overview information about the test gap data in the selected partitions.
 */
@Path("api/projects/{project}/test-gaps/overview")
public class TgaOverviewService extends CrossAnnotationServiceBase {
    /**
     * Returns information about the available coverage sources.
     */
    @GET
    @Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class,
            RequestContributor.class})
    @Operation(summary = "Get coverage sources",
            description = "Retrieves information about coverage sources" +
                    " (partitions and cross-annotation projects), " +
                    " respecting the given path.",
            tags = {"Test Gap Analysis"})
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public List<CoverageSourceInfo> getCoverageSources(
            @BeanParam CoverageSourceQueryParameters coverageSourceParameters,
            @BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters) throws StorageException {

        // Access to the requested cross-annotation projects is verified before any index is read.
        checkCrossAnnotationPermissions(coverageSourceParameters);

        // Only the baseline's timestamp is needed. The end commit is kept whole because its branch
        // is used later for the repository log lookups.
        long baselineTimestamp =
                timeIntervalParameters.resolveBaselineCommit(this::getProjectStorageSystem).getTimestamp();
        CommitDescriptor endCommit = timeIntervalParameters.resolveEndCommit(this::getProjectStorageSystem);
        List<CoverageSourceInfo> resultList = new ArrayList<>();
        // Current-project partitions come first in the result, followed by the cross-annotated
        // projects.
        resultList.addAll(getCurrentProjectCoverageSources(baselineTimestamp, endCommit, coverageSourceParameters));
        resultList.addAll(getCrossAnnotatedCoverageSources(baselineTimestamp, endCommit, coverageSourceParameters));
        return resultList;
    }

    private List<CoverageSourceInfo> getCurrentProjectCoverageSources(
            long baselineTimestamp,
            CommitDescriptor endCommit,
            CoverageSourceParameterBase coverageParameters) throws StorageException {
        // The partition and last-update indexes are read at the end commit. The delta index and,
        // later, the repository log are opened without a history option.
        HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(endCommit);

        TestCoverageDeltaIndex testCoverageDeltaIndex = openProjectIndex(TestCoverageDeltaIndex.class, null);
        ExternalResultsPartitionLastUpdateIndex lastUpdateIndex =
                openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);

        List<CoverageSourceInfo> resultList = new ArrayList<>();
        MethodLastTestedIndex methodLastTestedIndex =
                openProjectIndex(MethodLastTestedIndex.class, historyAccessOption);
        // The candidate partitions are those known to the method-last-tested index at the end
        // commit, narrowed by the request's partition parameters.
        List<String> partitions = coverageParameters.getPartitions(methodLastTestedIndex.getPartitions());
        Map<String, TestCoverageDeltaIndex.CoverageUploadTimeRange> timeRangePerPartition =
                loadUploadTimeRangePerPartition(baselineTimestamp, endCommit, partitions, testCoverageDeltaIndex,
                        lastUpdateIndex);

        // Sorting by partition name gives a stable order, because the merged map is a HashMap.
        for (var timeRangeInPartition : CollectionUtils.sort(timeRangePerPartition.entrySet(), Map.Entry.comparingByKey())) {
            resultList.add(
                    createCoverageSourceInfo(endCommit, timeRangeInPartition.getValue(), timeRangeInPartition.getKey(),
                            false));
        }

        return resultList;
    }

    private List<CoverageSourceInfo> getCrossAnnotatedCoverageSources(
            long baselineTimestamp,
            CommitDescriptor endCommit,
            CoverageSourceParameterBase coverageParameters) throws StorageException {
        ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
        // These are the projects whose coverage is cross-annotated onto this one, resolved through
        // the global project index.
        Collection<PublicProjectId> crossAnnotationProjects = coverageParameters.getCrossAnnotationProjects(projectIndex);

        var crossAnnotationIndexes =
                TgaRequestUtils.getCrossAnnotationIndexes(crossAnnotationProjects, TestCoverageDeltaIndex.class,
                        serviceInfo.getIndexLayer());

        List<CoverageSourceInfo> resultList = new ArrayList<>();
        // Index i pairs a project id (first) with that project's delta index (second). Each
        // project becomes a single entry named after its id, with the upload range taken over all
        // of its partitions.
        for (int i = 0; i < crossAnnotationIndexes.size(); ++i) {
            TestCoverageDeltaIndex index = crossAnnotationIndexes.getSecond(i);
            resultList.add(createCoverageSourceInfo(endCommit,
                    index.getCoverageUploadTimeRangesForAllPartitions(baselineTimestamp, endCommit.getTimestamp()),
                    crossAnnotationIndexes.getFirst(i).toString(), true));
        }

        return resultList;
    }

    /**
     * Merges two sources for each requested partition: the upload time range within
     * [queryStartTimestamp, end commit timestamp] from the delta index, and the partition's last
     * recorded update. The last update is added to the range only when it falls inside the
     * interval. The result has exactly one entry per requested partition, so the delta index is
     * expected to return a range for each of them.
     */
    @VisibleForTesting
    public static Map<String, TestCoverageDeltaIndex.CoverageUploadTimeRange> loadUploadTimeRangePerPartition(
            long queryStartTimestamp, CommitDescriptor queryEndCommit, List<String> coveragePartitions,
            TestCoverageDeltaIndex testCoverageDeltaIndex,
            ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex) throws StorageException {
        // Map containing the time resolved information of each partition
        Map<String, TestCoverageDeltaIndex.CoverageUploadTimeRange> timeRangeByPartition =
                testCoverageDeltaIndex.getCoverageUploadTimeRangesByPartition(
                        queryStartTimestamp, queryEndCommit.getTimestamp(), coveragePartitions);
        // Map containing the last upload of each coverage partition
        Map<String, Long> newestUploadTimestampByPartition =
                loadNewestUploadsByPartition(coveragePartitions, externalResultsPartitionLastUpdateIndex);

        Map<String, TestCoverageDeltaIndex.CoverageUploadTimeRange> uploadTimeRangeByPartition = new HashMap<>();
        // For each partition of interest, add its newest upload if it lies within the queried time range.
        for (String currentPartition : coveragePartitions) {
            TestCoverageDeltaIndex.CoverageUploadTimeRange partitionTimeRange =
                    timeRangeByPartition.get(currentPartition);

            Optional<Long> newestUploadTimestamp =
                    Optional.ofNullable(newestUploadTimestampByPartition.get(currentPartition));
            // Both bounds are inclusive. With start 1000 and end 2000, a newest upload at 2000 is
            // added, while one at 2001 or 999 is ignored.
            if (newestUploadTimestamp.isPresent() && isBetween(queryStartTimestamp, newestUploadTimestamp.get(),
                    queryEndCommit.getTimestamp())) {
                // The range object from the delta index's map is modified in place before it is
                // stored in the new map.
                partitionTimeRange.addCoverageUploadTimestamp(newestUploadTimestampByPartition.get(currentPartition));
            }

            // A partition is stored even when it has no newest upload in range, keeping whatever
            // range the delta index reported.
            uploadTimeRangeByPartition.put(currentPartition, partitionTimeRange);
        }

        return uploadTimeRangeByPartition;
    }

    /**
     * The check is inclusive on both ends, so a timestamp equal to either bound counts as between
     * them.
     */
    private static boolean isBetween(long lowerBound, long between, long upperBound) {
        return lowerBound <= between && between <= upperBound;
    }

    /**
     * Returns the timestamp of the last update commit for each requested partition. A partition
     * with no entry in the last-update index is left out, and the caller then adds nothing to its
     * range.
     */
    private static Map<String, Long> loadNewestUploadsByPartition(List<String> partitions,
                                                                  ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex) throws StorageException {
        Map<String, CommitDescriptor> partitionToLastUpdateMap =
                externalResultsPartitionLastUpdateIndex.getPartitionToLastUpdateMap();
        Map<String, Long> lastTimestampPerPartition = new HashMap<>();
        for (var lastCommitPerPartition : partitionToLastUpdateMap.entrySet()) {
            // Updates for partitions outside the request are skipped; the check scans the list
            // once per entry.
            if (!partitions.contains(lastCommitPerPartition.getKey())) {
                continue;
            }
            lastTimestampPerPartition.put(lastCommitPerPartition.getKey(),
                    lastCommitPerPartition.getValue().getTimestamp());
        }
        return lastTimestampPerPartition;
    }

    private CoverageSourceInfo createCoverageSourceInfo(CommitDescriptor endCommit,
                                                        TestCoverageDeltaIndex.CoverageUploadTimeRange currentSummaryStatistics, String partition,
                                                        boolean isCrossAnnotationProject) throws StorageException {
        // The repository log is opened without a history option.
        RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);

        long firstTimestamp = currentSummaryStatistics.getOldestUploadTimestamp();
        long lastTimestamp = currentSummaryStatistics.getNewestUploadTimestamp();

        String firstMessage = "";
        String lastMessage = "";
        // The timestamps are taken from the range either way. Messages are looked up only if at
        // least one upload exists; otherwise both messages stay empty.
        if (!currentSummaryStatistics.hasNoCoverageUpload()) {
            // The upload timestamp is treated as a commit on the end commit's branch. If the log
            // has no entry there, the message becomes "Upload to other branch".
            RepositoryLogEntryAggregate logEntryFirst =
                    logIndex.getEntry(new CommitDescriptor(endCommit.getBranchName(), firstTimestamp));
            firstMessage = determineCoverageMessage(logEntryFirst, isCrossAnnotationProject);
            RepositoryLogEntryAggregate logEntryLast =
                    logIndex.getEntry(new CommitDescriptor(endCommit.getBranchName(), lastTimestamp));
            lastMessage = determineCoverageMessage(logEntryLast, isCrossAnnotationProject);
        }

        return new CoverageSourceInfo(partition, firstTimestamp, lastTimestamp, isCrossAnnotationProject, firstMessage,
                lastMessage);
    }

    /**
     * Cross-annotation takes precedence: such sources always get the fixed text, even when a log
     * entry exists. Otherwise a missing entry gives the branch text, and an existing one gives its
     * commit message.
     */
    private static String determineCoverageMessage(RepositoryLogEntryAggregate logEntry,
                                                   boolean isCrossAnnotationProject) {
        if (isCrossAnnotationProject) {
            return "Upload for other project";
        } else if (logEntry == null) {
            return "Upload to other branch";
        } else {
            return logEntry.getMessage();
        }
    }
}
