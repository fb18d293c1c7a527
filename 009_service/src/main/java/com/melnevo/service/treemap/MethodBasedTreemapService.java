package com.melnevo.service.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.treemap.TreeMapNodeBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.metrics.treemap.TreemapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Endpoint(s) for retrieving treemap files
 */
@Path("api/projects/{project}/methods/treemap")
public class MethodBasedTreemapService extends TreemapServiceBase {

	/**
	 * The query parameters for selecting files.
	 */
	public static final class FileParameters {

		/**
		 * The {@link UniformPath} identifying a container, repository, project or sub-project, to build a treemap for.
		 */
		@Parameter(description = "Uniform path to build a treemap for", required = true, allowEmptyValue = true)
		@QueryParam("uniform-path")
		private UniformPath uniformPath;

		/**
		 * Regular expressions the individual file paths must match to be displayed.
		 */
		@Parameter(description = "Regular expressions the individual file paths must match to be displayed.")
		@QueryParam("included-files-regexes")
		private List<Pattern> includedFilePatterns;

		/**
		 * Regular expressions the individual file paths must not match to be displayed.
		 */
		@Parameter(description = "Regular expressions the individual file paths must not match to be displayed.")
		@QueryParam("excluded-files-regexes")
		private List<Pattern> excludedFilePatterns;

		/**
		 * Returns a predicate testing whether a file from {@link #getUniformPath()} should be included in the
		 * calculated treemap. {@link #includedFilePatterns} describe files that should be included.
		 */
		public Predicate<String> includeFile() {
			// Null patterns are dropped. If no usable pattern is left, every file is included. A
			// path is included when it fully matches any one pattern.
			return includedFilePatterns.stream().filter(Objects::nonNull).map(Pattern::asMatchPredicate)
					.reduce(Predicate::or).orElse(ignored -> true);
		}

		/**
		 * Returns a predicate testing whether a file from {@link #getUniformPath()} should be excluded from the
		 * calculated treemap. Files matching this predicate are excluded from the treemap. {@link #excludedFilePatterns}
		 * describe which files should be excluded.
		 */
		public Predicate<String> excludeFile() {
			// If no usable pattern is left, no file is excluded. A path is excluded when it fully
			// matches any one pattern.
			return excludedFilePatterns.stream().filter(Objects::nonNull).map(Pattern::asMatchPredicate)
					.reduce(Predicate::or).orElse(ignored -> false);
		}

		/**
		 * Returns a predicate testing whether a file from {@link #getUniformPath()} should be included in the
		 * calculated treemap.
		 * <p>
		 * The returned predicate is the logical AND of the predicate returned by {@link #includeFile()} and the negated
		 * result of {@link #excludeFile()}.
		 */
		public Predicate<String> matchFile() {
			// Exclusion wins over inclusion. For example, a path matching both an included and an
			// excluded regex is dropped.
			return includeFile().and(excludeFile().negate());
		}

		/**
		 * See {@link #uniformPath}.
		 */
		public UniformPath getUniformPath() {
			return uniformPath;
		}

		@Override
		public String toString() {
			return "FileParameters[uniformPath=%s, includedFilePatterns=%s, excludedFilePatterns=%s]".formatted(
					uniformPath, includedFilePatterns, excludedFilePatterns);
		}
	}

	/**
	 * The query parameters one has to provide when requesting a treemap.
	 */
	public static final class IssueQueryParameters {

		/**
		 * Whether to load and reference issues to methods or not. Loading issues triggers the "issue matching" part of
		 * the computation.
		 */
		@Parameter(description = "Whether issues should be loaded and referenced to methods.")
		@QueryParam("should-load-issues")
		@DefaultValue("false")
		private boolean loadIssues;

		/**
		 * The query to use for loading issues. If empty, all known issues are loaded and associated to methods.
		 */
		@Parameter(description = "The query to use for loading issues. May be empty, to denote that all known issues " +
				"should be loaded.")
		@QueryParam("query")
		@DefaultValue("")
		private String query;

		/**
		 * Specifies the minimum number of issue references. Methods with fewer issue references will be treated as if
		 * they would not have any reference at all.
		 */
		@Parameter(description = "Specifies the minimum number of issue references. Methods with fewer issue " +
				"references will be treated as if they would not have any reference at all.\n")
		@QueryParam("min-reference-count")
		@DefaultValue("1")
		private int minReferenceCount;

		/**
		 * Whether methods, which aren't referenced by enough issues loaded by {@link #query}, should be excluded from
		 * the result treemap altogether.
		 */
		@Parameter(description = "Whether methods, which aren't referenced by enough issues loaded by " +
				"`query`, should be excluded from the result treemap altogether.")
		@QueryParam("exclude-non-referenced")
		@DefaultValue("false")
		private boolean excludeNonReferencedMethods;

		/**
		 * The treemap node color to use for methods, which are not referenced by enough issues loaded by the provided
		 * {@link #query} (in case they are not excluded).
		 */
		@Parameter(description = "The treemap node color to use for methods, which are not referenced by " +
				"enough issues loaded by the provided `query` (in case they are not excluded).")
		@QueryParam("non-referenced-methods-color")
		@DefaultValue("#cccccc")
		private Color nonReferencedMethodsColor;

		/** See {@link #loadIssues}. */
		public boolean shouldLoadIssues() {
			return loadIssues;
		}

		/** See {@link #query}. */
		public String getQuery() {
			return query;
		}

		/** See {@link #minReferenceCount}. */
		public int getMinReferenceCount() {
			return minReferenceCount;
		}

		/** See {@link #excludeNonReferencedMethods}. */
		public boolean isExcludeNonReferencedMethods() {
			return excludeNonReferencedMethods;
		}

		/** See {@link #nonReferencedMethodsColor}. */
		public Color getNonReferencedMethodsColor() {
			return nonReferencedMethodsColor;
		}

		@Override
		public String toString() {
			return ("IssueQueryParameters[loadIssues=%s, query=%s, minReferenceCount=%d, " +
					"excludeNonReferencedMethods=%s, nonReferencedMethodsColor=%s]").formatted(
					loadIssues, query, minReferenceCount, excludeNonReferencedMethods, nonReferencedMethodsColor);
		}
	}

	/**
	 * Endpoint calculating a method based treemap.
	 *
	 * @param commit                          The time to retrieve the artifacts for. If this is empty or unknown, the
	 *                                        most recent time is used.
	 * @param fileParameters                  The {@link FileParameters} describing which files to create methods on.
	 * @param colorOption                     The jackson encoded {@link IColorOption} to apply to the treemap.
	 * @param metricOption                    The jackson encoded {@link IMetricOption}.
	 * @param statisticsCalculation           Specifies how the statistics information displayed in the subtitle should
	 *                                        be calculated.
	 * @param statisticsCalculationContext    The context for the statistics calculation. The type of context depends on
	 *                                        the calculation used. See {@link EStatisticsCalculation} for more
	 *                                        information.
	 * @param issueQueryParameters            The jackson encoded {@link IssueQueryParameters}.
	 * @return The built {@link MethodBasedTreemapWrapper}.
	 * @throws StorageException If the file for the given timestamp could not be found or the artifact can't store
	 *                          treemaps.
	 */
	@GET
	@Operation(summary = "Get method-based treemap", description = "Builds a treemap based on methods.", tags = {
			"Treemap"
	})
	@Cache(maxAge = 1, eTagContributors = {
			AnalysisStateContributor.class,
			RequestContributor.class,
			IssueContributor.IssuesLastUpdatedContributor.class
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MethodBasedTreemapWrapper getMethodBasedTreemap(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
					+ "since 1970) for which the data should be provided. This can optionally be prefixed by the name "
					+ "of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@BeanParam FileParameters fileParameters, @BeanParam IssueQueryParameters issueQueryParameters,
			@Parameter(description = "The " + "metric option to use.",
					required = true, schema = @Schema(implementation = IMetricOption.class)) @QueryParam("metric") JsonNode metricOption,
			@Parameter(description = "The " + "coloring strategy to use.",
					required = true, schema = @Schema(implementation = IColorOption.class)) @QueryParam("coloring") JsonNode colorOption,
			@Parameter(description = "Specifies how the statistics information displayed in the subtitle should be " +
					"calculated.", required = true) @QueryParam("statistics-calculation") EStatisticsCalculation statisticsCalculation,
			@Parameter(description = "The context for the statistics calculation", required = true, schema = @Schema(
					implementation =
							EStatisticsCalculation.StatisticsCalculationContext.class)) @QueryParam("statistics-calculation-context") JsonNode statisticsCalculationContext)
			throws StorageException, TreeMapBuilderException, ExecutionException, InterruptedException {
		CommitDescriptor resolvedCommit = resolve(commit);

		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(resolvedCommit);

		// Issues are queried at the timestamp of the requested commit, so they line up with the
		// method and issue indexes that are read at the same commit.
		Set<MelnevoIssueId> queryIssues = getIssueIds(issueQueryParameters, historyAccessOption.getTimestampOrNow());

		IMetricOption<?> parsedOption = IMetricOption.fromJson(metricOption);
		// The metric option has to be initialized before it filters paths or creates nodes, since
		// both steps use it.
		parsedOption.init(serviceInfo.getPrimaryPublicId(), getIndexLayer(), getProjectStorageSystem(), resolvedCommit);
		// File filtering by regex happens first, and then the metric option can narrow the set
		// further.
		Set<UniformPath> uniformPaths =
				parsedOption.filterPaths(getAllUniformPaths(fileParameters, historyAccessOption));

		TreemapBuilder<?> treemapBuilder = new TreemapBuilder<>(getProjectStorageSystem(), resolvedCommit,
				issueQueryParameters, parsedOption, colorOption, statisticsCalculation,
				EStatisticsCalculation.StatisticsCalculationContext.fromJson(statisticsCalculationContext),
				getParallelTaskExecutor());
		MethodBasedTreeMapNodeBase rootNode =
				treemapBuilder.calculateTreemap(fileParameters.getUniformPath(), uniformPaths, queryIssues);
		return new MethodBasedTreemapWrapper(rootNode, treemapBuilder.getAverageStatisticsPerMethod(),
				treemapBuilder.getAverageStatisticsPerIssueReferencedMethod());
	}

	/**
	 * Returns all uniform paths for which the treemap creation is enabled by the given parameters.
	 */
	private Set<UniformPath> getAllUniformPaths(FileParameters fileParameters,
			HistoryAccessOption historyAccessOption) throws StorageException {
		IMetricRetrievalStrategy metricRetrievalStrategy =
				MetricRetrievalStrategyFactory.getStrategy(fileParameters.getUniformPath().getType(), null,
						getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		return metricRetrievalStrategy
				.getMetricDirectoryEntries(List.of(fileParameters.getUniformPath().toString()), historyAccessOption)
				.stream()
				.map(MetricDirectoryEntry::getUniformPath)
				.filter(fileParameters.matchFile())
				.map(UniformPathCompatibilityUtil::convert)
				.collect(Collectors.toSet());
	}

	/**
	 * Returns the issue ids based on the given {@link IssueQueryParameters}.
	 */
	private Set<MelnevoIssueId> getIssueIds(IssueQueryParameters parameters, long timestamp)
			throws StorageException, TreeMapBuilderException {
		// With issue loading turned off, no query is run and an empty set is returned.
		if (!parameters.shouldLoadIssues()) {
			return Collections.emptySet();
		}

		// Parse and compile errors in the user query are turned into a TreeMapBuilderException.
		// Storage failures are passed on unchanged.
		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		try {
			return new HashSet<>(
					QueryableEntityUtils.runIssueQuery(issueHistoryIndex, parameters.getQuery(),
							QueryableEntityUtils.QueryContext.ofTimestamp(getProjectStorageSystem(),
									serviceInfo.getGlobalStorageSystem(), serviceInfo.getUser(),
									StoredQueryIndex.EStoredQueryType.ISSUE, timestamp)));
		} catch (QueryParsingException | QueryCompilationException e) {
			throw new TreeMapBuilderException("Error in issue query", e);
		}
	}

	/**
	 * Class for the actual creation of the treemap.
	 */
	private static class TreemapBuilder<NODE extends MethodBasedTreeMapNodeBase> {

		/** The query parameters send by the client. */
		private final IssueQueryParameters issueQueryParameters;

		/** Provides a numeric {@link MethodBasedTreeMapNodeBase#getSize() size} for the created method nodes. */
		private final IMetricOption<NODE> metricOption;

		/** Provides a {@link MethodBasedTreeMapNodeBase#getColor() color} and value for the created method nodes. */
		private final IColorOption<NODE> colorOption;

		/** {@link IParallelTaskExecutor} to speed up execution. */
		private final IParallelTaskExecutor parallelTaskExecutor;

		/** Index of all method mappings between an issue and associated methods .*/
		private final MethodIssueIndex methodIssueIndex;

		/** Index containing all known methods. */
		private final MethodInfoIndex methodInfoIndex;

		/**
		 * Calculates statistics for all possible methods. Those do not need synchronization as they do not change any
		 * method object. Everything else such as {@link #colorOption} of course needs synchronization.
		 */
		private final EStatisticsCalculation.IStatisticsCalculator methodStatistics;

		/**
		 * Calculates statistics only for the subset of methods that is referenced by enough issues. Those do not need
		 * synchronization as they do not change any method object. Everything else such as {@link #colorOption} of
		 * course needs synchronization.
		 */
		private final EStatisticsCalculation.IStatisticsCalculator issueReferencedMethodStatistics;

		/** Constructor for the Treemap builder. */
		public TreemapBuilder(ProjectStorageSystem projectStorageSystem, CommitDescriptor commit,
							  IssueQueryParameters issueQueryParameters, IMetricOption<NODE> metricOption, JsonNode colorOption,
							  EStatisticsCalculation statisticsCalculation,
							  EStatisticsCalculation.StatisticsCalculationContext statisticsCalculationContext,
							  IParallelTaskExecutor parallelTaskExecutor)
				throws StorageException {
			this.issueQueryParameters = issueQueryParameters;
			// The color option is derived from the metric option, so the two share the same node
			// type.
			this.colorOption = metricOption.parseColorOption(colorOption);
			this.metricOption = metricOption;
			this.parallelTaskExecutor = parallelTaskExecutor;
			// Two separate calculators are created so that the statistics for all methods and for
			// issue-referenced methods are kept apart.
			this.methodStatistics = statisticsCalculation.createStatisticsCalculator(statisticsCalculationContext);
			this.issueReferencedMethodStatistics =
					statisticsCalculation.createStatisticsCalculator(statisticsCalculationContext);

			// Both indexes are read at the requested commit, so methods and issue mappings refer
			// to the same state.
			HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
			this.methodIssueIndex =
					projectStorageSystem.openProjectIndex(MethodIssueIndex.class, historyAccessOption);

			this.methodInfoIndex =
					projectStorageSystem.openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		}

		/**
		 * Builds the {@link MethodBasedTreeMapNodeBase} from the data in a {@code File}. The children of the node are
		 * also generated by this.
		 *
		 * @param rootPath      Path to the parent element (component,project or subproject) of the treemap.
		 * @param childPaths    List of all file paths under the {@code rootPath}.
		 * @param queriedIssues The issues for which the treemap is colored for.
		 * @return The built {@link MethodBasedTreeMapNodeBase} containing all its methods.
		 */
		public NODE calculateTreemap(UniformPath rootPath, Set<UniformPath> childPaths,
				Set<MelnevoIssueId> queriedIssues) throws ExecutionException, InterruptedException {
			NODE root = metricOption.createIntermediateNode(rootPath.toString());
			// Files are handled in parallel batches of 100 paths. Each batch loads its methods
			// with one index call, and all batches add their nodes to the same shared root.
			parallelTaskExecutor.processInParallelBatches(new ArrayList<>(childPaths),
					batch -> calculateTreemapBatch(root, batch, queriedIssues),
					100);
			// Post-processing starts only once processInParallelBatches has returned. By then
			// every method node is in the tree, so aggregation and coloring see the complete tree.
			return postProcessTreemap(root);
		}

		/**
		 * Adds the method nodes of a batch of files to the given root node.
		 *
		 * @param childPathsBatch A batch of filepaths under the parent path which was provided to the service.
		 * @param queriedIssues   The issues for which the treemap is colored for.
		 */
		private void calculateTreemapBatch(NODE rootNode, List<UniformPath> childPathsBatch,
										   Set<MelnevoIssueId> queriedIssues) throws StorageException {
			Map<UniformPath, List<AssociatedMethodInfo>> methods = loadMethods(childPathsBatch);
			for(UniformPath filePath : childPathsBatch) {
				// A path with no method container, or with an empty method list, is skipped
				// entirely. No file node is created for it, so it does not appear in the treemap.
				List<AssociatedMethodInfo> methodInfos = methods.getOrDefault(filePath, Collections.emptyList());
				if(methodInfos.isEmpty()) {
					continue;
				}
				Map<MethodLocation, Set<MelnevoIssueId>> issueReferences = getIssueReferences(methodInfos);

				// prepareForPath and finishPath are always called around the nodes of a single
				// file. Files with no methods are skipped before this point and never get either
				// call.
				metricOption.prepareForPath(filePath);
				for(AssociatedMethodInfo methodInfo : methodInfos) {
					addMethodNode(rootNode, filePath, methodInfo, queriedIssues, issueReferences);
				}
				metricOption.finishPath(filePath);
			}
		}

		/** Returns all issue mappings between the given methods and issue ids. */
		private Map<MethodLocation, Set<MelnevoIssueId>> getIssueReferences(
				List<AssociatedMethodInfo> methodInfos) throws StorageException {
			// Without issue loading the index is not read at all. An empty map makes every method
			// look unreferenced, but getMethodIssues returns early in that case anyway.
			if (!issueQueryParameters.shouldLoadIssues()) {
				return Collections.emptyMap();
			}

			Map<MethodLocation, Set<MelnevoIssueId>> result = new HashMap<>();
			methodIssueIndex.getMappingsForLocations(
							methodInfos.stream().map(AssociatedMethodInfo::getLocation).toList())
					.forEach((location, mapping) -> result.put(location, new HashSet<>(mapping.keySet())));
			return result;
		}

		/**
		 * Adds a {@link MethodBasedTreeMapNodeBase} being the children of the given {@link MethodBasedTreeMapNodeBase}.
		 *
		 * @param root          The parent of the method to generate.
		 * @param filePath      The path to the file containing the method.
		 * @param methodInfo    The {@link AssociatedMethodInfo} containing information about the method the node
		 *                      should represent.
		 * @param queriedIssues The issues for which the treemap is coloring for.
		 * @param issueReferences Issue mappings between method and the associated issues.
		 */
		private void addMethodNode(NODE root, UniformPath filePath, AssociatedMethodInfo methodInfo,
				Set<MelnevoIssueId> queriedIssues, Map<MethodLocation, Set<MelnevoIssueId>> issueReferences) {
			Set<MelnevoIssueId> methodIssues = getMethodIssues(methodInfo, queriedIssues, issueReferences);
			// Methods are excluded only when issues are loaded, exclusion is requested and no
			// queried issue references them at all. A method with 1 issue and a minimum of 2 is
			// still added, and is later colored as non-referenced.
			if (issueQueryParameters.shouldLoadIssues() && issueQueryParameters.isExcludeNonReferencedMethods()
					&& methodIssues.isEmpty()) {
				return;
			}

			NODE node = metricOption.createLeafNode(filePath, methodInfo, methodIssues);
			// Several batches can run at the same time and reach the same root, so
			// getOrCreateChild is called from many threads at once. Only the addChild on the file
			// node is locked here.
			TreeMapNodeBase<Void> fileNode = root.getOrCreateChild(filePath.toString(), metricOption::createIntermediateNode);
			// The TreemapNodeBase doesn't seem to be threadsafe for edits, so we need to acquire a lock for adding the
			// node to the file node.
			synchronized (fileNode) {
				fileNode.addChild(node);
			}
			// Statistics are updated after the node has been attached. updateStatistics is
			// synchronized on the builder, so every batch funnels through one lock here.
			updateStatistics(node);
		}

		/**
		 * Updates the internal maintained statistics using the given {@link MethodBasedTreeMapNodeBase}. This needs
		 * to be a synchronized method, as all these {@link IStatisticsCalculator}s are not thread safe.
		 */
		private synchronized void updateStatistics(NODE methodNode) {
			colorOption.updateStatistics(methodNode, getColoringContext());
			methodStatistics.updateStatistics(methodNode);
			if (hasMatchingIssueCount(methodNode)) {
				issueReferencedMethodStatistics.updateStatistics(methodNode);
			}
		}

		/**
		 * Checks whether the {@code methodNode} is associated to enough issues, so that it matches the minimum
		 * reference count.
		 */
		private boolean hasMatchingIssueCount(MethodBasedTreeMapNodeBase methodNode) {
			// This uses >=, so a minimum of 0 or less counts every method as matching, and the
			// second statistics then cover all methods.
			return methodNode.getNumberOfMatchingIssues() >= issueQueryParameters.getMinReferenceCount();
		}

		/** Returns the set of all known {@link MelnevoIssueId}s which currently are associated to the given method. */
		private Set<MelnevoIssueId> getMethodIssues(AssociatedMethodInfo methodInfo,
				Set<MelnevoIssueId> queriedIssues, Map<MethodLocation, Set<MelnevoIssueId>> issueReferences) {
			if (!issueQueryParameters.shouldLoadIssues()) {
				return Collections.emptySet();
			}

			MethodLocation methodLocation = methodInfo.getLocation();
			Set<MelnevoIssueId> methodIssues = new HashSet<>(
					issueReferences.getOrDefault(methodLocation, Collections.emptySet()));
			// Only issues that are both mapped to the method and returned by the query are kept.
			// The copy made above means retainAll never changes the shared reference map.
			methodIssues.retainAll(queriedIssues);
			return methodIssues;
		}

		/**
		 * Calculates values for the internal nodes and string that are necessary for the colouring.
		 */
		private NODE postProcessTreemap(NODE root) {
			// Bottom up approach. It is necessary to set first the childrens metrics values as the parents values are
			// computed from the children values
			aggregateValues(root);
			// After the metrics values have been calculated the coloring of the metric is applied
			colorTreemap(root);
			// Area aggregates are recalculated last, after values and colors have been set, so
			// they reflect the final tree.
			root.recalculateAreaAggregates();
			return root;
		}

		private void colorTreemap(NODE node) {
			colorNode(node);
			for (ITreeMapNode<Void> child : node.getChildren()) {
				// The double cast lets the generic ITreeMapNode child be treated as NODE. This
				// assumes every child in the tree was created by the metric option.
				colorTreemap((NODE) (MethodBasedTreeMapNodeBase) child);
			}
		}

		private void colorNode(NODE node) {
			Color color = determineColor(node);
			// Each node is given a color together with a display string for the color metric, and
			// both are computed with the same context.
			String colorMetricValue = colorOption.getColorMetricValue(node, getColoringContext());
			node.setColor(color, colorMetricValue);
		}

		/**
		 * Returns the {@link TreeMapNodeBase#getColor()} for the given {@link MethodBasedTreeMapNodeBase}. This
		 * takes into consideration how many {@link MelnevoIssueId}s the method has associated to it.
		 */
		private Color determineColor(NODE node) {
			// When issues are loaded, any node below the minimum reference count gets the fixed
			// non-referenced color, whatever the color option would give. With the default minimum
			// of 1, a node with 0 matching issues is grey. This check is applied to intermediate
			// nodes too, using their aggregated values.
			if (issueQueryParameters.shouldLoadIssues() && !hasMatchingIssueCount(node)) {
				return issueQueryParameters.getNonReferencedMethodsColor();
			} else {
				return colorOption.determineColor(node, getColoringContext());
			}
		}

		/**
		 * Recursion goes depth first so every child has its aggregated values before its parent
		 * aggregates them. A node without children is a leaf whose values came from
		 * createLeafNode, so it is left as it is.
		 */
		private static void aggregateValues(MethodBasedTreeMapNodeBase node) {
			if (node.getChildren().isEmpty()) {
				return;
			}

			for (ITreeMapNode<Void> child : node.getChildren()) {
				aggregateValues((MethodBasedTreeMapNodeBase) child);
			}

			node.aggregateValues();
		}

		/** Creates the context used for coloring. */
		private IColorOption.TreemapContext getColoringContext() {
			// A new context is built on each call from the request parameters, so it always holds
			// the same values throughout a single build.
			return new IColorOption.TreemapContext(
					issueQueryParameters.shouldLoadIssues(), issueQueryParameters.getMinReferenceCount());
		}

		/**
		 * Returns all known methods to the given {@link UniformPath}s.
		 */
		private Map<UniformPath, List<AssociatedMethodInfo>> loadMethods(List<UniformPath> filePaths)
				throws StorageException {
			List<MethodInfoContainer> containers =
					methodInfoIndex
							.getMethodContainersWithoutCrossAnnotationInfo(filePaths.stream()
									.map(UniformPath::resolveToCodePath)
									.map(UniformPath::toString)
									.toList());

			Map<UniformPath, List<AssociatedMethodInfo>> result = new HashMap<>();
			// The containers are matched to the paths by position, so this relies on the index
			// returning one entry per requested path in the same order. A null entry means no
			// methods are known for that file, and the file is skipped.
			for(var pair : CollectionUtils.zip(filePaths, containers)) {
				MethodInfoContainer methodInfoContainer = pair.getSecond();
				if(methodInfoContainer == null) {
					continue;
				}
				UniformPath path = pair.getFirst();
				// The methods are looked up by the resolved code path, because the container was
				// queried by that path and not by the uniform path itself.
				List<AssociatedMethodInfo> allMethodInfos = methodInfoContainer
						.getAllMethodInfos(path.resolveToCodePath().toString());
				result.put(path, allMethodInfos);
			}
			return result;
		}

		/** Calculates and returns the average statistics value for all methods contained in the treemap. */
		public double getAverageStatisticsPerMethod() {
			return methodStatistics.getAverage();
		}

		/**
		 * Calculates and returns the average statistics value for all methods contained in the treemap, which are
		 * references by enough issues to match the original query. If there are no loaded issues, {@code null} is
		 * returned.
		 */
		public @Nullable Double getAverageStatisticsPerIssueReferencedMethod() {
			// When no issues are loaded this returns null rather than an average, and the wrapper
			// passes that null on to the client.
			if (!issueQueryParameters.shouldLoadIssues()) {
				return null;
			}

			return issueReferencedMethodStatistics.getAverage();
		}
	}

	/**
	 * Wrapper class storing the treemap and some additional information.
	 *
	 * @param rootNode                            the treemap root node itself
	 * @param statisticsAverage                   the average {@link EStatisticsCalculation} calculated for all
	 *                                            methods.
	 * @param statisticsAverageForIssueReferenced the average {@link EStatisticsCalculation} calculated for methods
	 *                                            referenced by enough issues. Is {@code null} in case no issues
	 *                                            where loaded in the first place.
	 */
	public record MethodBasedTreemapWrapper(
			@Schema(description = "The treemap root node") @JsonProperty("rootNode") MethodBasedTreeMapNodeBase rootNode,
			@Schema(description = "The average statistics calculation for all methods (even the ones not referenced " +
					"by enough issues, if not excluded)") @JsonProperty("statisticsAverage") double statisticsAverage,
			@Schema(description = "The average statistics calculation for methods referenced by an issue. `null` if " +
					"no issues are loaded.") @JsonProperty("statisticsAverageForIssueReferenced") @Nullable Double statisticsAverageForIssueReferenced) {

	}

}
