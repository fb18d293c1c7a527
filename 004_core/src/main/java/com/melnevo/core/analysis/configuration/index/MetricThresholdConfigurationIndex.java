package com.melnevo.core.analysis.configuration.index;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.index.IStorageInfo;

import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index storing metric threshold configurations.
 */
@Index(name = MetricThresholdConfigurationIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.BACKUP})
public class MetricThresholdConfigurationIndex implements IGlobalIndex, IChangeTrackingIndex {

	/**
	 * Name of the metric threshold configuration index.
	 */
	public static final String INDEX_NAME = "metric-threshold-configurations";

	private final LastChangeTrackingValueIndex<MetricThresholdConfiguration> delegate;

	/**
	 * Constructor.
	 */
	public MetricThresholdConfigurationIndex(IStore store) {
		delegate = new LastChangeTrackingValueIndex<>(store);
	}

	/**
	 * Returns the configuration with the given name or {@code null}, if no such configuration
	 * exists. Note that the base configurations of the returned
	 * {@link MetricThresholdConfiguration} are not loaded.
	 */
	public MetricThresholdConfiguration getConfigurationWithoutLoadingBaseConfiguration(
			String thresholdConfigurationName) throws StorageException {
		return delegate.getValue(thresholdConfigurationName);
	}

	/**
	 * Returns the configuration with the given name or {@code null}, if no such configuration
	 * exists. Also the fully loaded base configuration will be retrieved if it exists.
	 */
	public MetricThresholdConfiguration getConfigurationAndLoadBaseConfiguration(String thresholdConfigurationName)
			throws StorageException {
		MetricThresholdConfiguration configuration = delegate.getValue(thresholdConfigurationName);
		if (configuration != null) {
			loadBaseConfigurations(configuration);
		}
		return configuration;
	}

	/**
	 * Loads the base configuration of a given {@link MetricThresholdConfiguration}.
	 */
	public void loadBaseConfigurations(MetricThresholdConfiguration configuration) throws StorageException {
		MetricThresholdConfiguration currentConfiguration = configuration;

		// A base is loaded only when it is declared but not yet set, so already loaded links stop
		// the walk; each step loads one level and moves up the chain.
		while (currentConfiguration.hasBaseConfiguration() && currentConfiguration.getBaseConfiguration().isEmpty()) {
			// Each base is fetched without its own base, and the loop then resolves that next
			// level itself.
			MetricThresholdConfiguration baseConfiguration = getConfigurationWithoutLoadingBaseConfiguration(
					currentConfiguration.getBaseConfigurationName());
			// A declared but missing base is reported as a storage error naming both
			// configurations.
			if (baseConfiguration == null) {
				throw new StorageException("Base configuration (" + currentConfiguration.getBaseConfigurationName()
						+ ") of " + currentConfiguration.getName() + " does not exist.");
			}
			// The loaded base is attached to the current configuration before moving to it, so the
			// whole chain ends up linked.
			currentConfiguration.setBaseConfiguration(baseConfiguration);
			currentConfiguration = baseConfiguration;
		}
	}

	/**
	 * Returns a content hash based on the last change timestamp of the index, or -1 if
	 * there is none.
	 */
	public static String createContentHash(IStorageInfo storageInfo) throws StorageException {
		MetricThresholdConfigurationIndex configurationIndex = storageInfo.getGlobalStorageSystem()
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);
		// When the index has never changed the hash is "-1"; otherwise it is the timestamp as a
		// decimal string, so any change yields a new hash.
		return String.valueOf(configurationIndex.getLastChangeTimestamp().orElse(-1L));
	}

	/**
	 * Returns all metric threshold configurations.
	 */
	public PairList<String, MetricThresholdConfiguration> getAllThresholdConfigurations() throws StorageException {
		return delegate.getAllEntries();
	}

	/**
	 * Sets the threshold configuration.
	 */
	public void setThresholdConfiguration(MetricThresholdConfiguration metricThresholdConfiguration)
			throws StorageException {
		// The configuration's name is the key, so storing one with an existing name replaces it.
		delegate.setValue(metricThresholdConfiguration.getName(), metricThresholdConfiguration);
	}

	/**
	 * Removes the metric threshold configuration with the given name from the index.
	 */
	public void removeThresholdConfiguration(String metricThresholdConfigurationName)
			throws StorageException {
		delegate.removeValue(metricThresholdConfigurationName);
	}

	/**
	 * @see IChangeTrackingIndex#getLastChangeTimestamp()
	 */
	@Override
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		return delegate.getLastChangeTimestamp();
	}
}
