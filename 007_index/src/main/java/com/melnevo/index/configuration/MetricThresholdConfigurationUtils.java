/*
 * Turns serialized metric threshold configuration data into a configuration object migrated to the
 * current version, then stores it in the index. Creation runs in this order: parse and migrate,
 * optionally validate, check the caller's permissions when a permission object is given, then
 * store. Validation loads the base configurations, adjusts the data and runs project-level checks.
 * Validation, storage and permission failures are rewrapped as MigrationException, so callers
 * handle a single checked exception type.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;

import jakarta.ws.rs.ForbiddenException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class MetricThresholdConfigurationUtils {

	/**
	 * Delegates to the version container, which reads the bytes and migrates them to the current
	 * configuration version, passing a descriptive label along with the target class.
	 */
	static MetricThresholdConfiguration parseAndMigrateThresholdConfiguration(byte[] xmlContent)
			throws MigrationException {
		return MelnevoVersionContainer.fromJson(xmlContent, MetricThresholdConfiguration.class,
				EMetricThresholdConfigurationVersion.CURRENT_VERSION, "metric threshold configuration");
	}

	public static MetricThresholdConfiguration createMetricThresholdConfiguration(byte[] data,
																				  MetricThresholdConfigurationIndex metricThresholdIndex,
																				  @Nullable ServicePermissions servicePermissions,
																				  boolean validate,
																				  GlobalStorageSystem globalStorageSystem)
			throws MigrationException {
		// Parsing sits outside the try block, so its MigrationException propagates as is instead
		// of being rewrapped below.
		MetricThresholdConfiguration metricThresholdConfiguration = parseAndMigrateThresholdConfiguration(data);

		try {
			if (validate) {
				validateMetricThresholdConfiguration(metricThresholdConfiguration, metricThresholdIndex,
						globalStorageSystem);
			}
			// A null permissions object skips the permission check entirely.
			if (servicePermissions != null) {
				// The lookup is only an existence test by name, so base configurations are not
				// loaded.
				MetricThresholdConfiguration currentMetricThresholdConfiguration = metricThresholdIndex
						.getConfigurationWithoutLoadingBaseConfiguration(metricThresholdConfiguration.getName());
				// A new name needs the global create permission; an existing name needs edit
				// permission on that specific configuration.
				if (currentMetricThresholdConfiguration == null) {
					servicePermissions.checkGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS);
				} else {
					servicePermissions.checkBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
							metricThresholdConfiguration.getName(), EBasicPermission.EDIT);
				}
			}
			// Storing happens last, so a configuration that fails validation or the permission
			// check never reaches the index.
			metricThresholdIndex.setThresholdConfiguration(metricThresholdConfiguration);
		} catch (MetricThresholdConfigurationException e) {
			throw new MigrationException("Configuration is invalid: " + e.getMessage(), e);
		} catch (StorageException e) {
			throw new MigrationException(
					"Storage error during creation of metric threshold configuration: " + e.getMessage(), e);
		}  catch (ForbiddenException e) {
			throw new MigrationException("Permission issues during creation of metric threshold configuration: " + e.getMessage(), e);
		}

		return metricThresholdConfiguration;
	}

	/**
	 * Loads the base configurations of the given {@link MetricThresholdConfiguration}, then adjusts and validates
	 * it.
	 */
	public static void validateMetricThresholdConfiguration(
			MetricThresholdConfiguration metricThresholdConfiguration, MetricThresholdConfigurationIndex metricThresholdIndex, GlobalStorageSystem globalStorageSystem)
			throws StorageException, MetricThresholdConfigurationException {
		// Base configurations are loaded first so that adjustment and validation operate on the
		// configuration with its bases in place.
		metricThresholdIndex.loadBaseConfigurations(metricThresholdConfiguration);
		metricThresholdConfiguration.adjustAndValidateData();
		ProjectValidationUtils.validateMetricThresholdConfiguration(metricThresholdConfiguration, globalStorageSystem);
	}
}
