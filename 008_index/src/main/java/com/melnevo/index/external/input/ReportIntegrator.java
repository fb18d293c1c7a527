/*
 * Turns the raw report files of an upload session into parsed import infos. processReports splits
 * the report paths out of the caller's path set and loads their stored infos from the session
 * index. For each report info it may archive the raw data, parses it with a format-specific
 * parser, pushes any discovered tool rules into the embedded analysis profiles, and collects the
 * parsed infos. The corrected paths those infos mention are added back to the caller's set. All
 * new infos are then stored for the session at once, and the result reports whether every report
 * parsed.
 */
package com.melnevo.index.external.input;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.info.ExternalAnalysisReportParsingResult;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionModifier;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;
import com.melnevo.index.upload.IExternalToolRule;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.sonar.api.internal.apachecommons.io.FileUtils;

/**
 * Encapsulates the reading and parsing of uploaded report files (e.g. PMD or Jacoco reports) of an upload session
 * into import infos.
 */
/* package */ class ReportIntegrator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ExternalAnalysisImportSessionIndex sessionIndex;
	private final IMatchingPathsLookup matchingPathsLookup;
	private final TypeIndex typeIndex;
	private final ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;
	private final BasicTokenElementIndex basicTokenElementIndex;
	private final TokenElementIndexCache contentIndexCache;
	private final TokenElementLineInfoIndex tokenElementLineInfoIndex;
	private final BinaryElementIndex binaryElementIndex;
	/**
	 * Applied to the paths found inside parsed reports before they are added back to the caller's
	 * path set.
	 */
	private final PathCorrector pathCorrector;
	private final MetaIndex projectMetaIndex;
	/**
	 * Passed unchanged to every parser created here.
	 */
	private final boolean disablePlausibilityCheckForPathMapping;
	private final ExecuteInParallelBatchesFunction parallelExecutor;
	/**
	 * Receives the rules reported by a parser, together with the project's embedded analysis
	 * profiles, when a parser returns any rules.
	 */
	private final AnalysisProfileUpdater analysisProfileUpdater;
	private final ProjectStorageSystem projectStorageSystem;

	/** Creates a new instance with the given services. */
	public ReportIntegrator(ExternalAnalysisImportSessionIndex sessionIndex,
							IMatchingPathsLookup matchingPathsLookup, TypeIndex typeIndex,
							ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex,
							BasicTokenElementIndex basicTokenElementIndex,
							TokenElementIndexCache contentIndexCache,
							TokenElementLineInfoIndex tokenElementLineInfoIndex,
							BinaryElementIndex binaryElementIndex, PathCorrector pathCorrector,
							MetaIndex projectMetaIndex,
							boolean disablePlausibilityCheckForPathMapping,
							ExecuteInParallelBatchesFunction parallelExecutor,
							AnalysisProfileUpdater analysisProfileUpdater,
							ProjectStorageSystem projectStorageSystem) {
		this.sessionIndex = sessionIndex;
		this.matchingPathsLookup = matchingPathsLookup;
		this.typeIndex = typeIndex;
		this.externalFindingsGroupDescriptionIndex = externalFindingsGroupDescriptionIndex;
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.contentIndexCache = contentIndexCache;
		this.tokenElementLineInfoIndex = tokenElementLineInfoIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.pathCorrector = pathCorrector;
		this.projectMetaIndex = projectMetaIndex;
		this.disablePlausibilityCheckForPathMapping = disablePlausibilityCheckForPathMapping;
		this.parallelExecutor = parallelExecutor;
		this.analysisProfileUpdater = analysisProfileUpdater;
		this.projectStorageSystem = projectStorageSystem;
	}

	/**
	 * Iterates over all reports in the given {@code paths} and parses them.
	 * <p>
	 * The method will add the parsed import infos from report files to the given session and also add the paths from
	 * the reports to {@code paths}.
	 *
	 * @return a result informing whether the session had any failing reports
	 */
	public ExternalAnalysisReportParsingResult processReports(Set<ImportInfoPath> paths, ExternalAnalysisSessionInfo session,
															  CommitDescriptor writeCommit,
															  ExternalAnalysisReportArchiveIndex reportArchiveIndex, long maxReportArchiveIndexSize) throws StorageException {
		// The caller's set is modified in place: raw report paths are removed, and paths contained
		// in the parsed reports are added.
		Set<ImportInfoPath> reportPaths =
				CollectionUtils.filterToSet(paths,
						path -> ExternalAnalysisImportInfoReport.isRawReportPath(path.getOriginalPath()));
		if (reportPaths.isEmpty()) {
			// With no report paths, the set stays unchanged and the result is an empty list marked
			// successful.
			return new ExternalAnalysisReportParsingResult(new ArrayList<>(), true);
		}
		paths.removeAll(reportPaths);

		Map<String, ExternalAnalysisImportInfos> importInfosByOriginalPath =
				sessionIndex.getImportInfos(session, CollectionUtils.map(reportPaths,
						ImportInfoPath::getOriginalPath));

		List<ExternalAnalysisImportInfos> newImportInfos = new ArrayList<>();
		boolean sessionHasParsingErrors = false;

		for (ImportInfoPath reportPath : reportPaths) {
			ExternalAnalysisImportInfos importInfos = importInfosByOriginalPath.get(reportPath.getOriginalPath());
			// Every report path must already have import infos stored in the session; a missing
			// entry fails the assertion.
			CCSMAssert.isNotNull(importInfos, "No import info found for " + reportPath.getOriginalPath());

			// The error flag is threaded through each call and only ever switches from false to
			// true, so one failing report marks the whole session.
			sessionHasParsingErrors = processImportInfos(paths, session, writeCommit, reportArchiveIndex,
					maxReportArchiveIndexSize, importInfos, newImportInfos, sessionHasParsingErrors);
		}
		// All parsed infos from every report are stored in one step after the loop. Reports that
		// failed to parse contribute nothing.
		new ExternalAnalysisImportSessionModifier(sessionIndex).storeNewImportInfosForSession(session, newImportInfos);
		return new ExternalAnalysisReportParsingResult(newImportInfos, !sessionHasParsingErrors);
	}

	private boolean processImportInfos(Set<ImportInfoPath> paths, ExternalAnalysisSessionInfo session,
									   CommitDescriptor writeCommit,
									   ExternalAnalysisReportArchiveIndex reportArchiveIndex,
									   long maxReportArchiveIndexSize, ExternalAnalysisImportInfos importInfos,
									   List<ExternalAnalysisImportInfos> newImportInfos,
									   boolean sessionHasParsingErrors) throws StorageException {
		// Only report-type infos are processed; other import info types in the same entry are
		// ignored.
		for (ExternalAnalysisImportInfoReport reportInfo : importInfos.filterByType(ExternalAnalysisImportInfoReport.class)) {
			// Archiving runs before parsing so that a report which later fails to parse can still
			// be flagged as unparseable in the archive.
			Optional<String> archivedFilename = archiveReportFiles(reportInfo, writeCommit, reportArchiveIndex,
					maxReportArchiveIndexSize);

			try {
				ParserResult result = parseReport(reportInfo, session, disablePlausibilityCheckForPathMapping);
				// Profile updates happen before the parsed infos are collected. A
				// ProjectConfigurationException therefore drops this report's infos and paths
				// while leaving the session error flag unchanged.
				if (!result.rules().isEmpty()) {
					List<@NonNull AnalysisProfile> profiles = AnalysisProfileUtils.getEmbeddedAnalysisProfiles(projectStorageSystem);
					analysisProfileUpdater.updateAnalysisProfiles(result.tool(), result.rules(), profiles);
				}

				ExternalAnalysisImportInfos parseResult = result.infos();
				newImportInfos.add(parseResult);
				paths.addAll(pathCorrector.correctPaths(parseResult.getContainedPaths()));
			} catch (ReportParserException | RuntimeException | AssertionError e) {
				sessionHasParsingErrors = true;
				LOGGER.atError().withThrowable(e)
						.log("Failed to parse report '{}'. Skipping this report.", reportInfo.getReportUniformPaths());
				// Only a report that was actually archived can be flagged; if archiving was
				// disabled or skipped for size, nothing is marked.
				archivedFilename.ifPresent(
						filename -> reportArchiveIndex.tryMarkReportUnparseable(writeCommit, filename));
			} catch (ProjectConfigurationException e) {
				LOGGER.error("Could not update analysis profile. Skipping this report.", e);
			}
		}
		return sessionHasParsingErrors;
	}

	/**
	 * Returns the archive file name if the report was stored, or empty when archiving is disabled
	 * or the report is too large.
	 */
	private static Optional<String> archiveReportFiles(ExternalAnalysisImportInfoReport reportInfo,
													   CommitDescriptor writeCommit,
													   ExternalAnalysisReportArchiveIndex reportArchiveIndex,
													   long maxReportArchiveIndexSize) throws StorageException {

		// A maximum size of zero disables archiving entirely.
		if (maxReportArchiveIndexSize == 0) {
			return Optional.empty();
		}
		LOGGER.debug("Archiving uploaded reports: {}", reportInfo);

		// Reports might get bigger than the max allowed archive size, so we do not want to persist those. Therefore,
		// let's check the size of the archived reports in an in-memory store and only write to the deployment's real
		// report archive if it is below the maximum size.
		ExternalAnalysisReportArchiveIndex
				determineSizeIndex = new ExternalAnalysisReportArchiveIndex(new InMemoryStore());
		// The report is first written to a throwaway in-memory archive so its stored size can be
		// measured without touching the real archive.
		determineSizeIndex.storeReport(writeCommit, reportInfo.getReportUniformPath(), reportInfo.getData());
		long storeSize = determineSizeIndex.computeStoreSizeBytes();

		// The limit is exclusive. Example: with a 100 MB maximum, a report measuring exactly 100
		// MB is also skipped.
		if (storeSize >= maxReportArchiveIndexSize) {
			LOGGER.warn("The reports associated with upload commit {} are too big and will not be archived (maximum allowed size: {}, actual size: {})", writeCommit, FileUtils.byteCountToDisplaySize(maxReportArchiveIndexSize), FileUtils.byteCountToDisplaySize(storeSize));

			return Optional.empty();
		}
		return Optional.of(reportArchiveIndex
				.storeReport(writeCommit, reportInfo.getReportUniformPath(), reportInfo.getData()));
	}

	/**
	 * Parses the given {@code rawReportInfo}.
	 */
	private ParserResult parseReport(ExternalAnalysisImportInfoReport rawReportInfo,
												  ExternalAnalysisSessionInfo session,
												  boolean disablePlausibilityCheckForPathMapping) throws ReportParserException {

		IReportParser reportParser = createReportParser(rawReportInfo, session, disablePlausibilityCheckForPathMapping);
		// The parser accumulates its results internally; the tool, infos and rules are read from
		// it afterwards.
		reportParser.parseStringReport(rawReportInfo.getData(), null);
		return new ParserResult(reportParser.getAnalysisTool(), reportParser.getInfos(), reportParser.getRules());
	}

	private IReportParser createReportParser(ExternalAnalysisImportInfoReport importInfo,
											 ExternalAnalysisSessionInfo session,
											 boolean disablePlausibilityCheckForPathMapping) {
		// The stored format string is matched to the enum regardless of case, so
		// "testwise_coverage" selects TESTWISE_COVERAGE.
		EReportFormat reportFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class, importInfo.getReportFormat());
		IReportParser reportParser = ReportParserFactory.createParser(reportFormat);
		reportParser.init(basicTokenElementIndex, contentIndexCache, tokenElementLineInfoIndex, binaryElementIndex,
				matchingPathsLookup, typeIndex, externalFindingsGroupDescriptionIndex,
				getConnectorId(session), projectMetaIndex,
				disablePlausibilityCheckForPathMapping, parallelExecutor, session.getRepository().orElse(null));
		String pathPrefix = importInfo.getPathPrefix();
		// The prefix is applied only when the parser type supports prefixes and a non-empty prefix
		// was uploaded; otherwise it is ignored.
		if (reportParser instanceof IPathPrefixedReportParser && !StringUtils.isEmpty(pathPrefix)) {
			((IPathPrefixedReportParser) reportParser).setPathPrefix(pathPrefix);
		}
		return reportParser;
	}

	/** Compute the connector id that gets associated with findings and significant changes. */
	private static String getConnectorId(ExternalAnalysisSessionInfo session) {
		// Findings and changes from one upload are tied to the partition they were uploaded into.
		return session.getPartition();
	}


	/**
	 * Bundles the three outputs read from a parser after parsing, so processImportInfos can update
	 * profiles and collect infos from one value.
	 */
	private record ParserResult(EAnalysisTool tool, ExternalAnalysisImportInfos infos, Collection<IExternalToolRule> rules) {
	}
}
