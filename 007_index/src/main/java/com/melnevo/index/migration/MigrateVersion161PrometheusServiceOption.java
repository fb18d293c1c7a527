/*
 * Moves the Prometheus service option in the "server-options" store to its new class name and
 * replaces its stored secret with a salted hash. migrate returns early when the old class is
 * absent. Otherwise it takes the first object of that class, hashes the string entity behind its
 * "secret" handle, and only then renames the class. The rename comes last because the instance
 * lookup compares against the class found under the old name.
 */
package com.melnevo.index.migration;

import com.melnevo.core.authenticate.melnevo.HashedStoredPasswordAuthenticator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;
import com.melnevo.core.option.HashedPasswordOptionUtils;

import java.io.IOException;

import org.bouncycastle.util.Strings;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Renames {@code com.melnevo.index.monitoring.prometheus.PrometheusServiceOption} to
 * {@code com.melnevo.core.options.PrometheusServiceOption} and hashes the stored secret.
 */
@ThreadSafe
public class MigrateVersion161PrometheusServiceOption extends SerializedValueMigratorBase {

	/** The old class name */
	private static final String OLD_CLASS = "com.melnevo.index.monitoring.prometheus.PrometheusServiceOption";

	/** The new class name */
	private static final String NEW_CLASS = "com.melnevo.core.options.PrometheusServiceOption";

	protected MigrateVersion161PrometheusServiceOption() {
		super(true);
	}

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V161;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass oldClass = entityPool.findClass(OLD_CLASS);
		// If the old class is not found, then nothing needs to be migrated
		if (oldClass == null) {
			return;
		}

		// Only the first instance of the old class is migrated. If the class is declared but no
		// instance exists, orElseThrow raises NoSuchElementException.
		SerializedObject serviceOption = entityPool.getEntities(SerializedObject.class).stream()
				.filter(object -> object.getClassHandle() == oldClass.getHandle()).findFirst().orElseThrow();

		Object secretObject = serviceOption.getFieldValue("secret");
		// The secret field holds an Integer handle to a string entity, which is looked up and
		// modified in place.
		SerializedStringObject stringEntity = entityPool.getEntity((Integer) secretObject, SerializedStringObject.class);
		if (stringEntity != null) {
			String secret = stringEntity.getValue();
			// The secret's UTF-8 bytes are hashed with a new salt from generateSalt(32) on every
			// run, so the same plaintext gives a different stored value each time.
			stringEntity.setValue(HashedPasswordOptionUtils.hashPassword(Strings.toUTF8ByteArray(secret),
					HashedStoredPasswordAuthenticator.generateSalt(32)));
		}

		entityPool.renameClass(OLD_CLASS, NEW_CLASS);
	}

}
