package com.melnevo.core.findings;

import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index containing the {@link FindingsSchema}, indexed by a {@link CodeScopeName}, and the
 * {@link FindingTypeDescription}s.
 */
@Index(name = FindingsSchemaIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class FindingsSchemaIndex implements IRollbackableIndex, IProjectIndex {

	/** Unique index name. Final to ensure that it is constant and available at annotation. */
	public static final String INDEX_NAME = "findings-schema";

	/**
	 * Finding type descriptions live in their own partition, so they are stored apart from the
	 * schemas and keyed by finding type ID.
	 */
	private final ValueIndex<FindingTypeDescription> typeDescriptionDelegate;

	/**
	 * Schemas are keyed by code scope; the scope is stored by its name, turned into a string key.
	 */
	private final SimpleCrudIndex<CodeScopeName, FindingsSchema> schemaDelegate;

	/** Constructor. */
	public FindingsSchemaIndex(IStore store) {
		// The partition name here differs from the index name, so the two delegates never share
		// keys even though they share one store.
		typeDescriptionDelegate = ValueIndex
				.forSerializable(new DelegatingPartitionStore(store, "findings-type-description"));
		// The key serializer maps a CodeScopeName to its name and back, so a scope is found again
		// by equal name alone.
		schemaDelegate = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, INDEX_NAME),
				ISerializer.of(CodeScopeName::name, CodeScopeName::new).andThen(ISerializer.forString()),
				ISerializer.forSerializable());
	}

	/**
	 * Stores for a given {@link CodeScopeName} the respective {@link FindingsSchema}.
	 */
	public void setFindingsSchema(FindingsSchema findingsSchema, CodeScopeName codeScopeName) throws StorageException {
		// Null schemas are rejected here, so a null from the getters always means nothing was
		// stored for that scope.
		CCSMAssert.isNotNull(findingsSchema);
		// A later call for the same scope replaces the earlier schema.
		schemaDelegate.put(codeScopeName, findingsSchema);
	}

	/**
	 * Returns all {@link FindingTypeDescription}s as a map keyed by their {@code findingTypeId}.
	 */
	public Map<String, FindingTypeDescription> getFindingTypeDescriptionsAsMap() throws StorageException {
		// If two entries share an ID, the later one in the pair list wins.
		Map<String, FindingTypeDescription> findingTypeDescriptions = new HashMap<>();
		PairList<String, FindingTypeDescription> entries = typeDescriptionDelegate.getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			findingTypeDescriptions.put(entries.getFirst(i), entries.getSecond(i));
		}
		return findingTypeDescriptions;
	}

	/**
	 * Get a previously stored {@link FindingsSchema}
	 */
	@Deprecated
	public @Nullable FindingsSchema getFindingsSchema() throws StorageException {
		// Reads only the default code scope; schemas stored under other scopes are not seen here.
		return getFindingsSchema(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Get a previously stored {@link FindingsSchema}
	 */
	public @Nullable FindingsSchema getFindingsSchema(CodeScopeName codeScopeName) throws StorageException {
		// Returns null rather than an empty optional when no schema exists for the scope.
		return schemaDelegate.get(codeScopeName).orElse(null);
	}

	/**
	 * Rollback leaves schemas and type descriptions as they are, whatever timestamps are passed.
	 */
	@Override
	public void performRollback(Map<String, Long> rollbackTimestampByBranch, UUID transactionId) {
		// Intentionally empty: nothing is rolled back in this index.
	}

	/**
	 * Stores all given descriptions under their paired IDs through the value delegate.
	 */
	public void setFindingTypeDescriptions(PairList<String, FindingTypeDescription> findingTypeDescriptions)
			throws StorageException {
		typeDescriptionDelegate.setValues(findingTypeDescriptions);
	}

	/**
	 * The result may hold null entries for IDs with no stored description.
	 */
	public List<@Nullable FindingTypeDescription> getFindingTypeDescriptions(List<String> findingTypeIds)
			throws StorageException {
		return typeDescriptionDelegate.getValues(findingTypeIds);
	}

	/**
	 * Returns the raw ID and description pairs, unlike the map variant above.
	 */
	public PairList<String, FindingTypeDescription> getAllFindingTypeDescriptions() throws StorageException {
		return typeDescriptionDelegate.getAllEntries();
	}

	/** Sets the {@link FindingTypeDescription} for the provided {@code findingTypeId}. */
	public void setFindingTypeDescription(String findingTypeId, FindingTypeDescription findingTypeDescription)
			throws StorageException {
		// Writes or replaces the description for a single finding type ID.
		typeDescriptionDelegate.setValue(findingTypeId, findingTypeDescription);
	}

}
