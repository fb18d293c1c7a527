package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.index.dependencies.ITypeIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.ReportContentIndexBase;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;

/**
 * Base interface of service to parse report files and write the result back into the index.
 */
public interface IReportParser {

	/**
	 * Parse the contents of a file and write the result back into the index
	 */
	void parseStringReport(String report, @Nullable String reportPath) throws ReportParserException;

	/**
	 * Parse the contents of a file and write the result back into the index
	 */
	void parse(ReportContentIndexBase.ReportContent report, @Nullable String logicalProjectPath) throws ReportParserException;

	/**
	 * Initialize all internals with the given reference.
	 */
	void init(TokenElementIndexCache tokenElementIndexCache,
			TokenElementLineInfoIndex tokenElementLineInfoIndex,
			BinaryElementIndex binaryIndex, IMatchingPathsLookup pathsLookup, ITypeIndex typeIndex,
			ExternalFindingsGroupDescriptionIndex descriptionIndex, String connectorId, MetaIndex metaIndex,
			boolean needsPathUniformization,
			ExecuteInParallelBatchesFunction parallelBatchExecuter, String projectName);

	/**
	 * Computes sequential summaries of all parsers.
	 */
	ExternalAnalysisImportInfos getInfos() throws ReportParserException;

	/**
	 * Checks if the analysis tool for the imported upload is enabled in the project configuration. Throws a {@link
	 * SolmeRioException}, if not.
	 */
	void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException;

}
