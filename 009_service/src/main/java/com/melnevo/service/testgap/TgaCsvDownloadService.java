/*
 * Serves the project's test gap data as a downloadable CSV file. The endpoint builds a TGA request
 * from the query parameters, fetches and assesses the method data, then writes one row per method
 * into a CSV string. Rows are sorted by path and method name. Each row is enriched with line
 * numbers read from the line info index at the request's index access commit, and with a link to
 * the file at that commit. The execution-only assessment type changes both the download file name
 * and the title of the fifth column.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.util.CsvServiceUtils;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.supercsv.io.CsvListWriter;

/**
 * Downloads TGA information (optionally filtered) as a CSV file
 */
@Path("api/projects/{project}/test-gaps.csv")
public class TgaCsvDownloadService extends CrossAnnotationServiceBase {
	/**
	 * Column titles for the CSV header; the header written in writeTestGapCsv and the values in
	 * writeInformationForMethod must list the same columns in the same order.
	 */
	private static final String CSV_HEADER_TEST_STATE = "Test State";
	private static final String CSV_HEADER_EXECUTION_STATE = "Execution State";
	private static final String CSV_HEADER_METHOD_NAME = "Method Name";
	private static final String CSV_HEADER_METHOD_LINES_REGION = "Method Region Lines";
	private static final String CSV_HEADER_METHOD_OFFSET_REGION = "Method Region Offsets";
	private static final String CSV_HEADER_UNIFORM_PATH = "Uniform Path";
	private static final String CSV_HEADER_FILE_NAME = "File Name";
	private static final String CSV_HEADER_LINK = "Link";

	/**
	 * Fetches the assessed TGA data for the given coverage sources, time interval, issue and
	 * assessment options, and returns it as a CSV download. The exclude-unchanged-methods flag is
	 * passed through to the row filter.
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = {
			AnalysisStateContributor.class, RequestContributor.class
	})
	@Operation(summary = "Download test gap data", description = "Downloads test gap information as a CSV file", tags = {
			"Test Gap Analysis"
	}, responses = {
			@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given " +
					"timestamp."),
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution " +
					"treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
			@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
			@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.")
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	public Response getTestGapDataAsCsv(@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
										@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
										@BeanParam TgaRequestQueryOptions tgaRequestParameters,
										@BeanParam IssueTgaParameters issueTgaParameters,
										@BeanParam TgaRequestAssessmentQueryOptions assessmentOptions,
										@Parameter(description = "Parameter determining if only changed methods " +
												"should be returned")
										@QueryParam(value = "exclude-unchanged-methods") boolean excludeUnchangedMethods) throws StorageException, RepositoryException {
		// Cross-annotation permissions are checked before any request is built, so a caller
		// without access never causes data to be fetched.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters,
				issueTgaParameters, assessmentOptions);
		// Fetching and assessing happens once, here; the CSV writer below only reads the result.
		AssessedTgaData assessedTestGapData = request.fetchAndAssessData();
		// Execution-only assessment produces "execution" as the download name, and every other
		// type produces "testgaps"; the same flag picks the fifth column's title.
		boolean isExecutionOnly = request.getTgaAssessmentType() == ETgaAssessmentType.EXECUTION_ONLY;
		String filename = "testgaps";
		if (isExecutionOnly) {
			filename = "execution";
		}

		// The whole CSV is built in memory as a string; the lambda receives the writer, and any
		// exception it throws comes out of this call.
		String entity = CsvServiceUtils.createCsvString(csvListWriter -> {
			// The commit used to access the index is passed on, so line numbers and links refer to
			// the same code state that the data was assessed against.
			writeTestGapCsv(csvListWriter, assessedTestGapData, isExecutionOnly, request.getIndexAccessCommit(),
					excludeUnchangedMethods);
		});
		return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.TEXT_CSV_TYPE, filename);
	}

	/**
	 * Writes the header, then one row per method that passes the filter. The line info index is
	 * opened at endCommit, and each distinct file is looked up once before the rows are written.
	 */
	private void writeTestGapCsv(CsvListWriter csvListWriter, AssessedTgaData assessedTestGapData,
								 boolean isExecutionOnly, CommitDescriptor endCommit, boolean excludeUnchangedMethods) throws IOException, StorageException {
		// Only the title of the fifth column differs between the two modes; the value in that
		// column is always the method's test gap state.
		String fifthColumnName = CSV_HEADER_TEST_STATE;
		if (isExecutionOnly) {
			fifthColumnName = CSV_HEADER_EXECUTION_STATE;
		}
		csvListWriter.writeHeader(CSV_HEADER_UNIFORM_PATH, CSV_HEADER_METHOD_NAME, CSV_HEADER_METHOD_LINES_REGION,
				CSV_HEADER_METHOD_OFFSET_REGION, fifthColumnName, CSV_HEADER_FILE_NAME, CSV_HEADER_LINK);

		// The flag for excluding unchanged methods decides which methods filterByGrayState keeps.
		List<AssessedTgaData.AssessedMethodData> methods =
				assessedTestGapData.filterByGrayState(excludeUnchangedMethods);
		// Methods are sorted by uniform path, and ties are broken by method name. For example,
		// a/B.java#foo comes before a/B.java#zap, which comes before a/C.java#bar.
		List<AssessedTgaData.AssessedMethodData> sortedMethods = CollectionUtils.sort(methods, AssessedTgaData.AssessedMethodData.UNIFORM_PATH_COMPARATOR.thenComparing(AssessedTgaData.AssessedMethodData.METHOD_NAME_COMPARATOR));

		URI baseUrl = serviceInfo.getRequestBaseUri();

		TokenElementLineInfoIndex tokenElementLineInfoIndex =
				openProjectIndex(TokenElementLineInfoIndex.class, HistoryAccessOption.readCommit(endCommit));

		// The architecture prefix is stripped before the lookup, and duplicates are removed, so
		// each file is queried only once. Because zipAsMap pairs entries by position, getLineInfos
		// must return one result per path, in the same order.
		List<String> uniformPaths =
				sortedMethods.stream().map(TgaCsvDownloadService::getArchitectureResolvedUniformPath).distinct()
						.toList();
		Map<String, TokenElementLineInfo> elementLineInfos = CollectionUtils.zipAsMap(uniformPaths,
				tokenElementLineInfoIndex.getLineInfos(uniformPaths));
		for (AssessedTgaData.AssessedMethodData method : sortedMethods) {
			// The key is resolved the same way as when the map was built.
			// writeInformationForMethod dereferences this info, so every resolved path needs an
			// entry.
			TokenElementLineInfo tokenElementInfo = elementLineInfos.get(getArchitectureResolvedUniformPath(method));
			writeInformationForMethod(csvListWriter, endCommit, baseUrl, method, tokenElementInfo);
		}
	}

	private static String getArchitectureResolvedUniformPath(AssessedTgaData.AssessedMethodData method) {
		return ArchitectureMetricsUtils.removeArchitecturePathPrefix(method.getLocation().getUniformPath());
	}

	private void writeInformationForMethod(CsvListWriter csvListWriter, CommitDescriptor endCommit, URI baseUrl,
										   AssessedTgaData.AssessedMethodData method,
										   TokenElementLineInfo tokenElementLineInfo) throws IOException {
		// Character offsets of the method region are converted to line numbers through the file's
		// raw offset converter. For example, a region spanning offsets 200 to 950 might become
		// "[12-40]". The offset form of the same region is written in its own column.
		int startLine =
				tokenElementLineInfo.getRawLineOffsetConverter().getLine(method.getLocation().getRegion().getStart());
		int endLine =
				tokenElementLineInfo.getRawLineOffsetConverter().getLine(method.getLocation().getRegion().getEnd());
		String lineRegion = "[" + startLine + "-" + endLine + "]";
		ETestGapState nodeState = method.getTestGapState();
		String methodName = method.getMethodName();
		// The CSV columns and the link use the method's unresolved uniform path, with any
		// architecture prefix still present. Only the line lookup uses the stripped path.
		String shortName = UniformPathUtils.getElementName(method.getLocation().getUniformPath());
		String linkToFile = createLinkToFile(baseUrl, method.getLocation().getUniformPath(),
				method.getLocation().getRegion(), endCommit);
		// The order of these values matches the header: path, name, line region, offset region,
		// state, file name, link.
		csvListWriter.write(method.getLocation().getUniformPath(), methodName, lineRegion,
				method.getLocation().getRegion().toString(), nodeState.getShortDescription(), shortName, linkToFile);
	}

	private String createLinkToFile(URI baseUrl, String uniformPath, OffsetBasedRegion region,
									CommitDescriptor commitDescriptor) {
		// A link provider is built for each row from the request base URI, the primary public
		// project id and the commit, so the link points to the region in the file at that commit.
		return new MelnevoCommitLinkProvider(baseUrl.toString(),
				serviceInfo.getPrimaryPublicId(), commitDescriptor).createLinkToFile(uniformPath, region);
	}

}
