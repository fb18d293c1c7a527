/*
 * Copies every entry of each store whose name ends in "-git-repository-infos" into the output
 * store and then deletes the start-timestamps-per-branch key there. The copy is a plain key-by-key
 * put with no change to values, and the obsolete entry is dropped only after it has been copied.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IDynamicallyNamedStoreMigrator;

import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Copies the content of the git repository info stores and removes the obsolete
 * start timestamps per branch entry.
 */
@ThreadSafe
public class MigrateVersion159RemoveStartTimestampsPerBranch implements IDynamicallyNamedStoreMigrator {

	/**
	 * This key is read nowhere; it is only removed from the output after the copy.
	 */
	private static final byte @NonNull [] OBSOLETE_KEY = StringUtils.stringToBytes("start-timestamps-per-branch");

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V159;
	}

	@Override
	public void migrate(
			IStore input,
			IStore output,
			IFactory<IStore, StorageException> tempStoreFactory
	) throws StorageException {
		copyAllContents(input, output);
		// The removal has to come after the copy, or the scan would write the obsolete entry back.
		output.remove(OBSOLETE_KEY);
	}

	private static void copyAllContents(
			IStore input,
			IStore output
	) throws StorageException {
		try {
			// The scan callback cannot throw the checked StorageException, so failures are wrapped
			// in IllegalStateException inside the lambda and unwrapped into StorageException
			// below.
			input.scan(new byte[0], (key, value) -> {
				// A null value aborts the whole migration, with the key shown as a string in the
				// message.
				if (value == null) {
					throw new IllegalStateException(
							"Found unexpected null value for key '%s'.".formatted(StringUtils.bytesToString(key)));
				}
				try {
					output.put(key, value);
				} catch (StorageException e) {
					throw new IllegalStateException(e);
				}
			});
		} catch (IllegalStateException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public Pattern getNamePattern() {
		// The leading ".+" needs at least one character before the suffix, so a name made only of
		// "-git-repository-infos" does not match.
		return Pattern.compile(".+-git-repository-infos");
	}
}
