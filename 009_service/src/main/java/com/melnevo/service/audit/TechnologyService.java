/*
 * Serves the third-party dependency data of a technology audit as a treemap and as a list of
 * dependencies with the percentage of affected files. Both endpoints resolve the history option
 * once and build a ThirdPartyDependencyExtractor for it. The treemap endpoint gives the extractor
 * the selected dependency and package depth, adjusts the treemap options against the schema of the
 * path's metric retrieval strategy, and delegates to TechnologyTreeMapBuilder. The list endpoint
 * passes no dependency, collects the sub-paths below the requested path, and counts for each
 * dependency how many of those paths report it.
 */
package com.melnevo.service.audit;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provides the third party dependency data of the technology audit. */
@Path("api/projects/{project}/audit/technology")
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
public class TechnologyService extends ApiBase {

	/**
	 * Retrieves the data for a technology treemap.
	 *
	 * @param uniformPath  The path to build the treemap from.
	 * @param commit       The commit for which the data should be provided.
	 */
	@GET
	@Path("treemap")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get treemap with the third party dependencies", description = "Builds a treemap with the third party "
			+ "dependencies from the technology scan.", tags = "Audit")
	public FilteredTreeMapWrapper getTechnologyTreeMap(
			@Parameter(description = "Uniform path to retrieve files for", required = true, allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath,
			@BeanParam TreemapQueryOptions requestOptions,
			@QueryParam("dependency") String selectedDependency,
			@QueryParam("package-depth") int selectedPackageDepth,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
					+ "for which the data should be provided. This can optionally be prefixed by the name of the branch, "
					+ "followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException, TreeMapBuilderException {
		// The same history option feeds both the extractor and the builder, so both read one state
		// of the project.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		ThirdPartyDependencyExtractor dependencyExtractor = new ThirdPartyDependencyExtractor(getProjectStorageSystem(),
				historyAccessOption, selectedDependency, selectedPackageDepth);

		// The strategy is chosen by path type; its schema is what the request options are adjusted
		// against.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath.getType(),
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		// The option fields read on the next statement are only used after this in-place
		// adjustment.
		requestOptions.adjustTreemapRequestOptions(metricRetrievalStrategy.getMetricDirectorySchema(), false);

		TechnologyTreeMapBuilder technologyTreemapBuilder = new TechnologyTreeMapBuilder(requestOptions.includePattern,
				requestOptions.excludePattern, metricRetrievalStrategy, historyAccessOption, requestOptions.areaMetricIndex,
				requestOptions.colorMetricIndex, requestOptions.colorMetricDefaultValue, requestOptions.baseColor,
				dependencyExtractor, true);
		// getWrapper builds the tree for the requested path and returns the wrapper holding it.
		return technologyTreemapBuilder.getWrapper(uniformPath);
	}

	/** Retrieves the list of third party dependencies and the percent of affected files */
	@GET
	@Path("dependencies")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "List all third party dependencies", description = "Lists all third party dependencies for the project"
			+ " with given package depth, along with the percentage of affected files for each dependency.", tags = "Audit")
	public List<DependencyEntry> getTechnologyDependencies(
			@Parameter(description = "Uniform path to retrieve files for", required = true, allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Package depth for the given project.", required = true)
			@QueryParam("package-depth") int packageDepth,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
					+ "for which the data should be provided. This can optionally be prefixed by the name of the branch, "
					+ "followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		CommitResolvingStorageSystem storageSystem = getProjectStorageSystem();

		// A null dependency here, unlike the treemap endpoint, which passes the selected one.
		ThirdPartyDependencyExtractor dependencyExtractor = new ThirdPartyDependencyExtractor(storageSystem,
				historyAccessOption, null, packageDepth);

		// These sub-paths are both the items being checked and the denominator of the percentages.
		List<UniformPath> uniformPaths = AuditUtils.getSubUniformPaths(serviceInfo, historyAccessOption, uniformPath);
		return getDependencyList(dependencyExtractor, uniformPaths);

	}

	/** Constructs a list of dependencies for given architecture paths or files */
	private static List<DependencyEntry> getDependencyList(ThirdPartyDependencyExtractor dependencyExtractor,
			List<UniformPath> uniformPaths) throws StorageException {
		// Counts are kept as Double so the same map can later hold the percentages in place.
		Map<String, Double> dependencies = new HashMap<>();

		for (UniformPath path : uniformPaths) {
			String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(path.toString());
			Set<String> entryDependencies = dependencyExtractor.retrieveDependencies(cleanPath);
			// retrieveDependencies returns a Set, so each path adds at most 1 per dependency;
			// merge starts a new dependency at 1.
			entryDependencies.forEach(dependency -> dependencies.merge(dependency, 1d, Double::sum));
		}

		// With no paths the map stays empty and no division by zero happens; an empty list is
		// returned.
		if (!uniformPaths.isEmpty()) {
			double overallFiles = uniformPaths.size();
			// For example, a dependency found in 3 of 12 paths becomes 100 * 3 / 12 = 25.0.
			dependencies.replaceAll((dependency, numFiles) -> 100 * numFiles / overallFiles);
		}

		// The order follows HashMap iteration, and Stream.toList returns an unmodifiable list.
		return dependencies.entrySet().stream().map(entry -> new DependencyEntry(entry.getKey(), entry.getValue()))
				.toList();
	}

	// One dependency with its share of affected paths as a percentage from 0 to 100. The accessors
	// are declared again so that they carry the same JSON names as the components.
	public static record DependencyEntry(@JsonProperty("dependencyName") String dependencyName,
										 @JsonProperty("affectedFilesPercentage") Double affectedFilesPercentage) implements Serializable {
		@JsonProperty("dependencyName")
		public String dependencyName() {
			return dependencyName;
		}

		@JsonProperty("affectedFilesPercentage")
		public Double affectedFilesPercentage() {
			return affectedFilesPercentage;
		}
	}

}
