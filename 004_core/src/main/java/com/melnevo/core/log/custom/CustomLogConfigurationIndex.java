package com.melnevo.core.log.custom;

import java.util.Map;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.MelnevoCustomLogAppender;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;

/**
 * Index managing configuration of custom loggers and their log levels.
 */
@Index(name = "custom-log-configuration")
public class CustomLogConfigurationIndex
		implements IGlobalIndex {

	private final SimpleCrudIndex<String, ELogLevel> configDelegate;

	public CustomLogConfigurationIndex(IStore store) {
		// Entries live in the "config" partition of the store; the level is stored by enum
		// ordinal, so reordering ELogLevel would change the meaning of stored levels.
		this.configDelegate = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "config"),
				ISerializer.forString(), ISerializer.forEnumOrdinal(ELogLevel.class));
	}

	/**
	 * Returns the activated custom loggers and their level.
	 */
	public Map<String, ELogLevel> getLoggers()
			throws StorageException {
		return configDelegate.getEntries().toMap();
	}

	/**
	 * Sets the level for a package/logger with given name. The config is replayed to update the
	 * {@link MelnevoCustomLogAppender}.
	 */
	public void setLogger(String name, ELogLevel level) throws StorageException {
		// Stored first, then replayed, so the appender sees the new level.
		configDelegate.put(name, level);
		replayConfiguration();
	}

	/**
	 * Resets the level for a package/logger with given name.
	 * The config is replayed to update the {@link MelnevoCustomLogAppender}.
	 */
	public void removeLogger(String name)
			throws StorageException {
		configDelegate.remove(name);
		replayConfiguration();
	}

	/**
	 * Pushes the whole stored logger map to log4j, so it must run after each change to take
	 * effect.
	 */
	public void replayConfiguration() throws StorageException {
		MelnevoCustomLogAppender.updateLog4j(getLoggers());
	}

}
