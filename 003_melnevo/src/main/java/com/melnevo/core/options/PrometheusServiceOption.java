/*
 * Holds the on/off switch and access secret for the Prometheus metrics endpoint as a server
 * option. Both defaults come from environment variables, read in the field initializers each time
 * an instance is constructed. validate accepts every value.
 */
package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.HashedPasswordOption;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Options of the Prometheus metrics service endpoint. The defaults are taken from
 * environment variables.
 */
@ExportToTypeScript
@Option(id = PrometheusServiceOption.OPTION_ID, name = PrometheusServiceOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.MONITORING, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class PrometheusServiceOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "prometheus-service";
	public static final String OPTION_NAME = "Prometheus Service";
	/**
	 * Used as the display name of the secret field below.
	 */
	private static final String PROMETHEUS_SERVICE_SECRET_OPTION_NAME = "Secret used to protect the metrics endpoint.";

	/**
	 * Lists secret as a dependent option of this switch.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Enable Prometheus metrics service endpoint", dependentOptions = "secret")
	public boolean enableService = Boolean
			.parseBoolean(System.getenv().getOrDefault("TS_PROMETHEUS_ENABLED", "false"));

	/**
	 * Marked as a hashed password option.
	 */
	@JsonProperty
	@OptionFieldDescription(name = PROMETHEUS_SERVICE_SECRET_OPTION_NAME)
	@HashedPasswordOption
	public String secret = System.getenv().getOrDefault("TS_PROMETHEUS_TOKEN", null);

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// No checks are made, so any combination, including an enabled endpoint with a null
		// secret, is accepted.
		return null;
	}

}
