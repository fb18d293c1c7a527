package com.melnevo.index.resource;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.scanner.IToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.jspecify.annotations.Nullable;

/**
 * Helper that handles looking up system include files through multiple levels of caching. The following cache levels exist:
 *
 * <ol>
 *   <li>Local cache (in-memory)</li>
 *   <li>Global cache (persisted to disk), see {@link SystemIncludeFileCacheIndex}</li>
 *   <li>Resolving the file on the actual file system</li>
 * </ol>
 *
 * Newly resolved cache entries are added to the local cache from where they are transferred to the global cache by {@link #syncIndexWithLocalCache()}. Missing
 * local entries, i.e., files that weren't resolved yet, are always first looked up in the global cache and only if they are not yet present there, they are
 * resolved on disk.
 */
public class SystemIncludeFileLookup {

	private static final Logger LOGGER = LogManager.getLogger();

	private final SystemIncludeFileCacheIndex cacheIndex;
	private final ConcurrentMap<String, List<IToken>> inMemoryCache;

	/**
	 * Marker stored in {@link #inMemoryCache} for paths known not to exist on disk. Comparisons against this sentinel use reference equality, so it must not be
	 * replaced by any equal-but-distinct empty list.
	 */
	private static final List<IToken> NON_EXISTENT_SENTINEL = Collections.emptyList();

	/**
	 * System include directories; only paths under one of these are looked up.
	 */
	private final List<String> systemIncludedDirectories;

	/**
	 * Headers that were analyzed locally by this instance and now need to be added to the global cache.
	 */
	private final Set<String> nonPersistedHeaders = new HashSet<>();

	/**
	 * Headers known not to exist on disk from a local resolution step. This must be thread-safe.
	 */
	private final Set<String> nonExistentHeaders = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Headers that were marked as non-existent locally by this instance and now need to be added to the global cache.
	 */
	private final Set<String> nonPersistedNonExistentHeaders = ConcurrentHashMap.newKeySet();

	private static final List<String> HEADER_EXTENSIONS_ORDERED = List.of(".h", ".hh", ".hpp", ".hxx", ".H");

	public SystemIncludeFileLookup(SystemIncludeFileCacheIndex cacheIndex, List<String> systemIncludedDirectories) {
		this.cacheIndex = cacheIndex;
		this.systemIncludedDirectories = systemIncludedDirectories;
		inMemoryCache = new ConcurrentHashMap<>();
	}

	/**
	 * Creates a new instance using the system include directories stored in the meta index.
	 */
	public static SystemIncludeFileLookup create(MetaIndex metaIndex, SystemIncludeFileCacheIndex cacheIndex) throws StorageException {
		CppSystemIncludeDirectories systemIncludeDirectoriesOption = metaIndex.getValue(CppSystemIncludeDirectories.class);
		List<String> systemIncludeDirectories;
		if (systemIncludeDirectoriesOption == null) {
			// Without a stored option no directory is configured, so every lookup returns empty.
			systemIncludeDirectories = Collections.emptyList();
		} else {
			systemIncludeDirectories = systemIncludeDirectoriesOption.getDirectoriesForAllCodeScopes()
					.getValue(CodeScopeAware.DEFAULT_CODE_SCOPE);
		}
		return new SystemIncludeFileLookup(cacheIndex, systemIncludeDirectories);
	}

	/**
	 * Returns the system include tokens for the given header (which does not have to be fully qualified). Returns an empty result if the system include was not
	 * available.
	 */
	public Optional<IncludedTokens> readSystemIncludeTokens(String path) {
		// Only the unextended path is checked against nonExistentHeaders; extension variants go
		// through the sentinel in the in-memory cache instead.
		if (nonExistentHeaders.contains(path) || !isUnderSystemIncludedDirectories(path)) {
			// only headers under the configured system include directories are resolved
			return Optional.empty();
		}
		Optional<List<IToken>> tokens = tryReadTokensForPath(path);
		if (tokens.isPresent()) {
			return Optional.of(new IncludedTokens(path, tokens.get(), false));
		}

		// Only add file extensions if the header does not already have an extension. Otherwise, stuff like "QObject.h"
		// and "QObject.hpp" will both be handled as variants of "QObject"
		if (UniformPathUtils.getExtension(path) == null) {
			// Order matters: the first extension that resolves wins, so ".h" is preferred over
			// ".hpp" when both exist.
			for (String potentialFileExtensionAddition : HEADER_EXTENSIONS_ORDERED) {
				String searchPath = path + potentialFileExtensionAddition;
				tokens = tryReadTokensForPath(searchPath);
				if (tokens.isPresent()) {
					return Optional.of(new IncludedTokens(searchPath, tokens.get(), false));
				}
			}
		}

		return Optional.empty();
	}

	private Optional<List<IToken>> tryReadTokensForPath(String searchPath) {
		List<IToken> cached = inMemoryCache.get(searchPath);
		if (cached != null) {
			// Reference comparison: a real header that scanned to an empty token list is a
			// different object and still counts as existing.
			if (cached == NON_EXISTENT_SENTINEL) {
				return Optional.empty();
			}
			return Optional.of(cached);
		}

		SystemIncludeFileCacheEntry cacheEntry = readCacheEntry(searchPath);
		if (cacheEntry != null) {
			if (!cacheEntry.exists()) {
				// Cached absence is mirrored locally with the sentinel so the global index is not
				// queried again for this path.
				inMemoryCache.put(searchPath, NON_EXISTENT_SENTINEL);
				return Optional.empty();
			}
			inMemoryCache.put(searchPath, cacheEntry.tokens());
			return Optional.of(cacheEntry.tokens());
		}

		// computeIfAbsent makes concurrent misses for one path read the disk only once; the global
		// index was checked first, so the disk is the last resort.
		List<IToken> tokens = inMemoryCache.computeIfAbsent(searchPath, this::readFromDiskOrMarkNonExistent);
		if (tokens == NON_EXISTENT_SENTINEL) {
			return Optional.empty();
		} else {
			return Optional.of(tokens);
		}
	}

	private List<IToken> readFromDiskOrMarkNonExistent(String path) {
		Optional<SystemIncludedHeader> resolvedHeader = tryReadingContentsOfSystemIncludedHeaderFromDisk(path);
		if (resolvedHeader.isPresent()) {
			String resolvedPath = resolvedHeader.get().path();
			List<IToken> tokens = resolvedHeader.get().tokens();
			// The resolved path equals the requested one, so syncIndexWithLocalCache can find
			// these tokens under the same key in inMemoryCache.
			nonPersistedHeaders.add(resolvedPath);
			return tokens;
		} else {
			// Both sets are filled: one short-circuits future lookups, the other queues the
			// absence for the global index.
			nonExistentHeaders.add(path);
			nonPersistedNonExistentHeaders.add(path);
			return NON_EXISTENT_SENTINEL;
		}
	}

	private boolean isUnderSystemIncludedDirectories(String path) {
		for (String systemIncludedDirectory : systemIncludedDirectories) {
			// This is a plain string prefix test, so a directory given without a trailing
			// separator also matches sibling directories that share its name as a prefix.
			if (path.startsWith(systemIncludedDirectory)) {
				return true;
			}
		}
		return false;
	}

	private SystemIncludeFileCacheEntry readCacheEntry(String path) {
		try {
			return cacheIndex.getCacheEntry(path);
		} catch (StorageException e) {
			LOGGER.warn("Could not read from cache index for path '{}'", path, e);
			// A storage failure is treated as a cache miss, so the header is then resolved from
			// disk instead of failing the lookup.
			return null;
		}
	}

	private static Optional<SystemIncludedHeader> tryReadingContentsOfSystemIncludedHeaderFromDisk(String path) {
		List<IToken> tokens = readFromDisk(path);

		// no file for the location
		if (tokens == null) {
			return Optional.empty();
		}

		return Optional.of(new SystemIncludedHeader(path, tokens));
	}

	private static @Nullable List<IToken> readFromDisk(String systemIncludeHeaderPath) {
		// make sure file exists without doing full read
		if (!Files.exists(Path.of(systemIncludeHeaderPath))) {
			return null;
		}

		try {
			String fileContents = FileSystemUtils.readFileUTF8(Path.of(systemIncludeHeaderPath));

			return IndexAwareCPreprocessor.scanAndDropCommentTokens(systemIncludeHeaderPath, fileContents);
		} catch (IOException e) {
			// An unreadable file is reported the same way as a missing one and is cached as
			// non-existent.
			return null;
		}
	}

	public void syncIndexWithLocalCache() throws StorageException {
		// Persist this globally
		synchronized (nonPersistedHeaders) {
			PairList<String, List<IToken>> resolvedHeaderPathAndTokens = new PairList<>();
			for (String nonPersistedHeader : nonPersistedHeaders) {
				List<IToken> tokens = inMemoryCache.get(nonPersistedHeader);
				if (tokens == null) {
					LOGGER.error("Missing entry in tokens cache for '{}'. Current cache contains tokens for: {}",
							nonPersistedHeader, inMemoryCache.keySet());
					continue;
				}

				resolvedHeaderPathAndTokens.add(nonPersistedHeader, tokens);
			}
			cacheIndex.cacheTokens(resolvedHeaderPathAndTokens);
			// Clearing after the write means a StorageException leaves the headers queued for the
			// next sync.
			nonPersistedHeaders.clear();
		}

		for (String nonExistentHeader : nonPersistedNonExistentHeaders) {
			cacheIndex.cacheNonExistentPath(nonExistentHeader);
		}
		// Paths added between the loop and this clear are dropped without being persisted; they
		// stay only in the local cache.
		nonPersistedNonExistentHeaders.clear();
	}

	private record SystemIncludedHeader(String path, List<IToken> tokens) {

		/**
		 * @param path   The path to the system include file.
		 * @param tokens The scanned tokens of the file without comment tokens.
		 */
		private SystemIncludedHeader(String path, List<IToken> tokens) {
			this.path = Objects.requireNonNull(path);
			this.tokens = Objects.requireNonNull(tokens);
		}
	}
}
