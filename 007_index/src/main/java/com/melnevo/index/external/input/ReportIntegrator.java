/*
 * Turns the raw reports uploaded to a session into parsed import infos and merges them back into
 * the session index. processReports takes the raw-report entries out of the caller's path set and
 * looks up their stored import infos in one query. For each report it archives the data if it fits
 * the size limit, then parses it with a parser chosen by format and set up from the indexes held
 * in the fields. The paths found in each parse result are corrected and added to the caller's set,
 * and all results are merged into the session in a single call at the end.
 */
package com.melnevo.index.external.input;

import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.info.ExternalAnalysisReportParsingResult;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonar.api.internal.apachecommons.io.FileUtils;

/**
 * Logic for parsing reports and merging them into a session. This also mutates the given set of paths: report paths
 * are removed and the paths contained in successfully parsed reports are added.
 */
class ReportIntegrator {
    private static final Logger LOGGER = LogManager.getLogger();
    private final ExternalAnalysisImportSessionIndex sessionIndex;
    private final IMatchingPathsLookup matchingPathsLookup;
    private final TypeIndex typeIndex;
    private final ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;
    private final TokenElementIndexCache contentIndexCache;
    private final TokenElementLineInfoIndex tokenElementLineInfoIndex;
    private final BinaryElementIndex binaryElementIndex;
    private final PathCorrector pathCorrector;
    private final MetaIndex projectMetaIndex;
    /**
     * Passed unchanged into every parser's init call through parseReport and createReportParser.
     */
    private final boolean disablePlausibilityCheckForPathMapping;
    private final ExecuteInParallelBatchesFunction parallelExecutor;

    public ReportIntegrator(ExternalAnalysisImportSessionIndex sessionIndex, IMatchingPathsLookup matchingPathsLookup,
                            TypeIndex typeIndex, ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex,
                            TokenElementIndexCache contentIndexCache, TokenElementLineInfoIndex tokenElementLineInfoIndex,
                            BinaryElementIndex binaryElementIndex, PathCorrector pathCorrector, MetaIndex projectMetaIndex,
                            boolean disablePlausibilityCheckForPathMapping, ExecuteInParallelBatchesFunction parallelExecutor) {
        this.sessionIndex = sessionIndex;
        this.matchingPathsLookup = matchingPathsLookup;
        this.typeIndex = typeIndex;
        this.externalFindingsGroupDescriptionIndex = externalFindingsGroupDescriptionIndex;
        this.contentIndexCache = contentIndexCache;
        this.tokenElementLineInfoIndex = tokenElementLineInfoIndex;
        this.binaryElementIndex = binaryElementIndex;
        this.pathCorrector = pathCorrector;
        this.projectMetaIndex = projectMetaIndex;
        this.disablePlausibilityCheckForPathMapping = disablePlausibilityCheckForPathMapping;
        this.parallelExecutor = parallelExecutor;
    }

    /**
     * Changes the given set in place, so the caller must pass a modifiable set; the result holds
     * the new import infos and whether every report parsed.
     */
    public ExternalAnalysisReportParsingResult processReports(Set<ImportInfoPath> paths,
                                                              ExternalAnalysisSessionInfo session, CommitDescriptor writeCommit,
                                                              ExternalAnalysisReportArchiveIndex reportArchiveIndex, long maxReportArchiveIndexSize)
            throws StorageException {
        Set<ImportInfoPath> reportPaths = CollectionUtils.filterToSet(paths,
                path -> ExternalAnalysisImportInfoReport.isRawReportPath(path.getOriginalPath()));
        // With no raw report present, paths is left untouched, the session index is neither read
        // nor written, and the result has an empty list and success true.
        if (reportPaths.isEmpty()) {
            return new ExternalAnalysisReportParsingResult(new ArrayList<>(), true);
        }
        // Removing report paths before the loop means the set ends up holding the non-report paths
        // plus the corrected paths found inside the reports.
        paths.removeAll(reportPaths);

        // One lookup for all report paths, keyed by original path so each path in the loop can
        // find its infos.
        Map<String, ExternalAnalysisImportInfos> importInfosByOriginalPath =
                sessionIndex.getImportInfos(session, CollectionUtils.map(reportPaths, ImportInfoPath::getOriginalPath));

        List<ExternalAnalysisImportInfos> newImportInfos = new ArrayList<>();
        boolean sessionHasNoParsingErrors = true;
        for (ImportInfoPath reportPath : reportPaths) {
            ExternalAnalysisImportInfos importInfos = importInfosByOriginalPath.get(reportPath.getOriginalPath());
            // Every report path must already have import infos in the session. If this assertion
            // throws, the merge at the end never runs, so nothing from this call is written to the
            // session.
            CCSMAssert.isNotNull(importInfos, "No import info found for " + reportPath.getOriginalPath());
            for (ExternalAnalysisImportInfoReport reportInfo : importInfos.filterByType(ExternalAnalysisImportInfoReport.class)) {
                // Archiving happens before parsing, so a report that later fails to parse is still
                // archived if it fits the limit.
                archiveReportFiles(reportInfo, writeCommit, reportArchiveIndex, maxReportArchiveIndexSize);
                try {
                    ExternalAnalysisImportInfos parseResult = parseReport(reportInfo, session, this.disablePlausibilityCheckForPathMapping);
                    newImportInfos.add(parseResult);
                    // Contained paths go through the path corrector before they join the caller's
                    // set.
                    paths.addAll(pathCorrector.correctPaths(parseResult.getContainedPaths()));
                } catch (ReportParserException e) {
                    // One failure clears the flag for the whole call, but the loop goes on. A
                    // failed report adds nothing to newImportInfos or to paths.
                    sessionHasNoParsingErrors = false;
                    LOGGER.atError().withThrowable(e).log("Failed to parse report '{}'. Skipping this report.",
                            reportInfo.getReportUniformPath());
                }
            }
        }

        // Merges only the results that parsed. This runs even when the list is empty because every
        // report failed.
        sessionIndex.insertAndMergeImportInfos(session, newImportInfos);
        return new ExternalAnalysisReportParsingResult(newImportInfos, sessionHasNoParsingErrors);
    }

    private static void archiveReportFiles(ExternalAnalysisImportInfoReport reportInfo, CommitDescriptor writeCommit,
                                           ExternalAnalysisReportArchiveIndex reportArchiveIndex,
                                           long maxReportArchiveIndexSize) throws StorageException {
        // A limit of zero turns archiving off entirely.
        if (maxReportArchiveIndexSize == 0) {
            return;
        }

        /*
         First store the new report info into a temporary in-memory store in order for determining the store size
         without disturbing the original report archive index.
         */
        LOGGER.debug("Archiving uploaded reports: {}", reportInfo);
        // This throwaway index holds only this one report, so the measured size is that report's
        // own stored size and does not include what the real archive already holds.
        ExternalAnalysisReportArchiveIndex determineSizeIndex =
                new ExternalAnalysisReportArchiveIndex(new InMemoryStore());
        determineSizeIndex.storeReport(writeCommit, reportInfo.getReportUniformPath(), reportInfo.getData());
        long storeSize = determineSizeIndex.computeStoreSizeBytes();

        // The comparison is strict. For example, with a limit of 1000 bytes, a report measuring
        // 1000 bytes is not archived and the warning is logged instead.
        if (storeSize < maxReportArchiveIndexSize) {
            reportArchiveIndex.storeReport(writeCommit, reportInfo.getReportUniformPath(), reportInfo.getData());
        } else {
            LOGGER.warn(
                    "The reports associated with upload commit {} are too big and will not be " +
                            "archived (maximum allowed size: {}, actual size: {})",
                    writeCommit, FileUtils.byteCountToDisplaySize(maxReportArchiveIndexSize),
                    FileUtils.byteCountToDisplaySize(storeSize));
        }
    }

    /**
     * Parses a report and returns the resulting import infos.
     */
    private ExternalAnalysisImportInfos parseReport(ExternalAnalysisImportInfoReport rawReportInfo,
                                                    ExternalAnalysisSessionInfo session, boolean disablePlausibilityCheckForPathMapping) throws ReportParserException {
        // The parser is created and initialised fresh for each report, so no parser state carries
        // over between reports.
        IReportParser reportParser = createReportParser(rawReportInfo, session, disablePlausibilityCheckForPathMapping);
        reportParser.parseStringReport(rawReportInfo.getData(), null);
        // The infos are read only after parseStringReport returns. A ReportParserException thrown
        // while parsing propagates, and processReports catches it.
        return reportParser.getInfos();
    }

    /** Creates a report parser for the report of the given import info */
    private IReportParser createReportParser(ExternalAnalysisImportInfoReport importInfo,
                                             ExternalAnalysisSessionInfo session, boolean disablePlausibilityCheckForPathMapping) {
        // The format name stored on the import info is matched to the enum ignoring case, so
        // stored names differing only in letter case still select the same parser.
        EReportFormat reportFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class, importInfo.getReportFormat());
        IReportParser reportParser = ReportParserFactory.createParser(reportFormat);

        // init must run before parsing. It hands the parser the shared indexes, the session's
        // partition as connector ID, the plausibility flag, the executor and the session's
        // repository.
        reportParser.init(contentIndexCache, tokenElementLineInfoIndex, binaryElementIndex, matchingPathsLookup,
                typeIndex, externalFindingsGroupDescriptionIndex, getConnectorId(session), projectMetaIndex,
                disablePlausibilityCheckForPathMapping, parallelExecutor, session.getRepository());
        String pathPrefix = importInfo.getPathPrefix();
        // The prefix is applied only when the parser supports prefixes and the prefix is
        // non-empty. Other parsers never see it.
        if (reportParser instanceof IPathPrefixedReportParser && !StringUtils.isEmpty(pathPrefix)) {
            ((IPathPrefixedReportParser) reportParser).setPathPrefix(pathPrefix);
        }
        return reportParser;
    }

    private static String getConnectorId(ExternalAnalysisSessionInfo session) {
        // The session's partition is the connector ID.
        return session.getPartition();
    }
}
