/*
 * Reads the added or changed compile-command report contents named by the delta and parses each
 * one with a parser chosen by its format. The compilation commands it finds are collected by
 * uniform path and written to the compile command index in a single call. Partitions and formats
 * seen along the way are recorded as one processing step in the status index through
 * AnalysisReportIntegrator.reportStatus. On any throwable the step is recorded with that error
 * before it is rethrown. A single path lookup, built on first use, is shared by every parser in
 * the run.
 */
package com.melnevo.index.report;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoCompilationCommand;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.CompileCommandReportContentIndex;
import com.melnevo.index.resource.ReportContentIndexBase;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

public class CompileCommandIntegrator extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandReportContentIndex reportContentIndex;

	@DeltaSource(CompileCommandReportContentIndex.class)
	private KeyDelta reportContentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex pathLookupIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CompileCommandIndex compileCommandIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	/**
	 * Stays null until getMatchingPathsLookup first runs, so no lookup is built when the delta has
	 * no added or changed reports.
	 */
	private IMatchingPathsLookup matchingPathsLookup = null;

	private final Set<String> allReportPartitions = new HashSet<>();
	private final EnumSet<EReportFormat> allReportFormats = EnumSet.noneOf(EReportFormat.class);

	@Override
	public void execute() throws StorageException {
		List<String> changedPaths = reportContentDelta.getAddedOrChangedKeysAsStrings();
		// The returned list is read index-aligned with changedPaths: contents.get(i) is taken as
		// the content stored under changedPaths.get(i).
		List<ReportContentIndexBase.ReportContent> contents = reportContentIndex.getReportContents(changedPaths);

		try {
			PairList<String, CompilationCommand> pathAndCommand = new PairList<>();
			for (int i = 0; i < changedPaths.size(); i++) {
				// Partition and format are recorded before parsing, so if a later step throws, the
				// failure status still lists everything seen up to and including that report.
				allReportPartitions.add(contents.get(i).getPartitionOrElse(AnalysisReportIntegrator.DEFAULT_PARTITION));
				allReportFormats.add(contents.get(i).format);
				parseReport(changedPaths.get(i), contents.get(i), pathAndCommand);
			}

			// Skips the index write when no report yielded a command, for example when the delta
			// is empty or every parse failed.
			if (!pathAndCommand.isEmpty()) {
				compileCommandIndex.putCommands(pathAndCommand);
			}
			AnalysisReportIntegrator.reportStatus(null, allReportPartitions, allReportFormats,
					getSchedulingCommit(), statusIndex);
		} catch (Throwable t) {
			// The failure is stored as a FAILED step carrying the error's message before
			// rethrowing, so the status index reflects the aborted run.
			AnalysisReportIntegrator.reportStatus(t, allReportPartitions, allReportFormats,
					getSchedulingCommit(), statusIndex);
			throw t;
		}
	}

	/**
	 * Returns the matching paths lookup and creates it from the
	 * {@link PathLookupIndex}, if not already present.
	 */
	private IMatchingPathsLookup getMatchingPathsLookup() throws StorageException {
		// Lazy creation lets every report of this run reuse one preloaded lookup.
		if (matchingPathsLookup == null) {
			matchingPathsLookup = pathLookupIndex.createLoggingPreloadedLookup();
		}
		return matchingPathsLookup;
	}

	/**
	 * Parses the given report contents, which are at the given path, and adds the
	 * contained compilation commands to the given pair list.
	 */
	private void parseReport(String reportPath, ReportContentIndexBase.ReportContent reportContent,
			PairList<String, CompilationCommand> pathAndCommand) throws StorageException {
		IReportParser parser = ReportParserFactory.createParser(reportContent.format);
		// Only the path lookup and the batch executor are supplied, and the plausibility check
		// flag is false; all other inputs are null.
		parser.init(null, null, null, getMatchingPathsLookup(), null, null, null, null, false, this::executeInParallelBatches, null);

		try {
			parser.parse(reportContent, reportPath);
			parser.getInfos().filterByType(ExternalAnalysisImportInfoCompilationCommand.class)
					.forEach(compilationCommand -> pathAndCommand.add(compilationCommand.getUniformPath(),
							compilationCommand.getData()));
		} catch (ReportParserException e) {
			// A parse error is only logged. That report adds no commands, but the remaining
			// reports are still parsed and the run is still reported as successful.
			LOGGER.error("Failed parsing " + reportPath + ": " + e.getMessage(), e);
		}
	}
}
