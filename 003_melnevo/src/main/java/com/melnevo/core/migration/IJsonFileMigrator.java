package com.melnevo.core.migration;

import com.melnevo.core.spi.IMelnevoService;

import org.jspecify.annotations.NonNull;

/**
 * SPI interface for JSON migrators. Implement this for every version upgrade you want to add.
 *
 * @param <CONTEXT> A class providing required context for the migration.
 */
public interface IJsonFileMigrator<CONTEXT> extends IMelnevoService {

	/**
	 * Return the version / the enum constant itemizing it that this migrator handles. This must not be an interval
	 * but a single specific version only! For an interval of versions just return the version that you are most
	 * interested in, or a JSON migrator class that fails at runtime if used outside the intended version range.
	 */
	IJsonFileVersion<CONTEXT> getHandledVersion();

	/**
	 * Returns a {@link IJsonMigrator} that can be used to migrate the given {@code json} from its version
	 * <b>to
	 * <i>{@link #getHandledVersion()}</i>.</b>
	 *
	 * @param context The context required to do the migration (e.g. the schema to migrate servergroups)
	 * @param json    A JSON string that is of the version you claim to handle  (or lower) as you return via {@link
	 * #getHandledVersion()}.
	 */
	@NonNull IJsonMigrator getMigrator(String json, CONTEXT context) throws MigrationException;
}
