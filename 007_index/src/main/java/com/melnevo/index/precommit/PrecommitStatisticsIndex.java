package com.melnevo.index.precommit;

import com.melnevo.core.user.User;
import com.melnevo.index.monitoring.prometheus.UniqueObservationGauge;

import io.prometheus.metrics.core.metrics.Gauge;
import io.prometheus.metrics.core.metrics.Summary;
import io.prometheus.metrics.model.snapshots.Label;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * This class uses the content table of a store as key value store to store pre-commit task data to track how the task
 * lifecycle played out.
 * <p>
 * Key: &lt;MelnevoProject-ID&gt;!#!&lt;Username&gt;!#!&lt;CommitToken&gt;
 * Content: {@link PrecommitTaskInfo}
 * <p>
 * The primary key is the project ID, the secondary part is the user name, and the tertiary part is the unique token
 * for this account and task
 */
@Index(name = PrecommitStatisticsIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class PrecommitStatisticsIndex implements IGlobalIndex {

	public static final String INDEX_NAME = "precommit-statistics";
	private static final Logger LOGGER = LogManager.getLogger();

	/** The duration between when the commit started and the user realises results of the commit */
	private static final Summary PRECOMMIT_LATENCY = Summary.builder().name("precommit_latency_seconds")
		.help("The full time it takes until a user receives analysis results on a pre-commit analysis")
		.labelNames("project", "reason").numberOfAgeBuckets(24).maxAgeSeconds(Duration.ofDays(1L).getSeconds())
		// Add a summary for those quantiles, that will be averaged over the last 24 hours
		.quantile(0.25, 0.005).quantile(0.5, 0.005).quantile(0.75, 0.005).register();

	/** The number of polls until an upload is complete. We keep this as summary for all project IDs */
	private static final Summary PRECOMMIT_POLLING_TOTAL = Summary.builder().name("precommit_polling")
		.help("The number of polling events it took until a pre-commit task was complete.")
		.labelNames("project").numberOfAgeBuckets(24).maxAgeSeconds(Duration.ofDays(1L).getSeconds())
		// Add a summary for those quantiles, that will be averaged over the last 24 hours
		.quantile(0.25, 0.005).quantile(0.5, 0.005).quantile(0.75, 0.005).register();

	/** the number of currently active (= open) tasks */
	private static final Gauge PRECOMMIT_OPEN_TASKS_TOTAL = Gauge.builder().name("precommit_open_tasks")
		.help("The number of open pre-commit tasks.").labelNames("project").register();

	/**
	 * Tracks the size of each finished upload under three types: new_or_changed_files,
	 * deleted_files and chars. Each uses the same quantiles and 24-hour window as the latency
	 * summary.
	 */
	private static final Summary PRECOMMIT_CONTENT_TOTAL =
		Summary.builder().name("precommit_content").help("The content of a finished pre-commit.")
			.labelNames("project", "type").numberOfAgeBuckets(24).maxAgeSeconds(Duration.ofDays(1L).getSeconds())
			// Add a summary for those quantiles, that will be averaged over the last 24 hours
			.quantile(0.25, 0.005).quantile(0.5, 0.005).quantile(0.75, 0.005).register();

	/** The number of unique users per project in the last five minutes */
	private static final UniqueObservationGauge<String> PRECOMMIT_UNIQUE_USERS =
		UniqueObservationGauge.<String>builder().name("precommit_unique_users_last_five_minutes")
			.help("The count of unique users of the pre-commit service in the last 5 minutes.")
			.labelNames("project").interval(Duration.ofMinutes(5)).register();

	/**
	 * Serialized value of this index, stored under the project, user and token key.
	 * serialVersionUID must stay fixed, or entries already stored can no longer be read.
	 */
	@IndexValueClass
	public static class PrecommitTaskInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		/** the TS project of this user */
		public final InternalProjectId projectId;

		/** the public project ID, which lets us differentiate between multiple projects processed on a installation */
		public final PublicProjectId publicProjectId;

		public final String precommitTaskToken;
		public final String username;
		public final int numberOfNewOrChangedFiles;
		public final int numberOfDeletedFiles;
		public final long numberOfContentChars;

		/** the parent branch of the repository for this pre-commit */
		public final String repositoryParentBranchName;

		/**
		 * Counts the polls, which logPollingEvent increments under the project lock. It is
		 * reported once, when the task terminates.
		 */
		private int numberOfPolls = 0;

		public final Instant taskCreationInstant;

		/** nullable instant ob when the task terminated, set to null when not yet terminated */
		private @Nullable Instant taskTerminationInstant;

		/** nullable reason why the task did finish, set to null when task has not yet terminated */
		private @Nullable EPrecommitTaskTerminationReason taskTerminationReason;

		/**
		 * Takes the counts from the upload at creation time. For example, two changed files of 10
		 * and 30 chars plus one deletion give 2 new or changed files, 1 deleted file and 40 chars.
		 */
		private PrecommitTaskInfo(InternalProjectId internalProjectId, PublicProjectId publicProjectId,
								  String precommitTaskToken, User user, PreCommitUploadData uploadData,
								  String repositoryParentBranchName) {
			projectId = internalProjectId;
			this.precommitTaskToken = precommitTaskToken;
			this.username = user.getUsername();
			this.repositoryParentBranchName = repositoryParentBranchName;
			numberOfNewOrChangedFiles = uploadData.getUniformPathToContentMap().size();
			numberOfDeletedFiles = uploadData.getDeletedUniformPaths().size();
			numberOfContentChars =
				uploadData.getUniformPathToContentMap().values().stream().mapToLong(String::length).sum();
			// The creation time is the start of the latency measurement, so a task is created when
			// it is stored, not when it is uploaded.
			this.taskCreationInstant = Instant.now();
			this.publicProjectId = publicProjectId;
		}

		private void incrementPolls() {
			this.numberOfPolls++;
		}

		/**
		 * Sets the end time and the reason together, so both are null or both are set.
		 * processPrometheusMonitoring relies on this to use the end instant once the reason is
		 * non-null.
		 */
		private void terminateTask(EPrecommitTaskTerminationReason terminationReason) {
			taskTerminationInstant = Instant.now();
			taskTerminationReason = terminationReason;
		}

		public @Nullable Instant getTaskTerminationInstant() {
			return taskTerminationInstant;
		}

		public int getNumberOfPolls() {
			return numberOfPolls;
		}

		public @Nullable EPrecommitTaskTerminationReason getTaskTerminationReason() {
			return taskTerminationReason;
		}
	}

	@IndexValueClass
	public enum EPrecommitTaskTerminationReason {
		/** the pre-commit analysis ran through */
		SUCCESSFUL_TERMINATION,

		/** the pre-commit analysis did not finish because the pre-commit branch was purged */
		PRECOMMIT_BRANCH_PURGED
	}

	private final ValueIndex<PrecommitTaskInfo> delegate;
	private final IStore store;

	public PrecommitStatisticsIndex(IStore store) {
		this.store = store;
		this.delegate = ValueIndex.forSerializable(store);
	}

	/** Resets the open tasks counter. Needs to be called when we are in test context and multiple engine runs
	 * of a single unit test matter */
	@VisibleForTesting
	public static void resetOpenTasksCounter() {
		// Removes every labelled series instead of setting it to zero, so the next initialization
		// rebuilds the counts from the store only.
		PRECOMMIT_OPEN_TASKS_TOTAL.collect().getDataPoints().forEach(gaugeDataPointSnapshot -> {
			PRECOMMIT_OPEN_TASKS_TOTAL.remove(
				gaugeDataPointSnapshot.getLabels().stream().map(Label::getValue).toArray(String[]::new));
		});
	}

	/** Initializes the {@code PRECOMMIT_OPEN_TASKS_TOTAL} metric from the open tasks in the store */
	private synchronized void initializeOpenTasksMetric() {
		// Recounts open tasks (no termination instant) from every stored entry on each call and
		// sets the gauge per project. Projects without open tasks are not set, so their series
		// keep the previous value.
		try {
			CounterSet<PublicProjectId> openTasksPerProject = new CounterSet<>();
			this.delegate.getAllEntries().extractSecondList().stream()
				.filter(info -> info.taskTerminationInstant == null).forEach(info -> {
					openTasksPerProject.inc(info.publicProjectId);
				});
			openTasksPerProject.forEach(pair -> {
				// Labels use the public project ID, matching the labels used by inc and dec
				// elsewhere in this class.
				PRECOMMIT_OPEN_TASKS_TOTAL.labelValues(pair.getFirst().projectId).set(pair.getSecond());
			});
		} catch (StorageException e) {
			LOGGER.error("Could not initialize open tasks metric.", e);
		}
	}

	public void storeNewTask(InternalProjectId internalProjectId, PublicProjectId publicProjectId,
							 String precommitTaskToken, User user, PreCommitUploadData uploadData,
							 String repositoryParentBranchName) throws StorageException {
		// Rebuilds the gauge before incrementing it, so the increment applies to a count taken
		// from the store and not to a stale or missing series.
		initializeOpenTasksMetric();
		// A second task with the same project, user and token overwrites the earlier entry, yet
		// the gauge is still incremented.
		this.delegate.setValue(buildKey(internalProjectId, precommitTaskToken, user),
			new PrecommitTaskInfo(internalProjectId, publicProjectId, precommitTaskToken, user, uploadData,
				repositoryParentBranchName));
		PRECOMMIT_OPEN_TASKS_TOTAL.labelValues(publicProjectId.projectId).inc();
		PRECOMMIT_UNIQUE_USERS.labelValues(publicProjectId.projectId).observe(user.getUsername());
	}

	/** To only be called before the terminated task is removed from the store */
	public void terminateTask(InternalProjectId internalProjectId, String precommitTaskToken, User user,
							  EPrecommitTaskTerminationReason terminationReason) throws StorageException {
		// The recount runs before the termination is written, so the task still counts as open and
		// the dec in processPrometheusMonitoring brings the gauge to the correct value.
		initializeOpenTasksMetric();
		Optional<PrecommitTaskInfo> optPrecommitTask = executeTask(internalProjectId, precommitTaskToken, user,
			"end of precommit task",
			entry -> entry.terminateTask(terminationReason));

		// When no entry exists, nothing is reported and the gauge is not decremented.
		if (optPrecommitTask.isPresent()) {
			PrecommitTaskInfo precommitTask = optPrecommitTask.get();
			processPrometheusMonitoring(precommitTask);
		}
	}

	private void processPrometheusMonitoring(PrecommitTaskInfo precommitTask) {
		// Only terminated tasks are reported. The reason and the instant are set together, so the
		// duration below always has an end.
		if (precommitTask.taskTerminationReason == null) {
			return;
		}
		String projectName = precommitTask.publicProjectId.projectId;
		Duration taskDuration =
			Duration.between(precommitTask.taskCreationInstant, precommitTask.taskTerminationInstant);
		PRECOMMIT_LATENCY.labelValues(projectName, precommitTask.taskTerminationReason.toString())
			.observe(taskDuration.toMillis() / 1000.0);
		PRECOMMIT_POLLING_TOTAL.labelValues(projectName).observe(precommitTask.numberOfPolls);
		// Terminating the same task twice decrements this gauge twice, because each call reports
		// again.
		PRECOMMIT_OPEN_TASKS_TOTAL.labelValues(projectName).dec();
		PRECOMMIT_CONTENT_TOTAL.labelValues(projectName, "new_or_changed_files")
			.observe(precommitTask.numberOfNewOrChangedFiles);
		PRECOMMIT_CONTENT_TOTAL.labelValues(projectName, "deleted_files")
			.observe(precommitTask.numberOfDeletedFiles);
		PRECOMMIT_CONTENT_TOTAL.labelValues(projectName, "chars").observe(precommitTask.numberOfContentChars);
	}

	public void logPollingEvent(InternalProjectId internalProjectId, String precommitTaskToken, User user)
		throws StorageException {
		// A poll for an unknown token only logs a warning, and the count is not changed.
		executeTask(internalProjectId, precommitTaskToken, user, "polling event of precommit task",
			PrecommitTaskInfo::incrementPolls);
	}

	private Optional<PrecommitTaskInfo> executeTask(InternalProjectId internalProjectId, String precommitTaskToken,
													User user, String readableTaskName,
													Consumer<PrecommitTaskInfo> task)
		throws StorageException {
		String key = buildKey(internalProjectId, precommitTaskToken, user);

		// The lock is per internal project, so it serializes read-modify-write of all users' tasks
		// in that project and keeps concurrent polls from losing increments.
		Lock lock = store.obtainLock(internalProjectId.toString());
		lock.lock();
		try {
			PrecommitTaskInfo entry = this.delegate.getValue(key);
			if (entry == null) {
				LOGGER.warn("Could not log " + readableTaskName + " " + precommitTaskToken + " for user " + user +
					" (did not find initial task log entry)");
				return Optional.empty();
			}
			// The task changes the entry in place, and the entry is written back under the same
			// key before the lock is released.
			task.accept(entry);
			this.delegate.setValue(key, entry);
			return Optional.of(entry);
		} finally {
			lock.unlock();
		}
	}

	private static String buildKey(InternalProjectId internalProjectId, String postCommitTaskToken, User user) {
		// The separator "!#!" is not escaped: a username or token containing it could make two
		// different triples map to the same key.
		return internalProjectId.toString() + "!#!" + user.getUsername() + "!#!" + postCommitTaskToken;
	}

	public UnmodifiableList<PrecommitTaskInfo> getAllPreCommitTasks() throws StorageException {
		// Includes terminated tasks that have not yet been removed from the store.
		return CollectionUtils.asUnmodifiable(delegate.getAllEntries().extractSecondList());
	}

}
