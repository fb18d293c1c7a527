package com.melnevo.index.dependencies.javascript;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index tracks path mappings in (jsconfig|tsconfig).json files.
 * <p>
 * For example, for this tsconfig entry:
 * <pre>
 * {
 *     "paths": {
 *       "@root/*": [
 *         "./src/*"
 *       ]
 *     }
 * }
 * </pre>
 * All occurrences of the mapping prefix "@root/" will be resolved to the
 * resolutionPath "./src/".
 * <p>
 * If the resolution path contains a wildcard, it will add a replacement, so that
 * "@root/button/button.js" will resolve to "./src/button/button.js"
 * <p>
 * All paths are relative to the baseUrl, which in turn is relative to the
 * directory containing the tsconfig file.
 * <p>
 * Paths are cumulative. If the directory of one {@link #setConfig key} is a
 * prefix of the path of a file, its mappings apply to that file, so a file may
 * receive mappings from several configs. The mappings of deeper configs come
 * before those of shallower ones. For example, for the two configs below, an
 * import statement of "@common/foo.js" in a file below baseUrl/MyModule/src
 * is resolved against both aliases.
 * <pre>
 * tsconfig.json in baseUrl/MyModule/src:
 * {
 *   "baseUrl": ".",
 *   "paths": {
 *     "@common/*": ["../../someDevopsModule/commons/src/*"],
 *   }
 * }
 *
 * tsconfig.json in baseUrl/MyModule:
 * {
 *   "baseUrl": ".",
 *   "paths": {
 *     "@common/*": ["../notInAMultiRepo/commons/src/*"],
 *   }
 * }
 * </pre>
 */
@Index(name = "tsconfig-paths", options = EStorageOption.BRANCHED)
public class TsConfigPathsIndex implements IProjectIndex {

	private final ValueIndex<TsConfig> delegate;

	public TsConfigPathsIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Produces the path mapping definitions that apply to the given uniform path,
	 * with the mappings of deeper configs first.
	 *
	 * @param uniformPath the uniform path of the file whose imports should be
	 *                    resolved.
	 * @return the collection of path mappings which are defined in
	 *         (jsconfig|tsconfig).json files located in ancestor directories of
	 *         the given uniform path.
	 */
	public TypescriptPathMappings getKnownPathMappings(String uniformPath) throws StorageException {
		TypescriptPathMappings result = new TypescriptPathMappings();
		PairList<String, TsConfig> allEntries = delegate.getAllEntries();
		// Sort by descending path length, so that mappings of deeper configs
		// come before those of shallower configs.
		allEntries.sort(Comparator.<Pair<String, TsConfig>>comparingInt(
				pathAndConfig -> pathAndConfig.getFirst().length()).reversed());
		for (Pair<String, TsConfig> entry : allEntries) {
			String path = entry.getFirst();
			TsConfig tsConfig = entry.getSecond();
			// A plain string prefix test: key "a/b" would also match a file under "a/bc", since
			// nothing here requires a separator after the key.
			if (uniformPath.startsWith(path)) {
				// The key (the config's directory) serves as the context that baseUrl is resolved
				// against.
				tsConfig.appendResolvedPathMappings(path, result::addMapping);
			}
		}
		return result;
	}

	public void setConfig(String tsConfigUniformPath, TsConfig config) throws StorageException {
		delegate.setValue(makeKey(tsConfigUniformPath), config);
	}

	public void setConfigs(PairList<String, TsConfig> values) throws StorageException {
		PairList<String, TsConfig> strippedKeyValues = new PairList<>();
		for (Pair<String, TsConfig> value : values) {
			strippedKeyValues.add(makeKey(value.getFirst()), value.getSecond());
		}
		delegate.setValues(strippedKeyValues);
	}

	/**
	 * Strips TSCONFIG_JSON_FILE_NAME or JSCONFIG_JSON_FILE_NAME from uniformPath.
	 */
	private static String makeKey(String tsConfigUniformPath) {
		// Keys are the directory of the config with the file name removed, e.g.
		// "web/app/tsconfig.json" becomes "web/app/", which is what makes the prefix test in
		// getKnownPathMappings work.
		String tsConfigBasePath = StringUtils.stripSuffix(tsConfigUniformPath,
				TsConfigPathsSynchronizer.TSCONFIG_JSON_FILE_NAME);
		// Both suffixes are stripped in turn; a path ends with at most one of them, so only one
		// removal has any effect.
		tsConfigBasePath = StringUtils.stripSuffix(tsConfigBasePath, TsConfigPathsSynchronizer.JSCONFIG_JSON_FILE_NAME);
		return tsConfigBasePath;
	}


	/**
	 * Keys must be derived with makeKey exactly as when storing, or the removal would miss the
	 * stored entries.
	 */
	public void removeConfigs(List<String> tsConfigUniformPaths) throws StorageException {
		delegate.removeValues(
				tsConfigUniformPaths.stream().map(TsConfigPathsIndex::makeKey).collect(Collectors.toList()));
	}
}
