/*
 * Exposes a Prometheus scrape endpoint and a one-time setup that registers callback-based metric
 * collectors. registerAll builds each collector, and each collector's constructor or static
 * initializer registers gauges or counters with the library's default registry. Their callbacks
 * read live values when a scrape happens, and the library's JVM metrics are registered alongside
 * them. getMetrics chooses an exposition writer from the Accept header and hands serialization to
 * the export utility, along with the instance name and server options. A static flag shared by all
 * instances makes registerAll run its body only once, so the same metric names are not registered
 * again.
 */
package com.melnevo.service.monitoring.prometheus;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.monitoring.prometheus.PrometheusMetricsExportUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.monitoring.prometheus.collectors.CommitterMetricsCollector;
import com.melnevo.service.monitoring.prometheus.collectors.CriticalSystemStateCollector;
import com.melnevo.service.monitoring.prometheus.collectors.GlobalStorageMetricCollector;
import com.melnevo.service.monitoring.prometheus.collectors.HealthMetricsCollector;
import com.melnevo.service.monitoring.prometheus.collectors.LicenseMetricsCollector;
import com.melnevo.service.monitoring.prometheus.collectors.ProjectMetricsCollector;
import com.melnevo.service.monitoring.prometheus.collectors.SchedulerMetricsCollector;
import com.melnevo.service.monitoring.prometheus.collectors.UserMetricsCollector;

import io.prometheus.metrics.expositionformats.ExpositionFormatWriter;
import io.prometheus.metrics.expositionformats.ExpositionFormats;
import io.prometheus.metrics.instrumentation.jvm.JvmMetrics;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/monitoring/prometheus")
public class PrometheusMetricService extends ApiBase {

	/**
	 * Shared by every instance; once true, registerAll returns immediately.
	 */
	private static boolean initialized = false;

	@GET
	@Produces({"text/plain; version=0.0.4; charset=utf-8", "application/openmetrics-text; version=1.0.0; charset=utf-8",
			"application/vnd.google.protobuf; proto=io.prometheus.client.MetricFamily; encoding=delimited"
	})
	@RequiresGlobalPermission(EGlobalPermission.MONITORING_SERVICES)
	@Operation(summary = "Get prometheus metrics", description = "Returns metrics in prometheus format",
			tags = "Monitoring")
	public String getMetrics(@HeaderParam("Accept") @Nullable String acceptHeader) throws StorageException {
		ServerOptionIndex serverOptionIndex =
				(ServerOptionIndex) serviceInfo.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		// The Accept header picks which of the three media types declared in @Produces the writer
		// emits.
		ExpositionFormatWriter writer = ExpositionFormats.init().findWriter(acceptHeader);

		return PrometheusMetricsExportUtils.writePrometheusMetrics(
				writer,
				serviceInfo.getServerConfiguration().getInstanceName(),
				serverOptionIndex
		);
	}

	/**
	 * Registers the methods that collect the metrics. Whenever prometheus scrapes metrics, they will read the registry
	 * and invoke these metric collection functions.
	 */
	public static void registerAll(IndexLayer indexLayer) {
		if (initialized) {
			return;
		}
		// Set before any collector is built, so a later call returns early even if one of the
		// constructors below throws partway through.
		initialized = true;
		// Initializes all metrics that periodically fetch their value from another source.
		new HealthMetricsCollector(indexLayer);
		new ProjectMetricsCollector(indexLayer);
		new GlobalStorageMetricCollector(indexLayer);
		new CriticalSystemStateCollector(indexLayer);
		// Reads a global license singleton, so it needs no index layer.
		new LicenseMetricsCollector();
		new SchedulerMetricsCollector(indexLayer);
		new UserMetricsCollector(indexLayer);
		new CommitterMetricsCollector(indexLayer);
		// JVM Metrics
		JvmMetrics.builder().register();
	}

}
