/*
 * Registers Prometheus callback gauges that read project and global indexes through the index
 * layer each time they are collected. They report content files, lines of code, log entries by
 * level, commit tree node states, connector statuses, analysis state, postponed rollbacks, pause
 * state, project count and external uploads. The constructor builds and registers every gauge
 * once. Most callbacks go through doForAllProjects, which opens one storage system per project and
 * hands it to a static collector that reads one index and emits values labeled with the project
 * id. Storage failures are logged rather than thrown, so a failing project only loses its own
 * samples.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.parse.ParseLogIndex;
import com.melnevo.core.log.service.GlobalServiceLogIndex;
import com.melnevo.core.log.service.ProjectServiceLogIndex;
import com.melnevo.core.log.worker.GlobalCriticalEventWorkerLogIndex;
import com.melnevo.core.log.worker.GlobalWorkerLogIndex;
import com.melnevo.core.log.worker.ProjectCriticalEventWorkerLogIndex;
import com.melnevo.core.log.worker.ProjectWorkerLogIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingFilter;
import com.melnevo.core.runtime.impl.worker.WorkerIndex;
import com.melnevo.index.external.status.ExternalAnalysisPartitionInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.status.ProjectConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatus.EConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;
import com.melnevo.service.monitoring.prometheus.PrometheusMetricsUtils;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;
import io.prometheus.metrics.core.metrics.GaugeWithCallback.Callback;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.function.BiConsumerWithException;

/**
 * Collects project metrics.
 */
public class ProjectMetricsCollector extends IndexCallbackMetricsProviderBase {

	/**
	 * Used as the first label of every labeled gauge below; the unlabeled "projects" gauge does
	 * not use it.
	 */
	private static final String PROJECT_LABEL_NAME = "project";
	private static final Logger LOGGER = LogManager.getLogger();

	public ProjectMetricsCollector(IndexLayer indexLayer) {
		// The base class keeps indexLayer as the field that every callback and collector reads
		// each time a gauge is collected.
		super(indexLayer);
		// Callbacks only capture this instance here; no index is opened until a gauge is actually
		// collected.
		createCollectors();
	}

	/**
	 * Creates all project metrics.
	 */
	private void createCollectors() {
		// A project whose "Files" metric cannot be resolved simply produces no sample for this
		// gauge, rather than a zero.
		GaugeWithCallback.builder().name("project_content_files").help("Number of files on the head of the default branch")
				.labelNames(PROJECT_LABEL_NAME)
				.callback(cb -> doForAllProjects(
						(publicProjectId, projectStorageSystem) -> collectProjectContentFileCount(cb, publicProjectId,
								projectStorageSystem)))
				.register();

		GaugeWithCallback.builder().name("project_content_loc").help("Lines of code on the head of the default branch")
				.labelNames(PROJECT_LABEL_NAME)
				.callback(cb -> doForAllProjects(
						(publicProjectId, projectStorageSystem) -> collectProjectContentLocCount(cb, publicProjectId,
								projectStorageSystem)))
				.register();

		GaugeWithCallback.builder().name("project_parse_log").help("Number of parse log entries")
				.labelNames(PROJECT_LABEL_NAME)
				.callback(cb -> doForAllProjects(
						(publicProjectId, projectStorageSystem) -> collectParseLogCount(cb, publicProjectId,
								projectStorageSystem)))
				.register();

		// The per-project series come first, then one series per level from the global index. The
		// global series put "__global__" in the project label, so that label also carries a
		// non-project value.
		GaugeWithCallback.builder().name("project_worker_log").help("Number of worker log entries")
				.labelNames(PROJECT_LABEL_NAME, "level")
				.callback(cb -> {
					doForAllProjects(
							(publicProjectId, projectStorageSystem) -> collectLogCount(cb, publicProjectId,
									projectStorageSystem, ProjectWorkerLogIndex.class));
					collectGlobalLogCount(cb, GlobalWorkerLogIndex.class);
				})
				.register();

		GaugeWithCallback.builder().name("project_service_log").help("Number of service log entries")
				.labelNames(PROJECT_LABEL_NAME, "level")
				.callback(cb -> {
					doForAllProjects(
							(publicProjectId, projectStorageSystem) -> collectLogCount(cb, publicProjectId,
									projectStorageSystem, ProjectServiceLogIndex.class));
					collectGlobalLogCount(cb, GlobalServiceLogIndex.class);
				})
				.register();

		GaugeWithCallback.builder().name("project_event_log").help("Number of event log entries")
				.labelNames(PROJECT_LABEL_NAME, "level")
				.callback(cb -> {
					doForAllProjects(
							(publicProjectId, projectStorageSystem) -> collectLogCount(cb, publicProjectId,
									projectStorageSystem, ProjectCriticalEventWorkerLogIndex.class));
					collectGlobalLogCount(cb, GlobalCriticalEventWorkerLogIndex.class);
				})
				.register();

		// Only states returned by at least one commit tree store of the project appear as series.
		// Their label is the lower-cased enum name.
		GaugeWithCallback.builder().name("project_commit_tree_status")
				.help("Number of commit tree nodes in given state").labelNames(PROJECT_LABEL_NAME, "state")
				.callback(cb -> doForAllProjects((publicProjectId, projectStorageSystem) -> collectCommitTreeStatus(cb,
						publicProjectId, projectStorageSystem))).register();

		// Only UNKNOWN, WARNING and ERROR are reported, each always emitted even when its count is
		// zero.
		GaugeWithCallback.builder().name("project_connector_status")
				.help("Number of connectors in a malfunctioning state").labelNames(PROJECT_LABEL_NAME, "state")
				.callback(cb -> doForAllProjects(
						(publicProjectId, projectStorageSystem) -> collectProjectConnectorStatus(cb, publicProjectId,
								projectStorageSystem)))
				.register();

		// The gauge value is the enum ordinal. The help text is built from the same enum, so
		// reordering EAnalysisState constants changes what existing values mean.
		GaugeWithCallback.builder().name("project_analysis_status")
				.help("The analysis state of the project. " + PrometheusMetricsUtils.createCommentForEnumConversion(
						EAnalysisState.class))
				.labelNames(PROJECT_LABEL_NAME)
				.callback(cb -> doForAllProjects(
						(publicProjectId, projectStorageSystem) -> collectProjectAnalysisStatus(cb, publicProjectId,
								projectStorageSystem)))
				.register();

		GaugeWithCallback.builder().name("project_postponed_rollbacks")
				.help("The count of currently postponed rollbacks in a project.")
				.labelNames(PROJECT_LABEL_NAME)
				.callback(cb -> doForAllProjects(
						(publicProjectId, projectStorageSystem) -> collectProjectPostponedRollbackCount(cb,
								publicProjectId, projectStorageSystem)))
				.register();

		// This gauge has its own loop instead of doForAllProjects, because it needs the full
		// ProjectInfo for the internal id and the project configuration rather than a storage
		// system.
		GaugeWithCallback.builder().name("project_paused")
				.help("Whether a project is paused (1) or not (0).")
				.labelNames(PROJECT_LABEL_NAME, "is_voting_project")
				.callback(this::collectProjectSchedulingState)
				.register();

		GaugeWithCallback.builder().name("projects").help("Number of projects")
				.callback(cb -> wrapInStorageExceptionLogger(cb, () -> {
					ProjectIndex projectIndex = indexLayer.openProjectIndex();
					return (double) projectIndex.getAllProjectInfos().size();
				}))
				.register();

		// Emits one sample per partition of the project, labeled with the partition name.
		GaugeWithCallback.builder().name("project_external_uploads").help("Number of external uploads in a partition.")
				.labelNames(PROJECT_LABEL_NAME, "partition")
				.callback(cb -> doForAllProjects(
						(publicProjectId, projectStorageSystem) -> collectExternalUploadCount(cb, publicProjectId,
								projectStorageSystem)))
				.register();

	}

	/**
	 * Catches StorageException itself, so a failure to read partitions is logged here and never
	 * reaches the per-project handler in doForAllProjects.
	 */
	private static void collectExternalUploadCount(GaugeWithCallback.Callback cb, PublicProjectId publicProjectId,
			ProjectStorageSystem projectStorageSystem) {
		try {
			List<ExternalAnalysisPartitionInfo> partitionInfos = projectStorageSystem
					.<ExternalAnalysisStatusIndex> openProjectIndex(ExternalAnalysisStatusIndex.class, null)
					.getPartitionInfos();
			for (ExternalAnalysisPartitionInfo partitionInfo : partitionInfos) {
				// Here the label value is taken from the projectId field of the public id, while
				// the other collectors use toString().
				cb.call(partitionInfo.getUploadCount(), publicProjectId.projectId, partitionInfo.getName());
			}
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve partition infos for '{}'.", publicProjectId, e);
		}
	}

	/**
	 * The scheduling filter is read once per collection and applied to every project. A
	 * StorageException anywhere in the loop ends collection for the rest of the projects, but
	 * samples already emitted for earlier projects remain.
	 */
	private void collectProjectSchedulingState(Callback cb) {
		try {
			WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
			ProjectSchedulingFilter schedulingFilter = workerIndex.getSchedulingFilterAccess().get();
			ProjectIndex projectIndex = indexLayer.openProjectIndex();
			List<ProjectInfo> allProjectInfos = projectIndex.getAllProjectInfos();
			for (ProjectInfo visibleProject : allProjectInfos) {
				boolean schedulable = schedulingFilter.isSchedulable(visibleProject.getInternalId());
				// Inverts schedulability. A project the filter rejects is reported as paused with
				// 1.0, and a schedulable one as 0.0.
				double pausedValue = schedulable ? 0.0 : 1.0;
				ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
						.getProjectConfiguration(visibleProject, indexLayer);
				// Loads each project's configuration separately; the second label is "true" or
				// "false" depending on whether merge request integration is enabled.
				boolean isVotingProject = VotingConnectorUtils.hasMergeRequestIntegrationEnabled(projectConfiguration);
				cb.call(pausedValue, visibleProject.getPrimaryPublicId().toString(), Boolean.toString(isVotingProject));
			}
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve project scheduling modes.", e);
		}
	}

	private static void collectProjectPostponedRollbackCount(Callback cb, PublicProjectId publicProjectId,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		PostponedRollbackIndex postponedRollbackIndex = projectStorageSystem
				.openProjectIndex(PostponedRollbackIndex.class, null);
		// The number of entries in the postponed rollback index is reported directly as the gauge
		// value.
		int count = postponedRollbackIndex.getEntryCount();
		cb.call(count, publicProjectId.toString());
	}

	private static void collectProjectAnalysisStatus(Callback cb, PublicProjectId publicProjectId,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		ProjectAnalysisProgressIndex progressIndex = projectStorageSystem
				.openProjectIndex(ProjectAnalysisProgressIndex.class, null);
		// Reports the position of the current state in EAnalysisState. For example, the third
		// constant is reported as 2.
		cb.call(progressIndex.getAnalysisState().ordinal(), publicProjectId.toString());
	}

	private static void collectProjectConnectorStatus(Callback cb, PublicProjectId publicProjectId,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		List<ProjectConnectorStatus> connectorStatuses = projectStorageSystem
				.<ProjectConnectorStatusIndex> openProjectIndex(ProjectConnectorStatusIndex.class, null)
				.getAllStatuses();
		// Counts connectors per status with one pass over the status list for each of the three
		// statuses. For example, two WARNING connectors and one ERROR connector give unknown 0,
		// warning 2 and error 1.
		for (EConnectorStatus status : List.of(EConnectorStatus.UNKNOWN, EConnectorStatus.WARNING, EConnectorStatus.ERROR)) {
			long count = connectorStatuses.stream().filter(connector -> connector.getStatus() == status).count();
			cb.call(count, publicProjectId.toString(), status.name().toLowerCase());
		}
	}

	private static void collectCommitTreeStatus(Callback cb, PublicProjectId publicProjectId,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// An EnumMap iterates its keys in ordinal order, so the series are emitted in enum
		// declaration order.
		EnumMap<ECommitTreeNodeState, Integer> stateCount = new EnumMap<>(ECommitTreeNodeState.class);
		IndexSchema schema = projectStorageSystem.getSchema();
		// A project may hold several commit tree stores. Only schema entries whose index class
		// name equals CommitTreeIndex are opened, each under its own store name.
		for (String storeName : schema.getEntryNames()) {
			if (!schema.getEntry(storeName).getIndexClass().equals(CommitTreeIndex.class.getName())) {
				continue;
			}
			for (Map.Entry<ECommitTreeNodeState, Integer> entry : projectStorageSystem
					.<CommitTreeIndex> openProjectIndex(CommitTreeIndex.class, storeName, null).getStateCount()
					.entrySet()) {
				// Sums counts across stores. For example, a state with 3 nodes in one store and 2
				// in another is reported as 5.
				stateCount.merge(entry.getKey(), entry.getValue(), Integer::sum);
			}
		}
		for (Map.Entry<ECommitTreeNodeState, Integer> entry : stateCount.entrySet()) {
			cb.call(entry.getValue(), publicProjectId.toString(), entry.getKey().name().toLowerCase());
		}
	}

	/** Reports the log level frequencies of the given project log index for each log level. */
	private static <T extends LogIndexBase<?, ?> & IProjectIndex> void collectLogCount(Callback cb,
			PublicProjectId publicProjectId, ProjectStorageSystem projectStorageSystem,
			Class<T> indexClass) throws StorageException {
		// The returned array is indexed by level ordinal, so it must have at least one slot per
		// EIndexLogLevel constant.
		int[] frequencies = projectStorageSystem
				.<T> openProjectIndex(indexClass, null).getLogLevelFrequencies();
		for (LogIndexBase.EIndexLogLevel level : LogIndexBase.EIndexLogLevel.values()) {
			// Emits one sample for every log level, including levels with a zero count.
			cb.call(frequencies[level.ordinal()], publicProjectId.toString(), level.name().toLowerCase());
		}
	}

	/** Reports the log level frequencies of the given global log index for each log level. */
	private <T extends LogIndexBase<?, ?> & IGlobalIndex> void collectGlobalLogCount(Callback cb,
			Class<T> indexClass) {
		// Unlike the per-project collectors, a failure here is caught and logged locally. Project
		// series already emitted by the same callback are still reported.
		try {
			GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
			int[] globalFrequencies = globalStorageSystem
					.<T> openGlobalIndex(indexClass).getLogLevelFrequencies();
			for (LogIndexBase.EIndexLogLevel level : LogIndexBase.EIndexLogLevel.values()) {
				cb.call(globalFrequencies[level.ordinal()], "__global__", level.name().toLowerCase());
			}
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve global log count for index '{}'", indexClass, e);
		}
	}

	private static void collectParseLogCount(Callback cb, PublicProjectId publicProjectId,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Reports the number of entries in the project's parse log index.
		int count = projectStorageSystem.<ParseLogIndex> openProjectIndex(ParseLogIndex.class, null)
				.getNumberOfEntries();
		cb.call(count, publicProjectId.toString());
	}

	/** Executes the given consumer for each currently present project */
	private void doForAllProjects(
			BiConsumerWithException<PublicProjectId, ProjectStorageSystem, StorageException> consumer) {
		// Null marks a failed lookup. If the project list cannot be read, the gauge reports
		// nothing at all for this collection.
		List<ProjectInfo> allProjectInfos = null;
		try {
			ProjectIndex projectIndex = indexLayer.openProjectIndex();
			allProjectInfos = projectIndex.getAllProjectInfos();
		} catch (StorageException storageException) {
			LOGGER.error("Could not retrieve list of projects to collect project metrics.", storageException);
		}
		if (allProjectInfos == null) {
			return;
		}
		for (ProjectInfo project : allProjectInfos) {
			CommitResolvingStorageSystem projectStorageSystem = null;
			// A project whose storage system cannot be opened is skipped, and the loop continues
			// with the next project.
			try {
				projectStorageSystem = indexLayer.openProjectStorageSystem(project);
			} catch (StorageException e) {
				LOGGER.error("Could not resolve project storage system for project '{}'.",
						project.getPrimaryPublicId().toString(), e);
				continue;
			}
			// Only StorageException from the consumer is caught and logged for the project. Any
			// other exception propagates out of the gauge callback and stops the loop.
			try {
				consumer.accept(project.getPrimaryPublicId(), projectStorageSystem);
			} catch (StorageException e) {
				LOGGER.error("Could not collect metrics for project '{}'", project.getPrimaryPublicId().toString(), e);
			}
		}
	}

	private static void collectProjectContentFileCount(Callback cb, PublicProjectId projectId,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// The metric is looked up by its schema name. An empty result means no sample is emitted
		// for this project.
		Optional<Double> optMetricValue = getProjectMetricFromDefaultBranch(projectStorageSystem, "Files");
		optMetricValue.ifPresent(metricValue -> cb.call(metricValue, projectId.toString()));
	}

	private static void collectProjectContentLocCount(Callback cb, PublicProjectId projectId,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Follows the same path as the file count, using the "Lines of Code" value of the same
		// directory entry.
		Optional<Double> optMetricValue = getProjectMetricFromDefaultBranch(projectStorageSystem, "Lines of Code");
		optMetricValue.ifPresent(metricValue -> cb.call(metricValue, projectId.toString()));
	}

	private static Optional<Double> getProjectMetricFromDefaultBranch(ProjectStorageSystem projectStorageSystem,
			String metricName) throws StorageException {
		// Reads three indexes in order. The default branch name comes first, because it selects
		// the history head from which the metric directory is read. The schema is read from the
		// unbranched head.
		String defaultBranch = projectStorageSystem.<MetaIndex> openProjectIndex(MetaIndex.class, null)
				.getDefaultBranchName();
		MetricDirectorySchema schema = projectStorageSystem
				.<MetricSchemaIndex> openProjectIndex(MetricSchemaIndex.class, "metric-schema",
						HistoryAccessOption.readHeadUnbranched())
				.getPublicSchema();
		MetricDirectoryEntry metrics = projectStorageSystem
				.<MetricDirectoryIndex> openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
						HistoryAccessOption.readHead(defaultBranch))
				.getMetricDirectoryEntry("");
		// Either index can return null, for example when nothing has been stored yet. Both cases
		// yield an empty result instead of an exception.
		if (schema == null || metrics == null) {
			return Optional.empty();
		}

		// A position of -1 means the public schema does not define this metric name.
		int metricLocation = schema.getValuePosition(metricName);
		if (metricLocation != -1) {
			// The stored value at that position may itself be null, so ofNullable turns a missing
			// value into an empty result.
			return Optional.ofNullable(metrics.getDoubleValueWithoutNullAssert(metricLocation));
		}
		return Optional.empty();
	}
}
