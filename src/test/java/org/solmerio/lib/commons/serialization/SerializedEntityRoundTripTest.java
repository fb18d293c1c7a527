/*
 * Checks that Java serialization streams survive parsing into a SerializedEntityPool and writing
 * back. The first test compares a re-serialized Node stream byte for byte with the original and
 * then deserializes it. The second edits an OldOption stream through the field migrator, direct
 * entity edits and a class rename until it deserializes as NewOption. The third builds new list,
 * set and enum literal entities in a pool and deserializes each one through the deserialize
 * helper.
 */
package org.solmerio.lib.commons.serialization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObjectBase;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/** Tests the round trip parse, migrate, serialize and deserialize of serialized entities. */
class SerializedEntityRoundTripTest {

	/** The stored layout of a migrated class. */
	static class OldOption implements Serializable {
		@Serial
		private static final long serialVersionUID = 1L;
		/**
		 * The surrounding spaces let the migration test show that the trim ran and that its result
		 * carried over into label.
		 */
		String name = "  name  ";
		String obsolete = "gone";
		/**
		 * Stored as 5 and overwritten with 6 during migration, so the assertion on 6 shows that
		 * the edited value reached the stream.
		 */
		long timestamp = 5;
		/**
		 * Stored as SECONDS; the migration renames the referenced literal so that the new layout
		 * reads MINUTES.
		 */
		TimeUnit unit = TimeUnit.SECONDS;
		/**
		 * Serialized as an ArrayList, so the third test can read its elements with
		 * getObjectsFromArrayList and append to them.
		 */
		List<String> tags = new ArrayList<>(List.of("a", "b"));
	}

	/** The layout after migration: renamed class, renamed, added and removed fields. */
	static class NewOption implements Serializable {
		@Serial
		private static final long serialVersionUID = 1L;
		String label;
		long timestamp;
		int timeout;
		TimeUnit unit;
		List<String> tags;
	}

	/** An object with a self reference and various value types. */
	static class Node implements Serializable {
		@Serial
		private static final long serialVersionUID = 1L;
		/**
		 * Written to the stream as a back reference to the object being serialized, so assertSame
		 * after the round trip only holds if stream handles stay intact.
		 */
		Node self = this;
		double value = 2.5;
		char character = 'x';
		int[] numbers = { 1, 2, 3 };
		EnumSet<TimeUnit> units = EnumSet.of(TimeUnit.DAYS);
		Map<String, Object> map = new HashMap<>(Map.of("key", 42));
		/**
		 * Each repeat takes 2 + 3 + 2 bytes in modified UTF-8 (the NUL takes two), 210000 bytes in
		 * all, which is above the 65535-byte limit of the short string form, so the stream uses
		 * the long string encoding.
		 */
		String longString = "\u00e4\u20ac\0".repeat(30000);
	}

	@Test
	void parseAndSerializeReproducesTheStream() throws Exception {
		byte[] bytes = SerializationUtils.serializeToByteArray(new Node());
		byte[] reserialized = SerializedEntitySerializer
				.serializeToBytes(SerializedEntityParser.parse(bytes).getRootEntities());
		// Byte equality shows that parsing and serializing keep every handle and encoding
		// unchanged.
		assertArrayEquals(bytes, reserialized);

		Node node = (Node) SerializationUtils.deserializeFromByteArray(reserialized);
		assertSame(node, node.self);
		assertEquals(new Node().longString, node.longString);
		assertEquals(EnumSet.of(TimeUnit.DAYS), node.units);
		assertEquals(42, node.map.get("key"));
	}

	@Test
	void migratedValuesAreDeserializedInNewLayout() throws Exception {
		SerializedEntityPool pool = SerializedEntityParser
				.parse(SerializationUtils.serializeToByteArray(new OldOption()));
		String oldName = OldOption.class.getName();
		SerializedClassFieldMigrator migrator = new SerializedClassFieldMigrator(pool);
		// All of these calls name the stored field "name", so they run before the rename, and the
		// trimmed value then moves into label with it.
		migrator.updateStringFieldValue(oldName, "name", String::trim);
		migrator.renameField(oldName, "name", "label");
		migrator.removeField(oldName, "obsolete");
		migrator.addIntField(oldName, "timeout", 7);
		for (SerializedObject option : SerializedEntityUtils.findInstancesOf(pool.findClass(oldName), pool)) {
			option.setFieldValue("timestamp", 6L);
			// Object fields hold the handle of the referenced entity as an Integer, which the pool
			// resolves to the literal entity.
			SerializedEnumLiteral unit = pool.getEntity((Integer) option.getFieldValue("unit"),
					SerializedEnumLiteral.class);
			unit.setLiteralName(TimeUnit.MINUTES.name());
		}
		// Every lookup above uses the old class name, so the rename comes last.
		pool.renameClass(oldName, NewOption.class.getName());

		NewOption option = (NewOption) SerializationMigrationUtils.serializeRootEntities(pool);
		assertEquals("name", option.label);
		assertEquals(6, option.timestamp);
		assertEquals(7, option.timeout);
		assertEquals(TimeUnit.MINUTES, option.unit);
		assertEquals(List.of("a", "b"), option.tags);
	}

	@Test
	void createdCollectionsCanBeDeserialized() throws IOException, ClassNotFoundException {
		SerializedEntityPool pool = SerializedEntityParser
				.parse(SerializationUtils.serializeToByteArray(new OldOption()));
		SerializedObject option = SerializedEntityUtils
				.findInstancesOf(pool.findClass(OldOption.class.getName()), pool).getFirst();
		SerializedObject tags = pool.getEntity((Integer) option.getFieldValue("tags"), SerializedObject.class);
		List<SerializedObjectBase> elements = SerializationMigrationUtils.getObjectsFromArrayList(tags, pool);
		elements.add(new SerializedStringObject("c", pool));
		// Builds a new ArrayList entity holding the two stored elements and the added string.
		SerializedObject newTags = SerializationMigrationUtils.createSerializedArrayListObject(elements, pool);
		assertEquals(List.of("a", "b", "c"), deserialize(newTags));

		SerializedEntityBase set = SerializationMigrationUtils.createSerializedHashSet(Set.of("x", "y"), pool);
		assertEquals(Set.of("x", "y"), deserialize(set));

		SerializedClass enumClass = SerializedClass.createSimpleEnum(pool, TimeUnit.class.getName());
		// createLiteral returns the handle of the new literal, which is then resolved through the
		// pool to deserialize it.
		int literal = SerializedEnumLiteral.createLiteral(pool, enumClass.getHandle(), TimeUnit.HOURS);
		assertEquals(TimeUnit.HOURS, deserialize(pool.getEntity(literal, SerializedEnumLiteral.class)));
	}

	/** Serializes the given entity and deserializes it with Java serialization. */
	private static Object deserialize(SerializedEntityBase entity) throws IOException, ClassNotFoundException {
		// Writes the entity as the only root of a new stream and reads it back, so the entity and
		// everything it references must deserialize on their own.
		return SerializationUtils.deserializeFromByteArray(SerializedEntitySerializer.serializeToBytes(List.of(entity)));
	}
}
