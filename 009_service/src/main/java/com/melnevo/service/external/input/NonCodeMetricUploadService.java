/*
 * Accepts non-code metric entries posted to an external-analysis session and stores them in that
 * session's import index. The endpoint widens the entries to upload request parts and hands them,
 * with the session id and options, to the inherited process method. processRequest overrides the
 * base class hook and receives the session, its index and the same parts. It rejects an empty list
 * and then takes one of two paths. For a session with a target storage, the raw entries are
 * serialized to JSON as a single generic non-code report. Otherwise they are parsed against
 * project indexes read at the session's commit, and the parser's results are merged in.
 */
package com.melnevo.service.external.input;

import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.report.generic.GenericNonCodeMetricsParser;
import com.melnevo.index.report.generic.NonCodeMetricsEntry;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.reportparser.parser.ReportParserException;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

@Path("api/projects/{project}/external-analysis/session/{sessionId}/non-code-metrics")
public class NonCodeMetricUploadService
        extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {
    /**
     * The name under which the serialized JSON is added to the report builder on the unparsed
     * path, so each such upload produces one report under this fixed name.
     */
    private static final String NON_CODE_REPORT_FILE_NAME = "non-code-report";

    /**
     * Inserts the given {@link NonCodeMetricsEntry}s into session index.
     */
    @POST
    @PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
    @Operation(summary = "Upload non-code metrics",
            description = "Adds non-code metrics to the session. " + "For performance reasons, it is recommended to " +
                    "batch calls to this service, i.e. not commit all " + "files " + "using single calls.",
            tags = {"External Analysis", "External Metrics"},
            responses = {
                    @ApiResponse(responseCode = "400", description = "Partition name not provided."),
                    @ApiResponse(responseCode = "404",
                            description = "Revision provided in the query parameter could not be found."),
                    @ApiResponse(responseCode = "404", description = "No session with provided id found."),
                    @ApiResponse(responseCode = "400",
                            description = "Provided partition name is different from the one " +
                                    "used to create the session."),
                    @ApiResponse(responseCode = "400",
                            description = "Provided upload message is different from the one " +
                                    "used to create the session."),
                    @ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
                    @ApiResponse(responseCode = "400",
                            description = "Upload was rejected, because it refers to a timestamp too far back in " +
                                    "time."),
                    @ApiResponse(responseCode = "400", description = "No content provided."),
                    @ApiResponse(responseCode = "400", description = "Invalid content provided."),
            })
    @RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
    public void uploadNonCodeMetrics(
            @Parameter(description = "If session ID is provided, the results will be appended to the given session " +
                    "instead of creating a new session. Use \"auto-create\" in place of session ID to " + "create a " +
                    "new session, perform upload and commit session in one step.")
            @PathParam("sessionId") String sessionId,
            @BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
            @RequestBody(required = true) List<NonCodeMetricsEntry> externalNonCodeMetrics) throws StorageException {
        // Copies into a list of the interface type, since a List<NonCodeMetricsEntry> cannot be
        // passed where a List<IExternalUploadRequestPart> is expected. Only the references are
        // copied, not the entries.
        List<IExternalUploadRequestPart> requestParts = new ArrayList<>(externalNonCodeMetrics);
        // sessionId is passed as given, so it may name an existing session or be the "auto-create"
        // value described in the parameter.
        process(EHttpMethod.POST, requestParts, parameters, sessionId);
    }

    @Override
    protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
                                  List<IExternalUploadRequestPart> externalData,
                                  SessionBasedExternalAnalysisServiceQueryOptions parameters) throws StorageException {
        // Checked before the branch, so both paths reject an empty JSON array with a 400.
        if (externalData.isEmpty()) {
            throw new BadRequestException("Empty content provided.");
        }

        // Sessions with a target storage skip parsing entirely: no project index is opened and the
        // entries are kept as raw JSON.
        if (session.getTargetStorage() != null) {
            processAndInsertUnparsedMetrics(session, sessionIndex, externalData, parameters);
            // Returning here keeps the parsing path from also running on the same upload.
            return;
        }

        CommitDescriptor commit = session.getCommit();

        // Every index below is read at the session commit's branch and timestamp, so the parser
        // resolves paths against the project as it stood at that commit rather than at the latest
        // state.
        HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.getBranchName(),
                commit.getTimestamp());
        PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccess);
        // The token element index is opened under the name "content" and wrapped in a cache, with
        // an empty list as the cache's second argument.
        TokenElementIndexCache tokenElementCache =
                new TokenElementIndexCache(openProjectIndex(TokenElementIndex.class,
                        "content", historyAccess), Collections.emptyList());

        TokenElementLineInfoIndex tokenElementLineInfoIndex = openProjectIndex(TokenElementLineInfoIndex.class,
                historyAccess);
        BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class,
                historyAccess);

        GenericNonCodeMetricsParser parser = new GenericNonCodeMetricsParser();
        // The four indexes and a single-threaded executor are the only non-null inputs, so parsing
        // runs in one thread. The remaining arguments are null or false.
        parser.init(tokenElementCache, tokenElementLineInfoIndex, binaryElementIndex, pathLookupIndex, null, null,
                null, null, false, ExecuteInParallelBatchesFunction.createSingleThreadedExecutor(), null);

        // Narrows each part back to NonCodeMetricsEntry. uploadNonCodeMetrics only puts such
        // entries in, and a part of another type would fail here with ClassCastException.
        List<NonCodeMetricsEntry> metrics = new ArrayList<>();
        for (IExternalUploadRequestPart metric : externalData) {
            metrics.add((NonCodeMetricsEntry) metric);
        }

        // Parsing finishes before anything is written, so a ReportParserException leaves the
        // session index untouched. It becomes a 400 whose message starts with "Invalid report: "
        // and keeps the parser exception as its cause.
        try {
            parser.parse(metrics);
            sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(parser.getInfos()));
        } catch (ReportParserException e) {
            throw new BadRequestException("Invalid report: " + e.getMessage(), e);
        }
    }

    /**
     * Unlike the parsing path, this path calls checkSession with the options and session itself
     * before writing. It then stores the upload as a report built under the non-code metrics path
     * prefix in the generic non-code format.
     */
    private static void processAndInsertUnparsedMetrics(ExternalAnalysisSessionInfo session,
                                                        ExternalAnalysisImportSessionIndex sessionIndex, List<IExternalUploadRequestPart> externalData, SessionBasedExternalAnalysisServiceQueryOptions parameters) throws StorageException {
        checkSession(parameters, session);
        ExternalAnalysisImportInfoReport.Builder builder =
                new ExternalAnalysisImportInfoReport.Builder(EMetricSchemaSource.NON_CODE_METRICS.getPathPrefix(),
                        EReportFormat.GENERIC_NON_CODE);

        // The whole list becomes one JSON string, so an upload of three entries yields a single
        // report holding a three-element array, not three reports.
        builder.addReport(NON_CODE_REPORT_FILE_NAME, JsonUtils.serializeToJSON(externalData));

        sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(builder.build()));
    }
}
