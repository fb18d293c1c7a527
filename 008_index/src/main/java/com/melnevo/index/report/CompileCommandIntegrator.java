package com.melnevo.index.report;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoCompilationCommand;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.CompileCommandReportContentIndex;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.ReportContentIndexBase;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;

/**
 * This integrator is responsible for processing compile command reports and
 * storing them in the {@link CompileCommandIndex}. It runs when compile
 * command reports are added or changed.
 */
public class CompileCommandIntegrator extends ChangeProcessorAnalysisStep {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Holds the most recent version of all compile command reports. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private CompileCommandReportContentIndex reportContentIndex;

    /**
     * Represents the differences in compile command reports by reference
     * to indicate changes or additions since the last commit.
     */
    @DeltaSource(CompileCommandReportContentIndex.class)
    private KeyDelta reportContentDelta;

    /** Contains the active commit. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    protected MetaIndex projectMetaIndex;

    /** Stores compile command data. */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private CompileCommandIndex compileCommandIndex;

    /** Stores data regarding the processing status of compile command reports. */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private ExternalAnalysisStatusIndex statusIndex;

    /**
     * Used to register compile command reports that could not be parsed due to errors.
     */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private ExternalAnalysisReportArchiveIndex archiveIndex;

    /**
     * Provides access to basic token elements, which are necessary for parsers to function correctly.
     */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private BasicTokenElementIndex basicTokenElementIndex;

    /** Provides access to all files currently stored in the Workspace Archive. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private PathLookupIndex pathLookupIndex;

    /**
     * The path lookup for resolving compile command report paths. Is initialized on demand.
     */
    private IMatchingPathsLookup matchingPathsLookup = null;

    /** Accumulates all partitions of changed reports to store in the status index. */
    private final Set<String> allReportPartitions = new HashSet<>();

    /** Accumulates all formats of changed reports to store in the status index. */
    private final EnumSet<EReportFormat> allReportFormats = EnumSet.noneOf(EReportFormat.class);

    @Override
    public void execute() throws StorageException {
        // Only reports added or changed since the last run are parsed; removed keys are not
        // handled here.
        List<String> changedReportPaths = reportContentDelta.getAddedOrChangedKeysAsStrings();
        // The contents list is read by the same index as the paths list, so both are assumed to be
        // in the same order and of the same length.
        List<ReportContentIndexBase.ReportContent> changedReports = reportContentIndex.getReportContents(changedReportPaths);

        try {
            Map<Pair<CodeUniformPath, String>, CompilationCommand> compilationCommandsByPath = new HashMap<>();
            for (int i = 0; i < changedReportPaths.size(); i++) {
                String reportPartition = changedReports.get(i)
                        .getPartitionOrElse("external-data-imported-from-repository");
                allReportPartitions.add(reportPartition);
                allReportFormats.add(changedReports.get(i).format);
                // Keys combine path and partition, so a later report overwrites an earlier command
                // for the same file in the same partition.
                compilationCommandsByPath.putAll(parseReport(
                        changedReportPaths.get(i), changedReports.get(i), reportPartition));
            }

            // The write is skipped when nothing was extracted, which happens when every report
            // failed to parse or held no code paths.
            if (!compilationCommandsByPath.isEmpty()) {
                compileCommandIndex.putCommands(compilationCommandsByPath);
            }

            // Status is recorded for every partition and format seen, including those whose
            // reports failed to parse and were only archived.
            AnalysisReportIntegrator.reportStatus(
                    null, allReportPartitions, allReportFormats, getSchedulingCommit(), statusIndex, true);
        } catch (Throwable t) {
            // On failure the error is recorded against the partitions gathered so far before it is
            // rethrown, so the status index shows the failure and the step still aborts.
            AnalysisReportIntegrator.reportStatus(
                    t, allReportPartitions, allReportFormats, getSchedulingCommit(), statusIndex, true);
            throw t;
        }
    }

    /**
     * Parses a compile command report and extracts all compilation commands.
     *
     * @return A map from pairs of {@link CodeUniformPath} and partition to the {@link CompilationCommand} extracted from the report.
     */
    private Map<Pair<CodeUniformPath, String>, CompilationCommand> parseReport(
            String reportPath, ReportContentIndexBase.ReportContent reportContent, String reportPartition) throws StorageException {

        IReportParser parser = ReportParserFactory.createParser(reportContent.format);
        // The lookup is created once and reused by every report parsed in this step.
        parser.init(basicTokenElementIndex, null, null, null, getMatchingPathsLookup(),
                null, null, null, projectMetaIndex, false,
                (itemList, batchSize, itemAction) -> executeInParallelBatches(itemList, batchSize, itemAction), null);

        Map<Pair<CodeUniformPath, String>, CompilationCommand> compilationCommandByPath = new HashMap<>();
        try {
            parser.parse(reportContent, reportPath);
            for (ExternalAnalysisImportInfoCompilationCommand compilationCommandInfo : parser.getInfos()
                    .filterByType(ExternalAnalysisImportInfoCompilationCommand.class)) {
                if (compilationCommandInfo.getUniformPathTyped() instanceof CodeUniformPath codeUniformPath) {
                    compilationCommandByPath.put(new Pair<>(codeUniformPath, reportPartition), compilationCommandInfo.getData());
                } else {
                    LOGGER.error("Expected CodeUniformPath for compile command, got: {}",
                            compilationCommandInfo.getUniformPath());
                }
            }
        } catch (ReportParserException | RuntimeException | AssertionError e) {
            LOGGER.error("Failed parsing {}: {}", reportPath, e.getMessage(), e);
            archiveIndex.tryMarkReportUnparseable(getSchedulingCommit(), reportPath);
        }
        return compilationCommandByPath;
    }

    private IMatchingPathsLookup getMatchingPathsLookup() throws StorageException {
        // A preloaded lookup is built only when the first report needs it, so runs without changed
        // reports skip the cost of creating it.
        if (matchingPathsLookup == null) {
            matchingPathsLookup = pathLookupIndex.createLoggingPreloadedLookup();
        }
        return matchingPathsLookup;
    }
}
