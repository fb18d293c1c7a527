package com.melnevo.index.resource.retrieval_strategy;

import static com.melnevo.index.resource.retrieval_strategy.MetricReorderingRetrievalStrategy.codeMetricsDefaultOrder;
import static org.solmerio.lib.commons.uniformpath.UniformPath.EType.SPEC_ITEM;

import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.user.User;
import com.melnevo.index.configuration.WorkItemCoreConfiguration;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/** Factory for creating metric retrieval strategies for different resource types. */
public class MetricRetrievalStrategyFactory {

	/** @see #getStrategy(EType, Set, ProjectStorageSystem, GlobalStorageSystem, User, boolean) */
	public static IMetricRetrievalStrategy getStrategy(EType uniformPathType,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, User currentUser,
			MetricSchemaRetrieverFactory schemaRetrieverFactory) {
		// Passes null partitions, so no partition filtering is applied, and false, so hidden
		// metrics are filtered out.
		return getStrategy(uniformPathType, null, projectStorageSystem, globalStorageSystem, currentUser,
				schemaRetrieverFactory, false);
	}

	/** @see #getStrategy(EType, Set, ProjectStorageSystem, GlobalStorageSystem, User, boolean) */
	public static IMetricRetrievalStrategy getStrategy(EType uniformPathType,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, User currentUser) {
		// A fresh schema retriever factory is built per call, bound to the given project storage
		// system.
		MetricSchemaRetrieverFactory schemaRetrieverFactory = new MetricSchemaRetrieverFactory(projectStorageSystem);
		return getStrategy(uniformPathType, projectStorageSystem, globalStorageSystem, currentUser,
				schemaRetrieverFactory);
	}

	/**
	 * Creates a metric retrieval strategy for the given {@link EType}. Hidden metrics are filtered out.
	 *
	 * @param uniformPathType   the type of resource (e.g. {@link EType#CODE})
	 * @param partitions        the partitions to include metrics for. If null, no filtering is applied. May be null.
	 * @param currentUser       of the current request
	 */
	public static IMetricRetrievalStrategy getStrategy(EType uniformPathType, @Nullable Set<String> partitions,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, User currentUser) {
		return getStrategy(uniformPathType, partitions, projectStorageSystem, globalStorageSystem, currentUser, false);
	}

	/**
	 * Creates a metric retrieval strategy for the given {@link EType}.
	 *
	 * @param uniformPathType   the type of resource (e.g. {@link EType#CODE})
	 * @param partitions        the partitions to include metrics for. If null, no filtering is applied. May be null.
	 * @param currentUser       of the current request
	 * @param includeHidden     If true, all metrics are included. If false, hidden metrics are filtered out.
	 */
	public static IMetricRetrievalStrategy getStrategy(EType uniformPathType, @Nullable Set<String> partitions,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, User currentUser,
			boolean includeHidden) {
		MetricSchemaRetrieverFactory schemaRetrieverFactory = new MetricSchemaRetrieverFactory(projectStorageSystem);
		return getStrategy(uniformPathType, partitions, projectStorageSystem, globalStorageSystem, currentUser,
				schemaRetrieverFactory, includeHidden);
	}

	private static IMetricRetrievalStrategy getStrategy(EType uniformPathType, @Nullable Set<String> partitions,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, User currentUser,
			MetricSchemaRetrieverFactory schemaRetrieverFactory,
			boolean includeHidden) {
		// The switch is exhaustive over EType, so adding a new resource type fails compilation
		// here until a strategy is chosen for it.
		return switch (uniformPathType) {
			case ISSUE_QUERY, ISSUE_ITEM ->
					new IssueQueryMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem, currentUser);
			// Spec item queries reuse the SPEC_ITEM strategy built through this same method, so
			// partitions and includeHidden carry through to it.
			case SPEC_ITEM_QUERY -> getSpecItemQueryStrategy(partitions, projectStorageSystem, globalStorageSystem,
					currentUser, schemaRetrieverFactory, includeHidden);
			case SPEC_ITEM -> getStrategyWithHiddenMetricsSupport(includeHidden,
					onlyHidden -> getSpecItemStrategy(projectStorageSystem, globalStorageSystem, currentUser,
							schemaRetrieverFactory, onlyHidden));
			case TEST_QUERY -> new TestQueryMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem,
					currentUser);
			case NON_CODE -> new NonCodeMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem, currentUser,
					schemaRetrieverFactory.createForType(uniformPathType));
			case TEST_IMPLEMENTATION, TEST_EXECUTION ->
					new TestMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem, currentUser, partitions,
							schemaRetrieverFactory.createForType(uniformPathType));
			// Code and architecture strategies are wrapped in the default code metric ordering
			// after the hidden/visible combination, so hidden metrics get ordered too.
			case CODE -> codeMetricsDefaultOrder(
					getStrategyWithHiddenMetricsSupport(includeHidden, onlyHidden -> new CodeMetricRetrievalStrategy(
							projectStorageSystem, globalStorageSystem, currentUser,
							schemaRetrieverFactory.createForType(uniformPathType), onlyHidden)));
			case ARCHITECTURE, CODE_SCOPES -> codeMetricsDefaultOrder(
					getStrategyWithHiddenMetricsSupport(includeHidden, onlyHidden -> new ArchitectureMetricRetrievalStrategy(
							projectStorageSystem, globalStorageSystem, currentUser,
							schemaRetrieverFactory.createForType(uniformPathType), onlyHidden)));
			case EXECUTION_UNIT -> new ExecutionUnitMetricRetrievalStrategy();
		};
	}

	/**
	 * Wraps a metric retrieval strategy with one responsible for combining hidden and not-hidden metrics if necessary.
	 */
	private static IMetricRetrievalStrategy getStrategyWithHiddenMetricsSupport(boolean includeHidden,
			Function<Boolean, ? extends IMetricRetrievalStrategy> strategyFactory) {
		// With includeHidden true this builds the hidden-only strategy; with false it builds the
		// ordinary strategy and returns it as is.
		IMetricRetrievalStrategy strategy = strategyFactory.apply(includeHidden);
		if (!includeHidden) {
			return strategy;
		}
		// The visible strategy comes first, then the hidden one, so combined results list visible
		// metrics ahead of hidden ones.
		return new CombiningMetricRetrievalStrategy(List.of(strategyFactory.apply(false), strategy));
	}

	private static @NonNull DynamicMetricRecalculatingMetricRetrievalStrategy getSpecItemQueryStrategy(
			@Nullable Set<String> partitions, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser,
			MetricSchemaRetrieverFactory schemaRetrieverFactory, boolean includeHidden) {
		// Partitions are passed on here, but the SPEC_ITEM branch does not hand them to
		// getSpecItemStrategy.
		IMetricRetrievalStrategy specItemMetrics = getStrategy(SPEC_ITEM, partitions, projectStorageSystem,
				globalStorageSystem, currentUser, schemaRetrieverFactory, includeHidden);
		SpecItemQueryMetricRetrievalStrategy queryMetrics = new SpecItemQueryMetricRetrievalStrategy(
				projectStorageSystem, globalStorageSystem, currentUser, SPEC_ITEM, specItemMetrics);
		return new DynamicMetricRecalculatingMetricRetrievalStrategy(queryMetrics);
	}

	private static @NonNull IMetricRetrievalStrategy getSpecItemStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser,
			MetricSchemaRetrieverFactory schemaRetrieverFactory, boolean onlyHidden) {
		WorkItemMetricRetrievalStrategy defaultCodeMetrics = new WorkItemMetricRetrievalStrategy(projectStorageSystem,
				globalStorageSystem, currentUser, "metrics-dir",
				"metric-trend", schemaRetrieverFactory.createForType("metric-schema"),
				onlyHidden);
		// Of the generic work item metrics only the included default metrics and those named
		// starting with "Number of Findings" are kept; everything else is hidden by this wrapper.
		IMetricRetrievalStrategy reducedCodeMetrics = MetricHidingRetrievalStrategy.ofMetrics(
				List.of(WorkItemMetricRetrievalStrategy.INCLUDED_DEFAULT_METRICS::contains,
						metric -> metric.startsWith("Number of Findings")), defaultCodeMetrics);
		if (onlyHidden) {
			// For the hidden metrics we simply return the result from reducedCodeMetrics directly.
			return new DynamicMetricRecalculatingMetricRetrievalStrategy(reducedCodeMetrics);
		}
		// Work item specific metrics are only added for the visible strategy; the hidden-only
		// strategy consists of the reduced code metrics alone.
		IMetricRetrievalStrategy specItemSpecificMetrics = new WorkItemMetricRetrievalStrategy(projectStorageSystem,
				globalStorageSystem, currentUser, "work-item-metrics-directory",
				"work-item-metrics-trend",
				schemaRetrieverFactory.createForType(WorkItemCoreConfiguration.METRICS_SCHEMA_INDEX_NAME),
				onlyHidden);
		// Spec item specific metrics are listed before the reduced code metrics, which fixes their
		// order in the combined result.
		IMetricRetrievalStrategy specItemMetrics = new CombiningMetricRetrievalStrategy(
				List.of(specItemSpecificMetrics, reducedCodeMetrics));
		return new DynamicMetricRecalculatingMetricRetrievalStrategy(specItemMetrics);
	}
}
