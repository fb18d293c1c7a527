package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Model enum literal renaming (forwards and inplace) in classes to be serialized with SolmeRio Serialization. */
@ThreadSafe
public abstract class EnumRenameMigratorBase extends SerializedValueMigratorBase {

	/** The implementation-specific enum renames as map of oldname to newname tuples. */
	private final Map<String, String> renameMap;

	/**
	 * Constructor.
	 *
	 * @param compressed determines whether and how the serialization of the values is compressed. This must match the
	 *                   value of the corresponding store, otherwise base methods such as {@link #migrate} will fail.
	 * @param renameMap  maps old enum literal names to new literal names
	 */
	protected EnumRenameMigratorBase(boolean compressed, Map<String, String> renameMap) {
		super(compressed);
		// The map is copied, so later changes to the caller's map have no effect.
		this.renameMap = new HashMap<>(renameMap);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		List<SerializedEnumLiteral> enums = entityPool.getEntities(SerializedEnumLiteral.class);
		for (SerializedEnumLiteral enumLiteral : enums) {

			// Literals are matched by name alone, whatever their enum class.
			String newName = renameMap.get(enumLiteral.getLiteralName());
			if (newName != null) {
				enumLiteral.setLiteralName(newName);
			}
		}
	}

}
