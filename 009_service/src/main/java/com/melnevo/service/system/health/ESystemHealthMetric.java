/*
 * Defines each reportable group of health metrics as an enum constant. Each constant's body reads
 * current values from the index layer or the license manager and returns them as named entries.
 * SystemHealthMetricService calls the overload taking service info, which only fetches the index
 * layer and passes it to the constant's own implementation. The constant's name prefix and each
 * entry name are then joined into a dotted metric name. When no metrics are requested, all
 * constants are reported in declaration order, so the order here is the output order.
 */
package com.melnevo.service.system.health;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.license.License;
import com.melnevo.core.license.LicenseManager;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingFilter;
import com.melnevo.core.runtime.impl.worker.WorkerIndex;
import com.melnevo.core.user.EUserActivityPeriods;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.index.usage_data.UsageDataCollector;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.monitoring.prometheus.PrometheusMetricsUtils;
import com.melnevo.service.system.ExecutionStatusService;

import java.time.Duration;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DurationUtils;

/**
 * List of metrics that are reported by {@link SystemHealthMetricService}.
 */
public enum ESystemHealthMetric {

	/**
	 * Reports the total worker count and the average load per worker, both summed over all worker
	 * clusters by HealthMetricsUtils.
	 */
	WORKERS("workers") {
		@Override
		public List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) throws StorageException {
			List<SystemHealthMetricEntry> metrics = new ArrayList<>();
			metrics.add(new SystemHealthMetricEntry("count", HealthMetricsUtils.getWorkerCount(indexLayer)));
			metrics.add(new SystemHealthMetricEntry("load", HealthMetricsUtils.getWorkerLoad(indexLayer)));
			return metrics;
		}
	},

	USERS("users") {
		@Override
		public List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) throws StorageException {
			int licensedUsers = 0;
			// Without a license the licensed count stays 0 instead of failing.
			if (LicenseManager.getInstance().getLicense() != null) {
				licensedUsers = LicenseManager.getInstance().getLicense().getNumUsers();
			}
			List<SystemHealthMetricEntry> metrics = new ArrayList<>();
			metrics.add(new SystemHealthMetricEntry("licensed", licensedUsers));
			metrics.add(new SystemHealthMetricEntry("enabled",
					indexLayer.openGlobalIndex(UserIndex.class).getEnabledUserCount()));
			// The timestamps are read once and reused for all six windows, so every window counts
			// from the same snapshot.
			List<Long> lastActivityTimestamps =
					indexLayer.openGlobalIndex(UserLastActivityIndex.class).getLastActivityTimestamps();
			metrics.add(new SystemHealthMetricEntry("active.last-5-minutes",
					UsageDataCollector.calculateActiveUsers(Duration.ofMinutes(5), lastActivityTimestamps)));
			metrics.add(new SystemHealthMetricEntry("active.last-day",
					UsageDataCollector.calculateActiveUsers(Period.ofDays(1), lastActivityTimestamps)));
			metrics.add(new SystemHealthMetricEntry("active.last-month",
					UsageDataCollector.calculateActiveUsers(DurationUtils.ONE_MONTH, lastActivityTimestamps)));
			// The quarter window is a fixed 90 days rather than a calendar quarter.
			metrics.add(new SystemHealthMetricEntry("active.last-quarter",
					UsageDataCollector.calculateActiveUsers(Period.ofDays(90), lastActivityTimestamps)));
			metrics.add(new SystemHealthMetricEntry("active.last-180-days",
					UsageDataCollector.calculateActiveUsers(Period.ofDays(180), lastActivityTimestamps)));
			metrics.add(new SystemHealthMetricEntry("active.last-year",
					UsageDataCollector.calculateActiveUsers(DurationUtils.ONE_YEAR, lastActivityTimestamps)));
			return metrics;
		}
	},

	COMMITTERS("committers") {
		@Override
		public List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) throws StorageException {
			UserLastActivityIndex index = indexLayer.openGlobalIndex(UserLastActivityIndex.class);
			List<SystemHealthMetricEntry> metrics = new ArrayList<>();
			metrics.add(new SystemHealthMetricEntry("last-day",
					index.getNumberOfCommitters(EUserActivityPeriods.LAST_DAY)));
			metrics.add(new SystemHealthMetricEntry("last-week",
					index.getNumberOfCommitters(EUserActivityPeriods.LAST_WEEK)));
			metrics.add(new SystemHealthMetricEntry("last-month",
					index.getNumberOfCommitters(EUserActivityPeriods.LAST_MONTH)));
			// The entry named last-quarter maps to the LAST_90DAYS period, matching the 90-day
			// window used for active users.
			metrics.add(new SystemHealthMetricEntry("last-quarter",
					index.getNumberOfCommitters(EUserActivityPeriods.LAST_90DAYS)));
			metrics.add(new SystemHealthMetricEntry("last-180-days",
					index.getNumberOfCommitters(EUserActivityPeriods.LAST_180DAYS)));
			metrics.add(new SystemHealthMetricEntry("last-year",
					index.getNumberOfCommitters(EUserActivityPeriods.LAST_YEAR)));
			return metrics;
		}
	},

	PROJECTS("projects") {
		@Override
		public List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) throws StorageException {
			// The count is the size of the full list of project infos, so each listed project
			// counts once.
			int projectCount = indexLayer.openGlobalIndex(ProjectIndex.class).getAllProjectInfos().size();
			return List.of(new SystemHealthMetricEntry("count", projectCount));
		}
	},

	VERSION("version") {
		@Override
		public List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) {
			// The empty entry name makes the full metric name end at the version prefix, because
			// buildName adds no dot before an empty part.
			return List.of(new SystemHealthMetricEntry("", EMelnevoVersion.CURRENT_VERSION.toMetric()));
		}
	},

	JOB_QUEUE_SIZE("job_queue_size") {
		@Override
		public List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) throws StorageException {
			// The queue size is taken over all projects: all is every queued job, and delayed is
			// the delayed-job count that ExecutionStatusService reports.
			ProjectIndex projectInfoManager = indexLayer.openProjectIndex();
			ExecutionStatusService.JobQueueCountWithDelayedJobs jobQueueCountWithDelayedJobs =
					ExecutionStatusService.getJobQueueSize(indexLayer, projectInfoManager.getAllProjectInfos());

			List<SystemHealthMetricEntry> metrics = new ArrayList<>();
			metrics.add(new SystemHealthMetricEntry("all", jobQueueCountWithDelayedJobs.numberOfAllJobs()));
			metrics.add(new SystemHealthMetricEntry("delayed", jobQueueCountWithDelayedJobs.numberOfDelayedJobs()));
			return metrics;
		}
	},

	SCHEDULER_STATE("scheduler_state") {
		@Override
		public List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) throws StorageException {
			WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
			ProjectSchedulingFilter projectSchedulingFilter = workerIndex.getSchedulingFilterAccess().get();
			ProjectSchedulingFilter.ESchedulingMode schedulingMode = projectSchedulingFilter.getSchedulingMode();
			// The mode is reported as its ordinal, so reordering the ESchedulingMode constants
			// changes the numbers consumers see. The entry's comment carries the number-to-mode
			// mapping built from the enum.
			return List.of(new SystemHealthMetricEntry("", "The state of the scheduler. "
					+ PrometheusMetricsUtils.createCommentForEnumConversion(ProjectSchedulingFilter.ESchedulingMode.class),
					schedulingMode.ordinal()));
		}
	},

	LICENSE("license") {
		@Override
		public List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) {
			// A missing license is reported as 0 days left.
			License license = LicenseManager.getInstance().getLicense();
			double daysLeft;
			if (license == null) {
				daysLeft = 0D;
			} else {
				daysLeft = license.daysLeft();
			}
			return List.of(new SystemHealthMetricEntry("expires", daysLeft));
		}
	};

	/**
	 * Joined in front of each entry name, so workers and count give workers.count.
	 */
	private final String namePrefix;

	ESystemHealthMetric(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	/**
	 * @return prefix added to each metric name.
	 */
	public String getNamePrefix() {
		return namePrefix;
	}

	/**
	 * Reports the concrete metrics.
	 */
	public List<SystemHealthMetricEntry> reportMetrics(IMelnevoServiceInfo serviceInfo) throws StorageException {
		// Only unwraps the index layer, so both overloads yield the same entries.
		return reportMetrics(serviceInfo.getIndexLayer());
	}

	public abstract List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) throws StorageException;

	/**
	 * One reported value. The name is the last part of the metric name, and
	 * SystemHealthMetricService writes the value with up to two decimals.
	 */
	public record SystemHealthMetricEntry(String name, String comment, double value) {

		/**
		 * Derives the comment from the name, so name count gives the comment "metrics for count:
		 * count".
		 */
		SystemHealthMetricEntry(String name, double metric) {
			this(name, "metrics for " + name.toLowerCase() + ": " + name, metric);
		}
	}
}
