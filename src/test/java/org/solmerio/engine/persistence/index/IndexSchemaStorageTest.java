/*
 * Opens indexes through a stored schema on in-memory storage systems. A global storage system
 * cannot be built until its schema is saved, and the project storage system is built after its
 * schema is saved too. Each index class is annotated with its store name and options and wraps a
 * typed index over the store it receives. Values written through one opened index are read back
 * through a newly opened one, as are the project meta index and a durable id generator on a raw
 * store.
 */
package org.solmerio.engine.persistence.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/** Opens indexes through the schema on a global and a project storage system in memory, writes and reads them. */
class IndexSchemaStorageTest {

	/** Global test index. */
	@Index(name = TestGlobalIndex.INDEX_NAME)
	public static class TestGlobalIndex implements IGlobalIndex {

		/** Store name. */
		static final String INDEX_NAME = "test-global";

		/**
		 * Long values by string key, written and read by the test through newly opened index
		 * instances.
		 */
		private final ValueIndex<Long> delegate;

		/** Constructor. */
		public TestGlobalIndex(IStore store) {
			delegate = ValueIndex.forLong(store);
		}
	}

	/** Project test index. */
	@Index(name = "test-project", options = EStorageOption.BACKUP)
	public static class TestProjectIndex implements IProjectIndex {

		/**
		 * Holds one list of longs under the singleton key, so the index has exactly one entry.
		 */
		private final SimpleCrudIndex<SimpleCrudIndex.ESingletonKey, List<Long>> delegate;

		/** Constructor. */
		public TestProjectIndex(IStore store) {
			// Values are serialized as lists of longs, which are the values the test writes.
			delegate = SimpleCrudIndex.forSingleKey(store, ISerializer.forList(ISerializer.forLong()));
		}
	}

	@Test
	void globalAndProjectIndexThroughSchema() throws StorageException {
		InMemoryStorageSystemProvider provider = new InMemoryStorageSystemProvider();
		StorageCacheProvider cacheProvider = StorageCacheRegistry.createCacheProvider(new LocalMessageBroker());

		IStorageSystem rawGlobal = provider.openStorageSystem("__global__");
		// Building a global storage system before any schema is saved fails with
		// SchemaNotFoundException.
		assertThrows(SchemaNotFoundException.class,
				() -> new GlobalStorageSystem(rawGlobal, cacheProvider.getCacheProvider("__global__")));
		// The saved global schema lists MetaIndex next to the test index, so the global storage
		// system knows only these two.
		IndexSchema.builder().updateWithSchemaEntry(MetaIndex.INDEX_NAME, new SchemaEntry<>(MetaIndex.class))
				.updateWithSchemaEntry(TestGlobalIndex.INDEX_NAME, new SchemaEntry<>(TestGlobalIndex.class)).build()
				.save(rawGlobal, cacheProvider.getCacheProvider("__global__").getCacheAccess(IndexSchemaCache.class));

		GlobalStorageSystem global = new GlobalStorageSystem(rawGlobal, cacheProvider.getCacheProvider("__global__"));
		assertTrue(global.hasIndex(TestGlobalIndex.class));
		// The project index is not in the global schema, so the global system does not report it.
		assertFalse(global.hasIndex(TestProjectIndex.class));
		// Each openGlobalIndex call returns an index over the same store, so the value written
		// here is read by the next instances.
		global.openGlobalIndex(TestGlobalIndex.class).delegate.setValue("a", 42L);
		assertEquals(42L, global.openGlobalIndex(TestGlobalIndex.class).delegate.getValue("a"));
		assertEquals(List.of("a"), global.openGlobalIndex(TestGlobalIndex.class).delegate.getAllKeys());
		// A project index cannot be opened on the global storage system.
		assertThrows(StorageException.class, () -> global.openProjectIndex(TestProjectIndex.class, null));

		IStorageSystem rawProject = provider.openStorageSystem("project-1");
		// Project entries are added by class, and the store name and options come from the @Index
		// annotation.
		IndexSchema projectSchema = IndexSchema.builder().updateProjectEntry(MetaIndex.class)
				.updateProjectEntry(TestProjectIndex.class).build();
		projectSchema.save(rawProject, cacheProvider.getCacheProvider("project-1").getCacheAccess(IndexSchemaCache.class));
		ProjectStorageSystem project = new ProjectStorageSystem(rawProject, cacheProvider.getCacheProvider("project-1"));
		// The BACKUP option given in the @Index annotation of TestProjectIndex is kept in the
		// saved schema.
		assertTrue(project.getSchema().isStoreUsingOption("test-project", EStorageOption.BACKUP));
		// Loading without the cache gives the same entry names, so the schema was written to the
		// storage system and not only cached.
		assertEquals(project.getSchema().getEntryNames(),
				IndexSchema.load(rawProject, IndexSchemaCache.UNCACHED_ACCESS).getEntryNames());

		TestProjectIndex projectIndex = project.openProjectIndex(TestProjectIndex.class, null);
		// Before the first put, the singleton key holds an empty Optional.
		assertTrue(projectIndex.delegate.get(SimpleCrudIndex.ESingletonKey.INSTANCE).isEmpty());
		projectIndex.delegate.put(SimpleCrudIndex.ESingletonKey.INSTANCE, List.of(1L, 2L));
		assertEquals(List.of(1L, 2L), project.openProjectIndex(TestProjectIndex.class, null).delegate
				.get(SimpleCrudIndex.ESingletonKey.INSTANCE).orElseThrow());

		MetaIndex projectMeta = project.openProjectIndex(MetaIndex.class, null);
		// An entry type that was never written reads as null.
		assertNull(projectMeta.getValue(TestMetaEntry.class));
		// The project meta index holds the saved schema as one of its values.
		assertEquals(projectSchema.getEntryNames(), projectMeta.getValue(IndexSchema.class).getEntryNames());
		projectMeta.setStringValue("key", "value");
		assertEquals("value", projectMeta.getStringValue("key").orElseThrow());

		DurableIdGenerator ids = new DurableIdGenerator(rawProject.openStore("ids"), "jobs");
		// A new generator starts at 0 and counts up by one per call.
		assertEquals(0, ids.getNextId());
		assertEquals(1, ids.getNextId());
	}

	/** Meta entry never written. */
	private static class TestMetaEntry implements MetaIndex.IMetaIndexEntry {
		private static final long serialVersionUID = 1L;
	}
}
