/*
 * Builds and holds one metric data retriever per schema source, each wrapping a retrieval strategy
 * chosen by that source's path type. Both constructors fill the map for every EMetricSchemaSource
 * value, so get returns a retriever for any non-null source. They differ in whether partitions or
 * a schema retriever factory are passed to strategy creation.
 */
package com.melnevo.index.metrics.assessment.context;

import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.user.User;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class MetricDataRetrieverFactory {

	/**
	 * EnumMap keyed by schema source; it is filled completely during construction and only read by
	 * this class afterwards.
	 */
	private final Map<EMetricSchemaSource, IMetricDataRetriever> metricDataRetrieverBySchemaSource = new EnumMap<>(
			EMetricSchemaSource.class);
	private ProjectStorageSystem projectStorageSystem;

	public MetricDataRetrieverFactory(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser,
			MetricSchemaRetrieverFactory schemaRetrieverFactory) throws StorageException {
		this.projectStorageSystem = projectStorageSystem;
		// A StorageException while building any source's strategy or retriever aborts
		// construction, so no partly filled factory is returned.
		for (EMetricSchemaSource metricSchemaSource : EMetricSchemaSource.values()) {
			IMetricRetrievalStrategy strategy = MetricRetrievalStrategyFactory
					.getStrategy(metricSchemaSource.getPathType(), projectStorageSystem, globalStorageSystem,
							currentUser, schemaRetrieverFactory);
			metricDataRetrieverBySchemaSource.put(metricSchemaSource, new MetricDataRetriever(strategy));
		}
	}

	/**
	 * Partitions may be null and are passed unchanged to strategy creation.
	 */
	public MetricDataRetrieverFactory(@Nullable Set<String> partitions, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser) throws StorageException {
		for (EMetricSchemaSource metricSchemaSource : EMetricSchemaSource.values()) {
			IMetricRetrievalStrategy strategy = MetricRetrievalStrategyFactory
					.getStrategy(metricSchemaSource.getPathType(), partitions, projectStorageSystem, globalStorageSystem,
							currentUser);
			metricDataRetrieverBySchemaSource.put(metricSchemaSource, new MetricDataRetriever(strategy));
		}
	}

	public IMetricDataRetriever get(EMetricSchemaSource sourceType) {
		return metricDataRetrieverBySchemaSource.get(sourceType);
	}

	public ProjectStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}
}
