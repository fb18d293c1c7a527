/*
 * Produces a semicolon-separated CSV with one row per performance aggregate of each project, taken
 * from that project's performance index; the base class also adds the maintenance project. For
 * each metric, the header names a group of four columns: sum, average, minimum and maximum. Each
 * data row fills those columns through appendStatistics, which divides the raw values by a divider
 * to convert them into the header's units. createCsvContent is static and receives the opened
 * indexes as a parameter, so it can also be called with indexes opened elsewhere.
 */
package com.melnevo.service.system.performance;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.core.runtime.api.performance.PerformanceAggregateEntry;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.IntSummaryStatistics;
import java.util.LongSummaryStatistics;
import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.ByteUnit;

/** Generation and download of the performance aggregates CSV for all projects and the job maintenance project. */
@Path("api/debug/performance/trigger/aggregate.csv")
public class PerformanceAggregateDownloadService extends PerformanceDataDownloadServiceBase {

	/** Downloads the CSV for aggregated trigger performance data. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get aggregated trigger performance metrics", description = "Allows downloading the performance aggregate data report as CSV.", tags = "Debugging")
	public Response getAggregatedTriggerPerformanceMetrics() throws StorageException {
		// openPerformanceIndexes yields the maintenance project first, then every project that is
		// not being deleted or reanalyzed, and the rows keep that order.
		String entity = createCsvContent(openPerformanceIndexes());
		return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.TEXT_CSV_TYPE,
				"performance-trigger-aggregate.csv");
	}

	/** Creates the actual CSV content. */
	public static String createCsvContent(PairList<PublicProjectId, PerformanceIndexBase> performanceIndexes)
			throws StorageException {
		StringBuilder builder = new StringBuilder();

		// header
		builder.append("Project;State;Trigger;Count;");
		// Each call adds four columns, so these six metrics take 24 columns after the four leading
		// ones.
		appendLongRangeHeader(builder, "Trigger Runtime (sec)");
		appendLongRangeHeader(builder, "Aggregated Wall Time (sec)");
		appendLongRangeHeader(builder, "Parallelism");
		appendLongRangeHeader(builder, "Storage Calls");
		appendLongRangeHeader(builder, "Storage Time (sec)");
		appendLongRangeHeader(builder, "Memory (MB)");
		// The section columns appear only once in the header, but a data row repeats a name plus
		// four values for every section its aggregate has, so rows can be wider than the header.
		builder.append("Section Name");
		appendLongRangeHeader(builder, "Section Time (sec)");
		builder.append("\n");

		// data
		for (Pair<PublicProjectId, PerformanceIndexBase> projectWithIndex : performanceIndexes) {
			PublicProjectId projectId = projectWithIndex.getFirst();
			PerformanceIndexBase index = projectWithIndex.getSecond();

			// Every aggregate in the index becomes its own line, prefixed with the project's
			// public ID.
			for (PerformanceAggregateEntry aggregate : index.getAllAggregates()) {
				builder.append(projectId).append(";");
				appendPerformanceAggregate(builder, aggregate);
				builder.append("\n");
			}
		}
		return builder.toString();
	}

	/**  Appends the aggregate data to the given {@link StringBuilder}. */
	private static void appendPerformanceAggregate(StringBuilder builder, PerformanceAggregateEntry aggregate) {
		builder.append(aggregate.getState()).append(";");
		builder.append(aggregate.getTrigger()).append(";");

		// The execution count is written out as a column and is also passed to every
		// appendStatistics call as the denominator for the average.
		long count = aggregate.getExecutionCount();
		builder.append(count).append(";");

		// Time values are stored in milliseconds, and a divider of 1000 turns them into seconds to
		// match the header units.
		appendStatistics(builder, aggregate.getTriggerRuntimeMillis(), count, 1000);
		appendStatistics(builder, aggregate.getAggregatedWallTimeMillis(), count, 1000);
		// Parallelism and storage calls are plain counts, so they use divider 1 and print
		// unchanged.
		appendStatistics(builder, aggregate.getTriggerParallelism(), count, 1);
		appendStatistics(builder, aggregate.getStorageCalls(), count, 1);
		appendStatistics(builder, aggregate.getStorageTimeMillis(), count, 1000);
		// Memory is stored in bytes and divided by one mebibyte (1048576) to give MB; that value
		// fits in an int, so the cast keeps it intact.
		appendStatistics(builder, aggregate.getMaxMemoryBytes(), count, (int) ByteUnit.MEBIBYTES.toBytes(1));

		// Each named section adds its name followed by its four time statistics, in the order the
		// aggregate returns them.
		for (Map.Entry<String, LongSummaryStatistics> entry : aggregate.getSectionTimeMillis()) {
			builder.append(entry.getKey()).append(";");
			appendStatistics(builder, entry.getValue(), count, 1000);
		}
	}

	/** Appends the column header of the given name to the given {@link StringBuilder}. */
	private static void appendLongRangeHeader(StringBuilder builder, String name) {
		builder.append("Sum: ").append(name).append(";");
		builder.append("Avg: ").append(name).append(";");
		builder.append("Min: ").append(name).append(";");
		builder.append("Max: ").append(name).append(";");
	}

	/** Appends the given statistics to the given {@link StringBuilder}. */
	private static void appendStatistics(StringBuilder builder, LongSummaryStatistics statistics, long count,
			double divider) {
		// Widens nothing; the long statistics are passed straight to the shared formatter.
		appendStatistics(builder, count, divider, statistics.getSum(), statistics.getMin(), statistics.getMax());
	}

	/** Appends the given statistics to the given {@link StringBuilder}. */
	private static void appendStatistics(StringBuilder builder, IntSummaryStatistics statistics, long count,
			double divider) {
		// IntSummaryStatistics already reports its sum as a long, and its int min and max widen to
		// long, so both overloads share one formatter.
		appendStatistics(builder, count, divider, statistics.getSum(), statistics.getMin(), statistics.getMax());
	}

	/** Appends the given statistics to the given {@link StringBuilder}. */
	private static void appendStatistics(StringBuilder builder, long count, double divider, long sum, long min,
			long max) {
		// Dividing the long sum by the double divider gives floating-point output; for example, a
		// sum of 4500 ms prints as 4.5.
		builder.append(sum / divider).append(";");
		if (count == 0) {
			// avoid divide by zero if there are no executions
			builder.append("-").append(";");
		} else {
			// The sum is cast to double before dividing by the count so the average keeps its
			// fraction. For example, 4500 ms over 3 executions gives 1500 ms, which prints as 1.5.
			builder.append((double) sum / count / divider).append(";");
		}
		// Min and max are scaled by the same divider but do not depend on the count.
		builder.append(min / divider).append(";");
		builder.append(max / divider).append(";");
	}

}
