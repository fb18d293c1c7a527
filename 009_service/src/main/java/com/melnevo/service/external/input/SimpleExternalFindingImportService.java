/*
 * Accepts a POST body of external finding file data for an external analysis session and passes
 * it, with the raw session ID and query options, to the inherited process method. The
 * processRequest override turns the findings into import infos for a given session and merges them
 * into the session index. Every project index it reads is opened at the branch and timestamp of
 * the session's commit, so file paths and token content are resolved against the code as it stood
 * at that commit. Parsing runs on a single-threaded executor, and a report parse failure becomes a
 * 400 response.
 */
package com.melnevo.service.external.input;

import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.generic.ExternalFindingFileData;
import com.melnevo.index.report.generic.GenericExternalFindingsParser;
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

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Resource for importing external findings into an external analysis session. The findings are converted to the
 * internal import format.
 */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/external-findings")
public class SimpleExternalFindingImportService
		extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload external findings", description = "Adds external findings to the session. " +
			"For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.",
			tags = {"External Analysis", "Findings"},
			responses = {
					@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "404", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
					@ApiResponse(responseCode = "400", description = "Failed to parse provided report.")
			})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void uploadExternalFindings(
			@Parameter(description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.")
			@PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<ExternalFindingFileData> externalFindings)
			throws StorageException {
		// A List<ExternalFindingFileData> is not a List<IExternalUploadRequestPart> because Java
		// generics are invariant, so the findings are copied into a list of the interface type
		// that process accepts.
		List<IExternalUploadRequestPart> requestParts = new ArrayList<>(externalFindings);
		// The session ID is passed through unchanged; per the parameter description it may be the
		// literal "auto-create" rather than an existing session ID.
		process(EHttpMethod.POST, requestParts, parameters, sessionId);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
								  List<IExternalUploadRequestPart> externalData,
								  SessionBasedExternalAnalysisServiceQueryOptions parameters) throws StorageException {
		CommitDescriptor commit = session.getCommit();

		// Reading at the commit's own timestamp on its branch ties path lookups, token elements
		// and line infos to the same code state the uploaded findings refer to.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());

		// These indexes are project-scoped, while the group description index below is opened from
		// the global storage system and is shared across projects.
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccess);
		TokenElementIndexCache tokenElementIndexCache = new TokenElementIndexCache(
				openProjectIndex(TokenElementIndex.class, "content", historyAccess), Collections.emptyList());
		TokenElementLineInfoIndex tokenElementLineInfoIndex = openProjectIndex(TokenElementLineInfoIndex.class,
				historyAccess);
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class, historyAccess);
		ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex = getGlobalStorageSystem()
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);

		// The executor passed to init is single-threaded, so all parsing for this request happens
		// on one thread.
		GenericExternalFindingsParser parser = new GenericExternalFindingsParser(false);
		parser.init(tokenElementIndexCache, tokenElementLineInfoIndex, binaryElementIndex, pathLookupIndex, null,
				externalFindingsGroupDescriptionIndex, null, null, false,
				ExecuteInParallelBatchesFunction.createSingleThreadedExecutor(), null);

		List<ExternalFindingFileData> findings = new ArrayList<>();
		// The cast assumes every request part is ExternalFindingFileData; a part of any other type
		// would throw ClassCastException here, before any parsing starts.
		for (IExternalUploadRequestPart datum : externalData) {
			findings.add((ExternalFindingFileData) datum);
		}

		try {
			// The parser collects all findings of the request into one info object, which is why
			// it is wrapped in a single-element list for the merge.
			parser.parseReport(findings);

			// Insert the generated import infos into the session
			sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(parser.getInfos()));
		} catch (ReportParserException e) {
			// Only ReportParserException is mapped to 400 with its message; a StorageException
			// from the merge propagates unchanged to the caller.
			throw new BadRequestException("Failed to parse report: " + e.getMessage(), e);
		}
	}

}
