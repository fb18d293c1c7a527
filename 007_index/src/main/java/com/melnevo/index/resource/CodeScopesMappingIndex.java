package com.melnevo.index.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.IUtilityIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.UniformPathSerializer;
import org.solmerio.engine.persistence.index.UniformPathToValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * An index capable of storing the mapping between UniformPaths (e.g., an
 * Ada-File) to a {@link CodeScopeName code scope} (e.g., an Ada-Package).
 */
@Index(name = CodeScopesMappingIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS })
public class CodeScopesMappingIndex implements IProjectIndex {

	/** The index's name. */
	public static final String INDEX_NAME = "code-scopes-mapping";

	/** A serializer for any {@link CodeScopeName}. */
	private static final ISerializer<CodeScopeName, byte[]> CODE_SCOPE_NAME_SERIALIZER;

	static {
		// Code scope names are stored as their name string, and rebuilt through the CodeScopeName
		// constructor.
		CODE_SCOPE_NAME_SERIALIZER = ISerializer.<CodeScopeName, String>of(CodeScopeName::name,
				CodeScopeName::new)
				.andThen(ISerializer.forString());
	}

	/** The index used to store Uniform Path to Code Scope mappings. */
	private final UniformPathToValueIndex<CodeScopeName> pathToCodeScopeIndex;

	/**
	 * The index used to store Code Scope to Uniform Path mapping.
	 */
	private final CodeScopeToUniformPathIndex codeScopeToPathIndex;

	/** Constructor. */
	public CodeScopesMappingIndex(IStore store) {
		// The store must offer abbreviation support; orElseThrow fails construction otherwise.
		var abbreviator = store.getCapability(IAbbreviationStoreCapability.class).orElseThrow()
				.abbreviator();
		UniformPathSerializer uniformPathSerializer = UniformPathSerializer.fullAbbreviatingSerializer(abbreviator);
		// Both directions live in separate partitions of one store, so their keys cannot collide.
		this.pathToCodeScopeIndex = UniformPathToValueIndex.of(new DelegatingPartitionStore(store, "p2s"),
				uniformPathSerializer, CODE_SCOPE_NAME_SERIALIZER);
		this.codeScopeToPathIndex = new CodeScopeToUniformPathIndex(new DelegatingPartitionStore(store, "s2p"),
				uniformPathSerializer, CODE_SCOPE_NAME_SERIALIZER);
	}

	/**
	 * Adds a mapping between {@code uniformPath} and {@code codeScopeName}.
	 */
	public void setMapping(UniformPath uniformPath, CodeScopeName codeScopeName) throws StorageException {
		setMappings(PairList.from(uniformPath, codeScopeName));
	}

	/**
	 * Adds mappings between some {@code uniformPath} and some {@code codeScope}.
	 */
	public void setMappings(PairList<UniformPath, CodeScopeName> uniformPathToCodeScope)
			throws StorageException {
		// Both directions are written so forward and reverse lookups stay consistent.
		pathToCodeScopeIndex.setValues(uniformPathToCodeScope);
		codeScopeToPathIndex.storeMappings(uniformPathToCodeScope);
	}

	/**
	 * Returns the mapping for the given paths if there is any, omitting the paths
	 * from the result map that aren't contained in this index.
	 */
	public Map<UniformPath, CodeScopeName> getMappings(Collection<UniformPath> uniformPaths) throws StorageException {
		return pathToCodeScopeIndex.getExistingValues(uniformPaths);
	}

	/**
	 * Returns the {@link CodeScopeName mapped scope} for the given {@code uniformPath}.
	 */
	public Optional<CodeScopeName> getCodeScope(UniformPath uniformPath) throws StorageException {
		return pathToCodeScopeIndex.getValue(uniformPath);
	}

	/**
	 * Returns all mappings of this index.
	 */
	public Map<UniformPath, CodeScopeName> getAllMappings() throws StorageException {
		return pathToCodeScopeIndex.getAllEntries();
	}

	/**
	 * Returns all uniform paths which are mapped to the given {@code codeScopeName}.
	 */
	public Set<UniformPath> getPathsInCodeScope(CodeScopeName codeScopeName) throws StorageException {
		return codeScopeToPathIndex.getMappings(codeScopeName);
	}

	/**
	 * Removes all mappings for the given paths.
	 */
	public void removeMappings(Collection<UniformPath> uniformPaths) throws StorageException {
		// Only existing mappings are looked up first, because the reverse keys need each path's
		// scope to be rebuilt.
		Map<UniformPath, CodeScopeName> existingValues = pathToCodeScopeIndex.getExistingValues(uniformPaths);
		// Forward entries are removed before reverse ones; both use the same looked-up scopes.
		pathToCodeScopeIndex.removeValues(existingValues.keySet());
		codeScopeToPathIndex.removeMappings(existingValues);
	}

	/**
	 * Maps {@link CodeScopeName code scopes} to their {@link UniformPath uniform paths}. <br>
	 * Format: <b>{@literal <}serialized-code-scope></b><b>\0</b><b>{@literal <}serialized-path></b>
	 * Parts in braces represent dynamic content, whereas \0 represents a constant separator.
	 */
	private static class CodeScopeToUniformPathIndex implements IUtilityIndex {

		/** Separator between the first and second part of unified key, has to be illegal in paths. */
		private static final byte[] SEPARATOR = { 0 };

		/** Value that will be stored in the index, we don't need a value. */
		private static final byte[] DUMMY_VALUE = new byte[]{};

		/** Instance of the underlying store. */
		private final IStore store;

		/** Serializer for the {@link UniformPath} object. */
		private final ISerializer<UniformPath, byte[]> uniformPathSerializer;

		/** Serializer for the {@link CodeScopeName} object. */
		private final ISerializer<CodeScopeName, byte[]> codeScopeNameSerializer;

		/** Constructor */
		public CodeScopeToUniformPathIndex(IStore store,
				ISerializer<UniformPath, byte[]> uniformPathSerializer,
				ISerializer<CodeScopeName, byte[]> codeScopeNameSerializer) {
			this.store = store;
			this.uniformPathSerializer = uniformPathSerializer;
			this.codeScopeNameSerializer = codeScopeNameSerializer;
		}

		/**
		 * Converts a list of pairs from {@link UniformPath} to {@link CodeScopeName} to pairs
		 * from {@link CodeScopeName} to a set of {@link UniformPath UniformPaths} and stores them.
		 */
		public void storeMappings(PairList<UniformPath, CodeScopeName> values) throws StorageException {
			// Order entries by code scopes.
			Map<CodeScopeName, Set<UniformPath>> pathsByCodeScope = (Map<CodeScopeName, Set<UniformPath>>) values
					.stream()
					.collect(Collectors.groupingBy(ImmutablePair::getSecond,
							Collectors.mapping(ImmutablePair::getFirst, Collectors.toSet())));
			// Persist those paths.
			for (Map.Entry<CodeScopeName, Set<UniformPath>> entry : pathsByCodeScope.entrySet()) {
				// Each scope's paths are written as one batch of keys.
				storeMappings(entry.getKey(), entry.getValue());
			}
		}

		/**
		 * Given a set of {@link UniformPath paths}, this method adds them in a list as
		 * keys into the underlying store. Each path will get a separate key. To preserve
		 * relation of paths and scopes we insert with the following format:
		 * <b>{@literal <}serialized-code-scope></b><b>\0</b><b>{@literal <}serialized-path></b>
		 * Parts in braces represent dynamic content, whereas \0 represents a constant separator.
		 */
		private void storeMappings(CodeScopeName codeScope, Set<UniformPath> paths) throws StorageException {
			// Only the keys carry information, so every value is the same empty array.
			PairList<byte[], byte[]> keysAndValues = this.serializedKeyStream(codeScope, paths)
					.collect(PairList.toPairList(Function.identity(), ignored -> DUMMY_VALUE));
			store.put(keysAndValues);
		}

		/**
		 * Builds keys of the form scope bytes, zero byte, path bytes; the zero byte separates
		 * scope from path so a scope's keys share one prefix.
		 */
		private Stream<byte[]> serializedKeyStream(CodeScopeName codeScope, Set<UniformPath> paths)
				throws StorageException {
			// We have to map serialized path to fit our needed format
			// First of all we serialize the uniform paths, then we add the serialized codeScope and the SEPARATOR
			// to the head of each serialized path.
			final List<byte[]> serializedPaths = uniformPathSerializer.serializeAll(paths);
			// The scope is serialized once and reused for every path.
			final byte[] serializedCodeScope = codeScopeNameSerializer.serialize(codeScope);
			return serializedPaths.stream()
					.map(pathBytes -> ByteArrayUtils.concat(serializedCodeScope, SEPARATOR, pathBytes));
		}

		/**
		 * Removes mappings for the given values, grouped by code scope.
		 */
		public void removeMappings(Map<UniformPath, CodeScopeName> values) throws StorageException {
			// Order entries by code scopes.
			Map<CodeScopeName, Set<UniformPath>> pathsByCodeScope = (Map<CodeScopeName, Set<UniformPath>>) values.entrySet()
					.stream()
					.collect(Collectors
							.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toSet())));
			// Remove those paths.
			for (Map.Entry<CodeScopeName, Set<UniformPath>> entry : pathsByCodeScope.entrySet()) {
				CodeScopeName codeScope = entry.getKey();
				Set<UniformPath> paths = entry.getValue();
				removeMappings(codeScope, paths);
			}
		}

		/**
		 * Keys are rebuilt exactly as stored, so removal needs the same scope the path was stored
		 * under.
		 */
		private void removeMappings(CodeScopeName codeScope, Set<UniformPath> paths) throws StorageException {
			// Transform collection of paths that map to the given code scope key to a list
			// of serialized inverted-mapping-keys
			// and remove those keys from the underlying store
			List<byte[]> keysToRemove = this.serializedKeyStream(codeScope, paths).toList();
			store.remove(keysToRemove);
		}

		/**
		 * For a code scope, this method returns the paths which are mapped to
		 * it.
		 */
		public Set<UniformPath> getMappings(CodeScopeName codeScope) throws StorageException {
			// The scan callback adds to this list under a lock, so the list is guarded in case
			// keys are delivered concurrently.
			final List<byte[]> keys = new ArrayList<>();
			// To scan the & find matching keys we prepare a prefix, that will be used by the store.
			final byte[] prefix = ByteArrayUtils.concat(codeScopeNameSerializer.serialize(codeScope), SEPARATOR);
			// We start to scan the keys & provide a prefix
			// for every possible key it generates we strip away the prefix from it,
			// so to retrieve the serialized uniform path, and then we add it to the list.
			// This should leave us with a list of serialized paths, that we can give to the path serializer
			// further down below
			store.scanKeys(prefix, (key, value) -> {
				synchronized (keys) {
					// Stripping the scope prefix and separator leaves only the serialized path.
					keys.add(ByteArrayUtils.removePrefix(prefix, key));
				}
			});
			// Deserialize paths
			return new HashSet<>(uniformPathSerializer.deserializeAll(keys));
		}

		/**
		 * Exposes the partition store this reverse index writes into.
		 */
		public IStore getWrappedStore() {
			return store;
		}
	}
}
