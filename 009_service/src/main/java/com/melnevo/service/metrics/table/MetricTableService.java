/*
 * Builds a read-cached REST table of metric values and assessments for a uniform path and the
 * paths below it, one row per path plus a summary row for the root and an optional architecture
 * row. The public endpoint calls the private computeMetricTable, which loads the threshold
 * configuration, chooses a retrieval strategy from the path type and collects the paths.
 * createEntriesForPaths then classifies each path as test code or not and builds one
 * MetricTableEntry per path through createMetricTableEntry. The endpoint sorts and paginates only
 * the child rows, using comparators picked by the requested metric name. Request-wide settings are
 * computed once in GlobalMetricEntryCreatorParameters and shared by every row.
 */
package com.melnevo.service.metrics.table;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Iterables;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.merge_request.MetricAssessmentComputation;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.assessment.context.MetricDataRetrieverFactory;
import com.melnevo.index.metrics.threshold.MetricThresholdEvaluator;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.retrieval_strategy.IMetricDirectoryEntryRetriever;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.resource.retrieval_strategy.TestMetricRetrievalStrategy;
import com.melnevo.index.resource.utils.EResourceType;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.base.SortAndPaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.metrics.threshold_path.MetricThresholdConfigurationIndexLastChangeContributor;
import com.melnevo.service.requirements_tracing.SpecItemContributor;
import com.melnevo.service.tests.TestQueriesLastUpdatedContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.compress.utils.Lists;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.AssessmentUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.CounterSetSorting;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A {@link ReadCacheEnabled} REST endpoint for listing all metrics for a set of resources that match a given {@link
 * UniformPath}.
 */
@ReadCacheEnabled
@Path("api/projects/{project}/metrics/table")
@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class,
		MetricThresholdConfigurationIndexLastChangeContributor.class, SpecItemContributor.class,
		IssueContributor.class, TestQueriesLastUpdatedContributor.class
})
public class MetricTableService extends ApiBase {

	// Built once from every traffic-light color and the shared assessment sort order; used when a
	// sorted column holds assessments or assessment-shaped counter sets.
	private static final Comparator<CounterSet<Object>> ASSESSMENT_COMPARATOR = CounterSetSorting.comparator(
			ETrafficLightColor.values(), AssessmentUtils.ASSESSMENT_SORT_ORDER);

	// Same construction as the assessment comparator, but over every test gap state; used for
	// columns whose schema value type is COUNTER_SET.
	private static final Comparator<CounterSet<Object>> TEST_GAP_COMPARATOR = CounterSetSorting.comparator(
			ETestGapState.values(), ETestGapState.TESTGAP_SORT_ORDER);

	/**
	 * Returns all metric values and assessments for the given resources.
	 */
	@GET
	@Operation(summary = "Get metric table", description = "Retrieves a list of metric table entries for the given uniform path and its children.", tags = {
			"Metrics"
	}, responses = @ApiResponse(responseCode = "404", description = "Metric threshold configuration could not be found. Metric is not known or not configured for project."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MetricTablePage computeMetricTable(
			@BeanParam SortAndPaginationOptions sortAndPaginationOptions,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time" + " "
					+ "(in milliseconds since 1970) for which the data should be" + " "
					+ "provided. This can optionally be prefixed by the name of" + " "
					+ "the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to compute the metric table for") @QueryParam("uniform-path") UniformPath uniformPath,
			@BeanParam MetricTableServiceParameters parameters
	) throws StorageException {

		// Returns the root summary, the meta rows (at most the architecture row added here) and
		// the child rows; the history option pins the data to the requested commit.
		RootedList<MetricTableEntry> result = computeMetricTable(parameters, uniformPath, determineHistoryOption(commit));

		// Only the child rows are sorted and paginated; the root summary and the meta rows pass
		// through unchanged.
		List<MetricTableEntry> sortedEntries = sortAndPaginationOptions.sortAndPaginate(result.children(),
				fieldName -> createComparator(parameters.metricsToConsider, fieldName));

		return new MetricTablePage(result.root(), getArchitectureSummary(result), sortedEntries, sortedEntries.size());
	}

	// Returns null when there is no meta row, which happens whenever the request path is not the
	// code root or no architecture assessment exists.
	private @Nullable MetricTableEntry getArchitectureSummary(RootedList<MetricTableEntry> from) {
		if (from.metaChildren().isEmpty()) {
			return null;
		}
		// Guava's getOnlyElement throws if the meta list holds more than one entry, so a second
		// kind of meta row needs changes here.
		MetricTableEntry summary = Iterables.getOnlyElement(from.metaChildren());
		// The marker must match the relative path written by appendArchitectureSummary; any other
		// meta row reaches the exception below.
		if (summary.relativePath.equals("-architecture-files-")) {
			// this is currently the only meta entry we produce
			return summary;
		}
		throw new IllegalStateException("Only expecting architecture entries as meta entries so far.");
	}

	// The sort field is looked up among the requested metric names, and its position picks the
	// column in each row's metrics list. If the field is not a requested metric (or no metrics
	// were requested), indexOf gives -1 and rows sort by resource type and path instead.
	private static Comparator<MetricTableEntry> createComparator(List<String> metricsToConsider, String fieldName) {
		int fieldIndex = metricsToConsider.indexOf(fieldName);
		if (fieldIndex == -1) {
			return resourceTypeAndPathComparator();
		}
		// nullsLast only handles null rows; the value type of the first row's metric decides which
		// comparison runs for both rows.
		return Comparator.nullsLast((entry1, entry2) -> {
			MetricAssessment metric1 = entry1.metrics.get(fieldIndex);
			MetricAssessment metric2 = entry2.metrics.get(fieldIndex);

			switch (metric1.getSchemaEntry().getValueType()) {
				case ASSESSMENT -> {
					return compareAssessments(metric1, metric2);
				}
				case COUNTER_SET -> {
					return compareCounterSet(metric1, metric2);
				}
				default -> {
					return compareOtherValueTypes(metric1, metric2);
				}
			}
		});
	}

	// Two Assessment values are turned into counter sets so the same comparator can rank them. If
	// the first value is already a counter set, both are cast directly, so the second must be one
	// as well. Any other pairing throws.
	private static int compareAssessments(MetricAssessment metric1, MetricAssessment metric2) {
		if (metric1.getValue() instanceof Assessment && metric2.getValue() instanceof Assessment) {
			CounterSet<?> set1 = ((Assessment) metric1.getValue()).toCounterSet();
			CounterSet<?> set2 = ((Assessment) metric2.getValue()).toCounterSet();
			return ASSESSMENT_COMPARATOR.compare((CounterSet<Object>) set1, (CounterSet<Object>) set2);
		} else if (metric1.getValue() instanceof CounterSet) {
			return ASSESSMENT_COMPARATOR.compare((CounterSet<Object>) metric1.getValue(),
					(CounterSet<Object>) metric2.getValue());
		} else {
			throw new IllegalArgumentException("The metric assessment values are not comparable. Handle this!");
		}
	}

	// Both values are cast without a check, so both must be counter sets keyed by test gap state.
	private static int compareCounterSet(MetricAssessment metric1, MetricAssessment metric2) {
		return TEST_GAP_COMPARATOR.compare((CounterSet<Object>) metric1.getValue(),
				(CounterSet<Object>) metric2.getValue());
	}

	// Null values come before any non-null value in ascending order; for example null against 5
	// gives -1, and 5 against null gives 1.
	private static int compareOtherValueTypes(MetricAssessment metric1, MetricAssessment metric2) {
		if (metric1.getValue() == null && metric2.getValue() == null) {
			return 0;
		}
		if (metric1.getValue() == null) {
			return -1;
		}
		if (metric2.getValue() == null) {
			return 1;
		}
		// Both values must be mutually comparable; two Comparable values of different classes can
		// still throw a ClassCastException inside compareTo.
		if (metric1.getValue() instanceof Comparable && metric2.getValue() instanceof Comparable) {
			Comparable<Object> value1 = (Comparable<Object>) metric1.getValue();
			Comparable<Object> value2 = (Comparable<Object>) metric2.getValue();
			return value1.compareTo(value2);
		} else {
			throw new IllegalArgumentException("The metric value types are not comparable. Handle this!");
		}
	}

	// Inside the lambda a row with a null resource type counts as greater. Because reversed()
	// flips the whole comparison, those rows and null rows end up first, and the remaining types
	// run in descending natural order. Ties are then broken by relative path in ascending order.
	private static Comparator<MetricTableEntry> resourceTypeAndPathComparator() {
		return Comparator.<MetricTableEntry>nullsLast((MetricTableEntry entry1, MetricTableEntry entry2) -> {
			if (entry1.getResourceType() == null) {
				return 1;
			}
			if (entry2.getResourceType() == null) {
				return -1;
			}
			return entry1.getResourceType().compareTo(entry2.getResourceType());
		}).reversed().thenComparing(TableEntryBase::getRelativePath);
	}

	private RootedList<MetricTableEntry> computeMetricTable(
			MetricTableServiceParameters parameters,
			UniformPath uniformRootPath, HistoryAccessOption historyAccessOption) throws StorageException {
		// Loading the threshold configuration comes first because the endpoint is documented to
		// answer 404 when the named configuration cannot be found.
		MetricThresholdConfiguration thresholdConfiguration = MetricTableServiceUtils.loadThresholdConfiguration(
				parameters.thresholdConfigurationName, serviceInfo, new MetricSchemaRetrieverFactory(getProjectStorageSystem()));

		// A null partition set comes from the all-partitions flag and is passed on as is to both
		// the data retriever factory and the retrieval strategy.
		Set<String> partitions = parameters.getPartitions().orElse(null);
		MetricDataRetrieverFactory metricDataRetrieverFactory = new MetricDataRetrieverFactory(partitions,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		// The strategy depends on the type of the root path, so a test path and a code path read
		// their metric directories through different implementations.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformRootPath.getType(), partitions, getProjectStorageSystem(),
				getGlobalStorageSystem(), getUser(), true);
		// Paths are collected before any entry is built, so every test-code lookup and every
		// metric read uses the same path set.
		RootedList<SinglePathDescriptor> pathDescriptors = collectPathsToProcess(uniformRootPath,
				historyAccessOption);
		return createEntriesForPaths(pathDescriptors, historyAccessOption, thresholdConfiguration,
				metricRetrievalStrategy, parameters.metricsToConsider, parameters.limitToProfile,
				metricDataRetrieverFactory, parameters.skipRowsWithoutData);
	}

	/**
	 * Collects all sub paths and adds the {@link SinglePathDescriptor}s for all meta children. These are the paths
	 * that are not included by the normal collection. Currently, these are paths for architecture assessments.
	 */
	private RootedList<SinglePathDescriptor> collectPathsToProcess(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The helper fills the root and the child descriptors; the meta list is then extended in
		// place through metaChildren().
		RootedList<SinglePathDescriptor> result = MetricTableServiceUtils.collectAllSubPaths(uniformPath,
				historyAccessOption, getProjectStorageSystem());
		appendArchitectureSummary(uniformPath, historyAccessOption, result.metaChildren());
		return result;
	}

	private void appendArchitectureSummary(UniformPath rootPath, HistoryAccessOption historyAccessOption,
			List<SinglePathDescriptor> appendTo) throws StorageException {
		// The architecture row is offered only when the request targets the root of the code tree;
		// any deeper or non-code path gets no meta row.
		if (!rootPath.isCodePath() || !rootPath.isRoot()) {
			return;
		}
		ArchitectureAssessmentIndex architectureAssessmentIndex = getProjectStorageSystem().openProjectIndex(
				ArchitectureAssessmentIndex.class, historyAccessOption);
		if (!architectureAssessmentIndex.getAllAssessmentUniformPaths().isEmpty()) {
			// The descriptor is anchored at the root path with a fixed marker as its relative
			// path, which getArchitectureSummary later checks for.
			appendTo.add(new SinglePathDescriptor(rootPath.toString(),
					"-architecture-files-", EResourceType.CONTAINER));
		}

	}

	private RootedList<MetricTableEntry> createEntriesForPaths(
			RootedList<SinglePathDescriptor> pathDescriptors, HistoryAccessOption historyAccessOption,
			MetricThresholdConfiguration thresholdConfiguration, IMetricRetrievalStrategy metricRetrievalStrategy,
			List<String> metricNames, boolean limitMetricsToProfile,
			MetricDataRetrieverFactory metricDataRetrieverFactory, boolean shouldSkipRowsWithoutData
	) throws StorageException {
		// Computed once per request: schema, metric names, directory retriever and enforced
		// profile names are shared by every row.
		GlobalMetricEntryCreatorParameters metricParameters = new GlobalMetricEntryCreatorParameters(
				metricRetrievalStrategy, historyAccessOption, thresholdConfiguration, metricNames,
				limitMetricsToProfile);
		// bulkMap hands all descriptors to one classification call against the resource type index
		// and returns one Boolean per descriptor, for the root, the children and the meta
		// children.
		RootedList.RootedData<SinglePathDescriptor, Boolean> withIsTestCodeClassification = pathDescriptors.bulkMap(
				iterable -> MetricTableServiceUtils.areTestCode(Lists.newArrayList(iterable.iterator()),
						getProjectStorageSystem().openProjectIndex(ExtendedResourceTypeIndex.class,
								historyAccessOption)));

		// A single assessment computation serves every row, so the threshold evaluator is resolved
		// only once per request.
		MetricAssessmentComputation assessmentComputation = buildAssessmentComputer(thresholdConfiguration,
				metricDataRetrieverFactory);

		// The root row goes through createRootMetricTableEntry, which can skip metric computation
		// for the architecture root.
		MetricTableEntry summaryEntry = createRootMetricTableEntry(metricParameters,
				new CurrentMetricEntryCreatorParameters(pathDescriptors.root(),
						withIsTestCodeClassification.rootData()), assessmentComputation);

		// The wrapper lets createMetricTableEntry, which throws the checked StorageException, run
		// as a plain Function inside the streams below.
		Function<Map.Entry<SinglePathDescriptor, Boolean>, MetricTableEntry> createResultEntry = CollectionUtils
				.asSneakyFunction(entry -> createMetricTableEntry(metricParameters,
						new CurrentMetricEntryCreatorParameters(entry.getKey(), entry.getValue()),
						assessmentComputation));
		// Null rows come from the test strategy when a path has no metric data and are dropped.
		// With skip-rows-without-data, a row is also dropped when every requested metric is null.
		// For example, requested [a, b] with a=null and b=null drops the row. allMatch on an empty
		// stream is true, so a row that holds none of the requested metrics is dropped as well.
		List<MetricTableEntry> childEntries = withIsTestCodeClassification.childEntries().map(createResultEntry).filter(Objects::nonNull)
				.filter(entry -> !shouldSkipRowsWithoutData || !entry.getMetrics().stream()
				.filter(metric -> metricNames.contains(metric.getMetricName()))
				.allMatch(metric -> metric.getValue() == null)).toList();
		// Meta rows are neither null-filtered nor filtered by the skip flag.
		return new RootedList<>(summaryEntry,
				withIsTestCodeClassification.metaChildEntries().map(createResultEntry)
						.toList(), childEntries);
	}

	private MetricAssessmentComputation buildAssessmentComputer(MetricThresholdConfiguration thresholdConfiguration,
			MetricDataRetrieverFactory metricDataRetrieverFactory) throws StorageException {
		MetricSchemaRetrieverFactory schemaRetrieverFactory = new MetricSchemaRetrieverFactory(getProjectStorageSystem());
		// The evaluator is fetched again by the configuration's name instead of being derived from
		// the loaded configuration object.
		MetricThresholdEvaluator thresholdConfigurationInterval = ProjectThresholdConfigurationUtils.getThresholdEvaluator(
				thresholdConfiguration.getName(), serviceInfo, schemaRetrieverFactory);
		return new MetricAssessmentComputation(thresholdConfigurationInterval, schemaRetrieverFactory,
				metricDataRetrieverFactory);
	}

	// An empty request list means every metric in the schema, in schema order; otherwise the
	// request's names and order are kept, which the sort comparator relies on for column
	// positions.
	private static List<String> determineRelevantMetricNames(MetricDirectorySchema schema,
			List<String> passedMetricNames
	) {
		if (!passedMetricNames.isEmpty()) {
			return passedMetricNames;
		}
		return CollectionUtils.map(schema.getAllEntries(), MetricDirectorySchemaEntry::getName);
	}

	private @Nullable MetricTableEntry createRootMetricTableEntry(
			GlobalMetricEntryCreatorParameters globalParameters,
			CurrentMetricEntryCreatorParameters currentParameters, MetricAssessmentComputation assessmentComputation
	) throws StorageException {
		// For the architecture root, metric computation is skipped when no architecture exists,
		// and the row carries an empty metrics list.
		if (currentParameters.pathDescriptor.getUniformPath()
				.equals(ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES)
				&& noArchitectureExists(globalParameters.historyAccessOption)) {
			// Unlike the other rows, this row uses the full uniform path as its relative path.
			return new MetricTableEntry(currentParameters.pathDescriptor.getUniformPath(), Collections.emptyList(),
					currentParameters.pathDescriptor.getResourceType(), currentParameters.isClassifiedAsTestCode);
		}
		return createMetricTableEntry(globalParameters, currentParameters, assessmentComputation);
	}

	private boolean noArchitectureExists(HistoryAccessOption historyAccessOption) throws StorageException {
		// The short-circuit opens the assessment index only after the index is known to exist.
		return !projectIndexExists("architecture-assessment") ||
				openProjectIndex(ArchitectureAssessmentIndex.class, historyAccessOption).getAllAssessmentUniformPaths()
						.isEmpty();
	}

	private @Nullable MetricTableEntry createMetricTableEntry(
			GlobalMetricEntryCreatorParameters globalParameters,
			CurrentMetricEntryCreatorParameters currentParameters, MetricAssessmentComputation assessmentComputation
	) throws StorageException {
		// The directory entry may be null. For the test strategy that drops the row; for any other
		// strategy the row is still built from default assessments.
		MetricDirectoryEntry metricDirectoryEntry = globalParameters.metricDirectoryEntryRetriever
				.getMetricDirectoryEntry(currentParameters.pathDescriptor.getUniformPath());
		if (metricDirectoryEntry == null && globalParameters.isTestMetricRetrievalStrategy) {
			// Paths without metric data are skipped for the test metric retrieval strategy
			return null;
		}
		List<MetricAssessment> metricAssessments = new ArrayList<>();
		// Assessments are added in metric-name order, one per name unless a name is skipped below.
		for (String metricName : globalParameters.metricNames) {
			// An assessment from the threshold configuration takes precedence over the default
			// computed from the schema and directory entry.
			MetricAssessment metricAssessment = MetricTableServiceUtils.getMetricAssessmentFromThresholdConfiguration(
					currentParameters.pathDescriptor.getUniformPath(), globalParameters.historyAccessOption,
					globalParameters.thresholdConfiguration, metricName, assessmentComputation).orElse(null);
			if (metricAssessment == null) {
				// With limit-to-profile, a metric the configuration cannot assess is left out
				// unless some threshold group names it. For example, names [a, b] where b has no
				// assessment and appears in no group gives a row holding only a.
				if (globalParameters.limitMetricsToProfile && !globalParameters.enforcedMetricNamesForLimitedProfiles
						.contains(metricName)) {
					continue;
				}
				// The schema and the directory entry of the path supply the fallback value; the
				// directory entry can be null here for non-test strategies.
				metricAssessment = MetricTableServiceUtils.getDefaultMetricAssessment(
						currentParameters.pathDescriptor.getUniformPath(),
						globalParameters.schema, metricName, metricDirectoryEntry);
			}
			metricAssessments.add(metricAssessment);
		}
		return new MetricTableEntry(currentParameters.pathDescriptor, metricAssessments,
				currentParameters.isClassifiedAsTestCode);
	}

	/** Single row of the metric table. */
	public static final class MetricTableEntry extends TableEntryBase<MetricAssessment> {

		/** The metric assessments for each requested metric. */
		@JsonProperty("metrics")
		public final List<MetricAssessment> metrics;

		/**
		 * Main constructor; isTest is not declared in this class, so it is an inherited field set
		 * here.
		 */
		private MetricTableEntry(String relativePath, List<MetricAssessment> values, EResourceType resourceType,
				boolean isTest
		) {
			super(relativePath, resourceType);
			this.isTest = isTest;
			this.metrics = values;
		}

		/**
		 * Takes the relative path and the resource type from the descriptor, so rows built from
		 * descriptors use relative paths.
		 */
		private MetricTableEntry(SinglePathDescriptor pathDescriptor, List<MetricAssessment> assessments,
				boolean isTest
		) {
			this(pathDescriptor.getRelativePath(), assessments, pathDescriptor.getResourceType(), isTest);
		}

		/**
		 * Used by Jackson; the order of its parameters differs from the private constructor, and
		 * it delegates to it.
		 */
		@JsonCreator
		public MetricTableEntry(@JsonProperty("relativePath") String relativePath,
				@JsonProperty("resourceType") EResourceType resourceType,
				@JsonProperty("metrics") List<MetricAssessment> values, @JsonProperty("isTest") boolean isTest
		) {
			// Delegation reorders the arguments so resourceType and values reach the right
			// parameters.
			this(relativePath, values, resourceType, isTest);
		}

		/** Returns metrics assessments. */
		@Override
		protected Collection<MetricAssessment> getMetrics() {
			// Exposes the live list without a copy.
			return metrics;
		}

	}

	// Response page. pathSummary is the root row, and architectureSummary is the optional meta
	// row. entries holds the sorted and paginated child rows, and totalAvailableEntries is set by
	// the endpoint.
	public record MetricTablePage(
			@JsonProperty("pathSummary") @Nullable MetricTableEntry pathSummary,
			@JsonProperty("architectureSummary") @Nullable MetricTableEntry architectureSummary,
			@JsonProperty("entries") List<MetricTableEntry> entries,
			@JsonProperty("totalAvailableEntries") int totalAvailableEntries) {

		/**
		 * Compact canonical constructor marked for Jackson so the page can also be read back from
		 * JSON.
		 */
		@JsonCreator
		public MetricTablePage {
		}

		/**
		 * Accessors repeat the JSON names so serialization uses the same keys as the components.
		 */
		@JsonProperty("pathSummary")
		@Override
		public @Nullable MetricTableEntry pathSummary() {
			return pathSummary;
		}

		@JsonProperty("architectureSummary")
		@Override
		public @Nullable MetricTableEntry architectureSummary() {
			return architectureSummary;
		}

		@JsonProperty("entries")
		@Override
		public List<MetricTableEntry> entries() {
			return entries;
		}

		@JsonProperty("totalAvailableEntries")
		@Override
		public int totalAvailableEntries() {
			return totalAvailableEntries;
		}
	}

	// Per-row inputs: the path descriptor and its test-code classification from the bulk lookup.
	private record CurrentMetricEntryCreatorParameters(SinglePathDescriptor pathDescriptor,
			boolean isClassifiedAsTestCode) {
	}

	// Holds the state shared by every row of one request; created once in createEntriesForPaths.
	private static class GlobalMetricEntryCreatorParameters {

		private final IMetricDirectoryEntryRetriever metricDirectoryEntryRetriever;
		private final HistoryAccessOption historyAccessOption;
		private final MetricThresholdConfiguration thresholdConfiguration;
		/**
		 * True only when the strategy is the test metric strategy, which makes rows without
		 * directory data disappear.
		 */
		private final boolean isTestMetricRetrievalStrategy;
		private final boolean limitMetricsToProfile;
		private final List<String> metricNames;
		/**
		 * Union of metric names across every threshold group; these names are kept even with
		 * limit-to-profile when no assessment exists.
		 */
		private final Set<String> enforcedMetricNamesForLimitedProfiles;
		private final MetricDirectorySchema schema;

		private GlobalMetricEntryCreatorParameters(IMetricRetrievalStrategy metricRetrievalStrategy,
				HistoryAccessOption historyAccessOption, MetricThresholdConfiguration thresholdConfiguration,
				List<String> metricNamesFromRequest, boolean limitMetricsToProfile
		) throws StorageException {
			this.historyAccessOption = historyAccessOption;
			this.thresholdConfiguration = thresholdConfiguration;
			this.limitMetricsToProfile = limitMetricsToProfile;
			// The schema must be read before the metric names, because an empty request list
			// expands to the schema's entries.
			this.schema = metricRetrievalStrategy.getMetricDirectorySchema();
			this.metricNames = determineRelevantMetricNames(schema, metricNamesFromRequest);
			this.metricDirectoryEntryRetriever = metricRetrievalStrategy
					.getMetricDirectoryEntryRetriever(historyAccessOption);
			// Decided by the strategy's runtime class, not by the path type.
			this.isTestMetricRetrievalStrategy = metricRetrievalStrategy instanceof TestMetricRetrievalStrategy;
			this.enforcedMetricNamesForLimitedProfiles = calculateThresholdConfigurationMetrics(
					thresholdConfiguration);
		}

		/**
		 * Walks every threshold group of the configuration and collects metric names; a name used
		 * in several groups appears once in the set.
		 */
		private static Set<String> calculateThresholdConfigurationMetrics(
				MetricThresholdConfiguration thresholdConfiguration
		) {
			Set<String> thresholdConfigurationMetrics = new HashSet<>();
			for (MetricThresholdGroup metricThresholdGroup : thresholdConfiguration
					.getMetricThresholdGroupsOfThisConfiguration()) {
				for (MetricThreshold threshold : metricThresholdGroup.getMetricThresholdList()) {
					thresholdConfigurationMetrics.add(threshold.getMetricName());
				}
			}
			return thresholdConfigurationMetrics;
		}

	}

}
