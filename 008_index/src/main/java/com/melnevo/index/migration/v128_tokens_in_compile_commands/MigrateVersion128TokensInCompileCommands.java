/*
 * Rewrites values in the external analysis results store: for entries whose key names a code path,
 * each serialized CompilationCommand's 'definitions' is changed from an object holding define
 * directive tokens to a list of compiler parameter strings. migrateValue filters by key, parses
 * the bytes into an entity pool and, if the pool knows the CompilationCommand class, hands it to
 * migrateCompilationCommandsInEntityPool. That method converts each command's directive list
 * through migrateTokenListEntriesToString and createCompilerParameterFromDefineDirectiveToken,
 * then retypes the field once in the class. The pool is then serialized back to bytes. Values that
 * need no change are returned as the very same array.
 */
package com.melnevo.index.migration.v128_tokens_in_compile_commands;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * In the CompilationCommand, the field 'definitions' is migrated from a list of define directive tokens to a list of
 * strings. The value of field 'definitions' is changed in all entries with class 'CompilationCommand'. Also, the field
 * type of 'definitions' in the class 'CompilationCommand' is changed.
 */
@ThreadSafe
public class MigrateVersion128TokensInCompileCommands extends BranchBasedStoreBatchMigratorBase {

	/** Marker contained in keys of commit entries, which are not migrated. */
	private static final String EXTERNAL_ANALYSIS_COMMIT_KEY = "#-#commit#-#";
	/** Separator between partition and path in the store keys. */
	private static final String PARTITION_SEPARATOR = "##";

    public MigrateVersion128TokensInCompileCommands() {
		// Registers this migrator for storage system version 128.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V128, true);
	}

	@Override
	public String getStoreName() {
		return "external-analysis-results";
	}

	@Override
	protected byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		String key = StringUtils.bytesToString(originalKey);
		// The marker may appear anywhere in the key, in any letter case; such commit entries pass
		// through untouched.
		if (StringUtils.containsIgnoreCase(key, EXTERNAL_ANALYSIS_COMMIT_KEY)) {
			return value;
		}
		// skip migrating elements that do not need it
		if (!shouldMigrateEntry(splitKey(key))) {
            return value;
        }

        SerializedEntityPool entityPool;
		try {
            entityPool = SerializedEntityParser.parse(value);
		} catch (IOException e) {
			// Parse failures are rethrown with the key, so the failing entry can be found.
			throw new StorageException("Can't deserialize value object for key " + key, e);
		}

		try {
			SerializedClass compilationCommandClass =
					entityPool.findClass("org.solmerio.engine.index.shared.CompilationCommand");
			if (compilationCommandClass == null) {
				// Without the class in the pool no object can need migration, so the original
				// bytes are kept rather than reserialized.
				return value;
			}

			migrateCompilationCommandsInEntityPool(entityPool, compilationCommandClass);

			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException("Can't migrate value object for key " + key, e);
		}
	}

	private static boolean shouldMigrateEntry(PartitionAndPath partitionAndPath) {
		// A null here comes from splitKey and marks a malformed key.
		if (partitionAndPath == null) {
			return false;
		}

		UniformPath uniformPath =
				UniformPathCompatibilityUtil.convert(partitionAndPath.getUniformPath());
		return uniformPath.getType() == UniformPath.EType.CODE;
	}

	/** Splits the key into partition and path, or returns null if the key does not have exactly these two parts. */
	private static PartitionAndPath splitKey(String originalKey) {
		// The separator has no regex metacharacters, so it splits literally. For example,
		// "p##src/a.c" gives two parts; "p##a##b" gives three and "p##" gives one, because split
		// drops trailing empty strings, so both yield null.
		String[] components = originalKey.split(PARTITION_SEPARATOR);
		if (components.length != 2) {
			return null;
		}
		return new PartitionAndPath(components[0], components[1]);
	}

	private static void migrateCompilationCommandsInEntityPool(SerializedEntityPool entityPool,
			SerializedClass compilationCommandClass) throws IOException {

		// The matching objects are collected into a list before the loop below adds new string
		// entities to the pool.
		List<SerializedObject> compileCommandObjects = entityPool.getEntities(SerializedObject.class)
				.stream().filter(object -> object.getClassHandle() == compilationCommandClass.getHandle()).toList();

		for (SerializedObject compileCommandObject : compileCommandObjects) {

            Integer definitionsFieldHandle = (Integer) compileCommandObject.getFieldValue("definitions");
			// A command with no definitions keeps its null value and is not changed.
			if (definitionsFieldHandle == null) {
				continue;
            }

			SerializedObject definitionsDetailObject = entityPool.getEntity(definitionsFieldHandle,
					SerializedObject.class);
			// The detail object must hold 'prependDirectives'; if it does not, requireNonNull
			// throws a NullPointerException, which the IOException handlers do not catch.
			SerializedObject directiveListObject = entityPool.getEntity(
					(Integer) Objects.requireNonNull(definitionsDetailObject.getFieldValue("prependDirectives")),
					SerializedObject.class);

            migrateTokenListEntriesToString(directiveListObject, entityPool);

            // The field now points straight at the converted list, so the detail object is no
            // longer referenced from this field.
            compileCommandObject.setFieldValue("definitions", directiveListObject.getHandle());
		}

		// The class is retyped once per value, after all of its objects have been rewritten.
		migrateFieldTypeInCompilationCommandClass(compilationCommandClass);
	}

	private static void migrateFieldTypeInCompilationCommandClass(SerializedClass compilationCommandClass) {
		// A copy is iterated because the loop below removes every field from the class itself.
		List<SerializedFieldBase> fields = new ArrayList<>(compilationCommandClass.getFields());
		for (SerializedFieldBase field : fields) {
			compilationCommandClass.removeField(field.getName());
		}
		// Re-adding in the copied order keeps the field order and swaps only 'definitions' for an
		// ArrayList-typed object field; for example, [a, definitions, b] becomes [a, new
		// definitions, b].
		for (SerializedFieldBase field : fields) {
			if (field.getName().equals("definitions")) {
				compilationCommandClass.addField(new SerializedObjectField("definitions", "Ljava/util/ArrayList;"));
			} else {
				compilationCommandClass.addField(field);
            }
        }
    }

	private static void migrateTokenListEntriesToString(SerializedObject directiveListObject,
			SerializedEntityPool entityPool) throws IOException {
		SerializedClass listClass =
				SerializationMigrationUtils.findClassInHierarchy(directiveListObject, ArrayList.class);
		// The field set is chosen by the position of ArrayList in the object's class hierarchy;
		// its post-field data holds what the list wrote after its declared fields.
		SerializedClassValues fieldSets =
				directiveListObject.getFieldSet(directiveListObject.getPlainClassHierarchy().indexOf(listClass));
		List<Object> postFieldData = fieldSets.getPostFieldData();

		for (int i = 0; i < postFieldData.size(); i++) {
			Object data = postFieldData.get(i);
			// Only Integer entries are treated as handles to elements; all other entries stay as
			// they are.
			if (data instanceof Integer) {
				SerializedEntityBase containedElement = entityPool.getEntity((Integer) data, SerializedEntityBase.class);
				String reconstructedString = createCompilerParameterFromDefineDirectiveToken(containedElement,
						entityPool);
				SerializedStringObject newString = new SerializedStringObject(reconstructedString, entityPool);
				// The new string's handle replaces the token's handle at the same index, so the
				// list order is kept.
				postFieldData.set(i, newString.getHandle());
			}
		}
	}

	private static String createCompilerParameterFromDefineDirectiveToken(SerializedEntityBase token,
			SerializedEntityPool entityPool) throws IOException {
		// The element is assumed to be a plain object; any other entity type makes this cast fail.
		SerializedObject tokenObject = (SerializedObject) token;

		int textHandle = (Integer) Objects.requireNonNull(tokenObject.getFieldValue("text"));
		SerializedStringObject textObject = entityPool.getEntity(textHandle, SerializedStringObject.class);
		String tokenText = textObject.getValue();

		// The prefix is removed only if present; text without it is used as it is.
		String modifiedText = StringUtils.stripPrefix(tokenText, "#define ");

		// The definition symbol and value are separated by " " and need to be separated by
		// "="
		if (modifiedText.contains(" ")) {
			// Only the first space becomes '='. For example, "#define FOO 1" gives "-DFOO=1",
			// "#define BAR" gives "-DBAR", and "#define X a b" gives "-DX=a b".
			modifiedText = modifiedText.replaceFirst(" ", "=");
		}
		return "-D" + modifiedText;
	}
}
