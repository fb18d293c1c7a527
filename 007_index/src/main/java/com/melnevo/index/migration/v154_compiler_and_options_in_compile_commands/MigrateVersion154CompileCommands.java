package com.melnevo.index.migration.v154_compiler_and_options_in_compile_commands;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Add missing fields {@code otherOptions} of type {@link List} and {@code compilerCommand} of type {@link String} to
 * the {@link com.melnevo.index.resource.CompilationCommand} entity. Only the second field is actually set, while the
 * {@code otherOptions} field is initialized with an empty list.
 */
@ThreadSafe
public class MigrateVersion154CompileCommands extends BranchBasedStoreBatchMigratorBase {

	/** Name of the compile command class. */
	private static final String COMPILATION_COMMAND_CLASS = "com.melnevo.index.resource.CompilationCommand";

	/** Name of the field to be added. */
	private static final String COMPILER_COMMAND_ATTRIBUTE = "compilerCommand";

	/** Name of the field to be added. */
	private static final String OTHER_OPTIONS_ATTRIBUTE = "otherOptions";

	/** Name of the commit key from the external analysis storage. */
	private static final String EXTERNAL_ANALYSIS_COMMIT_KEY = "#-#commit#-#";

	/** Separator between partition and uniform path in the external analysis index keys. */
	private static final String PARTITION_SEPARATOR = "##";

	/** Constructor */
	public MigrateVersion154CompileCommands() {
		// Targets storage version 154 of the branch-based external analysis store.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V154, true);
	}

	@Override
	public String getStoreName() {
		return "external-analysis-results";
	}

	@Override
	protected byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		String key = StringUtils.bytesToString(originalKey);

		// Commit marker entries do not hold compile commands, so they are passed through
		// unchanged.
		if (StringUtils.containsIgnoreCase(key, EXTERNAL_ANALYSIS_COMMIT_KEY)) {
			// Commit marker - nothing to do.
			return value;
		}

		// Keys that do not split into exactly partition and path, or whose path is not a code
		// path, are passed through unchanged.
		if (!shouldMigrateEntry(splitKey(key))) {
			return value;
		}

		SerializedEntityPool entityPool;
		try {
			// The value is parsed generically instead of through Java deserialization, so no copy
			// of the compilation command class is needed.
			entityPool = SerializedEntityParser.parse(value);
		} catch (IOException e) {
			throw new StorageException("Can't deserialize value object for key " + key, e);
		}

		try {
			addCompilerCommandAndOptionsFields(entityPool);
			// Only root entities are written back; entities reachable from them are serialized
			// along with them.
			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException("Can't migrate value object for key " + key, e);
		}
	}

	/** Adds {@link #COMPILER_COMMAND_ATTRIBUTE} and {@link #OTHER_OPTIONS_ATTRIBUTE} fields to the given root entities. */
	private static void addCompilerCommandAndOptionsFields(SerializedEntityPool entityPool) throws IOException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// Existing commands get the fixed compiler "clang++", because old entries record no
		// compiler.
		fieldMigrator.addStringField(COMPILATION_COMMAND_CLASS, COMPILER_COMMAND_ATTRIBUTE, "clang++");
		// The empty list must be created inside the same pool so that the field can refer to its
		// handle.
		fieldMigrator.addListField(COMPILATION_COMMAND_CLASS, OTHER_OPTIONS_ATTRIBUTE,
				SerializationMigrationUtils.createSerializedArrayListObject(List.of(), entityPool).getHandle());
	}

	/**
	 * Checks whether the value should be migrated based on its associated path and partition. The decision is made on
	 * whether the path represents a code element. Other entries are not migrated as they do not contain the
	 * {@link com.melnevo.index.resource.CompilationCommand} class.
	 */
	private static boolean shouldMigrateEntry(PartitionAndPath partitionAndPath) {
		// A null here means the key did not have the partition-and-path shape.
		if (partitionAndPath == null) {
			return false;
		}

		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(partitionAndPath.getUniformPath());
		return uniformPath.getType() == UniformPath.EType.CODE;
	}

	/** Splits a key string into {@link PartitionAndPath} object. */
	private static PartitionAndPath splitKey(String originalKey) {
		// split takes a regular expression; "##" has no special characters, so it splits
		// literally. A key such as "p##src/a.cpp" gives partition "p" and path "src/a.cpp", while
		// a key containing a second "##" yields three parts and is rejected.
		String[] components = originalKey.split(PARTITION_SEPARATOR);
		if (components.length != 2) {
			return null;
		}
		return new PartitionAndPath(components[0], components[1]);
	}
}
