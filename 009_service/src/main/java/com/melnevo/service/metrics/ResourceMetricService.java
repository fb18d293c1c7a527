/*
 * Serves metric values of project resources at a chosen commit, either for one resource or for
 * every resource under a path. Both endpoints resolve the t parameter to a history option and get
 * a retrieval strategy from a factory. The factory receives the path's type, the project and
 * global storage systems, the current user and a schema retriever factory. The single-resource
 * endpoint tells a path that is absent only at the requested commit apart from one unknown even at
 * the default branch head. The subtree endpoint turns the path into a container-aware prefix and
 * fits every returned entry to the strategy's metric schema. Responses may be served from the read
 * cache, with ETags built from analysis state, request, issues and spec items.
 */
package com.melnevo.service.metrics;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.requirements_tracing.SpecItemContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provides access to metric data. */
@ReadCacheEnabled
@Cache(maxAge = 1, eTagContributors = {
		AnalysisStateContributor.class,
		RequestContributor.class,
		IssueContributor.class,
		SpecItemContributor.class
})
@Path("api/projects/{project}/metrics")
public class ResourceMetricService extends ApiBase {

	// Returns the entry for exactly one uniform path and never null; an entry missing at the
	// requested commit is handled below.
	@GET
	@Operation(
			description = "Retrieves the metric values for a resource",
			summary = "Get metric values",
			responses = @ApiResponse(responseCode = "404", description = "Requested uniform path could not be found."),
			tags = "Metrics"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MetricDirectoryEntry getDirectMetricDirectoryEntry(
			@Parameter(
					description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."
			) @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(
					description = "Uniform path to retrieve the metric values for",
					required = true, allowEmptyValue = true
			) @QueryParam("uniform-path") UniformPath uniformPath
	) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		// The strategy is chosen by the uniform path's type, so different kinds of paths may read
		// their metrics from different sources.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(),
				getProjectStorageSystem(),
				getGlobalStorageSystem(),
				getUser(),
				new MetricSchemaRetrieverFactory(getProjectStorageSystem())
		);

		// A null entry starts a second lookup at the default branch head to choose between a 404
		// and an empty entry.
		MetricDirectoryEntry entry = metricRetrievalStrategy.getMetricDirectoryEntry(uniformPath, historyAccessOption);
		if (entry == null) {
			MetricDirectoryEntry latestEntry = metricRetrievalStrategy.getMetricDirectoryEntry(
					uniformPath,
					readDefaultBranchHead()
			);
			// A path also absent at the default branch head is treated as not existing at all.
			if (latestEntry == null) {
				throw new NotFoundException("Path not found: " + uniformPath);
			}
			// If the requested entry does not exist at the timestamp, we return an empty entry.
			entry = ResourceServiceUtils.createEmptyMetricDirectoryEntry(uniformPath);
		}
		return entry;
	}

	// Returns entries for the path and everything beneath it as one flat list, without the
	// single-resource fallback.
	@GET
	@Path("with-subtree")
	@Operation(
			description = "Retrieves all metric values of resources found in the sub-tree.",
			summary = "Get metric values",
			tags = "Metrics"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MetricDirectoryEntry> getMetricDirectoryEntryRecursive(
			@Parameter(
					description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."
			) @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(
					description = "Uniform path to retrieve the metric values for",
					required = true, allowEmptyValue = true
			) @QueryParam("uniform-path") UniformPath uniformPath
	) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		// The "dir" container index is read at the same commit as the metrics, so the prefix fits
		// the data being queried.
		ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);
		// The prefix comes from the container index instead of the raw path string.
		String path = ResourceServiceUtils.getUniformPathPrefixContainerAware(containerIndex, uniformPath.toString());
		// This strategy is used only for the entries; adjustSchemaInEntries builds a second one
		// with the same arguments to get the schema.
		List<MetricDirectoryEntry> entries = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(),
				getProjectStorageSystem(),
				getGlobalStorageSystem(),
				getUser(),
				new MetricSchemaRetrieverFactory(getProjectStorageSystem())
		).getMetricDirectoryEntries(List.of(path), historyAccessOption);

		// Returning early skips building a strategy just for the schema.
		if (entries.isEmpty()) {
			return Collections.emptyList();
		}

		// Entries are changed in place, so the returned list carries the adjusted schema.
		adjustSchemaInEntries(entries, uniformPath);

		return entries;
	}

	// Gets the metric schema for the path's type and applies it to each entry with
	// ResourceServiceUtils.adjustSchemaEntries, changing the entries in place.
	private void adjustSchemaInEntries(List<MetricDirectoryEntry> entries, UniformPath uniformPath)
			throws StorageException {
		MetricDirectorySchema schema = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
						new MetricSchemaRetrieverFactory(getProjectStorageSystem()))
				.getMetricDirectorySchema();

		for (MetricDirectoryEntry entry : entries) {
			ResourceServiceUtils.adjustSchemaEntries(schema, entry);
		}
	}

}
