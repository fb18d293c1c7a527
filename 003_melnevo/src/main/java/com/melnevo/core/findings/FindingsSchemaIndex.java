/*
 * Stores findings schemas and finding type descriptions in two separate partitions of one store,
 * both keyed by code scope. Schemas sit in a single CRUD index keyed by the code scope's name.
 * Descriptions sit in a separate value index for each code scope, built on demand from a nested
 * partition. Description lookups first read each requested scope's own partition, then fill the
 * remaining gaps from the default code scope's partition with one batched read.
 */
package com.melnevo.core.findings;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedCollection;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CodeScopeName;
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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index for the schema of findings and the finding type descriptions.
 *
 * <p>The schema mapping is from {@link CodeScopeName} to {@link FindingsSchema}. Finding type descriptions are
 * stored per code scope; descriptions missing for a code scope fall back to those of the default code scope.</p>
 */
@Index(name = FindingsSchemaIndex.INDEX_NAME, valueClasses = { FindingTypeDescription.class, FindingsSchema.class }, options = EStorageOption.COMPRESSED)
public class FindingsSchemaIndex implements IRollbackableIndex, IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "findings-schema";
	// These names select the sub-partitions of the shared store, so that schemas and type
	// descriptions do not share keys.
	private static final String FINDINGS_TYPE_DESCRIPTION_DELEGATE_NAME = "findings-type-description";
	private static final String FINDINGS_SCHEMA_DELEGATE_NAME = "findings-schema";

	// Each call builds a new ValueIndex over a partition nested first under the description
	// partition and then under the code scope's name; no instance is cached.
	private final Function<CodeScopeName, ValueIndex<FindingTypeDescription>> typeDescriptionDelegate;
	private final SimpleCrudIndex<CodeScopeName, FindingsSchema> schemaDelegate;

	/** Constructor */
	public FindingsSchemaIndex(IStore store) {
		// Outer partition for all descriptions; each code scope gets its own inner partition below
		// it.
		IStore typeDescriptionStore = new DelegatingPartitionStore(store, FINDINGS_TYPE_DESCRIPTION_DELEGATE_NAME);
		typeDescriptionDelegate = codeScope -> ValueIndex
				.forSerializable(new DelegatingPartitionStore(typeDescriptionStore, codeScope.name()));

		// A key is stored by taking the CodeScopeName's name string and encoding that string;
		// reading applies the CodeScopeName constructor to the decoded string.
		var serializer = ISerializer
				.of(CodeScopeName::name, CodeScopeName::new)
				.andThen(ISerializer.forString());

		schemaDelegate = new SimpleCrudIndex<>(
				new DelegatingPartitionStore(store, FINDINGS_SCHEMA_DELEGATE_NAME),
				serializer,
				ISerializer.forSerializable()
		);
	}

	/** Sets the findings schema */
	public void setFindingsSchema(FindingsSchema findingsSchema, CodeScopeName codeScopeName) throws StorageException {
		// Only the schema is checked for null; the code scope name is passed through unchecked.
		CCSMAssert.isNotNull(findingsSchema);
		schemaDelegate.put(codeScopeName, findingsSchema);
	}

	/** Returns the findings schema */
	@Deprecated
	public @Nullable FindingsSchema getFindingsSchema() throws StorageException {
		return getFindingsSchema(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/** Returns the findings schema for the given code-scope name */
	public @Nullable FindingsSchema getFindingsSchema(CodeScopeName codeScopeName) throws StorageException {
		// An absent entry becomes null, matching the nullable return type.
		return schemaDelegate.get(codeScopeName).orElse(null);
	}

	/** Returns the findings schema for the given code-scope names */
	public CodeScopeAware<FindingsSchema> getFindingSchemasPerCodeScope(
			SequencedCollection<CodeScopeName> codeScopeNames
	) throws StorageException {
		// A single batched read; the size assertion guards the zip below, which pairs names and
		// schemas purely by position.
		SequencedCollection<FindingsSchema> findingsSchemas = schemaDelegate.get(codeScopeNames);
		CCSMAssert.isTrue(findingsSchemas.size() == codeScopeNames.size(), "Inconsistent number of schemas");

		// Insertion order keeps the caller's sequence of code scopes.
		LinkedHashMap<CodeScopeName, FindingsSchema> findingsSchemasMap = new LinkedHashMap<>();
		for (Pair<CodeScopeName, FindingsSchema> pair : CollectionUtils.zip(codeScopeNames, findingsSchemas)) {
			findingsSchemasMap.put(pair.getFirst(), pair.getSecond());
		}

		return new CodeScopeAware<>(findingsSchemasMap, null);
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) {
	}

	/** Returns the finding type descriptions for the given finding type IDs and code scopes */
	public CodeScopeAware<Map<String, FindingTypeDescription>> getFindingTypeDescriptions(
			CodeScopeAware<? extends Collection<String>> findingTypeIds
	) throws StorageException {
		// Exact lookups must run first, because the patching step treats every ID missing from
		// these maps as unresolved.
		CodeScopeAware<Map<String, FindingTypeDescription>> result = getExactFindingTypeDescriptions(findingTypeIds);
		patchWithDefaultDescriptions(findingTypeIds, result);

		return result;
	}

	private CodeScopeAware<Map<String, FindingTypeDescription>> getExactFindingTypeDescriptions(
			CodeScopeAware<? extends Collection<String>> findingTypeIds
	) throws StorageException {
		CodeScopeAware<Map<String, FindingTypeDescription>> result = CodeScopeAware.empty();
		// Every requested scope gets a map in the result, even if it is empty, which later steps
		// rely on when they call getValue on it.
		for (CodeScopeName codeScopeName : findingTypeIds.getCodeScopeNames()) {
			List<String> findingTypeIdsList = CollectionUtils.asList(findingTypeIds.getValue(codeScopeName));
			// One batched read per scope; the returned list is aligned with the ID list, with null
			// where no description is stored.
			List<FindingTypeDescription> findingTypeDescriptions = typeDescriptionDelegate.apply(codeScopeName).getValues(findingTypeIdsList);

			Map<String, FindingTypeDescription> resolvedDescriptions = new HashMap<>();
			for (Pair<String, FindingTypeDescription> typeAndDescription : CollectionUtils.zip(findingTypeIdsList, findingTypeDescriptions)) {
				FindingTypeDescription description = typeAndDescription.getSecond();
				// Missing descriptions are left out rather than stored as null, so absence from
				// the map signals "unresolved".
				if (description != null) {
					resolvedDescriptions.put(typeAndDescription.getFirst(), description);
				}
			}
			result.setValue(codeScopeName, resolvedDescriptions);
		}
		return result;
	}

	private void patchWithDefaultDescriptions(
			CodeScopeAware<? extends Collection<String>> findingTypeIds,
			CodeScopeAware<Map<String, FindingTypeDescription>> result
	) throws StorageException {
		// For example, if scope A asks for {x, y} and has only x, while scope B asks for {y} and
		// has nothing, this yields {y -> {A, B}}. The result is one default read for [y], whose
		// description is then put into both A's and B's maps.
		Map<String, Set<CodeScopeName>> unresolvedDescriptions = determineUnresolvedDescriptions(findingTypeIds, result);
		if (!unresolvedDescriptions.isEmpty()) {
			// Grouping by type ID means each ID is read from the default partition once, however
			// many scopes lack it.
			List<String> unresolvedTypeIds = new ArrayList<>(unresolvedDescriptions.keySet());
			List<FindingTypeDescription> defaultDescriptions = typeDescriptionDelegate.apply(CodeScopeAware.DEFAULT_CODE_SCOPE).getValues(unresolvedTypeIds);

			// Walks the ID list and the default results in parallel, relying on getValues keeping
			// the order of its input.
			CollectionUtils.forEach(unresolvedTypeIds, defaultDescriptions, (typeId, description) -> {
				for (CodeScopeName codeScope : unresolvedDescriptions.get(typeId)) {
					// The map exists because the exact lookup set one for every requested scope.
					result.getValue(codeScope).put(typeId, description);
				}
			});
		}
	}

	private static Map<String, Set<CodeScopeName>> determineUnresolvedDescriptions(CodeScopeAware<? extends Collection<String>> findingTypeIds, CodeScopeAware<Map<String, FindingTypeDescription>> result) {
		Map<String, Set<CodeScopeName>> unresolvedDescriptions = new HashMap<>();
		for (CodeScopeName codeScopeName : findingTypeIds.getCodeScopeNames()) {
			// The default scope is skipped because it is itself the fallback source, so rereading
			// it would find nothing new.
			if (CodeScopeAware.DEFAULT_CODE_SCOPE.equals(codeScopeName)) {
				continue;
			}
			// Key set of what the exact lookup found for this scope; any requested ID not in it is
			// recorded with this scope.
			Set<String> resolvedIds = result.getValue(codeScopeName).keySet();
			findingTypeIds.getValue(codeScopeName).stream()
					.filter(Predicate.not(resolvedIds::contains))
					.forEach(findingTypeId -> unresolvedDescriptions
							.computeIfAbsent(findingTypeId, ignored -> new HashSet<>())
							.add(codeScopeName));
		}

		return unresolvedDescriptions;
	}

	/** Returns the finding type descriptions for the given finding type IDs and code scope */
	public Map<String, FindingTypeDescription> getFindingTypeDescriptions(
			Collection<String> findingTypeIds,
			CodeScopeName codeScopeName
	) throws StorageException {
		// Wraps the single scope and unwraps its map. When the scope is the default one, no
		// fallback applies.
		return getFindingTypeDescriptions(CodeScopeAware.from(codeScopeName, findingTypeIds)).getValue(codeScopeName);
	}

	/** Returns all finding type descriptions for the given code scope */
	public PairList<String, FindingTypeDescription> getCodeScopeSpecificFindingTypeDescriptions(
			CodeScopeName codeScope
	) throws StorageException {
		// Returns only entries stored under this scope, with no fallback to the default scope.
		return typeDescriptionDelegate.apply(codeScope).getAllEntries();
	}

	/** Returns all finding type descriptions for the given code scopes */
	public CodeScopeAware<Map<String, FindingTypeDescription>> getAllFindingTypeDescriptions(
			Collection<CodeScopeName> codeScopes
	) throws StorageException {
		// Default entries are read once and reused for every requested scope.
		Map<String, FindingTypeDescription> defaultValues = typeDescriptionDelegate
				.apply(CodeScopeAware.DEFAULT_CODE_SCOPE).getAllEntries().toMap();

		CodeScopeAware<Map<String, FindingTypeDescription>> result = CodeScopeAware.empty();
		for (CodeScopeName codeScope : codeScopes) {
			if (codeScope.equals(CodeScopeAware.DEFAULT_CODE_SCOPE)) {
				// The default scope receives the default map itself, not a copy.
				result.setValue(codeScope, defaultValues);
			} else {
				// A fresh copy for each scope keeps one scope's entries from leaking into
				// another's map.
				Map<String, FindingTypeDescription> codeScopeValues = new HashMap<>(defaultValues);
				// The scope's own entries are written after the defaults, so they win. For
				// example, with default {x: d1, y: d2} and scope {y: s2}, the result is {x: d1, y:
				// s2}.
				codeScopeValues.putAll(typeDescriptionDelegate
						.apply(codeScope).getAllEntries().toMap());
				result.setValue(codeScope, codeScopeValues);
			}
		}
		return result;
	}

	/** Sets the finding type description for the given code scope and finding type ID */
	public void setFindingTypeDescription(
			CodeScopeName codeScope,
			String typeId,
			FindingTypeDescription findingTypeDescription
	) throws StorageException {
		// Writes only to the given scope's partition; values written to the default scope become
		// the fallback for the other scopes.
		typeDescriptionDelegate.apply(codeScope).setValue(typeId, findingTypeDescription);
	}

	/** Sets the finding type descriptions for the given code scope and finding type IDs */
	public void setFindingTypeDescriptions(
			CodeScopeName codeScope,
			PairList<String, FindingTypeDescription> value
	) throws StorageException {
		// Bulk counterpart of the single setter, writing all pairs into the one scope's partition.
		typeDescriptionDelegate.apply(codeScope).setValues(value);
	}
}
