/*
 * Stores named query descriptors in a project index with one instance per stored query type,
 * delegating every read and write to a last-change-tracking value index keyed by query name.
 * openIndex opens the index under the index name of the given enum constant. getStoredQueryType
 * maps the name received through setName back to that constant, which is how query contexts decide
 * the type of the queries they resolve.
 */
package com.melnevo.index.query;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * An index storing query -> query descriptor.
 * <p>
 * This is a project index with a dynamic name; there is one per type defined in {@link EStoredQueryType}.
 */
@Index(name = "(dynamic)",
		options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK })
public class StoredQueryIndex implements IProjectIndexWithDynamicName, IChangeTrackingIndex {

	/**
	 * List of all query types that are supported by the {@link StoredQueryIndex}.
	 * <p>
	 * The {@link #getIndexName()} needs to match {@link StoredQuery#getQueryTypeId()}.
	 */
	public enum EStoredQueryType {
		ISSUE("issue-queries", UniformPath.EType.ISSUE_QUERY),
		TEST("test-queries", UniformPath.EType.TEST_QUERY),
		SPEC_ITEM("spec-item-queries", UniformPath.EType.SPEC_ITEM_QUERY);

		private final String indexName;

		private final UniformPath.EType uniformPathType;

		/**
		 * Reverse lookup from index name to constant, built once when the enum is initialized;
		 * toUnmodifiableMap throws on duplicate keys, so every constant needs a distinct index
		 * name.
		 */
		private static final Map<String, EStoredQueryType> NAME_TO_TYPE = Arrays.stream(EStoredQueryType.values())
				.collect(Collectors.toUnmodifiableMap(EStoredQueryType::getIndexName, Function.identity()));

		EStoredQueryType(String indexName, UniformPath.EType uniformPathType) {
			this.indexName = indexName;
			this.uniformPathType = uniformPathType;
		}

		public String getIndexName() {
			return indexName;
		}

		public UniformPath.EType getUniformPathType() {
			return uniformPathType;
		}
	}

	private final LastChangeTrackingValueIndex<StoredQueryDescriptor> delegate;

	// Not set by the constructor; it only gets a value when setName is called, so
	// getStoredQueryType depends on that call.
	private String indexName;
	
	public StoredQueryIndex(IStore store) {
		this.delegate = new LastChangeTrackingValueIndex<>(store);
	}

	public static StoredQueryIndex openIndex(ProjectStorageSystem projectStorageSystem, EStoredQueryType storedQueryType) throws
			StorageException {
		// The enum's index name is the dynamic index name, and it is the same string that
		// getStoredQueryType later looks up.
		return projectStorageSystem.openProjectIndex(StoredQueryIndex.class, storedQueryType.indexName, null);
	}
	
	@Override
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		return delegate.getLastChangeTimestamp();
	}
	
	public List<String> getAllQueryNames() throws StorageException {
		return delegate.getAllKeys();
	}

	public List<StoredQueryDescriptor> getAllQueries() throws StorageException {
		// Keeps only the descriptor from each name/descriptor entry, dropping the names.
		return delegate.getAllEntries().extractSecondList();
	}
	
	/** Obtains the names of all queries starting with the given prefix. */
	public List<String> getQueryNamesStartingWith(String prefix) throws StorageException {
		return delegate.getKeysStartingWith(prefix);
	}

	/** Returns the named query. */
	public Optional<StoredQueryDescriptor> getQuery(String name) throws StorageException {
		// A null value from the delegate, as for a name with no stored query, becomes an empty
		// Optional.
		return Optional.ofNullable(delegate.getValue(name));
	}
	
	/** Stores a query description. */
	public void storeQuery(StoredQueryDescriptor queryDescriptor) throws StorageException {
		// Keyed by the descriptor's own name, so getQuery and removeQuery must be called with that
		// same name.
		delegate.setValue(queryDescriptor.getName(), queryDescriptor);
	}

	/** Removes the named query. */
	public void removeQuery(String queryName) throws StorageException {
		delegate.removeValue(queryName);
	}

	@Override
	public void setName(String indexName) {
		this.indexName = indexName;
	}

	@Override
	public String getName() {
		return indexName;
	}

	public EStoredQueryType getStoredQueryType() {
		// For example, the name "spec-item-queries" yields SPEC_ITEM, which makes QueryContext add
		// its issue-query-reference preprocessor; a name matching no constant yields null.
		return EStoredQueryType.NAME_TO_TYPE.get(indexName);
	}
	
}
