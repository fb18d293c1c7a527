package com.melnevo.index.resource;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.cpp.CppCheckUtils;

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
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Reads system include header files from on-disk directories.
 * <p>
 * The tokens of read headers are kept in an in-memory cache and can be persisted into the
 * {@link SystemIncludeFileCacheIndex} via {@link #syncIndexWithLocalCache()}.
 */
public class SystemIncludeFileLookup {

	private static final Logger LOGGER = LogManager.getLogger();
	private final SystemIncludeFileCacheIndex cacheIndex;
	/**
	 * Keys are the resolved header paths, which may include an added extension, so one header may
	 * be reachable under both its requested and extended name.
	 */
	private final ConcurrentMap<String, List<IToken>> inMemoryCache;
	private final List<String> systemIncludedDirectories;

	/**
	 * Contains paths for all system-included headers from {@link #systemIncludedDirectories} that were stored into the
	 * local cache but not persisted into {@link #cacheIndex} yet.
	 * Only used for synchronization between the local in-memory cache and {@link #cacheIndex}.
	 */
	private final Set<String> nonPersistedHeaders = new HashSet<>();

	/**
	 * Contains path for the headers that were not found in system include directories.
	 */
	private final Set<String> nonExistentHeaders = Collections.synchronizedSet(new HashSet<>());

	/** Constructor */
	public SystemIncludeFileLookup(SystemIncludeFileCacheIndex cacheIndex, List<String> systemIncludedDirectories) {
		this.cacheIndex = cacheIndex;
		this.systemIncludedDirectories = systemIncludedDirectories;
		inMemoryCache = new ConcurrentHashMap<>();
	}

	/** Create from the {@link MetaIndex}. */
	public static SystemIncludeFileLookup create(MetaIndex metaIndex, SystemIncludeFileCacheIndex cacheIndex)
			throws StorageException {
		CppSystemIncludeDirectories systemIncludeDirectoriesOption = metaIndex
				.getValue(CppSystemIncludeDirectories.class);
		List<String> systemIncludeDirectories;
		if (systemIncludeDirectoriesOption == null) {
			systemIncludeDirectories = Collections.emptyList();
		} else {
			systemIncludeDirectories = systemIncludeDirectoriesOption.getDirectoriesForAllCodeScopes()
					.getValue(CodeScopeAware.DEFAULT_CODE_SCOPE);
		}

		return new SystemIncludeFileLookup(cacheIndex, systemIncludeDirectories);
	}

	/**
	 * @see #readTokens(String)
	 */
	public boolean isSystemIncludedHeader(String path) {
		return readTokens(path).isPresent();
	}

	/**
	 * Reads the tokens of a system include header file, and if the contents of the requested header were found returns them.
	 */
	public Optional<List<IToken>> readTokens(String path) {
		// A directory check by plain string prefix: "/usr/inc" also accepts "/usr/include2/x.h".
		// Negative results are remembered per requested path.
		if (nonExistentHeaders.contains(path) || !isUnderSystemIncludedDirectories(path)) {
			return Optional.empty();
		}
		Optional<List<IToken>> cachedTokens = readFromInMemoryCache(path);
		if (cachedTokens.isPresent()) {
			return cachedTokens;
		}

		cachedTokens = readFromCacheIndex(path);
		if (cachedTokens.isPresent()) {
			// Index hits are stored under the requested path, not the extended one, so later
			// in-memory lookups find them directly.
			inMemoryCache.put(path, cachedTokens.get());
			return cachedTokens;
		}

		return readTokensForNonCachedPath(path);
	}

	/**
	 * Try reading tokens for the given path for which there does not exist a cache entry.
	 * <p>
	 * This method is synchronized to allow only one thread at the time to check the non existent headers, in-memory cache
	 * and to read the tokens. This is to prevent, that there are multiple threads that lock the in-memory cache, see that
	 * there is no cache entry, and then read in the same tokens multiple-times.
	 */
	private synchronized Optional<List<IToken>> readTokensForNonCachedPath(String path) {
		// The checks are repeated under the lock because another thread may have resolved or
		// rejected the path between the unsynchronized checks and acquiring the lock.
		if (nonExistentHeaders.contains(path)) {
			return Optional.empty();
		}
		Optional<List<IToken>> cachedTokens = readFromInMemoryCache(path);
		if (cachedTokens.isPresent()) {
			return cachedTokens;
		}

		Optional<SystemIncludedHeader> resolvedHeader = tryReadingContentsOfSystemIncludedHeader(path);
		if (resolvedHeader.isPresent()) {
			String resolvedPath = resolvedHeader.get().path();
			List<IToken> tokens = resolvedHeader.get().tokens();
			nonPersistedHeaders.add(resolvedPath);
			// New headers are marked for persistence here, and only syncIndexWithLocalCache writes
			// them to the index.
			inMemoryCache.put(resolvedPath, tokens);
			return Optional.of(tokens);
		}
		// Misses are cached permanently for this instance, so a header created later on disk is
		// not seen.
		nonExistentHeaders.add(path);
		return Optional.empty();
	}

	/** Returns true if the path starts with one of the {@link #systemIncludedDirectories}. */
	private boolean isUnderSystemIncludedDirectories(String path) {
		for (String systemIncludedDirectory : systemIncludedDirectories) {
			if (path.startsWith(systemIncludedDirectory)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the tokens for the given path by supplying it to the in-memory cache for the given path.
	 */
	private Optional<List<IToken>> readFromInMemoryCache(String path) {
		return readEnsuringFileExtension(path, inMemoryCache::get);
	}

	/**
	 * Returns the tokens for the given path by requesting them from the cache index for the given path.
	 */
	private Optional<List<IToken>> readFromCacheIndex(String path) {
		return readEnsuringFileExtension(path, pathWithExtension -> {
			try {
				return cacheIndex.getCachedTokens(pathWithExtension).orElse(null);
			} catch (StorageException e) {
				LOGGER.warn("Could not read from cache index for path '{}'", path, e);
				return null;
			}
		});
	}

	/**
	 * If the given path does not have an extension, this method first tries the path itself and then the header
	 * extensions for C/C++ files. Otherwise, only the provided path is tried out.
	 */
	private static Optional<List<IToken>> readEnsuringFileExtension(String path,
			Function<String, List<IToken>> readFunction) {
		// A path that already has an extension is tried only as given. An extensionless path is
		// tried bare first, then with each header extension in order, stopping at the first hit.
		if (UniformPathUtils.getExtension(path) != null) {
			return Optional.ofNullable(readFunction.apply(path));
		}
		List<IToken> tokens = readFunction.apply(path);
		if (tokens == null) {
			for (String extension : CppCheckUtils.HEADER_EXTENSIONS) {
				String pathWithExtension = path + "." + extension;
				tokens = readFunction.apply(pathWithExtension);
				if (tokens != null) {
					break;
				}
			}
		}
		return Optional.ofNullable(tokens);
	}

	/**
	 * Tries to read tokens for the given path.
	 * If a path without extension is supplied, this method tries out the header extensions for C/C++ files.
	 */
	private static Optional<SystemIncludedHeader> tryReadingContentsOfSystemIncludedHeader(String path) {
		List<IToken> tokens = readEnsuringFileExtension(path, SystemIncludeFileLookup::extractTokens)
				.orElse(null);
		if (tokens == null) {
			LOGGER.warn("Could not create tokens from standard system include file: {}", path);
			return Optional.empty();
		}
		// The record keeps the requested path, not the path with the added extension that actually
		// matched.
		return Optional.of(new SystemIncludedHeader(path, tokens));
	}

	/**
	 * Returns the tokens for the given system include header path.
	 */
	private static @Nullable List<IToken> extractTokens(String systemIncludeHeaderPath) {
		// A missing file and an unreadable file both return null, so the caller tries the next
		// extension.
		if (!Files.exists(Path.of(systemIncludeHeaderPath))) {
			return null;
		}
		try {
			String fileContents = FileSystemUtils.readFileUTF8(Path.of(systemIncludeHeaderPath));
			return IndexAwareCPreprocessor.scanAndDropCommentTokens(systemIncludeHeaderPath, fileContents);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Syncs all tokens of new system include header files (that are not in the cache index yet), with the given cache
	 * index.
	 */
	public void syncIndexWithLocalCache() throws StorageException {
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
			// The pending set is cleared only after a successful write. If cacheTokens throws, the
			// headers stay pending and are retried on the next sync.
			cacheIndex.cacheTokens(resolvedHeaderPathAndTokens);
			nonPersistedHeaders.clear();
		}
	}

	/**
	 * Stores a system included header path, along with its extracted tokens.
	 */
	private record SystemIncludedHeader(String path, List<IToken> tokens) {

		private SystemIncludedHeader {
			Objects.requireNonNull(path);
			Objects.requireNonNull(tokens);
		}
	}
}
