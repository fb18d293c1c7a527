package com.melnevo.service.testgap.upload;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.testgap.SourceLocation;
import com.melnevo.index.testgap.plsql.HProfMethodMappingIndex;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.BodyPartWrapper;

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
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Service to upload executed PL/SQL method information obtained via the PL/SQL Hierarchical Profiler.
 */
@Path("api/projects/{project}/external-upload/session/{sessionId}/plsql-hprof")
public class HProfCoverageUploadService
		extends SourceLocationBasedUploadServiceBase<String, SessionBasedExternalAnalysisServiceQueryOptions> {

	/** The prefix to a profiler line in a HProfIndexer file that contains coverage info. */
	private static final String PROCEDURE_CALL = "P#C";

	/** Regex pattern to match procedure calls in HProF output */
	private static final Pattern PROCEDURE_CALL_PATTERN =
			Pattern.compile(PROCEDURE_CALL + " .*\"(.*)\"\\.\"(.*)\"::\\d*.\"(.*)\"#.*");

	/**
	 * Session-based upload: the reports are added to an existing session, or to an auto-created
	 * one when the session ID is "auto-create".
	 */
	@POST
	@Operation(summary = "Upload PL/SQL coverage", description = "Adds coverage information from the PL/SQL Hierarchical Profiler profiler to the session. For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.", tags = {
			"External Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "404", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "No reports provided via the report multi-part form data parameter"),
					@ApiResponse(responseCode = "400", description = "Upload failed. PL/SQL Hierarchical Profiler analysis is not enabled."), })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void uploadHProfCoverage(
			@Parameter(description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.") @PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@Parameter(required = true, array = @ArraySchema(schema = @Schema(type = "string", format = "binary"))) @FormDataParam("report") List<FormDataBodyPart> reports)
			throws StorageException, IOException {
		// Reports are read and logged before processing, so a failing upload still leaves its
		// input in the log.
		List<BodyPartWrapper> bodyParts = readFormDataBodyParts(reports);
		logManager.logReports(bodyParts);

		process(EHttpMethod.POST, new ArrayList<>(bodyParts), parameters, sessionId);
	}

	/**
	 * Check if PL/SQL Hierarchical Profiler is enabled.
	 */
	private void checkIfHProfIsEnabled() throws StorageException {
		// The check reads the current analysis configuration (null history option), not the
		// configuration at the session's commit.
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		Set<EAnalysisTool> configuredTools = AnalysisProfileUtils.getConfiguredTools(projectMetaIndex);
		if (!(configuredTools.contains(EAnalysisTool.PLSQL_HPROF))) {
			throw new BadRequestException("Upload failed. " + EAnalysisTool.PLSQL_HPROF.getReadableName()
					+ " analysis is not enabled in the analysis configuration for project: "
					+ String.valueOf(serviceInfo.getPrimaryPublicId()) + ".");
		}
	}

	/**
	 * Maps the procedures to source locations using the {@link HProfMethodMappingIndex} and creates the
	 * {@link ExternalAnalysisImportInfo}s for them.
	 */
	@Override
	protected ExternalAnalysisImportInfos doMappingAndCreateImportInfos(HistoryAccessOption historyAccessOption,
			Set<String> procedures, SessionBasedExternalAnalysisServiceQueryOptions parameters) throws StorageException {

		// Check if PL/SQL Hierarchical Profiler is enabled in the project
		checkIfHProfIsEnabled();

		// The check runs before the mapping index is opened, so a disabled profiler fails the
		// request with 400 even when a mapping index happens to exist.
		HProfMethodMappingIndex mappingIndex = openProjectIndex(HProfMethodMappingIndex.class, historyAccessOption);
		// The procedure set is copied into a list because the mapping call and the difference with
		// mapped keys expect a list.
		return createImportInfos(new ArrayList<>(procedures), mappingIndex, historyAccessOption.getTimestamp());
	}

	/**
	 * Parses the methodKeys from the coverage report via regex.
	 * <p>
	 * E.g.:
	 *
	 * <pre>
	 * P#C 1 1 "SH"."CUSTOMERS_PKG"::146.6"PRINT_CUSTOMERS"#1350
	 * </pre>
	 */
	@Override
	protected Set<String> parseReport(BodyPartWrapper bodyPartWrapper) {
		// A set removes duplicates: a procedure called many times in one report yields one key.
		Set<String> procedureKeys = new HashSet<>();
		// Only lines starting with "P#C" are tried against the pattern. Other lines, and call
		// lines that do not match, are skipped without error.
		for (String line : StringUtils.splitLines(bodyPartWrapper.getBodyPart())) {
			if (line.startsWith(PROCEDURE_CALL)) {
				Matcher matcher = PROCEDURE_CALL_PATTERN.matcher(line);
				if (matcher.matches()) {
					// Get relevant groups
					String schema = matcher.group(1);
					// For the Javadoc example the groups are SH, CUSTOMERS_PKG and
					// PRINT_CUSTOMERS, which gives the key "SH.CUSTOMERS_PKG.PRINT_CUSTOMERS".
					String packageName = matcher.group(2);
					String procedure = matcher.group(3);

					// Concatenate them to form the key
					procedureKeys.add(schema + "." + packageName + "." + procedure);
				}
			}
		}
		return procedureKeys;
	}

	/**
	 * Creates the {@link ExternalAnalysisImportInfos} which get written to the project index.
	 * <p>
	 * This step groups the mapped methods by their uniform path. For each path a new {@link ExternalAnalysisImportInfo}
	 * is created, containing the mapped methods, the commit info and the file path.
	 *
	 * @param timestamp The timestamp of the branch (see {@link HistoryAccessOption}), needed to get the validity of the
	 *                  {@link ExternalAnalysisImportInfo ExternalAnalysisImportInfo's}.
	 */
	private static ExternalAnalysisImportInfos createImportInfos(List<String> procedures,
			HProfMethodMappingIndex mappingIndex, long timestamp) throws StorageException {
		// Keys are looked up as prefixes, so one procedure key can yield several pairs, for
		// example for overloads.
		PairList<String, SourceLocation> mappings = mappingIndex.getSourceLocationsForKeyPrefixes(procedures);

		// Procedures that produced no pair at all are reported. They are sorted so the log output
		// is deterministic.
		Set<String> unmappedProcedures = CollectionUtils.differenceSet(procedures, mappings.extractFirstList());
		String warningMessage = unmappedProcedures.stream().sorted().collect(
				Collectors.joining(StringUtils.LINE_SEPARATOR));
		if (!warningMessage.isEmpty()) {
			LOGGER.warn("Could not map procedures:\n" + warningMessage);
		}

		List<SourceLocation> locations = mappings.extractSecondList();

		// Unlike the .NET mapping, this list has no null entries, so no filtering is needed before
		// grouping.
		Map<String, List<SourceLocation>> groupedLocations = locations.stream()
				.collect(Collectors.groupingBy(SourceLocation::getUniformPath));

		return new ExternalAnalysisImportInfos(CollectionUtils.map(groupedLocations.entrySet(),
				entry -> createImportInfo(timestamp, entry.getKey(), entry.getValue())));
	}
}
