package com.melnevo.service.system.performance;

import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.worker.ProjectWorkerLogIndex;
import com.melnevo.core.log.worker.ShortWorkerLog;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.logging.LogServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.math.EAggregationStrategy;
import org.solmerio.lib.commons.math.MathUtils;

/** This service provides access to performance staticitics on the job level of triggers. */
@Path("api/debug/job-performance.csv")
public class JobPerformanceStatisticsService extends ApiBase {

	/** The possible aggregation strategies to use. */
	private static final EAggregationStrategy[] AGGREGATION_STRATEGIES = { EAggregationStrategy.MIN,
			EAggregationStrategy.MAX, EAggregationStrategy.MEAN, EAggregationStrategy.MEDIAN };

	/** Separation parameter name. */
	public static final String SEPARATION_PARAMETER = "separation";

	/** Separator used in CSV files. */
	private static final String SEPARATOR = ";";

	/**
	 * The running times (in seconds) of jobs, grouped by the separation key.
	 */
	private final ListMap<String, Double> runningTimes = new ListMap<>();

	/** Sizes of the changes the job were run on. */
	private final ListMap<String, Integer> inputDeltaSizes = new ListMap<>();

	/**
	 * This method returns a short statistic describing the job runtimes of all visible projects.
	 */
	@GET
	@Produces("text/csv")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get job performance statictics", description = "Returns statistics on job execution performance.", responses = {
			@ApiResponse(responseCode = "404", description = "Could not find the relevant project logs.") }, tags = { "Debugging" })
	public String getJobPerfomanceStatistics(
			@Parameter(description = "List of separation criterion. For example, a value of PROJECT will cause statistics in different projects to be reported separately.") @QueryParam(SEPARATION_PARAMETER) List<ESeparationCriterion> separationCriteria)
			throws StorageException {
		// Results build up in instance fields, so two calls on the same service instance add to
		// each other's data unless each request gets a new instance.
		for (ProjectInfo project : getPermissions().getVisibleProjects(false, true)) {
			ProjectWorkerLogIndex logIndex = LogServiceUtils
					.getProjectWorkerLogIndex(getProjectStorageSystem(project));
			// Every log level is read over the full time range from 0 to Long.MAX_VALUE, so all
			// stored worker log entries count.
			for (LogIndexBase.EIndexLogLevel level : LogIndexBase.EIndexLogLevel.values()) {
				insertEntries(logIndex.getEntries(level, 0L, Long.MAX_VALUE), separationCriteria);

			}
		}
		return createResult();
	}

	/** Inserts the given log entries into the statistics. */
	private void insertEntries(List<ShortWorkerLog> entries, List<ESeparationCriterion> separationCriteria) {
		for (ShortWorkerLog entry : entries) {
			insertEntry(entry, separationCriteria);
		}
	}

	/** Inserts a single log entry into the statistics. */
	private void insertEntry(ShortWorkerLog entry, List<ESeparationCriterion> separationCriteria) {
		StringBuilder nameBuilder = new StringBuilder();

		// The key joins the extracted values in the order the criteria were given, separated by
		// ":"; for example PROJECT then TRIGGER gives "p1:t1". With no criteria, every entry
		// shares the empty key and falls into one row.
		for (ESeparationCriterion separationCriterion : separationCriteria) {
			if (nameBuilder.length() > 0) {
				nameBuilder.append(":");
			}
			nameBuilder.append(separationCriterion.extractValue(entry));
		}
		String name = nameBuilder.toString();
		// Start and finish times are divided by 1000.0 to get seconds; for example 2500 ms becomes
		// 2.5.
		runningTimes.add(name, ((entry.getFinishTime() - entry.getStartTime()) / 1000.0));
		// This list is filled in step with runningTimes under the same key, so createResult can
		// look up both lists with one key.
		inputDeltaSizes.add(name, entry.getInputDeltaSize());
	}

	/** Creates the CSV text. */
	private String createResult() {
		StringBuilder builder = new StringBuilder();
		builder.append("NAME");

		builder.append(SEPARATOR);
		builder.append("FREQUENCY");

		builder.append(SEPARATOR);
		builder.append("OVERALL_TIME");

		appendHeadings(builder, "TIME");
		appendHeadings(builder, "INPUT_SIZE");

		builder.append("\n");

		// Rows are sorted by key so the CSV order stays stable; the column order must match the
		// headings written above.
		for (String key : CollectionUtils.sort(runningTimes.getKeys())) {
			builder.append(key);

			builder.append(SEPARATOR);
			List<Double> runningSizes = runningTimes.getCollection(key);
			builder.append(runningSizes.size());

			builder.append(SEPARATOR);
			// OVERALL_TIME is the total running time in seconds for the key.
			builder.append(MathUtils.sum(runningSizes));

			appendStatistics(builder, runningSizes);
			appendStatistics(builder, inputDeltaSizes.getCollection(key));

			builder.append("\n");
		}

		return builder.toString();
	}

	/** Appends the statisitcs headings to the given {@link StringBuilder}. */
	private static void appendHeadings(StringBuilder builder, String attributeName) {
		// Heading order must match appendStatistics, because both walk AGGREGATION_STRATEGIES in
		// the same order.
		for (EAggregationStrategy aggregationStrategy : AGGREGATION_STRATEGIES) {
			builder.append(SEPARATOR);
			builder.append(aggregationStrategy.name() + "_" + attributeName);
		}
	}

	/** Appends the statistics of the given list to the given {@link StringBuilder}. */
	private static void appendStatistics(StringBuilder builder, List<? extends Number> values) {
		for (EAggregationStrategy aggregationStrategy : AGGREGATION_STRATEGIES) {
			builder.append(SEPARATOR);
			builder.append(aggregationStrategy.getAggregator().aggregate(values));
		}
	}

	/** How to separate log entries. */
	public enum ESeparationCriterion {

		/** Separate by commit */
		COMMIT {
			@Override
			public String extractValue(ShortWorkerLog entry) {
				CommitDescriptor commit = entry.getAnalyzedCommit();
				if (commit != null) {
					return commit.toString();
				}

				// A missing commit maps to an empty string, so all such entries share one
				// separation value.
				return "";
			}
		},

		/** Separate by trigger */
		TRIGGER {
			@Override
			public String extractValue(ShortWorkerLog entry) {
				return entry.getTriggerName();
			}
		},

		/** Separate by project */
		PROJECT {
			@Override
			public String extractValue(ShortWorkerLog entry) {
				IProjectId project = entry.getProjectId();
				if (project != null) {
					return project.toString();
				}

				// A missing project maps to an empty string, so all such entries share one
				// separation value.
				return "";
			}
		},

		/** Separate by worker */
		WORKER {
			@Override
			public String extractValue(ShortWorkerLog entry) {
				return entry.getWorkerId();
			}
		};

		/** Extract the name of the criterion from the log. */
		public abstract String extractValue(ShortWorkerLog entry);

	}
}
