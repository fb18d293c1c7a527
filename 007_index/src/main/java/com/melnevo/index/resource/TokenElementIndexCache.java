package com.melnevo.index.resource;

import com.melnevo.core.index.IndexCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * The TokenElementIndexCache is an IndexCache used to quickly access tokenElements
 * while checking data consistency.
 */
public class TokenElementIndexCache extends IndexCache<String, TokenElementInfo, TokenElementInfo> {

	/** Creates the cache for the given uniform paths, backed by the given index. */
	public TokenElementIndexCache(TokenElementIndex tokenElementIndex, List<UniformPath> uniformPaths)
			throws StorageException {
		// Keys are uniform path strings and the identity mapper keeps stored values as they are;
		// single and bulk loads both go to the index on a cache miss.
		super(UniformPathCompatibilityUtil.asUniformPathStrings(uniformPaths), x -> x, tokenElementIndex::getTokenElement, tokenElementIndex::getTokenElements);
	}

	@Override
	@Deprecated
	public TokenElementInfo getValue(String uniformPathString) throws StorageException {
		return super.getValue(uniformPathString); // need to get rid of UniformPathString usages
	}

	public TokenElementInfo getTokenElementInfo(UniformPath uniformPath) throws StorageException {
		return super.getValue(uniformPath.toString()); // need to get rid of UniformPathString usages
	}

	@Override
	public List<TokenElementInfo> getValues(Collection<String> uniformPathStrings) throws StorageException {
		return super.getValues(uniformPathStrings); // need to get rid of UniformPathString usages
	}

	public List<TokenElementInfo> getTokenElementInfos(List<UniformPath> uniformPaths) throws StorageException {
		return super.getValues(UniformPathCompatibilityUtil.asUniformPathStrings(uniformPaths)); // need to get rid of UniformPathString usages
	}

	/** This function can slow down using the cache if the contract is not met!
	 *  The keySet of the cache is required to be a superset from the given paths
	 *  Otherwise we may have to perform calls to the index for every missing key in the cache.
	 */
	public Map<String, TokenElementInfo> getValuesByKeys(List<String> paths) throws StorageException {
		// getValues returns one slot per path in the same order, so index i pairs paths.get(i)
		// with its result; null slots mean the index has no element there and are left out of the
		// map.
		List<TokenElementInfo> tokenElements = getValues(paths);
		Map<String, TokenElementInfo> mappedTokenElements = new HashMap<>();
		for (int i = 0; i < paths.size(); i++) {
			if (tokenElements.get(i) != null) {
				mappedTokenElements.put(paths.get(i), tokenElements.get(i));
			}
		}
		return mappedTokenElements;
	}

	public Optional<TokenElementInfo> getElementIfPresentInCache(String uniformPathString) {
		// getIfPresent does not load, so this never reaches the index.
		var cacheElement = cache.getIfPresent(uniformPathString);
		if (cacheElement == null) {
			//invalidated or was never fetched
			return Optional.empty();
		}
		// A present but empty Optional records a lookup that found nothing, which is different
		// from a key that was never cached.
		if (cacheElement.isEmpty()) {
			//token element does not exist in index
			return Optional.empty();
		}
		return cacheElement;
	}

}
