package com.melnevo.core.migration;

import org.atteo.classindex.IndexSubclasses;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * Every client version of a persisted format should have its corresponding enum constant of this interface so we can
 * memorize with what version the concrete content was stored.
 *
 * <p>
 * A central registry of {@link IJsonFileMigrator} will let us know automatically how to migrate between versions.
 * </p>
 */
@IndexSubclasses
@NoIndexValueClass(rationale = """
		Subclasses of this interface can be stored in the MetaIndex,
		but this is not relevant for this interface.""")
public interface IJsonFileVersion<CONTEXT> {

	/**
	 * Convenience method to directly get the migrator from this enum constant.
	 */
	default @NonNull IJsonMigrator getMigrator(String json, CONTEXT context) throws MigrationException {
		// The lookup throws MigrationException when no migrator is registered for this constant,
		// so every version reachable by a migration needs a registered migrator.
		return JsonMigrationRegistry.getInstance().getMigratorFor(this)
				.getMigrator(json, context);
	}
}
