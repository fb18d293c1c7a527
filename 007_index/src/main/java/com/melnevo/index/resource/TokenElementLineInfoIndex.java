package com.melnevo.index.resource;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index containing information about Token Elements which is relevant for line numbers.
 */
@Index(name = "token-element-line-info", options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class TokenElementLineInfoIndex implements IProjectIndex {

	/**
	 * The delegate in which the {@link TokenElementLineInfo TokenElementLineInfos} are actually stored.
	 */
	private final ValueIndex<TokenElementLineInfo> delegate;

	/**
	 * Creates an index located at the given {@link IStore}.
	 */
	public TokenElementLineInfoIndex(IStore store) {
		// Values are stored as serialized objects, so stored entries depend on
		// TokenElementLineInfo staying serialization-compatible.
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Stores the line infos built from the given token elements, keyed by uniform path.
	 */
	public void setFromTokenElements(PairList<String, TokenElementInfo> values) throws StorageException {
		// A line info is built for every pair before any write, so a failing build stores none of
		// the batch.
		delegate.setValues(values.mapSecond(TokenElementLineInfoBuilder::build));
	}

	// The key is the element's own uniform path in string form, matching the keys used by the
	// lookups below.
	public void setFromTokenElement(TokenElementInfo tokenElementInfo) throws StorageException {
		TokenElementLineInfo tokenElementLineInfo = TokenElementLineInfoBuilder.build(tokenElementInfo);
		// Storing under an existing path replaces the earlier line info.
		delegate.setValue(tokenElementInfo.getUniformPath().toString(), tokenElementLineInfo);
	}

	/**
	 * Removes the {@link TokenElementLineInfo} for the given uniform paths.
	 */
	public void removeLineInfos(Collection<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}

	/**
	 * Returns the stored {@link TokenElementLineInfo} for the element with the given path.
	 */
	public @Nullable TokenElementLineInfo getLineInfo(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	// The result follows the order of the given paths; forceExistence is handed to the delegate,
	// which decides how a missing path is treated.
	public List<TokenElementLineInfo> getLineInfos(List<String> uniformPaths, boolean forceExistence)
			throws StorageException {
		return delegate.getValues(uniformPaths, forceExistence);
	}

	/**
	 * Returns the stored {@link TokenElementLineInfo}s for the elements with the given paths. The order of the returned
	 * {@link TokenElementLineInfo}s corresponds to the order of the uniform paths.
	 *
	 * @throws StorageException if the data for the paths cannot be read.
	 */
	public List<TokenElementLineInfo> getLineInfos(List<String> uniformPaths) throws StorageException {
		return delegate.getValues(uniformPaths);
	}

	/**
	 * Returns the stored {@link TokenElementLineInfo}s for the elements with the given paths as a map with the uniform
	 * path as key.
	 *
	 * @throws StorageException
	 *             if the data for the paths cannot be read.
	 */
	public Map<String, TokenElementLineInfo> getLineInfosByPaths(Collection<String> uniformPaths)
			throws StorageException {
		// Only paths that are present can be expected as keys, so callers should not assume every
		// requested path appears in the map.
		return delegate.getValuesByKeys(uniformPaths);
	}
}
