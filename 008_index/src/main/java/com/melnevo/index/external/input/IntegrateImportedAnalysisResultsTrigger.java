package com.melnevo.index.external.input;

import com.google.common.collect.Iterables;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.configuration.CoreConfiguration;
import com.melnevo.index.dependencies.ExternalDependencyInfo;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.ExternalProcessStepInfo;
import com.melnevo.index.external.ExternalUploadReportArchiveOption;
import com.melnevo.index.external.input.external_storage.migration.ContinuousMigrationSessionCreator;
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
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalAnalysisUploadsChangeRetriever;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Persists imported external analysis results (finding reports, metric reports, etc.) as external findings and
 * metrics.
 */
public class IntegrateImportedAnalysisResultsTrigger extends SessionBasedExternalAnalysisResultsTriggerBase {

	/** The maximum number of paths whose reports are imported in one batch. */
	private static final int MAX_BATCH_SIZE = 200;
	/** The assumed blow up factor of the resulting analysis results in relation to their imported reports. */
	private static final int REPORT_BLOW_UP = 100;

	private ExternalAnalysisImportSessionIndex sessionIndex;

	private TokenElementIndexCache contentIndexCache;

	private TokenElementLineInfoIndex tokenElementLineInfoIndex;

	private MetricDirectoryIndex metricsDirectoryIndex;

	private PathCorrector pathCorrector;

	/** Index to which the resulting analysis results (external findings and metrics) are written. */
	private ExternalAnalysisUploadIndex uploadIndex;

	/** The result types that we encountered during this import. */
	private final Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);

	/** Main logic of this trigger. */
	private ReportIntegrator reportIntegrator;

	/**
	 * Responsible for integrating test-wise coverage imports into line coverage import infos for all elements.
	 */
	private TestWiseToLineCoverageIntegrator testWiseCoverageIntegrator;

	private static final Logger LOGGER = LogManager.getLogger();

	private FindingLocationAdjuster findingLocationAdjuster;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(
				jobDescriptor.getInternalProjectId());
		uploadIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisUploadIndex.class, null);
		sessionIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		ExternalAnalysisSessionInfo session = getSession(sessionIndex, getSchedulingCommit());
		// Sessions aimed at external storage are left untouched here; the session is not deleted
		// and no status is stored.
		if (session.getTargetStorage().isPresent()) {
			LOGGER.debug("Skipping session '{}' because it targets external storage '{}'.", session.getSessionId(),
					session.getTargetStorage().get());
			return;
		}

		ExternalAnalysisStatusIndex statusIndex = projectStorageSystem.openProjectIndex(
				ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisReportArchiveIndex reportArchiveIndex = projectStorageSystem.openProjectIndex(
				ExternalAnalysisReportArchiveIndex.class, null);
		ServerOptionIndex serverOptionIndex = (ServerOptionIndex) indexLayer.openGlobalIndex(ServerOptionIndex.class);
		long maxReportArchiveIndexSize = ExternalUploadReportArchiveOption.getMaxReportArchiveIndexSize(
				serverOptionIndex);
		// clone this session to the external storage migration table,
		// possibly a migration is ongoing
		try {
			new ContinuousMigrationSessionCreator(indexLayer, jobDescriptor.getInternalProjectId())
					.cloneSessionForStorageMigration(session);
		} catch (Exception e) {
			LOGGER.error("Error while cloning session for storage migration.", e);
		}
		// NOTE: A single commit is used for all results uploaded in one session.
		ExternalAnalysisCommitInfo commitInfo = createUploadCommit(session);
		try {
			GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
			createIndexes(projectStorageSystem, globalStorageSystem, commitInfo.getCommit());

			boolean sessionHasNoParsingErrors;
			try {
				sessionHasNoParsingErrors = processSession(commitInfo, session, reportArchiveIndex,
						maxReportArchiveIndexSize);
			} finally {
				// The session is deleted even when processing throws, so a failed session is never
				// picked up again; its status is still written in the outer catch.
				sessionIndex.deleteSession(session.getSessionId());
			}
			// Runs only after the session is deleted, and only when processing completed, so the
			// retriever is never scheduled for a failed import.
			scheduleExternalAnalysisResultsChangeRetriever();

			storeProcessingStatus(sessionHasNoParsingErrors, session, commitInfo.getCommit(), statusIndex, types);
			addStoreWritePreAnnouncementUnlessSkipped(projectStorageSystem);
		} catch (Throwable t) {
			messages.add("Fatal: " + t.getMessage());
			storeProcessingStatus(false, session, commitInfo.getCommit(), statusIndex, types);
			throw t;
		}
	}

	private void addStoreWritePreAnnouncementUnlessSkipped(ProjectStorageSystem projectStorageSystem) throws StorageException {
		CommitDescriptor schedulingCommit = getSchedulingCommit();
		if (schedulingCommit == null) {
			return;
		}

		FirstCodeCommitIndex firstCodeCommitIndex = projectStorageSystem.openProjectIndex(FirstCodeCommitIndex.class, null);
		OptionalLong firstCodeCommit = firstCodeCommitIndex.getFirstCodeTimestamp(
				schedulingCommit.getBranchName());
		// An empty first-code timestamp means the branch has no code commit yet, so nothing is
		// announced.
		if (!firstCodeCommit.isEmpty() && schedulingCommit.getTimestamp() >= firstCodeCommit.getAsLong()) {
			// Pre-announce the write to the external analysis status store for commits at or after the branch's
			// first code commit.
			addPostTriggerAction(new IPostTriggerAction.AddStoreWritePreAnnouncement(
					schedulingCommit.getBranchName(),
					"external-analysis-status",
					schedulingCommit.getTimestamp()
			));
		} else {
			LOGGER.debug(
					"Not pre-announcing a write for {}: it is not after the branch's first code commit ({}), so it will be skipped, not persisted.",
					schedulingCommit,
					firstCodeCommit
			);
		}
	}

	/**
	 * Creates a commit for the uploaded results by incrementing the timestamp of the scheduling commit until it is not
	 * yet used in the upload index, and registers it.
	 */
	private ExternalAnalysisCommitInfo createUploadCommit(ExternalAnalysisSessionInfo session) throws StorageException {
		// Fails fast when there is no scheduling commit, unlike
		// addStoreWritePreAnnouncementUnlessSkipped, which tolerates null.
		CommitDescriptor uploadCommit = Objects.requireNonNull(getSchedulingCommit());
		Set<CommitDescriptor> existingCommits = uploadIndex.getCommits();
		// Bumps the timestamp until it is free, so two sessions scheduled on the same commit each
		// get their own upload commit instead of overwriting each other.
		while (existingCommits.contains(uploadCommit)) {
			uploadCommit = uploadCommit.cloneWithIncrementedTimestamp();
		}
		LOGGER.info("Using write commit: {}", uploadCommit);
		return uploadIndex.registerCommit(uploadCommit, session);
	}

	/** @return whether all the session's reports were parsed successfully. */
	private boolean processSession(ExternalAnalysisCommitInfo commitInfo, ExternalAnalysisSessionInfo session,
								   ExternalAnalysisReportArchiveIndex reportArchiveIndex, long maxReportArchiveIndexSize) throws StorageException {
		boolean sessionHasNoParsingErrors = true;
		Set<String> reportPaths = sessionIndex.getUniformPathsInSession(session);
		Iterable<List<String>> partitions = Iterables.partition(reportPaths, getBatchSizeForSession(session));
		// The &= keeps importing every batch after a parsing error, and the result stays false
		// once any batch fails.
		for (List<String> pathChunk : partitions) {
			sessionHasNoParsingErrors &= importForPaths(commitInfo, session, pathChunk, reportArchiveIndex,
					maxReportArchiveIndexSize);
		}
		// Test-wise coverage gathered across all batches is persisted only after the last batch,
		// and the paths it returns are stored in a final pass.
		Set<ImportInfoPath> paths = testWiseCoverageIntegrator.persistState(session);
		createAndStoreExternalAnalysisResultsForPaths(commitInfo, session, paths);
		return sessionHasNoParsingErrors;
	}

	private static int getBatchSizeForSession(ExternalAnalysisSessionInfo session) {
		// Report size is divided down to whole mebibytes before scaling, so any size under 1 MiB
		// gives 0 and falls back to MAX_BATCH_SIZE, as does an unset or negative size.
		long neededMemory = session.getMaxReportSize() / 1048576L * REPORT_BLOW_UP;
		if (neededMemory <= 0) {
			// If max report size was not set, use the default batch size.
			return MAX_BATCH_SIZE;
		}
		// Treats 2048 as the memory budget in the same unit, so the batch shrinks as reports grow.
		// Example: a 5 MiB max report needs 5 * 100 = 500, giving 2048 / 500 = 4 paths per batch;
		// a 30 MiB report needs 3000 and would give 0, which the clamp raises to 1.
		int batchSize = (int) (2048L / neededMemory);
		// batch size will be between 1 and MAX_BATCH_SIZE
		return Math.min(MAX_BATCH_SIZE, Math.max(batchSize, 1));
	}

	private void scheduleExternalAnalysisResultsChangeRetriever() throws StorageException {
		ISchedulerCommunicator.getInstance().scheduleExternallyStartedPeriodicTrigger(indexLayer,
				jobDescriptor.getInternalProjectId(),
				ExternalAnalysisUploadsChangeRetriever.class,
				EExternalUploadType.EXTERNAL_ANALYSIS.getConnectorId(),
				SchedulingReason.of("Imported analysis results ready for integration"));
	}

	/**
	 * Opens the read-only indexes of other triggers that this pipeline needs. Stores the read-only content index and its
	 * cache, the path lookup, and builds a {@link PathCorrector}.
	 */
	private void createIndexes(ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
							   CommitDescriptor plainWriteCommit) throws StorageException {
		// Every read-only index is opened at the upload commit's branch and timestamp, so content,
		// line counts and path lookups match that commit.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(plainWriteCommit.getBranchName(),
				plainWriteCommit.getTimestamp());
		TokenElementIndex contentIndex = projectStorageSystem
				.openProjectIndex(TokenElementIndex.class, "content", historyAccess);
		contentIndexCache = new TokenElementIndexCache(contentIndex, Collections.emptyList());
		tokenElementLineInfoIndex = projectStorageSystem.openProjectIndex(TokenElementLineInfoIndex.class,
				historyAccess);
		SimulinkModelInfoIndex simulinkModelInfoIndex = projectStorageSystem.openProjectIndex(
				SimulinkModelInfoIndex.class, historyAccess);
		findingLocationAdjuster = new FindingLocationAdjuster(simulinkModelInfoIndex);
		metricsDirectoryIndex = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
				"metric-directory", historyAccess);

		PathLookupIndex pathLookupIndex = projectStorageSystem.openProjectIndex(
				PathLookupIndex.class, historyAccess);
		IMatchingPathsLookup matchingPathsLookup = pathLookupIndex.createLoggingPreloadedLookup();
		// Built from all uniform paths in the content index at the upload commit; the same
		// corrector is shared with the test-wise coverage integrator.
		pathCorrector = new PathCorrector(matchingPathsLookup, contentIndex.getAllUniformPaths());
		// reportIntegrator depends on contentIndexCache and pathCorrector, which are assigned
		// above; reordering these lines would pass null fields.
		reportIntegrator = createReportIntegrator(projectStorageSystem, globalStorageSystem, historyAccess,
				matchingPathsLookup, CoreConfiguration.hasDisabledImplausibleLinesCheck(projectStorageSystem));
		// Must run after pathCorrector and sessionIndex are set, since both are passed in here.
		testWiseCoverageIntegrator = new TestWiseToLineCoverageIntegrator(sessionIndex, pathCorrector);
	}

	/**
	 * Creates the {@link ReportIntegrator}
	 *
	 * @param historyAccess used for retrieving data valid at a specific point in time
	 */
	private ReportIntegrator createReportIntegrator(ProjectStorageSystem projectStorageSystem,
													GlobalStorageSystem globalStorageSystem,
													HistoryAccessOption historyAccess, IMatchingPathsLookup matchingPathsLookup,
													boolean disablePlausibilityCheckForPathMapping) throws StorageException {
		BasicTokenElementIndex basicTokenElementIndex = projectStorageSystem.openProjectIndex(
				BasicTokenElementIndex.class, historyAccess);
		BinaryElementIndex binaryElementIndex = projectStorageSystem.openProjectIndex(BinaryElementIndex.class,
				historyAccess);
		TypeIndex typeIndex = projectStorageSystem.openProjectIndex(TypeIndex.class, historyAccess);
		ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex = globalStorageSystem.openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class);
		AnalysisProfileUpdater analysisProfileUpdater = new AnalysisProfileUpdater(indexLayer);
		return new ReportIntegrator(sessionIndex, matchingPathsLookup, typeIndex,
				externalFindingsGroupDescriptionIndex, basicTokenElementIndex, contentIndexCache,
				tokenElementLineInfoIndex,
				binaryElementIndex, pathCorrector,
				projectStorageSystem.openProjectIndex(MetaIndex.class, null),
				disablePlausibilityCheckForPathMapping,
				(items, batchSize, batchConsumer) -> executeInParallelBatches(items, batchSize, batchConsumer),
				analysisProfileUpdater, projectStorageSystem);
	}

	/** {@inheritDoc} */
	@Override
	public boolean canCauseSchedulingConflicts() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getCrossCommitBlockingWriteStores() {
		// Uploads are blocking across commits, so two sessions never write upload commits
		// concurrently.
		return CollectionUtils.asHashSet("external-analysis-uploads");
	}

	/**
	 * Imports the analysis results for the given paths.
	 *
	 * @param uniformPaths               the uniform paths that were given during upload of the external analysis
	 *                                   results.
	 * @param maxReportArchiveIndexSize  the maximum size of the report archive index in bytes
	 * @return whether all imports were parsed successfully.
	 * @throws StorageException in case of problems with Melnevo storages
	 */
	private boolean importForPaths(ExternalAnalysisCommitInfo commitInfo, ExternalAnalysisSessionInfo session,
								   List<String> uniformPaths, ExternalAnalysisReportArchiveIndex reportArchiveIndex,
								   long maxReportArchiveIndexSize) throws StorageException {
		// Report paths are mapped to corrected paths first; the original path stays the key for
		// reading import infos from the session index.
		Set<ImportInfoPath> paths = pathCorrector.correctPaths(uniformPaths);
		ExternalAnalysisReportParsingResult reportsParsingResult = reportIntegrator
				.processReports(paths, session, commitInfo.getCommit(), reportArchiveIndex, maxReportArchiveIndexSize);

		// Convert test-wise coverage to line coverage before the results for these paths are stored.
		testWiseCoverageIntegrator.convertTestWiseCoverageToLineCoverage(reportsParsingResult.importInfos());

		createAndStoreExternalAnalysisResultsForPaths(commitInfo, session, paths);

		return reportsParsingResult.isSuccessful();
	}

	/**
	 * Creates {@link ExternalAnalysisResult}s from the given import infos and stores them for the given paths.
	 *
	 * @param paths The uniform paths to correct the import info paths.
	 */
	private void createAndStoreExternalAnalysisResultsForPaths(ExternalAnalysisCommitInfo commitInfo, ExternalAnalysisSessionInfo session, Set<ImportInfoPath> paths) throws StorageException {
		Map<String, ExternalAnalysisImportInfos> importInfosByOriginalPath = sessionIndex.getImportInfos(session,
				CollectionUtils.map(paths, ImportInfoPath::getOriginalPath));
		// only load content and line counts for paths whose import infos are content or line adjustable,
		// so we do not load data that is not needed
		List<String> contentAdjustablePaths = CollectionUtils.filterAndMap(paths,
				p -> importInfosByOriginalPath.get(p.getOriginalPath()).containsInstancesOf(IContentAdjustable.class),
				ImportInfoPath::getCorrectedPath);
		List<String> lineAdjustablePaths = CollectionUtils.filterAndMap(paths,
				p -> importInfosByOriginalPath.get(p.getOriginalPath()).containsInstancesOf(ILineAdjustable.class),
				ImportInfoPath::getCorrectedPath);
		// Only paths that need content or line counts are looked up, so other paths get null for
		// these values.
		Map<String, TokenElementInfo> contentElements = contentIndexCache.getValuesByKeys(contentAdjustablePaths);
		Map<String, Integer> lineCountElements = tokenElementLineInfoIndex.getLineCountByPaths(lineAdjustablePaths);
		PairList<String, ExternalAnalysisResults> resultValues = new PairList<>();

		for (ImportInfoPath path : paths) {
			ExternalAnalysisImportInfos importInfos = importInfosByOriginalPath.get(path.getOriginalPath());
			CCSMAssert.isNotNull(importInfos, "No import info found for " + path.getCorrectedPath());

			ExternalAnalysisResults results = createExternalAnalysisResult(path.getCorrectedPath(), importInfos,
					contentElements.get(path.getCorrectedPath()),
					lineCountElements.get(path.getCorrectedPath()));
			// Paths that produce no results are left out of the write.
			if (!results.isEmpty()) {
				resultValues.add(path.getCorrectedPath(), results);
			}
		}

		// Called once per batch and once for the final test-wise pass, all on the same upload
		// commit.
		uploadIndex.setAnalysisResults(commitInfo, resultValues);
	}

	/** Creates an {@link ExternalAnalysisResults} from the given import infos for the given path. */
	private ExternalAnalysisResults createExternalAnalysisResult(String uniformPath,
																 ExternalAnalysisImportInfos importInfos,
																 TokenElementInfo contentElement,
																 Integer lineCount) throws StorageException {
		ExternalAnalysisResults results = new ExternalAnalysisResults();

		for (ExternalAnalysisImportInfo<?> importInfo : importInfos) {
			createExternalAnalysisResult(uniformPath, importInfo, contentElement, lineCount)
					.ifPresent(result -> {
						// Records each result type seen so the processing status lists every kind
						// of result imported in this session.
						types.add(EExternalAnalysisResultType.forResultClass(result.getClass()));
						results.addResult(result);
					});
		}

		// Several line-coverage results for one path are merged into one before storing.
		results.mergeResultsOfType(ExternalAnalysisResultLineCoverage.class,
				ExternalAnalysisResultLineCoverage::mergeCoverage);

		return results;
	}

	/**
	 * Creates an {@link ExternalAnalysisResult} from the given import info and path.
	 *
	 * @param uniformPath The previously corrected (adjusted) uniform path to be used in the external analysis result.
	 * @param importInfo  The import info to create the analysis result from.
	 * @return The analysis result or an empty Optional if no result could (correctly) be created.
	 */
	private Optional<ExternalAnalysisResult<?>> createExternalAnalysisResult(String uniformPath, ExternalAnalysisImportInfo<?> importInfo,
																			 TokenElementInfo contentElement,
																			 Integer lineCount) throws StorageException {
		// These kinds, and process or test-execution artifact paths, are created without file
		// content, so a missing file in the index does not drop them.
		if (importInfo instanceof ExternalAnalysisImportInfoMetricSchemaChange ||
				importInfo instanceof ExternalAnalysisImportInfoTestExecution ||
				importInfo instanceof ExternalAnalysisImportInfoExecutionUnit ||
				importInfo instanceof ExternalAnalysisImportInfoMultiFileRangeCoverage ||
				ExternalProcessStepInfo.isProcessArtifactPath(uniformPath) ||
				TestArtifactUtils.isTestExecutionArtifact(uniformPath)) {

			// These results are created without adjusting them to file content.
			return Optional.of(importInfo.createAnalysisResult());
		} else if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			// architecture metrics belong on paths without files
			if (metricsDirectoryIndex.getMetricDirectoryEntry(uniformPath) == null) {
				LOGGER.error("Cannot add metrics to a path that does not exist: {}", uniformPath);
				return Optional.empty();
			}
			return Optional.of(importInfo.createAnalysisResult());
		} else {
			return createFileResult(uniformPath, contentElement, lineCount, importInfo);
		}
	}

	/**
	 * Creates a result for a file, performing adjustment of the data.
	 *
	 * @param contentInfo The token element info for the file (required in case of adjustment,
	 *                    e.g., when removing line breaks or content).
	 */
	private Optional<ExternalAnalysisResult<?>> createFileResult(String uniformPath, TokenElementInfo contentInfo,
																 Integer lineCount,
																 ExternalAnalysisImportInfo<?> importInfo) throws StorageException {

		// Drops the result when the file content or line count it needs for adjustment is missing,
		// which happens when the path is not in the content index.
		if (ExternalAnalysisImportInfo.missesRequiredDataForAdjustment(contentInfo, lineCount,
				importInfo)) {
			LOGGER.warn("Obtained external results for a file that is not in the index: {}", uniformPath);
			return Optional.empty();
		}

		if (importInfo instanceof ExternalAnalysisImportInfoProcessStepInfo) {
			// this should not happen because above we have if condition directly checking that
			LOGGER.error("Non-process path {} contained process metrics!", uniformPath);
		}

		CodeScopeName codeScopeName;
		// contentInfo may be null when this import info needs only a line count; the default code
		// scope is used then.
		if (contentInfo != null) {
			codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(contentInfo);
		} else {
			codeScopeName = CodeScopeName.DEFAULT;
		}
		try {
			return Optional.of(importInfo.createAdjustedAnalysisResult(contentInfo, lineCount, uniformPath,
					codeScopeName, findingLocationAdjuster::createFindingsAdjuster,
					IntegrateImportedAnalysisResultsTrigger::createDependencyAdjuster));
		} catch (SolmeRioException e) {
			// Assumes every SolmeRioException thrown here is a StorageException; any other subtype
			// would cause a ClassCastException.
			throw (StorageException) e;
		}
	}

	/**
	 * Fills in the offsets in the {@link TextRegionLocation}s. Also see
	 * {@link IndexFindingUtils#fillInMissingOffsets(TextRegionLocation, LineOffsetConverter, String)}.
	 */
	private static void fillInMissingOffsets(String content, ExternalDependencyInfo dependencyInfo) {
		// Offsets are computed against the imported content given to the adjuster.
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(content);

		List<ExternalDependencyInfo.Dependency> dependencies = dependencyInfo.getDependencies();
		for (ExternalDependencyInfo.Dependency dependency : dependencies) {
			// Copies the locations before clearing the list, since the list is refilled in place
			// with the offset-filled locations in the same order.
			List<TextRegionLocation> locations = new ArrayList<>(dependency.getLocations());
			dependency.getLocations().clear();
			for (TextRegionLocation location : locations) {
				dependency.getLocations().add(
						IndexFindingUtils.fillInMissingOffsets(location, lineOffsetConverter, content));
			}
		}
	}

	/**
	 * Creates the {@link ExternalAnalysisImportInfo.IDependencyAdjuster} to put the correct start/end offsets for dependencies.
	 */
	public static ExternalAnalysisImportInfo.IDependencyAdjuster createDependencyAdjuster(String importedContent) {
		// The returned adjuster changes the given dependency info in place and returns the same
		// object.
		return dependencyInfo -> {
			fillInMissingOffsets(importedContent, dependencyInfo);
			return dependencyInfo;
		};
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getReadOnlyPreviousStores() {
		// These stores are only read, at the upload commit's timestamp, by the indexes opened in
		// createIndexes.
		return CollectionUtils.unionSet(super.getReadOnlyPreviousStores(), Arrays.asList(
				"content",
				"binary-content",
				"simulink-model-info",
				"path-lookup",
				"types",
				"metric-directory"));
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getWriteStores() {
		return CollectionUtils.unionSet(super.getWriteStores(),
				Arrays.asList("external-analysis-uploads",
						"external-analysis-session"));
	}

}
