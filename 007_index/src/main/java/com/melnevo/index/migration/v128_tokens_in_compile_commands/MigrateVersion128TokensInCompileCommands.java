package com.melnevo.index.migration.v128_tokens_in_compile_commands;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * Migrates the persisted values in the external-analysis-results store
 *
 * <ul>
 *     <li>The token instances in the {@code definitions} of each {@code CompilationCommand} are replaced by plain
 *     compiler parameter strings and the {@code definitions} field is changed to refer to a plain
 *     {@link ArrayList}</li>
 * </ul>
 */
@ThreadSafe
public class MigrateVersion128TokensInCompileCommands extends
		BranchBasedStoreBatchMigratorBase {
	/** Separator string between partition and uniform path in the key. */
	private static final String PARTITION_SEPARATOR = "##";
	/**
	 * Key fragment that marks the commit entry of the store; such entries are passed through
	 * unchanged, matched case-insensitively.
	 */
	private static final String EXTERNAL_ANALYSIS_COMMIT_KEY = "#-#commit#-#";

	/** Constructor. */
	public MigrateVersion128TokensInCompileCommands() {
		// The second argument is passed straight to the base class; its meaning is defined there.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V128, true);
	}

	@Override
	public String getStoreName() {
		return "external-analysis-results";
	}

	@Override
	protected byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		// Keys have the form partition##uniformPath, e.g. "p1##src/main.cpp" splits into "p1" and
		// "src/main.cpp".
		String key = StringUtils.bytesToString(originalKey);
		if (StringUtils.containsIgnoreCase(key, EXTERNAL_ANALYSIS_COMMIT_KEY)) {
			return value;
		}

		// Keys that do not split into exactly two parts yield null and are left unmigrated.
		PartitionAndPath partitionAndPath = splitKey(key);
		if (!shouldMigrateEntry(partitionAndPath)) {
			return value;
		}

		SerializedEntityPool entityPool;
		try {
			// The value is parsed into an entity pool so fields can be rewritten without loading
			// the current CompilationCommand class.
			entityPool = SerializedEntityParser.parse(value);
		} catch (IOException e) {
			throw new StorageException("Can't deserialize value object for key " + key, e);
		}

		try {
			SerializedClass compilationCommandClass = entityPool
					.findClass("org.solmerio.engine.index.shared.CompilationCommand");
			// Values without any CompilationCommand instance are returned as the original bytes,
			// which avoids a needless re-serialization.
			if (compilationCommandClass == null) {
				// no need to migrate this entry
				return value;
			}

			migrateCompilationCommandsInEntityPool(entityPool, compilationCommandClass);

			// Only the root entities are written back; entities no longer reachable from them,
			// such as the old definitions detail object, are dropped.
			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException("Can't migrate value object for key " + key, e);
		}
	}

	/**
	 * Returns whether the given key value pair represents a value of the correct type and needs
	 * migration.
	 */
	private static boolean shouldMigrateEntry(PartitionAndPath partitionAndPath) {
		if (partitionAndPath == null) {
			return false; // can't parse
		}

		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(partitionAndPath.getUniformPath());
		// Only entries for code artifacts are migrated; every other path type keeps its stored
		// value.
		return uniformPath.getType() == UniformPath.EType.CODE;
	}

	/** Splits the key to find the artifact path. */
	private static PartitionAndPath splitKey(String originalKey) {
		// The separator is used as a regular expression by split; "##" has no special meaning
		// there.
		String[] components = originalKey.split(PARTITION_SEPARATOR);
		if (components.length != 2) {
			return null;
		}
		return new PartitionAndPath(components[0], components[1]);
	}

	/**
	 * Migrates the {@code CompilationCommand#definitions} field of every compilation command:
	 * <ul>
	 *     <li>whereby the field is adjusted to refer to the list of directives as a normal ArrayList instance</li>
	 *     <li>each token entry is reduced to a compiler parameter like "#define FOO" -> "-DFOO"</li>
	 * </ul>
	 */
	private static void migrateCompilationCommandsInEntityPool(SerializedEntityPool entityPool,
															   SerializedClass compilationCommandClass) throws IOException {
		List<SerializedObject> compileCommandObjects = entityPool
				.getEntities(SerializedObject.class)
				.stream()
				.filter(object -> object.getClassHandle() == compilationCommandClass.getHandle())
				.toList();

		for (SerializedObject compileCommandObject : compileCommandObjects) {
			// A null handle means the command had no definitions, so nothing is rewritten for it.
			Integer definitionsFieldHandle = (Integer) compileCommandObject.getFieldValue("definitions");
			if (definitionsFieldHandle == null) {
				continue;
			}

			// The definitions detail object is skipped over: the command is later pointed directly
			// at its prependDirectives list.
			SerializedObject definitionsDetailObject = entityPool.getEntity(definitionsFieldHandle, SerializedObject.class);

			SerializedObject directiveListObject = entityPool.getEntity(
					(Integer) definitionsDetailObject.getFieldValue("prependDirectives"), SerializedObject.class
			);
			migrateTokenListEntriesToString(directiveListObject, entityPool);
			// The field now refers to the list itself, matching the ArrayList type set on the
			// class below.
			compileCommandObject.setFieldValue("definitions", directiveListObject.getHandle());
		}

		// The class description is changed only after all instances are rewritten, and only once
		// per pool, even when the pool holds no instances with definitions.
		migrateFieldTypeInCompilationCommandClass(compilationCommandClass);
	}

	private static void migrateFieldTypeInCompilationCommandClass(SerializedClass compilationCommandClass) {
		// The field list is copied first because removing fields while iterating over the live
		// list would fail; all fields are removed and re-added so the original field order is
		// kept.
		List<SerializedFieldBase> fields = new ArrayList<>(compilationCommandClass.getFields());
		for (SerializedFieldBase field : fields) {
			compilationCommandClass.removeField(field.getName());
		}

		for (SerializedFieldBase field : fields) {
			if (field.getName().equals("definitions")) {
				compilationCommandClass.addField(
						new SerializedObjectField("definitions", "Ljava/util/ArrayList;")
				);
			} else {
				compilationCommandClass.addField(field);
			}
		}
	}

	/** Migrates a list containing serialized token objects to the corresponding
	 * compiler parameter strings
	 */
	private static void migrateTokenListEntriesToString(SerializedObject directiveListObject, SerializedEntityPool entityPool) throws IOException {
		// List elements are stored as post-field data of the ArrayList level in the class
		// hierarchy, so that level's field set is located first.
		SerializedClass listClass = SerializationMigrationUtils.findClassInHierarchy(
				directiveListObject,
				ArrayList.class
		);
		SerializedClassValues fieldSets = directiveListObject.getFieldSet(
				directiveListObject.getPlainClassHierarchy().indexOf(listClass)
		);
		List<Object> postFieldData = fieldSets.getPostFieldData();
		for (int i = 0; i < postFieldData.size(); i++) {
			Object data = postFieldData.get(i);
			// Only handle entries are replaced; other post-field data, such as the size written by
			// ArrayList, stays as it is.
			if (data instanceof Integer) {
				SerializedEntityBase containedElement = entityPool.getEntity(
						(Integer) data,
						SerializedEntityBase.class
				);
				String migratedValue = createCompilerParameterFromDefineDirectiveToken(containedElement, entityPool);
				// Creating the string object registers it in the pool and gives it the handle
				// stored in place of the token.
				SerializedStringObject newString = new SerializedStringObject(migratedValue, entityPool);
				postFieldData.set(i, newString.getHandle());
			}
		}
	}

	/** Creates the compiler parameter that corresponds to the given token by converting <pre>#define
	 * DEBUG 3</pre> to
	 * <pre>-DDEBUG=3</pre>
	 */
	private static String createCompilerParameterFromDefineDirectiveToken(
			SerializedEntityBase token, SerializedEntityPool entityPool
	) throws IOException {
		// The cast fails if a list element is not a plain object; each element is assumed to be a
		// token with a "text" field.
		SerializedObject tokenObject = (SerializedObject) token;
		int textHandle = (Integer) tokenObject.getFieldValue("text");
		SerializedStringObject textObject = entityPool
				.getEntity(textHandle, SerializedStringObject.class);
		String tokenText = textObject.getValue();
		// Text without the "#define " prefix is kept whole and still gets "-D".
		String modifiedText = StringUtils.stripPrefix(tokenText, "#define ");
		// Only the first space becomes "=": "#define A 1 2" gives "-DA=1 2", and "#define FOO"
		// gives "-DFOO".
		if (modifiedText.contains(" ")) {
			modifiedText = modifiedText.replaceFirst(" ", "=");
		}
		return "-D" + modifiedText;
	}
}
