/*
 * Reports the requested health metrics, or all metrics when none are named, as plain text with one
 * line per entry in the form name value timestamp. The timestamp is the request time in epoch
 * seconds, shared by all lines. Names join the optional request prefix, the metric's name prefix
 * and the entry name with dots. The endpoint requires the global permission to view system status.
 */
package com.melnevo.service.system.health;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.persistence.store.StorageException;

/** Provides a (simple) API to report common health metrics. */
@Path("api/health-metrics")
public class SystemHealthMetricService extends ApiBase {

	private static final NumberFormat METRIC_VALUE_FORMAT;

	static {
		// US locale, 0 to 2 fraction digits and no grouping give values such as 3 for 3.0 and
		// 1234.57 for 1234.5678, whatever the server locale.
		METRIC_VALUE_FORMAT = NumberFormat.getNumberInstance(Locale.US);
		METRIC_VALUE_FORMAT.setMinimumFractionDigits(0);
		METRIC_VALUE_FORMAT.setMaximumFractionDigits(2);
		METRIC_VALUE_FORMAT.setGroupingUsed(false);
	}

	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@Operation(summary = "Get system health metrics.", description = "Returns health metrics in plaintext format.", tags = "Monitoring")
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON})
	public String getSystemHealthMetrics(@Parameter(description = "One or more enabled metrics. If none is given, all metrics are activated.") @QueryParam("metrics") List<String> metricParameters, @Parameter(description = "A prefix to be prepended to the metrics.") @QueryParam("prefix") @DefaultValue("") String prefix) throws StorageException {
		StringBuilder resultBuilder = new StringBuilder();

		// Taken once, so every line of one response carries the same time.
		int now = (int) (System.currentTimeMillis() / 1000L);
		List<ESystemHealthMetric> metrics = SystemHealthUtils.determineChecksOrMetrics(metricParameters,
				ESystemHealthMetric.class);
		for (ESystemHealthMetric metric : metrics) {
			List<ESystemHealthMetric.SystemHealthMetricEntry> result = metric.reportMetrics(serviceInfo);
			result.forEach(
					entry -> resultBuilder.append(buildName(prefix, metric.getNamePrefix(), entry.name())).append(" ")
							.append(METRIC_VALUE_FORMAT.format(entry.value())).append(" ").append(now).append("\n"));
		}

		return resultBuilder.toString();
	}

	private static String buildName(String mainPrefix, String metricPrefix, String metricName) {
		StringBuilder result = new StringBuilder(mainPrefix);
		// A dot is added only between non-empty parts. Prefix melnevo, workers and count give
		// melnevo.workers.count, and an empty prefix gives workers.count. With the version
		// metric's empty entry name, prefix melnevo gives melnevo.version.
		if (result.length() > 0 && !metricPrefix.isEmpty()) {
			result.append(".");
		}
		result.append(metricPrefix);
		if (result.length() > 0 && !metricName.isEmpty()) {
			result.append(".");
		}
		result.append(metricName);
		return result.toString();
	}

}
