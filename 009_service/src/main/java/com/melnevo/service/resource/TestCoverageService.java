/*
 * Serves line coverage for one file, merged over the requested partitions and corrected against
 * the file's line structure. getTestCoverage removes an architecture prefix and, for paths ignored
 * for coverage, returns a LineCoverageInfo built with false without touching any index; otherwise
 * it calls loadCoverage. The deprecated legacy endpoint only forwards to getTestCoverage with the
 * same arguments. loadCoverage merges the stored coverage, uses a placeholder when there is none,
 * loads the file's line info, and has CoverageAdjuster correct the coverage against it. When there
 * is no line info for the path, null is returned, which the endpoints document as a 204.
 */
package com.melnevo.service.resource;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.testcoverage.CoverageAdjuster;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns the line coverage info for the given path.
 */
@Path("api/projects/{project}/test-coverage")
@SuppressWarnings("unused")
public class TestCoverageService extends CoverageServiceBase {

	/**
	 * Shared name of the query parameter, so both endpoints accept the same method-coverage flag.
	 */
	public static final String INCLUDE_METHOD_COVERAGE_PARAMETER_NAME = "include-method-coverage";

	/**
	 * Retrieves the coverage of the given element.
	 */
	@GET
	@Path("{uniformPath: .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Returns test coverage", description = "Returns the line coverage data for an element.", tags = {
			"Test Coverage" }, responses = {
					@ApiResponse(responseCode = "204", description = "The uniform path is not available.") })
	public LineCoverageInfo getTestCoverage(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("partitions") @Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider. If this parameter is omitted every partition will be taken.") List<String> partitions,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970)"
					+ " for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@QueryParam(
			value = INCLUDE_METHOD_COVERAGE_PARAMETER_NAME)
			@Parameter(description = "If true, the coverage will include method-accurate coverage.")
			@DefaultValue(
			"false") boolean includeMethodAccurateCoverage)
			throws StorageException {
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		// Ignored paths return immediately, before the history option is even resolved.
		if (isPathIgnoredForCoverage(uniformPath)) {
			return new LineCoverageInfo(false);
		}
		// The optional branch-and-timestamp parameter is resolved to a history option before any
		// index is opened.
		return loadCoverage(uniformPath, partitions, determineHistoryOption(commit), includeMethodAccurateCoverage);
	}

	/**
	 * Deprecated public variant of {@link #getTestCoverage}.
	 */
	@GET
	@Path("{uniformPath: .*}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0, deprecatedSince = EMelnevoVersion.VERSION_2024_7_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Returns test coverage", description = "Returns the line coverage data for an element.", tags = {
			"Test Coverage" }, responses = {
					@ApiResponse(responseCode = "204", description = "The uniform path is not available.") })
	public LineCoverageInfo getLegacyTestCoverage(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("partitions") @Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider. If this parameter is omitted every partition will be taken.") List<String> partitions,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970)"
					+ " for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@QueryParam(
			value = INCLUDE_METHOD_COVERAGE_PARAMETER_NAME)
			@Parameter(description = "If true, the coverage will include method-accurate coverage.")
			@DefaultValue(
			"false") boolean includeMethodAccurateCoverage)
			throws StorageException {
		// Pure delegation, so the legacy endpoint behaves exactly like the current one, including
		// prefix removal and ignored paths.
		return getTestCoverage(uniformPath, partitions, commit, includeMethodAccurateCoverage);
	}

	/**
	 * Loads coverage and corrects it using the {@link CoverageAdjuster}.
	 */
	private LineCoverageInfo loadCoverage(UniformPath uniformPath, List<String> partitions,
			HistoryAccessOption historyAccessOption, boolean includeMethodAccurateCoverage)
			throws StorageException {

		// Null when no stored coverage exists for the path in the selected partitions; the
		// parameter description states that an omitted partitions list means every partition.
		LineCoverageInfo result = loadAndMergeCoverageData(uniformPath, partitions, historyAccessOption, includeMethodAccurateCoverage);
		// Presence is recorded before the placeholder replaces null, so the adjuster can tell real
		// coverage from the placeholder.
		boolean lineCoverageInfoPresent = result != null;
		if (!lineCoverageInfoPresent) {
			// Placeholder so that the adjuster always receives an object even when nothing was
			// stored.
			result = new LineCoverageInfo(-1L, -1L, false);
		}

		// Line info is read at the same history option as the coverage, keyed by the path string.
		TokenElementLineInfo elementLineInfo = getProjectStorageSystem()
				.openProjectIndex(TokenElementLineInfoIndex.class, historyAccessOption)
				.getLineInfo(uniformPath.toString());

		if (elementLineInfo == null) {
			// Without line info the path is treated as unavailable, even if coverage was found for
			// it.
			return null;
		}
		// Receives the element's line info, the coverage and the presence flag; result is returned
		// after this call.
		CoverageAdjuster.correctLineCoverage(uniformPath.toString(), elementLineInfo, result,
				lineCoverageInfoPresent);

		return result;
	}
}
