/*
 * Accepts a multipart POST that adds external report files to an external analysis session.
 * uploadReport rejects an empty revision and drops formats listed in the ignored set with only a
 * warning. Otherwise it logs the parameters and reports, then passes the wrapped parts to the
 * inherited process method. processRequest, an override of the base class, receives a session, its
 * index and those parts. It checks that the format is allowed, builds an initialized parser only
 * to check the project's analysis preconditions, and then stores every report body as one import
 * info in the session index.
 */
package com.melnevo.service.upload;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.CoreConfiguration;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.testimpact.CommitAndRevision;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.BodyPartWrapper;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Uploads external reports.
 */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/report")
public class ExternalReportUploadService
		extends
		SessionBasedExternalAnalysisServiceBase<ExternalReportUploadServiceQueryOptions> {

	/**
	 * Used only to warn about uploads skipped because their format is in the ignored set.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String REPORT_PARAMETER_DESCRIPTION = "The external analysis report(s) to upload " +
			"to Melnevo. The reports are expected to be UTF-8 encoded, other encodings need to be specified." +
			"\n\n" +
			"Note: Files that are *not* encoded in UTF-8, or without a BOM, and are not specified as such, " +
			"cannot be read reliably, which might lead to parsing errors. " +
			"For more information on uploading external analysis reports, " +
			"see https://docs.melnevo.com/howto/uploading-external-data.";

	/**
	 * Formats named in the comma-separated system property "com.melnevo.ignored-report-formats"
	 * are read once, when the class loads. Later changes to the property have no effect until
	 * restart. Matching is case-insensitive, so "JACOCO" and "jacoco" select the same constant.
	 */
	private static final Set<EReportFormat> IGNORED_REPORT_FORMATS = StringUtils.splitToList(
					System.getProperty("com.melnevo.ignored-report-formats"), ",").stream()
			.map(value -> EnumUtils.valueOfIgnoreCase(EReportFormat.class, value))
			.collect(CollectionUtils.toEnumSet(EReportFormat.class));

	/**
	 * Uploads an external analysis report (e.g., Clover Coverage,
	 * Google Test Execution, ...) to the given Melnevo session.
	 *
	 * @param reports Report files to upload.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload external report(s)", description = "Adds external reports to the session." +
			" For performance reasons, it is recommended to batch calls to this service, i.e. " +
			"not commit all files using single calls.", tags = "External Analysis", responses = {
			@ApiResponse(responseCode = "404", description = "No session with provided id found."),
			@ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
			@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
			@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "Upload format is not supported by Melnevo."),
			@ApiResponse(responseCode = "400", description = "Upload format is not supported for upload."),
			@ApiResponse(responseCode = "400", description = "External storage backend with revision-based paths does not support uploads to timestamps."),
			@ApiResponse(responseCode = "400", description = "No reports provided via the report multi-part form data parameter"),
			@ApiResponse(responseCode = "400", description = "The required analyses or tools for the external upload of the report are enabled."),
			@ApiResponse(responseCode = "400", description = "Empty revision provided. Please specify a valid revision.")
	})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes("multipart/form-data")
	public void uploadReport(@Parameter(description =
			"If session ID is provided, the results will be appended to the given session instead of creating a " +
					"new session. Use \"auto-create\" " + "in place of session ID to create a new " +
					"session, perform upload and commit session in one step.") @PathParam("sessionId") String sessionId,
							 @BeanParam ExternalReportUploadServiceQueryOptions parameters,
							 @Parameter(required = true, description = REPORT_PARAMETER_DESCRIPTION, array =
							 @ArraySchema(schema = @Schema(type = "string", format = "binary"))) @FormDataParam("report") List<FormDataBodyPart> reports)
			throws StorageException, IOException {
		// A null revision is accepted and only a present but empty string is rejected, so omitting
		// the revision passes while an empty value gets a 400.
		String revision = parameters.getCommitAndRevision().revision();
		if (revision != null && revision.isEmpty()) {
			throw new BadRequestException("Empty revision provided. Please specify a valid revision.");
		}
		// This runs before any logging or session handling, so an ignored format leaves the
		// session untouched and the void method gives the client an ordinary empty success
		// response instead of an error.
		if (IGNORED_REPORT_FORMATS.contains(parameters.getFormat())) {
			CommitAndRevision commitAndRevision = parameters.getCommitAndRevision();
			// Commit, repository and revision are joined with "/", and any absent part is printed
			// as "null".
			LOGGER.warn("Ignored " + parameters.getFormat() + " report uploaded to " + parameters.getPartition() +
					" for commit " + commitAndRevision.commit() + "/" + commitAndRevision.repository() + "/"
					+ commitAndRevision.revision());
			return;
		}

		// Records the request options with the log manager before the session is processed, so
		// they are logged even when processing later fails.
		logManager.logParameter(ExternalReportUploadServiceQueryOptions.PATH_PREFIX_PARAMETER_NAME,
				parameters.getPathPrefix());
		// Logs the format's readable name rather than the enum constant.
		logManager.logParameter(ExternalReportUploadServiceQueryOptions.FORMAT_PARAMETER_NAME,
				parameters.getFormat().getReadableName());

		// Wraps the raw form parts; processRequest later casts each part back to BodyPartWrapper
		// to read its file name and body.
		List<BodyPartWrapper> bodyParts = readFormDataBodyParts(reports);
		logManager.logReports(bodyParts);
		// The copy into a fresh list lets the diamond infer the element type the base method
		// takes, because a List<BodyPartWrapper> is not a List<IExternalUploadRequestPart>.
		super.process(EHttpMethod.POST, new ArrayList<>(bodyParts), parameters, sessionId);
	}

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session,
								  ExternalAnalysisImportSessionIndex sessionIndex, List<IExternalUploadRequestPart> bodyParts,
								  ExternalReportUploadServiceQueryOptions parameters) throws BadRequestException, StorageException {
		// Derived from the session's commit and passed on to every history-bound project index
		// that the parser opens.
		HistoryAccessOption defaultBranchAccessOption =
				ExternalUploadServiceUtils.getAccessOptionForDefaultBranch(session.getCommit());
		// Rejects a format that is not allowed for upload with a 400 before any index is opened.
		EReportFormat uploadFormat = checkUploadFormat(parameters.getFormat());
		// Runs before anything is written, so when analyses or tools are missing this method
		// leaves the session index unchanged.
		checkParserPreconditions(parameters, defaultBranchAccessOption);
		// One builder collects all reports of this request under a single path prefix and format.
		ExternalAnalysisImportInfoReport.Builder builder =
				new ExternalAnalysisImportInfoReport.Builder(parameters.getPathPrefix(), uploadFormat);
		for (IExternalUploadRequestPart part : bodyParts) {
			// The cast holds only because uploadReport passes BodyPartWrapper instances; any other
			// part type would throw ClassCastException.
			BodyPartWrapper bodyPartWrapper = (BodyPartWrapper) part;
			builder.addReport(bodyPartWrapper.getFileName(), bodyPartWrapper.getBodyPart());
		}
		builder.addRepositoryId(parameters.getRepositoryId());
		// The whole request is merged into the session as a single import info, however many
		// report files it carried.
		sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(builder.build()));
	}

	/**
	 * Checks that the given upload format is supported.
	 *
	 * @return The input parameter.
	 */
	private static EReportFormat checkUploadFormat(EReportFormat uploadFormat) throws BadRequestException {
		// This is separate from the ignored-formats check in uploadReport, since an ignored format
		// returns before reaching this point.
		if (!uploadFormat.isAllowedForUpload()) {
			throw new BadRequestException(
					"Upload format is not supported for upload: " + uploadFormat.getReadableName());
		}
		// Returning the input lets the caller validate and assign the format in one statement.
		return uploadFormat;
	}

	/**
	 * Checks preconditions (enabled analyses and tools, ...) of the parser for the
	 * given report format.
	 */
	private void checkParserPreconditions(ExternalReportUploadServiceQueryOptions parameters,
										  HistoryAccessOption defaultBranchAccessOption) throws StorageException {
		// The parser is built and initialized only for the check below and is discarded
		// afterwards.
		IReportParser reportParser = getReportParser(parameters, defaultBranchAccessOption);
		// These embedded profiles from the project storage are what the parser checks its required
		// analyses and tools against.
		List<AnalysisProfile> analysisProfiles =
				AnalysisProfileUtils.getEmbeddedAnalysisProfiles(getProjectStorageSystem());
		try {
			// A SolmeRioException from the parser becomes 400, so a project configuration that lacks
			// a required analysis or tool is reported to the client rather than as a server error.
			reportParser.checkEnabledAnalysesAndTools(analysisProfiles, serviceInfo.getPrimaryPublicId());
		} catch (SolmeRioException e) {
			// The cause is attached, so the parser's own message is kept alongside the generic 400
			// text.
			throw new BadRequestException(
					"The required analyses or tools for the external upload of the report are not enabled.", e);
		}
	}

	/**
	 * Creates a report parser.
	 *
	 * @param parameters The query parameters.
	 */
	private IReportParser getReportParser(ExternalReportUploadServiceQueryOptions parameters,
										  HistoryAccessOption historyAccessOption) throws BadRequestException, StorageException {
		// The parser implementation is chosen by the requested format.
		IReportParser reportParser = ReportParserFactory.createParser(parameters.getFormat());
		// Unlike the other project indexes, this one is opened with the extra "content" argument.
		TokenElementIndex tokenElementIndex =
				openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
		// This index and the three after it use the same access option, so the parser sees the
		// default-branch state belonging to the session's commit.
		TokenElementLineInfoIndex tokenElementLineInfoIndex =
				openProjectIndex(TokenElementLineInfoIndex.class, historyAccessOption);
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class, historyAccessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
		// Opened from global storage, so it is not bound to the history access option.
		ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex =
				getGlobalStorageSystem().openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		// Init is called before the path prefix is set; the meta index is opened with a null
		// access option and the parser gets a single-threaded executor.
		reportParser.init(new TokenElementIndexCache(tokenElementIndex, Collections.emptyList()),
				tokenElementLineInfoIndex, binaryElementIndex, pathLookupIndex, typeIndex,
				externalFindingsGroupDescriptionIndex, null, openProjectIndex(MetaIndex.class, null),
				CoreConfiguration.hasDisabledImplausibleLinesCheck(serviceInfo.getProjectStorageSystem()),
				ExecuteInParallelBatchesFunction.createSingleThreadedExecutor(), parameters.getRepositoryId());
		// Only parsers implementing IPathPrefixedReportParser take a prefix here, but the import
		// info builder records the prefix for every format.
		if (reportParser instanceof IPathPrefixedReportParser) {
			String pathPrefix = parameters.getPathPrefix();
			// A null prefix leaves the parser's own default in place instead of overwriting it.
			if (pathPrefix != null) {
				((IPathPrefixedReportParser) reportParser).setPathPrefix(pathPrefix);
			}
		}

		// The parser is returned fully initialized, with the prefix applied where it is supported.
		return reportParser;
	}

}
