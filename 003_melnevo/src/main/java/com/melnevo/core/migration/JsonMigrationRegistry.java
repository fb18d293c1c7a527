/*
 * Maps each file version to the one migrator that handles it. The map is filled once from the
 * service loader when the single instance is first requested. Lookups then either return that
 * migrator or throw MigrationException for an unregistered version.
 */
package com.melnevo.core.migration;

import com.melnevo.core.spi.MelnevoServiceLoader;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** A central place to access all registered JSON migrators based on a given version. */
public class JsonMigrationRegistry {

	private final Map<IJsonFileVersion<?>, IJsonFileMigrator<?>> migratorsByVersion = new HashMap<>();

	private JsonMigrationRegistry() {
		// Discovery runs inside the constructor, so the map is complete before any caller can
		// reach the instance.
		discoverMigrators();
	}

	public static JsonMigrationRegistry getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/** Initializes the migrators. */
	private void discoverMigrators() {
		MelnevoServiceLoader.loadAll(IJsonFileMigrator.class).forEach(migrator -> {
			IJsonFileVersion<?> version = migrator.getHandledVersion();
			// put returns the migrator already stored under this version, so a non-null result
			// means two migrators claim the same version.
			IJsonFileMigrator<?> previous = migratorsByVersion.put(version, migrator);
			CCSMAssert.isTrue(previous == null,
					() -> "Multiple JSON migrators registered for version " + version + ": " + previous + " and "
							+ migrator);
		});
	}

	/** Returns the migrator for the given version. */
	@SuppressWarnings("unchecked")
	public <CONTEXT> IJsonFileMigrator<CONTEXT> getMigratorFor(IJsonFileVersion<CONTEXT> version)
			throws MigrationException {
		IJsonFileMigrator<?> migrator = migratorsByVersion.get(version);
		if (migrator == null) {
			throw new MigrationException("No JSON migrator registered for version " + version);
		}
		// The unchecked cast relies on the stored migrator having named this version as its
		// handled version, so its context type matches.
		return (IJsonFileMigrator<CONTEXT>) migrator;
	}

	/**
	 * The JVM initializes this holder class on the first getInstance call, so the registry is
	 * built once and only when first needed.
	 */
	private static final class InstanceHolder {
		private static final JsonMigrationRegistry INSTANCE = new JsonMigrationRegistry();
	}

}
