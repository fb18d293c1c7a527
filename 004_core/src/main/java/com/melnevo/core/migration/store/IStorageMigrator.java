package com.melnevo.core.migration.store;

import com.melnevo.core.spi.IMelnevoService;

import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.test.RequireThreadSafe;

/**
 * Interface that is supposed to be implemented for any data store migrator.
 * <p>
 * Any data store migrator is always meant to only migrate the difference in the data to the current version. So as soon
 * as you introduce an {@link IStorageMigrator} for a {@link EStorageSystemVersion} any
 * {@link org.solmerio.engine.persistence.index.schema.SchemaEntry} definition, that used this {@link EStorageSystemVersion} as the
 * upper bound needs to be frozen exactly as defined in this version.
 */
@RequireThreadSafe("Can be used by multiple projects during one backup import in parallel")
public sealed interface IStorageMigrator extends IMelnevoService permits ISingleStoreMigrator, IMultiStoreMigrator {

	/**
	 * Get the system {@link EStorageSystemVersion} this implementation should take effect on.
	 */
	EStorageSystemVersion getVersion();

	/** Get the kind of store migration this is. */
	EStorageMigratorType getType();

	/**
	 * The RegEx pattern governing the names of the stores that are handled by this migrator. Empty by default.
	 */
	default Optional<Pattern> getStoreNamePattern() {
		// An empty result means the migrator is matched by its fixed store name alone.
		return Optional.empty();
	}
}
