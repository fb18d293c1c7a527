/*
 * Serves probe coverage for one file. The path is first stripped of its architecture prefix and
 * checked against the coverage ignore rules. The coverage of every requested partition is then
 * read from the probe coverage index at the requested commit and merged into one result. A null
 * return, which JAX-RS sends as an empty 204 response, stands both for ignored paths and for files
 * without coverage.
 */
package com.melnevo.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.testcoverage.ProbeCoverageIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Reports probe coverage for resources in a project */
@Path("api/projects/{project}/probe-coverage")
@SuppressWarnings("deprecation")
public class ProbeCoverageService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns the probe coverage for a file */
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Get probe coverage", description = "Returns the probe coverage data for an element.", responses = {
			@ApiResponse(responseCode = "204", description = "No probe coverage is available for the given uniformPath.") }, tags = {
					"Test Coverage" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ProbeCoverageInfo getProbeCoverage(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@QueryParam("partitions") @Parameter(description = "This parameter may be given multiple times. Specifies the test coverage "
					+ "partitions to consider. If this parameter is omitted every partition will be taken.") List<String> partitions)
					throws StorageException {
		// Both the ignore check and the index lookup use the stripped path, so prefixed and plain
		// paths reach the same file.
		UniformPath cleanedUniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		if (CoverageServiceBase.isPathIgnoredForCoverage(cleanedUniformPath)) {
			return null;
		}

		ProbeCoverageIndex probeCoverageIndex = openProjectIndex(ProbeCoverageIndex.class,
				determineHistoryOption(commit));

		// An absent partitions parameter arrives as an empty list, which is widened to every
		// partition the index knows at this commit.
		if (partitions.isEmpty()) {
			partitions = probeCoverageIndex.getPartitions();
		}

		// Null entries from the index are dropped so the merge only sees real coverage; if none
		// remain, nothing is returned.
		List<ProbeCoverageInfo> allCoverageForFile = CollectionUtils
				.filterNullEntries(probeCoverageIndex.getAllCoverageForFile(partitions, cleanedUniformPath));
		if (allCoverageForFile.isEmpty()) {
			return null;
		} else {
			// Starts from a fresh ProbeCoverageInfo and folds each partition into that accumulator
			// by mutating it. A merge that reports false is only logged and the reduction carries
			// on, so one warning can appear per failed merge.
			return allCoverageForFile.stream().reduce(new ProbeCoverageInfo(true), (coverage1, coverage2) -> {
				if (!coverage1.mergeWith(coverage2)) {
					LOGGER.warn("Found multiple partitions for " + cleanedUniformPath + " containing probe coverage "
							+ "(e.g. MC/DC), which could not be merged trivially. The result might not be accurate.");
				}
				return coverage1;
			});
		}
	}
}
