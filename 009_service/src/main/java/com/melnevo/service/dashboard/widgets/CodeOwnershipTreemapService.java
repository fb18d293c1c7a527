/*
 * Serves a code ownership treemap for a project path at a requested commit, where each box's value
 * is a count of distinct authors. The request first checks that the code ownership index exists
 * and then adjusts the treemap options for the path's type. It then sets up a
 * CodeOwnershipTreemapBuilder with the ownership index, an author alias lookup, the architecture
 * mapping index and a baseline timestamp, and builds the tree from the given path. Both project
 * indexes are opened with the same history option, so they reflect the same commit.
 */
package com.melnevo.service.dashboard.widgets;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.TreemapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.ServiceUnavailableException;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/code-ownership/treemap")
public class CodeOwnershipTreemapService extends TreemapServiceBase {

	@GET
	@Operation(summary = "Get ownership treemap", description = "Builds a code ownership treemap using the given " +
			"parameters", tags = {"Dashboards", "Treemap"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TreeMapNode getCodeOwnershipTreemap(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
					+ "since 1970) for which the data should be provided. This can optionally be prefixed by the name "
					+ "of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Baseline commit to build code ownership treemap for") @QueryParam("baseline")
					UnresolvedCommitDescriptor baselineCommit,
			@Parameter(description = "Uniform path to build a code city for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Determines if import commits should be excluded") @QueryParam("exclude-merge" +
					"-commits") boolean excludeImportCommits,
			@Parameter(description = "Determines if merge commits should be excluded") @QueryParam("exclude-import" +
					"-commits") boolean excludeMergeCommits,
			@BeanParam TreemapQueryOptions treemapParameters)
			throws StorageException, TreeMapBuilderException {
		// Fails with a 503 before any option adjustment or index access when the project has no
		// code ownership index.
		if (!projectIndexExists("code-ownership")) {
			throw new ServiceUnavailableException(
					"Code Ownership Analysis is not enabled in the analysis profile. Ask your project admin to enable " +
							"it for you in the project's analysis profile's global settings.");
		}

		// Must run before the builder is created, because the builder copies the include and
		// exclude patterns and the metric indexes from these options.
		adjustTreemapQueryOptions(treemapParameters, uniformPath.getType());

		return computeTreemapNode(uniformPath, determineHistoryOption(commit), treemapParameters, baselineCommit,
				excludeMergeCommits, excludeImportCommits);
	}

	private TreeMapNode computeTreemapNode(UniformPath uniformPath,
										   HistoryAccessOption historyAccessOption, TreemapQueryOptions treemapParameters,
										   UnresolvedCommitDescriptor baselineCommit, boolean excludeMergeCommits,
										   boolean excludeImportCommits) throws StorageException, TreeMapBuilderException {

		// The alias lookup lets the builder map commit author names to usernames, so several
		// aliases of one user count as one author.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());

		// The retrieval strategy is chosen from the path's type, both storage systems and the
		// current user.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(),
				getProjectStorageSystem(),
				getGlobalStorageSystem(),
				getUser()
		);
		// The baseline commit is resolved to a timestamp, and the builder drops authors who
		// committed before it, so a later baseline can lower the author counts.
		CodeOwnershipTreemapBuilder ownershipTreemapBuilder = new CodeOwnershipTreemapBuilder(treemapParameters.includePattern,
				treemapParameters.excludePattern, metricRetrievalStrategy, historyAccessOption,
				treemapParameters.areaMetricIndex, treemapParameters.colorMetricDefaultValue, treemapParameters.baseColor,
				openCodeOwnershipIndex(historyAccessOption), excludeMergeCommits, excludeImportCommits, userAliasLookup,
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption),
				resolve(baselineCommit).getTimestamp());
		return ownershipTreemapBuilder.buildTreeMap(uniformPath);
	}

	/**
	 * Opens the ownership index with the same history option as the mapping index, so both read
	 * the same commit.
	 */
	private CodeOwnershipIndex openCodeOwnershipIndex(HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openProjectIndex(CodeOwnershipIndex.class, historyAccessOption);
	}
}
