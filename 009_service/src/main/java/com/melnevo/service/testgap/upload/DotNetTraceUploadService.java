/*
 * Accepts .NET profiler trace uploads for a named program version and turns the executed methods
 * into per-file line coverage. The version is first resolved to a branch and timestamp, and the
 * reports then go through the base class's upload flow under the "auto-create" session.
 * SourceLocationBasedUploadServiceBase.processRequest calls parseReport on each report, merging
 * the returned ids into one set. It then calls doMappingAndCreateImportInfos with that set,
 * mapping the ids against the DotNetMethodMappingIndex on the default branch at the session's
 * commit. Methods from System, System.* and mscorlib assemblies are dropped during parsing, before
 * any mapping happens.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.testgap.SourceLocation;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.ProfilerIdFeature;
import com.melnevo.index.testgap.dotnet.traces.DotNetTraceUtils;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.BodyPartWrapper;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Service to upload .NET coverage to Melnevo. The executed methods are read from the uploaded traces (see
 * {@link DotNetTraceUtils}).
 */
@Path("api/projects/{project}/external-analysis/dotnet-ephemeral-trace")
public class DotNetTraceUploadService
		extends SourceLocationBasedUploadServiceBase<ProfilerIdFeature, VersionBasedExternalUploadServiceQueryOptions> {

	/** Name of the System assembly, that we skip */
	private static final String SYSTEM_ASSEMBLY_NAME = "System";

	/** Prefix of the System assembly. All assemblies with this prefix are skipped. */
	private static final String SYSTEM_ASSEMBLY_PREFIX = SYSTEM_ASSEMBLY_NAME + ".";

	/** Name of the mscorlib assembly, that we skip */
	private static final String MSCORLIB_ASSEMBLY_NAME = "mscorlib";

	/**
	 * Endpoint entry point; it fails if the version is unknown, so the version must already be in
	 * the project's DotNetVersionIndex.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload .NET profiler coverage", description = "Imports coverage information from the .NET profiler (profiles only on the method level).", tags = {
			"External Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "The provided program version is not known to Melnevo."),
					@ApiResponse(responseCode = "400", description = "No reports provided via the report multi-part form data parameter"), })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void uploadDotNetTrace(
			@Parameter(description = "The parameter that contains the program version to which the uploaded coverage belongs.", required = true) @QueryParam("version") String version,
			@Parameter(description = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions."
					+ "The partition parameter is only required with an auto-create session.", required = true) @QueryParam("partition") String partition,
			@Parameter(description = "A message that describes the external analysis, similar to a commit message.") @QueryParam("message") @DefaultValue("External analysis data upload") String message,
			@Parameter(required = true, array = @ArraySchema(schema = @Schema(type = "string", format = "binary"))) @FormDataParam("report") List<FormDataBodyPart> reports)
			throws StorageException, IOException {
		// Looks the version up in DotNetVersionIndex and stores its branch and timestamp as the
		// unresolved commit of the session parameters.
		VersionBasedExternalUploadServiceQueryOptions parameters = this.createParameters(version, message, partition);
		// Goes through the "auto-create" session id, so the session is created, filled and
		// committed within this one request.
		this.processVersionBased(parameters, reports);
	}

	/**
	 * Receives the merged, de-duplicated profiler ids of all reports in the request.
	 */
	@Override
	protected ExternalAnalysisImportInfos doMappingAndCreateImportInfos(HistoryAccessOption historyAccessOption,
			Set<ProfilerIdFeature> features,
			VersionBasedExternalUploadServiceQueryOptions parameters) throws StorageException {
		// The access option comes from processRequest and points at the default branch at the
		// session's commit, so the mapping reflects the code at that point.
		DotNetMethodMappingIndex mappingIndex = openProjectIndex(DotNetMethodMappingIndex.class, historyAccessOption);
		// Copied into a list because the mapping result is matched to the features by position.
		return createImportInfos(new ArrayList<>(features), mappingIndex, historyAccessOption.getTimestamp());
	}

	/**
	 * Creates the {@link ExternalAnalysisImportInfos} which get written to the project index.
	 *
	 * @param timestamp The timestamp of the branch (see {@link HistoryAccessOption}), needed to get the validity of the
	 *                  {@link ExternalAnalysisImportInfo ExternalAnalysisImportInfo's}.
	 */
	private static ExternalAnalysisImportInfos createImportInfos(List<ProfilerIdFeature> features,
			DotNetMethodMappingIndex mappingIndex, long timestamp) throws StorageException {
		// The result runs parallel to the features list: entry i is the location of feature i, or
		// null if it could not be mapped.
		List<SourceLocation> locations = mappingIndex.getSourceLocations(features);
		// Counts misses per assembly name, not per method, so the warning stays short even when
		// many methods are missing.
		CounterSet<String> unmappedFeatures = new CounterSet<>();
		for (int i = 0; i < features.size(); i++) {
			if (locations.get(i) == null) {
				unmappedFeatures.inc(features.get(i).getAssemblyName());
			}
		}
		// Logs only when at least one feature failed to map.
		if (!unmappedFeatures.getKeys().isEmpty()) {
			StringWriter writer = new StringWriter();
			unmappedFeatures.printValueDistribution(new PrintWriter(writer), false);
			LOGGER.warn("Could not find methods in the following assemblies (ordered by number of misses):\n"
					+ writer.toString());
		}

		// Unmapped nulls are dropped before grouping; for example, features mapped to fileA, fileA
		// and null give one group, fileA, holding two locations.
		Map<String, List<SourceLocation>> groupedLocations = locations.stream().filter(Objects::nonNull)
				.collect(Collectors.groupingBy(SourceLocation::getUniformPath));

		// Produces one line-coverage import info per uniform path, all stamped with the branch
		// timestamp.
		return new ExternalAnalysisImportInfos(CollectionUtils.map(groupedLocations.entrySet(),
				entry -> createImportInfo(timestamp, entry.getKey(), entry.getValue())));
	}

	/** We exclude .NET system libraries from the coverage measurements */
	private static boolean shouldAnalyzeAssembly(String assemblyName) {
		// The checks are exact and case-sensitive: "System", "System.Core" and "mscorlib" are
		// skipped, while "SystemX" (no dot) and "system" are analyzed.
		return !(assemblyName.equals(MSCORLIB_ASSEMBLY_NAME) || assemblyName.equals(SYSTEM_ASSEMBLY_NAME) || assemblyName
				.startsWith(SYSTEM_ASSEMBLY_PREFIX));
	}

	/**
	 * Parses the reports – it returns all found profilerIDs.
	 */
	@Override
	protected Set<ProfilerIdFeature> parseReport(BodyPartWrapper bodyPartWrapper) {
		// Passes the assembly filter into the reader, so excluded methods never reach the mapping
		// step.
		return DotNetTraceUtils.readExecutedMethods(bodyPartWrapper.getBodyPart(), bodyPartWrapper.getFileName(),
				DotNetTraceUploadService::shouldAnalyzeAssembly);
	}

	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		// The raw results store is the "dot-net-method-mappings" store belonging to
		// DotNetMethodMappingIndex.
		return openStoreInProject("dot-net-method-mappings", DotNetMethodMappingIndex.class);
	}

}
