/*
 * Server option that holds the prefix put in front of every exported Prometheus metric name, shown
 * under the monitoring category and included in backups. PrometheusMetricsExportUtils reads this
 * option to set the prefix; an empty value means names are exported without a prefix.
 */
package com.melnevo.index.monitoring.prometheus;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Server option to configure Prometheus metrics.
 */
@ExportToTypeScript
@Option(id = PrometheusMetricsOption.OPTION_ID, name = PrometheusMetricsOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.MONITORING, orderingHint = 10)
@IndexValueClass(containedInBackup = true)
public class PrometheusMetricsOption implements IOption {

	/**
	 * Environment variable consulted for the default prefix when an option object is created.
	 */
	private static final String METRICS_PREFIX_VARIABLE = "TS_PROMETHEUS_METRICS_PREFIX";

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "prometheus-metrics";
	public static final String OPTION_NAME = "Prometheus Metrics";
	private static final String PROMETHEUS_METRICS_PREFIX_OPTION_NAME =
			"An optional prefix to prepend to every metrics name.";

	private static final String DEFAULT_PREFIX = "melnevo_";

	/**
	 * The default comes from the environment variable at construction time, or "melnevo_" if that
	 * variable is unset. A stored value replaces this default, and setting it to an empty string
	 * turns prefixing off.
	 */
	@JsonProperty("prefix")
	@OptionFieldDescription(name = PROMETHEUS_METRICS_PREFIX_OPTION_NAME)
	public String prefix = System.getenv().getOrDefault(METRICS_PREFIX_VARIABLE, DEFAULT_PREFIX);

	/**
	 * Every prefix is accepted, including empty strings and strings that are not valid metric name
	 * characters.
	 */
	@Override
	public String validate(IStorageInfo globalStorageInfo, InstanceConfiguration config) {
		return null;
	}

}
