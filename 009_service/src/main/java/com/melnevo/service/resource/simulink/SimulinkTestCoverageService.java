/*
 * Returns derived test coverage for a Simulink model element. It does so only when at least one
 * selected coverage partition holds line coverage for one of the element's source files. The flow
 * picks the partitions, resolves the path at the requested commit and fetches the derived coverage
 * info. It then collects the distinct source paths of that info and keeps the partitions with
 * non-null line coverage for them. Every early exit returns null, which JAX-RS sends as the
 * documented 204. The returned info itself is not filtered by partition.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageInfo;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Without a regex, the template variable matches a single path segment, unlike the `.*` pattern of
 * the model service.
 */
@Path("api/projects/{project}/simulink/test-coverage/{uniformPath}")
public class SimulinkTestCoverageService extends ApiBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get test coverage for Simulink models", description = "Retrieves test coverage for a simulink model.", tags = {
			"Test Coverage", "Simulink" }, responses = {
					@ApiResponse(responseCode = "204", description = "No coverage has been uploaded yet, or the object has not been covered yet.") })
	public DerivedTestCoverageInfo getSimulinkTestCoverage(@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@QueryParam("partitions") @Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider. "
					+ "If this parameter is omitted every partition will be taken.") List<String> partitions)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// The partition list comes from an index opened without a history option, so it does not
		// depend on the requested commit.
		ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex = openProjectIndex(
				ExternalAnalysisPartitionIndex.class, null);
		// An absent repeated query parameter is injected as an empty list, so omitting
		// `partitions` selects every coverage partition.
		if (partitions.isEmpty()) {
			partitions = externalAnalysisPartitionIndex.getCoveragePartitions();
		}
		// A project with no coverage partitions at all has nothing to report.
		if (partitions.isEmpty()) {
			return null;
		}

		DerivedTestCoverageIndex testCoverageIndex = openProjectIndex(DerivedTestCoverageIndex.class,
				historyAccessOption);

		// A path that maps to no unique architecture element gives a 204, not a 400 as in the
		// model service.
		Optional<String> resolvedPath = ResourceServiceUtils.resolveUniqueArchitectureElementPath(
				uniformPath.toString(),
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption));

		if (resolvedPath.isEmpty()) {
			return null;
		}

		DerivedTestCoverageInfo testCoverageInfo = testCoverageIndex.getCoverageInfo(resolvedPath.get());
		if (testCoverageInfo == null) {
			return null;
		}

		LineCoverageIndex lineCoverageIndex = openProjectIndex(LineCoverageIndex.class, historyAccessOption);
		// Duplicates are dropped before querying. For example, source paths `a.c`, `a.c`, `b.c`
		// become `[a.c, b.c]`.
		List<String> sourcePaths = testCoverageInfo.getSourceUniformPathAsStream().distinct().collect(Collectors.toList());
		List<String> partitionsContainingCoverage = getPartitionsContainingCoverage(partitions, lineCoverageIndex,
				sourcePaths);
		// When no selected partition covers any source file, the derived info is withheld even
		// though it exists.
		if (partitionsContainingCoverage.isEmpty()) {
			return null;
		}
		return testCoverageInfo;
	}

	/** Returns those of the given partitions that hold coverage for any of the given source paths. */
	private static List<String> getPartitionsContainingCoverage(List<String> partitions, LineCoverageIndex lineCoverageIndex, List<String> sourcePaths) throws StorageException {
		List<String> partitionsContainingCoverage = new ArrayList<>();
		for (String partition : partitions) {
			// Null entries are removed, so a partition counts only if at least one source path has
			// a real coverage entry. For example, `[null, null]` excludes the partition, while
			// `[null, info]` includes it.
			List<LineCoverageInfo> partitionCoverageInfos = lineCoverageIndex.getCoverageInfos(partition,
							sourcePaths)
					.stream().filter(Objects::nonNull).toList();
			if (!partitionCoverageInfos.isEmpty()) {
				partitionsContainingCoverage.add(partition);
			}
		}
		// Partitions keep the order in which they were given.
		return partitionsContainingCoverage;
	}
}
