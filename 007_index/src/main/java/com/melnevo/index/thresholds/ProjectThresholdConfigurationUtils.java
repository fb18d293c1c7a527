/*
 * Resolves a threshold configuration name to a MetricThresholdConfiguration. There are three kinds
 * of names. The project default is resolved by reading the project's option and loading the name
 * stored there. A built-in name is generated from the public code metric schema. Any other name is
 * read from the global configuration index, with or without its base configurations, and a missing
 * one raises a StorageException.
 */
package com.melnevo.index.thresholds;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationDefaults;
import com.melnevo.index.metrics.threshold.MetricThresholdEvaluator;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Utility class for getting threshold configurations. Use to obtain the project
 * default, a built-in configuration or a global configuration.
 */
public class ProjectThresholdConfigurationUtils {

	/** Loads and returns a threshold evaluator. */
	public static MetricThresholdEvaluator getThresholdEvaluator(String thresholdConfigurationName,
			IStorageInfo serviceInfo, MetricSchemaRetrieverFactory metricSchemaRetrieverFactory)
			throws StorageException {
		// Receives a configuration with base configurations included, through the three-argument
		// overload.
		MetricThresholdConfiguration thresholdConfiguration = getThresholdConfiguration(thresholdConfigurationName,
				serviceInfo, metricSchemaRetrieverFactory);

		return new MetricThresholdEvaluator(thresholdConfiguration);
	}

	/**
	 * Loads the current threshold configuration based on used option and returns it.
	 * <p>
	 * CAUTION: This method loads the base configuration too!
	 */
	@SuppressWarnings("deprecation")
	public static MetricThresholdConfiguration getThresholdConfiguration(String thresholdConfigurationName,
			IStorageInfo storageInfo, MetricSchemaRetrieverFactory schemaRetrieverFactory) throws StorageException {
		// Always asks for base configurations. Pass false to the four-argument overload to skip
		// them.
		return getThresholdConfiguration(thresholdConfigurationName, storageInfo, schemaRetrieverFactory, true);
	}

	/** Loads and returns a threshold configuration. */
	public static MetricThresholdConfiguration getThresholdConfiguration(
			String thresholdConfigurationName, IStorageInfo storageInfo,
			MetricSchemaRetrieverFactory schemaRetrieverFactory, boolean includeBaseConfigurations)
			throws StorageException {
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return getProjectDefaultThresholdConfiguration(storageInfo, schemaRetrieverFactory,
					includeBaseConfigurations);
		} else {
			return loadNonProjectDefaultThresholdConfiguration(thresholdConfigurationName, storageInfo,
					schemaRetrieverFactory, includeBaseConfigurations);
		}
	}

	private static MetricThresholdConfiguration getProjectDefaultThresholdConfiguration(
			IStorageInfo storageInfo, MetricSchemaRetrieverFactory schemaRetrieverFactory,
			boolean includeBaseConfigurations) throws StorageException {
		// The option index is opened per call and is not cached here.
		ProjectOptionIndex projectOptionIndex = storageInfo.getProjectStorageSystem()
				.openProjectIndex(ProjectOptionIndex.class, null);
		ProjectThresholdConfigurationOption projectThresholdConfigurationOption = ProjectOptionRegistry.getInstance()
				.getOption("<p>", ProjectThresholdConfigurationOption.OPTION_ID, null,
						ProjectThresholdConfigurationOption.class, projectOptionIndex);
		// Fails with an assertion error when the project has no such option.
		CCSMAssert.isNotNull(projectThresholdConfigurationOption,
				"Option with name'" + ProjectThresholdConfigurationOption.OPTION_ID + "' does not exist");
		// The stored name goes straight to the non-default loader. If the option itself names the
		// project default, the assertion there fails instead of this resolution repeating.
		return loadNonProjectDefaultThresholdConfiguration(projectThresholdConfigurationOption.thresholdConfigurationName,
				storageInfo, schemaRetrieverFactory, includeBaseConfigurations);
	}

	private static @NonNull MetricThresholdConfiguration loadNonProjectDefaultThresholdConfiguration(
			String thresholdConfigurationName, IStorageInfo storageInfo,
			MetricSchemaRetrieverFactory schemaRetrieverFactory, boolean includeBaseConfigurations)
			throws StorageException {
		// Callers must resolve the project default first, as getThresholdConfiguration does.
		CCSMAssert.isFalse(MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName),
				"Project Default is not allowed here");
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(thresholdConfigurationName)) {
			// Built-in configurations ignore storage and includeBaseConfigurations and are built
			// fresh from the CODE type's public metric schema on each call.
			MetricDirectorySchema schema = schemaRetrieverFactory
					.createForType(UniformPath.EType.CODE)
					.getPublicMetricSchema();
			return MetricThresholdConfigurationDefaults.createMelnevoDefaultConfiguration(schema,
					thresholdConfigurationName);
		}
		MetricThresholdConfiguration thresholdConfiguration = loadNonBuiltInThresholdConfiguration(
				storageInfo.getGlobalStorageSystem(), thresholdConfigurationName, includeBaseConfigurations);
		// Turns an unknown name into an exception, so callers of this loader never receive null.
		if (thresholdConfiguration == null) {
			throw new StorageException(
					"Threshold configuration with name " + thresholdConfigurationName + " not found");
		}
		return thresholdConfiguration;
	}

	private static @Nullable MetricThresholdConfiguration loadNonBuiltInThresholdConfiguration(
			GlobalStorageSystem globalStorageSystem, String thresholdConfigurationName, boolean loadBaseConfigurations)
			throws StorageException {
		MetricThresholdConfigurationIndex metricConfigurationIndex = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);
		// The flag only selects which index method is called. Both take the same name.
		if (loadBaseConfigurations) {
			return metricConfigurationIndex.getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		} else {
			return metricConfigurationIndex.getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
		}
	}
}
