package com.melnevo.core.log.custom;

import java.util.Collection;
import java.util.UUID;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.MelnevoCustomLogAppender;
import org.solmerio.engine.core.logging.MelnevoCustomLogAppender.LoggerSettings;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.jspecify.annotations.Nullable;

/**
 * An index that allows CRUDify on all configurations to customize the Melnevo
 * log level (add logger/remove logger).
 */
@Index(name = "custom-log-configuration")
public class CustomLogConfigurationIndex implements IGlobalIndex {

	/** {@link SimpleCrudIndex} that acts as an index for logger configurations. */
	private final SimpleCrudIndex<UUID, LoggerSettings> configDelegate;

	/** Index constructor */
	public CustomLogConfigurationIndex(IStore store) {
		/** Create an internal partition only accessible to this index */
		configDelegate = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "config"),
				ISerializer.forUUID(), ISerializer.forSerializable());
	}

	/** Returns all configured loggers */
	public Collection<LoggerSettings> getLoggers() throws StorageException {
		// Only the stored settings are returned; the UUID keys are dropped because each
		// LoggerSettings carries its own id.
		return configDelegate.getEntries().getSecondList();
	}

	/**
	 * Configures a new custom logger and enables its level in the log4j
	 * configuration.
	 *
	 * @param id
	 *            If not null, this parameter acts as an update command with the
	 *            provided parameters on the potentially already existing
	 *            configuration with this id. Else, a new one is created with a
	 *            random uuid.
	 */
	public UUID setLogger(@Nullable UUID id, String name, ELogLevel level, @Nullable String regexFilter)
			throws StorageException {
		// The id is taken from the settings object, not from the parameter, because a null id is
		// turned into a fresh one there; the same value is used as key and returned.
		LoggerSettings logger = new LoggerSettings(id, name, level, regexFilter);
		// Putting under an existing id overwrites that configuration, so calling again with a
		// returned id updates rather than duplicates.
		configDelegate.put(logger.id(), logger);
		// The whole stored set is pushed to log4j after every change, so the live levels always
		// match the index rather than just the changed entry.
		replayConfiguration();
		return logger.id();
	}

	/**
	 * Removes an existing logger and disables its level in the log4j configuration,
	 * dropping it to the default log level.
	 */
	public void removeLogger(UUID id) throws StorageException {
		// Removing an unknown id still replays, which simply re-applies the remaining loggers.
		configDelegate.remove(id);
		replayConfiguration();
	}

	/**
	 * Replays the configuration of the current index. This instructs the log4j
	 * configuration to update the level configured for the specified logger.
	 * <p>
	 * This is automatically called after a configuration has been changed, but can
	 * be manually triggered. This might be useful if melnevo is restarted, as
	 * this overwrites all the levels for the custom loggers of this instance.
	 */
	public void replayConfiguration() throws StorageException {
		// Reads the full set back from the store so that log4j receives every configured logger,
		// including ones written before a restart.
		Collection<LoggerSettings> storedLoggers = getLoggers();
		MelnevoCustomLogAppender.updateLog4j(storedLoggers);
	}

}
