package com.melnevo.core.index;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A registry for global indices that are used in the system. It provides methods to register global indices and to
 * retrieve the schema of all registered indices. Contains all {@link IGlobalIndex} implementations discovered at
 * startup time.
 */
public class GlobalSchemaRegistry {

	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static GlobalSchemaRegistry instance = null;

	private final Map<String, SchemaEntry> entries;

	/**
	 * Constructor.
	 */
	private GlobalSchemaRegistry() {
		// MetaIndex is registered first and explicitly, so it is present even if the crawler does
		// not report it.
		entries = new HashMap<>();
		registerGlobalIndex(MetaIndex.class);
		// Runs the classpath crawl once per process, because the singleton is built only once.
		registerGlobalIndices(IndexCrawler.collectGlobalIndices());
	}

	/**
	 * Returns the singleton instance of the registry.
	 */
	public static synchronized GlobalSchemaRegistry getInstance() {
		if (instance == null) {
			instance = new GlobalSchemaRegistry();
		}
		return instance;
	}

	/**
	 * Register a collection of global indices in this registry.
	 */
	private synchronized void registerGlobalIndices(Collection<Class<? extends IGlobalIndex>> globalIndices) {
		// MetaIndex is skipped since the constructor already registered it.
		globalIndices.stream().filter(globalIndex -> globalIndex != MetaIndex.class)
				.forEach(this::registerGlobalIndex);
	}

	/**
	 * Register a global index in this registry. A global index must have a @Index annotation before it can be
	 * registered. Details stated in the annotation declaration are used while generating the schema.
	 * 
	 * @see Index
	 */
	private synchronized void registerGlobalIndex(Class<? extends IGlobalIndex> indexClass) {
		Index indexAnnotation = IStorageIndex.getIndexAnnotation(indexClass);
		String indexName = indexAnnotation.name();
		// A name may be registered twice only by the same class; a different class under an
		// existing name fails the assertion, and if assertions are off the first entry is kept.
		if (entries.containsKey(indexName)) {
			CCSMAssert.isTrue(entries.get(indexName).getIndexClass().equals(indexClass.getName()),
					"Trying to register two global indices with the same name " + indexName + " ("
							+ entries.get(indexName).getIndexClass() + " and " + indexClass.getName() + ")");
			return;
		}
		entries.put(indexName, new SchemaEntry(indexClass, indexAnnotation));
	}

	/**
	 * Returns the schema of this registry.
	 */
	public synchronized IndexSchema getSchema() {
		IndexSchema.Builder schemaBuilder = IndexSchema.builder();
		for (Map.Entry<String, SchemaEntry> entry : entries.entrySet()) {
			schemaBuilder.updateWithSchemaEntry(entry.getKey(), entry.getValue());
		}
		// Built from the entries at call time.
		return schemaBuilder.build();
	}
}
