/*
 * Imports one uploaded external-analysis session (findings, metrics, coverage and similar reports)
 * into the project's result index at a dedicated upload commit. `execute` picks a free write
 * commit, opens the reading indexes at that commit, and opens a recording result index on a
 * modification storage system. It then feeds the session's report paths in memory-bounded batches
 * through path correction, report parsing, test-wise coverage conversion and result creation.
 * Afterwards it writes commit info built from the recorded key delta, deletes the session and
 * completes the addition. Depending on whether a rollback is scheduled, it also schedules the
 * change retriever, and it finally stores the processing status. The fields are filled by
 * `createIndexes` and shared by all later steps, so `createIndexes` must run before any import
 * call.
 */
package com.melnevo.index.external.input;

import com.google.common.collect.Iterables;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.CommitResolver;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.worker.RecordingStore;
import com.melnevo.index.configuration.CoreConfiguration;
import com.melnevo.index.dependencies.ExternalDependencyInfo;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalProcessStepInfo;
import com.melnevo.index.external.ExternalUploadReportArchiveOption;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoExecutionUnit;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMetricSchemaChange;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProcessStepInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoTestExecution;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.info.ExternalAnalysisReportParsingResult;
import com.melnevo.index.external.input.info.IContentAdjustable;
import com.melnevo.index.external.input.info.ILineAdjustable;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IStoreDecorator;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Writes all external uploaded analysis results to the index.
 */
public class IntegrateImportedAnalysisResultsTrigger
        extends SessionBasedExternalAnalysisResultsTriggerBase {

    /**
     * Offset added to the upload timestamp if there already is an upload at
     * that commit.
     */
    private static final int UPLOAD_TO_OTHER_UPLOAD_OFFSET = 1;

    /** Maximum number of reports processed in one batch. */
    private static final int MAX_BATCH_SIZE = 200;
    /**
     * Used only in `getBatchSizeForSession`, where it multiplies the largest report size in whole
     * megabytes to estimate the memory one report needs.
     */
    private static final int REPORT_BLOW_UP = 100; // guess-estimated increase factor of the memory allocation

    /**
     * Opened in `execute` before `createIndexes`, because the report integrator and the test-wise
     * coverage integrator both receive it. It supplies the session's paths and import infos, and
     * the session is deleted from it once processing ends.
     */
    private ExternalAnalysisImportSessionIndex sessionIndex;
    /**
     * Cache over the "content" index read at the plain write commit. It is created before the
     * report integrator, which receives it, and is bulk-queried for content-adjustable paths.
     */
    private TokenElementIndexCache contentIndexCache;
    /**
     * Line info index read at the plain write commit. It is bulk-queried for line-adjustable paths
     * when results are created.
     */
    private TokenElementLineInfoIndex tokenElementLineInfoIndex;
    /**
     * Consulted only for architecture artifact paths, which are dropped when no metric directory
     * entry exists for them.
     */
    private MetricDirectoryIndex metricsDirectoryIndex;
    /**
     * Built from the path lookup and all uniform paths in the content index. It maps uploaded
     * paths to corrected paths for both batch imports and test-wise coverage.
     */
    private PathCorrector pathCorrector;
    /**
     * Opened through the recording decorator in `createResultIndex`, so every write to it,
     * including the partition removal in `execute`, passes through `resultRecorder`.
     */
    private ExternalAnalysisResultIndex resultIndex;
    /**
     * Assigned inside the store decorator when the result index is opened. It stays null until
     * `createResultIndex` runs, and its delta is the basis of the commit info for all partitions
     * except code review findings.
     */
    private RecordingStore resultRecorder;

    /**
     * Collects status messages. Within this class, it only receives the text of a fatal error
     * caught in `execute`.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Accumulates every result type produced across all batches of the session. It is passed both
     * into the commit info and into the stored processing status.
     */
    private final Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);
    /**
     * Created in `createIndexes` after the content cache, line info index and path corrector,
     * because it is built from those fields.
     */
    private ReportIntegrator reportIntegrator;
    /**
     * Converts test-wise coverage to line coverage batch by batch. At the end of the session,
     * `persistState` returns further paths whose results must be stored.
     */
    private TestWiseToLineCoverageIntegrator testWiseCoverageIntegrator;

    /** Logger to use */
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Built from the Simulink model info index in `createIndexes`. Its `createFindingsAdjuster`
     * serves as the findings adjuster factory for file results.
     */
    private FindingLocationAdjuster findingLocationAdjuster;

    /**
     * The order of steps matters: the write commit is chosen first, the indexes are opened on the
     * modification storage system, the old partition content is removed, the session is processed
     * and deleted, and the addition is completed. If anything fails, a failed status is stored
     * with the types gathered so far, and the error is rethrown.
     */
    public void execute() throws StorageException {
        ProjectStorageSystem projectStorageSystem = indexLayer
                .openNonCommitResolvingProjectStorageSystem(jobDescriptor.getInternalProjectId());
        ExternalAnalysisStatusIndex statusIndex = projectStorageSystem.openProjectIndex(
                ExternalAnalysisStatusIndex.class, null);
        ExternalAnalysisReportArchiveIndex reportArchiveIndex = projectStorageSystem.openProjectIndex(
                ExternalAnalysisReportArchiveIndex.class, null);
        ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
        // This limit is read from a server option and handed down to the report integrator
        // together with the report archive index.
        long maxReportArchiveIndexSize = ExternalUploadReportArchiveOption.getMaxReportArchiveIndexSize(
                serverOptionIndex);
        sessionIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
        // The session is looked up by the scheduling commit of this job, and the same commit is
        // the starting point for the upload commit.
        ExternalAnalysisSessionInfo session = getSession(sessionIndex, jobDescriptor.getSchedulingCommit());
        CommitDescriptor plainWriteCommit = createUploadCommit(session, projectStorageSystem);
        LOGGER.info("Using write commit: {}", plainWriteCommit);

        try {
            IStorageSystem rawProjectStorageSystem = indexLayer.openRawProjectStorageSystem(
                    jobDescriptor.getInternalProjectId());
            // The modifier is built over the raw project storage for the
            // "external-analysis-results" store with an `InMemoryStore` factory. Its modification
            // storage system is the one all indexes below are opened on.
            ExternalUploadIndexModifier<ExternalAnalysisCommitInfo> modifier = new ExternalUploadIndexModifier<>(
                    rawProjectStorageSystem, indexLayer.getStorageCacheProvider()
                    .getCacheProvider(jobDescriptor.getInternalProjectId()
                            .toString()),
                    InMemoryStore::new, "external-analysis-results", ExternalAnalysisResultIndex.class);
            // `prepareForAddition` yields the artificial write commit. The result index writes at
            // that commit, while all reading indexes use the plain write commit.
            ExternalUploadIndexModifier.AdditionInfo additionInfo = modifier.prepareForAddition(plainWriteCommit);
            GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
            // A commit-resolving view with no caching is wrapped around the modification storage,
            // so that reads made with timestamp-based history options are resolved against it.
            CommitResolvingStorageSystem commitResolvingProjectStorageSystem = new CommitResolvingStorageSystem(
                    modifier.getModificationStorageSystem(),
                    indexLayer.getStorageSystemCacheProvider(jobDescriptor
                            .getInternalProjectId()
                            .toString()),
                    new CommitResolver(), StorageCacheConfiguration.NO_CACHING);
            createIndexes(commitResolvingProjectStorageSystem, globalStorageSystem, plainWriteCommit,
                    additionInfo.getArtificialWriteCommit());
            // The session's partition is cleared before writing, so results from an earlier upload
            // to the same partition do not survive next to the new ones.
            resultIndex.removePartition(session.getPartition());
            boolean sessionHasNoParsingErrors;
            try {
                // Each batch is always processed; a parse failure only turns the returned flag
                // false and does not stop the import.
                sessionHasNoParsingErrors = processSession(session, additionInfo.getArtificialWriteCommit(),
                        plainWriteCommit, reportArchiveIndex, maxReportArchiveIndexSize);
            } finally {
                // Runs in a finally block, so the session is deleted even when processing throws.
                sessionIndex.deleteSession(session.getSessionId());
            }
            // Completion must follow processing and session deletion, since all result writes go
            // through the modifier's storage system.
            modifier.completeAddition(additionInfo);

            // If `scheduleRollbackIfNeeded` returns true, the change retriever is not scheduled
            // for this upload.
            if (!modifier.scheduleRollbackIfNeeded(jobDescriptor.getInternalProjectId(), indexLayer)) {
                scheduleExternalAnalysisResultsChangeRetriever();
            }
            storeProcessingStatus(sessionHasNoParsingErrors, session, plainWriteCommit, statusIndex, types);
        } catch (Throwable t) {
            // The message is recorded before the status is stored, so the failed status can carry
            // the error text.
            messages.add("Fatal: " + t.getMessage());
            storeProcessingStatus(false, session, plainWriteCommit, statusIndex, types);
            // Rethrowing a caught `Throwable` compiles here because Java's precise rethrow limits
            // it to what the try block can throw: `StorageException` or unchecked exceptions.
            throw t;
        }
    }

    /**
     * Creates the commit the upload is written to. If there already was an
     * upload at the given commit, 1ms is added until a commit without an upload
     * is found.
     */
    private CommitDescriptor createUploadCommit(ExternalAnalysisSessionInfo session,
                                                ProjectStorageSystem projectStorageSystem) throws StorageException {
        // The search starts either at the scheduling commit or at the last actual commit at or
        // before it. It then moves forward until `hasUploadAtCommit` is false for the candidate
        // timestamp.
        CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
                .openProjectIndex(CommitDescriptorIndex.class, null);
        CommitDescriptor uploadCommit = jobDescriptor.getSchedulingCommit();
        long timeOffset = 0;
        // When the upload is moved to the last commit, the start is offset by 20. If an upload
        // already sits exactly at the base commit, this offset is replaced by 1 rather than added
        // to.
        if (session.shouldMoveUploadToLastCommit()) {
            uploadCommit = commitDescriptorIndex
                    .getFirstActualCommitBeforeOrAt(uploadCommit, 0).orElse(uploadCommit);
            timeOffset = 20;
        }
        if (hasUploadAtCommit(projectStorageSystem, uploadCommit)) {
            timeOffset = UPLOAD_TO_OTHER_UPLOAD_OFFSET;
        }
        CommitDescriptor result;
        // Example: with a base timestamp of 1000 and uploads at 1000 and 1001, the offset becomes
        // 1. Candidate 1001 is taken, then 1002, which is free. With no upload and no move, the
        // offset is 0 and the base commit itself is returned after one check.
        do {
            result = new CommitDescriptor(uploadCommit.getBranchName(), uploadCommit.getTimestamp() + timeOffset);
            timeOffset += UPLOAD_TO_OTHER_UPLOAD_OFFSET;
        } while (hasUploadAtCommit(projectStorageSystem, result));
        return result;
    }

    /** Returns whether the passed upload commit already contains uploaded results. */
    private static boolean hasUploadAtCommit(ProjectStorageSystem projectStorageSystem,
                                             CommitDescriptor uploadCommit) throws StorageException {
        // The result index is read as of the candidate timestamp, so its commit info is visible
        // there even if it belongs to an earlier upload.
        HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(uploadCommit.getBranchName(),
                uploadCommit.getTimestamp());
        ExternalAnalysisResultIndex externalAnalysisIndex = projectStorageSystem
                .openProjectIndex(ExternalAnalysisResultIndex.class,
                        historyAccess);

        ExternalAnalysisCommitInfo commitInfo = externalAnalysisIndex.getCommitInfo();
        // Only an exact timestamp match counts as an upload at this commit. An older upload that
        // is merely visible at this timestamp does not block it, and a missing commit info means
        // no upload.
        return commitInfo != null && uploadCommit.getTimestamp() == commitInfo.getTimestamp();
    }

    /**
     * Returns true if there were no parsing errors
     */
    private boolean processSession(ExternalAnalysisSessionInfo session, CommitDescriptor artificialWriteCommit,
                                   CommitDescriptor plainWriteCommit, ExternalAnalysisReportArchiveIndex reportArchiveIndex,
                                   long maxReportArchiveIndexSize) throws StorageException {
        // The report paths are split into batches whose size is derived from the largest report in
        // the session. Each batch is imported in full before the next one starts.
        boolean sessionHasNoParsingErrors = true;
        Set<String> reportPaths = sessionIndex.getUniformPathsInSession(session);
        for (List<String> pathChunk : Iterables.partition(reportPaths, getBatchSizeForSession(session))) {
            // The non-short-circuit `&=` keeps the flag false after the first failed batch, while
            // `importForPaths` on the right still runs for every batch.
            sessionHasNoParsingErrors &= importForPaths(session, pathChunk, plainWriteCommit, reportArchiveIndex,
                    maxReportArchiveIndexSize);
        }
        // This must come after all batches, because the test-wise coverage integrator accumulates
        // state across them. The paths it returns are stored once more with their final import
        // infos.
        Set<ImportInfoPath> paths = testWiseCoverageIntegrator.persistState(session);
        createAndStoreExternalAnalysisResultsForPaths(session, paths);

        // The commit info is written last, so the recorded delta includes all result writes of the
        // session.
        resultIndex.setCommitInfo(createCommitInfo(session, artificialWriteCommit, reportPaths));
        return sessionHasNoParsingErrors;
    }

    private ExternalAnalysisCommitInfo createCommitInfo(ExternalAnalysisSessionInfo session,
                                                        CommitDescriptor artificialWriteCommit, Collection<String> reportPaths) {
        KeyDelta keyDelta;
        // For the code review findings partition, every report path of the session counts as added
        // and nothing counts as deleted. All other partitions use the keys actually written
        // through the recording store.
        if ("code-review-findings".equals(session.getPartition())) {
            keyDelta = KeyDelta.fromStrings(reportPaths, Collections.emptyList());
        } else {
            keyDelta = resultRecorder.obtainDelta();
        }
        // The keys are stripped of the partition prefix before being stored in the commit info, so
        // they are the plain paths within the partition.
        return new ExternalAnalysisCommitInfo(artificialWriteCommit, session,
                stripPartitionPrefix(keyDelta, session.getPartition()), types);
    }

    /**
     * Example: a largest report of 5 MiB gives 5 × 100 = 500, and 2048 / 500 = 4 reports per
     * batch. Below 1 MiB, integer division gives 0 and the maximum of 200 is used. At 30 MiB, 2048
     * / 3000 = 0, which is raised to 1.
     */
    private static int getBatchSizeForSession(ExternalAnalysisSessionInfo session) {
        // report size in MB times the estimated blow-up
        long neededMemory = session.getMaxReportSize() / 1048576L * REPORT_BLOW_UP;
        if (neededMemory <= 0) {
            return MAX_BATCH_SIZE;
        }
        int batchSize = (int) (2048 / neededMemory); // batch size for a budget of 2048 MB
        return Math.min(MAX_BATCH_SIZE, Math.max(batchSize, 1));
    }

    private void scheduleExternalAnalysisResultsChangeRetriever() throws StorageException {
        // The change retriever is scheduled as an externally started trigger for the same project.
        ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(indexLayer,
                jobDescriptor.getInternalProjectId(), ExternalAnalysisResultsChangeRetriever.class);
    }

    /** Removes the partition prefix from all given keys. */
    public static KeyDelta stripPartitionPrefix(KeyDelta delta, String partition) {
        // The prefix is the key that `makePathKey` produces for an empty path in the partition, so
        // stripping it from a full key leaves the path.
        String prefix = ExternalAnalysisResultIndex.makePathKey(partition, "");
        return new KeyDelta(
                stripPrefix(delta.getAddedOrChangedKeysAsStrings(), prefix),
                stripPrefix(delta.getDeletedKeysAsStrings(), prefix));
    }

    /** Removes a prefix from all strings in the passed collection. */
    private static Collection<StorageKey> stripPrefix(List<String> keys, String prefix) {
        // Each stripped string is wrapped in a new `StorageKey`, so the returned collection has
        // one key per input string, in the same order.
        return CollectionUtils.map(keys, key -> new StorageKey(StringUtils.stripPrefix(key, prefix)));
    }

    private void createIndexes(ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
                               CommitDescriptor plainWriteCommit, ParentedCommitDescriptor artificialWriteCommit)
            throws StorageException {
        // All reading indexes are opened as of the plain write commit, so uploads are matched
        // against the code state at that timestamp.
        HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(plainWriteCommit.getBranchName(),
                plainWriteCommit.getTimestamp());

        TokenElementIndex contentIndex = projectStorageSystem.openProjectIndex(TokenElementIndex.class,
                "content", historyAccess);
        contentIndexCache = new TokenElementIndexCache(contentIndex, Collections.emptyList());
        tokenElementLineInfoIndex = projectStorageSystem
                .openProjectIndex(TokenElementLineInfoIndex.class, historyAccess);
        SimulinkModelInfoIndex simulinkModelInfoIndex = projectStorageSystem
                .openProjectIndex(SimulinkModelInfoIndex.class, historyAccess);
        // `simulinkModelInfoIndex` is only used to build the adjuster for finding locations.
        findingLocationAdjuster = new FindingLocationAdjuster(simulinkModelInfoIndex);
        metricsDirectoryIndex = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
                "metrics-dir", historyAccess);
        IMatchingPathsLookup matchingPathsLookup = projectStorageSystem.openProjectIndex(PathLookupIndex.class,
                historyAccess).createLoggingPreloadedLookup();
        // The path corrector is built before the report integrator and the test-wise coverage
        // integrator, because both receive it.
        pathCorrector = new PathCorrector(matchingPathsLookup, contentIndex.getAllUniformPaths());

        reportIntegrator = createReportIntegrator(projectStorageSystem, globalStorageSystem, historyAccess,
                matchingPathsLookup, CoreConfiguration.hasDisabledImplausibleLinesCheck(projectStorageSystem));
        testWiseCoverageIntegrator = new TestWiseToLineCoverageIntegrator(sessionIndex, pathCorrector);
        // The result index is created last and is the only index opened for writing, at the
        // artificial write commit.
        createResultIndex(projectStorageSystem, artificialWriteCommit);
    }

    private ReportIntegrator createReportIntegrator(ProjectStorageSystem projectStorageSystem,
                                                    GlobalStorageSystem globalStorageSystem, HistoryAccessOption historyAccess,
                                                    IMatchingPathsLookup matchingPathsLookup, boolean disablePlausibilityCheckForPathMapping)
            throws StorageException {
        BinaryElementIndex binaryElementIndex = projectStorageSystem.openProjectIndex(BinaryElementIndex.class,
                historyAccess);
        TypeIndex typeIndex = projectStorageSystem.openProjectIndex(TypeIndex.class, historyAccess);
        ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex = globalStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
        // The integrator shares the session index, the content cache, the line info index and the
        // path corrector with this trigger. It also receives `executeInParallelBatches` for
        // parallel work.
        return new ReportIntegrator(sessionIndex, matchingPathsLookup, typeIndex, externalFindingsGroupDescriptionIndex,
                contentIndexCache, tokenElementLineInfoIndex, binaryElementIndex, pathCorrector,
                projectStorageSystem.openProjectIndex(MetaIndex.class, null),
                disablePlausibilityCheckForPathMapping,
                this::executeInParallelBatches);
    }

    private void createResultIndex(ProjectStorageSystem projectStorageSystem,
                                   ParentedCommitDescriptor artificialWriteCommit) throws StorageException {
        // The decorator runs when the store is opened, so it captures the concrete store of the
        // result index. It wraps that store in the recording store whose delta later feeds the
        // commit info.
        IStoreDecorator decorator = store -> {
            resultRecorder = new RecordingStore(store);
            return resultRecorder;
        };

        // Reads come from head, and writes go to the artificial commit's timestamp. When the
        // artificial commit has a first parent, that parent is set explicitly as the history
        // parent.
        HistoryAccessOption historyAccess = HistoryAccessOption.readHeadWriteTimestamp(
                artificialWriteCommit.getBranchName(), artificialWriteCommit.getTimestamp());
        CommitDescriptor parentCommit = artificialWriteCommit.getFirstParentCommit();
        if (parentCommit != null) {
            historyAccess.setExplicitParentCommit(parentCommit.getBranchName(), parentCommit.getTimestamp());
        }
        resultIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisResultIndex.class, historyAccess,
                decorator);
    }

    @Override
    public boolean canCauseSchedulingConflicts() {
        return false;
    }

    /**
     * The result store is named here as a write store that blocks across commits.
     */
    public Set<String> getCrossCommitBlockingWriteStores() {
        return CollectionUtils.asHashSet("external-analysis-results");
    }

    /**
     * Imports the external analysis results from external tools (e.g. FindBugs)
     * and writes them to the index at the given commit.
     *
     * @return whether reading all the import infos for the paths was successful
     */
    private boolean importForPaths(ExternalAnalysisSessionInfo session, List<String> uniformPaths,
                                   CommitDescriptor writeCommit, ExternalAnalysisReportArchiveIndex reportArchiveIndex,
                                   long maxReportArchiveIndexSize) throws StorageException {
        // Each uploaded path is mapped to an original and corrected pair. Reports are parsed for
        // these pairs, and test-wise coverage from the parsed infos is converted before results
        // are built, so that converted coverage is part of the stored results.
        Set<ImportInfoPath> paths = pathCorrector.correctPaths(uniformPaths);
        ExternalAnalysisReportParsingResult reportsParsingResult = reportIntegrator.processReports(paths, session,
                writeCommit, reportArchiveIndex, maxReportArchiveIndexSize);
        testWiseCoverageIntegrator.convertTestWiseCoverageToLineCoverage(reportsParsingResult.importInfos());

        createAndStoreExternalAnalysisResultsForPaths(session, paths);
        return reportsParsingResult.isSuccessful();
    }

    /** Creates and stores {@link ExternalAnalysisResults} for the given paths. */
    private void createAndStoreExternalAnalysisResultsForPaths(ExternalAnalysisSessionInfo session,
                                                               Set<ImportInfoPath> paths)
            throws StorageException {
        // The import infos are fetched in one call keyed by original path, while the content and
        // line lookups use corrected paths.
        Map<String, ExternalAnalysisImportInfos> importInfosByOriginalPath = sessionIndex
                .getImportInfos(session, CollectionUtils.map(paths, ImportInfoPath::getOriginalPath));
        // Only paths with content-adjustable or line-adjustable import infos are bulk-loaded from
        // the content cache and line info index. Every other path gets null for those lookups.
        List<String> contentAdjustablePaths = CollectionUtils.filterAndMap(paths, path -> importInfosByOriginalPath
                        .get(path.getOriginalPath())
                        .containsInstancesOf(IContentAdjustable.class),
                ImportInfoPath::getCorrectedPath);
        List<String> lineAdjustablePaths = CollectionUtils.filterAndMap(paths, path -> importInfosByOriginalPath
                        .get(path.getOriginalPath())
                        .containsInstancesOf(ILineAdjustable.class),
                ImportInfoPath::getCorrectedPath);
        Map<String, TokenElementInfo> contentElements = contentIndexCache.getValuesByKeys(
                contentAdjustablePaths);
        Map<String, TokenElementLineInfo> lineInfoElements = tokenElementLineInfoIndex
                .getLineInfosByPaths(lineAdjustablePaths);

        PairList<String, ExternalAnalysisResults> resultValues = new PairList<>();

        for (ImportInfoPath path : paths) {
            ExternalAnalysisImportInfos importInfos = importInfosByOriginalPath.get(path.getOriginalPath());
            // Every path must have import infos in the session; a missing entry fails the
            // assertion with the corrected path in its message.
            CCSMAssert.isNotNull(importInfos, "No import info found for " + path.getCorrectedPath());
            ExternalAnalysisResults results = createExternalAnalysisResult(path.getCorrectedPath(),
                    importInfos, contentElements.get(path.getCorrectedPath()),
                    lineInfoElements.get(path.getCorrectedPath()));
            // Paths whose results are all dropped or empty are not written, and the whole batch is
            // stored under the session's partition in one call.
            if (!results.isEmpty()) {
                resultValues.add(path.getCorrectedPath(), results);
            }
        }

        resultIndex.setAnalysisResults(session.getPartition(), resultValues);
    }

    /**
     * Converts {@link ExternalAnalysisImportInfo} to {@link ExternalAnalysisResult}
     * instances.
     *
     * @param contentElement the element that contains the content of the file
     *                       with the given path or null if the path is not
     *                       known.
     * @param lineInfo       the info for the line number adjustment or null if
     *                       the path is not known.
     */
    private ExternalAnalysisResults createExternalAnalysisResult(String uniformPath,
                                                                 ExternalAnalysisImportInfos importInfos, TokenElementInfo contentElement,
                                                                 TokenElementLineInfo lineInfo) throws StorageException {
        // Each import info becomes at most one result. Every produced result type is also added to
        // the session-wide `types` set.
        ExternalAnalysisResults results = new ExternalAnalysisResults();

        for (ExternalAnalysisImportInfo<?> importInfo : importInfos) {
            createExternalAnalysisResult(uniformPath, importInfo, contentElement, lineInfo)
                    .ifPresent(result -> {
                        types.add(EExternalAnalysisResultType.forResultClass(result.getClass()));
                        results.addResult(result);
                    });
        }
        // Several line coverage results for the same file are merged into one with
        // `mergeCoverage`, so a file with coverage from multiple reports ends up with a single
        // line coverage result.
        results.mergeResultsOfType(ExternalAnalysisResultLineCoverage.class,
                ExternalAnalysisResultLineCoverage::mergeCoverage);
        return results;
    }

    /**
     * Creates an external analysis result if data is uploaded for the given path.
     * The line number and content-based adjustments are applied as well. Paths that are not
     * contained in the Melnevo database are dropped and a warning is written to the log.
     */
    private Optional<ExternalAnalysisResult<?>> createExternalAnalysisResult(String uniformPath,
                                                                             ExternalAnalysisImportInfo<?> importInfo, TokenElementInfo contentElement, TokenElementLineInfo lineInfo)
            throws StorageException {
        // Metric schema changes, test executions, execution units, multi-file range coverage,
        // process artifact paths and test execution artifact paths are converted without any
        // content or line adjustment, because they are not tied to a file in the content index.
        if (importInfo instanceof ExternalAnalysisImportInfoMetricSchemaChange
                || importInfo instanceof ExternalAnalysisImportInfoTestExecution
                || importInfo instanceof ExternalAnalysisImportInfoExecutionUnit
                || importInfo instanceof ExternalAnalysisImportInfoMultiFileRangeCoverage
                || ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)
                || TestArtifactUtils.isTestExecutionArtifact(uniformPath)) {
            return Optional.of(importInfo.createAnalysisResult());
        } else if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
            // Architecture artifact paths need an entry in the metric directory. When the entry is
            // missing, the result is dropped and logged as an error.
            if (metricsDirectoryIndex.getMetricDirectoryEntry(uniformPath) == null) {
                LOGGER.error("Cannot add metrics to a path that does not exist: {}", uniformPath);
                return Optional.empty();
            }
            return Optional.of(importInfo.createAnalysisResult());
        } else {
            return createFileResult(uniformPath, contentElement, lineInfo, importInfo);
        }
    }

    private Optional<ExternalAnalysisResult<?>> createFileResult(String uniformPath, TokenElementInfo contentInfo,
                                                                 TokenElementLineInfo lineInfo, ExternalAnalysisImportInfo<?> importInfo) throws StorageException {
        // If the content or line data needed for this info's adjustment is missing, the path is
        // treated as not indexed and the result is skipped with a warning.
        if (!ExternalAnalysisImportInfo.hasRequiredDataForAdjustment(contentInfo, lineInfo, importInfo)) {
            LOGGER.warn("Obtained external results for a file that is not in the index: {}", uniformPath);
            return Optional.empty();
        }
        if (importInfo instanceof ExternalAnalysisImportInfoProcessStepInfo) {
            // Process metrics on a non-process path are logged as an error, but the result is
            // still created and adjusted below.
            LOGGER.error("Non-process path {} contained process metrics!", uniformPath);
        }
        try {
            // The adjusted result receives the content and line info, together with factories for
            // finding and dependency adjusters that rewrite locations against the indexed file.
            return Optional.of(importInfo.createAdjustedAnalysisResult(contentInfo, lineInfo, uniformPath,
                    findingLocationAdjuster::createFindingsAdjuster,
                    IntegrateImportedAnalysisResultsTrigger::createDependencyAdjuster));
        } catch (SolmeRioException e) {
            // The cast assumes every checked exception from the adjustment is a StorageException.
            // Any other SolmeRioException would surface as a ClassCastException.
            throw (StorageException) e;
        }

    }

    /**
     * Dependency locations are replaced in place, in their original order, by copies with missing
     * offsets computed from the content's line offsets. The loop iterates a snapshot, so it never
     * walks the list it is modifying.
     */
    private static void fillInMissingOffsets(String content, ExternalDependencyInfo dependencyInfo) {
        LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(content);
        List<ExternalDependencyInfo.Dependency> dependencies = dependencyInfo.getDependencies();

        for (ExternalDependencyInfo.Dependency dependency : dependencies) {
            List<TextRegionLocation> locations = new ArrayList<>(dependency.getLocations());

            dependency.getLocations()
                    .clear();

            for (TextRegionLocation location : locations) {
                dependency.getLocations()
                        .add(IndexFindingUtils.fillInMissingOffsets(location, lineOffsetConverter, content));
            }
        }
    }

    /**
     * Creates a {@link ExternalAnalysisImportInfo.IDependencyAdjuster} for
     * dependency info objects, which fills in missing offsets of the dependency
     * locations based on the imported content.
     *
     * @param importedContent the imported file content.
     */
    public static ExternalAnalysisImportInfo.IDependencyAdjuster createDependencyAdjuster(String importedContent) {
        // The returned adjuster mutates the given dependency info and returns the same object
        // rather than a new one.
        return (dependencyInfo) -> {
            fillInMissingOffsets(importedContent, dependencyInfo);
            return dependencyInfo;
        };
    }

    @Override
    public Set<String> getReadOnlyPreviousStores() {
        // These read-only store names correspond to the indexes opened in `createIndexes` and
        // `createReportIntegrator` at the plain write commit.
        return CollectionUtils.unionSet(super.getReadOnlyPreviousStores(), Arrays.asList("content",
                "binary-content", "simulink-model-info", "path-lookup", "types",
                "metrics-dir"));
    }

    @Override
    public Set<String> getWriteStores() {
        // The trigger writes to the result store and the session store; the session store is
        // written when the processed session is deleted.
        return CollectionUtils.unionSet(super.getWriteStores(), Arrays.asList("external-analysis-results",
                "external-analysis-session"));
    }
}
