package com.melnevo.index.resource;

import com.melnevo.index.resource.element_details.CodeScopeDetail;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Index that stores information on code scopes, like tokens, text, etc. Per
 * element ("Token Element") exactly one entry is stored.
 */
@Index(name = "(dynamic)", options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class TokenElementIndex extends ProjectIndexWithDynamicNameBase {

	/** The name under which this index is opened. */
	public static final String INDEX_NAME = "content";

	// All storage goes through this value index, keyed by the uniform path string; this class adds
	// only detail verification and path conversion.
	private final ValueIndex<TokenElementInfo> delegate;

	/**
	 * Does not call {@link #initialize()}, and does not verify the integrity. If the created index is to
	 * be used, these steps should be done.
	 */
	public TokenElementIndex(IStore store) {
		super(store);
		// The delegate uses the same store as the base class, so both read and write the same
		// entries.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Opens the {@link TokenElementIndex} of the given project storage system. */
	public static TokenElementIndex open(
			ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(TokenElementIndex.class, INDEX_NAME,
				historyAccessOption);
	}

	/** Associates additional information to a given uniform path. */
	public void setTokenElement(String uniformPath, TokenElementInfo tokenElementInfo)
			throws StorageException {
		// Verification runs before the write, so an entry that fails the check is never stored.
		CodeScopeDetail.verifyCodeScopeDetail(tokenElementInfo);
		delegate.setValue(uniformPath, tokenElementInfo);
	}

	/**
	 * Returns information about the token element stored at the given uniform
	 * path. This might return null if no such entry exists.
	 */
	public TokenElementInfo getTokenElement(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/** As {@link #getTokenElement(String)}. */
	public TokenElementInfo getTokenElement(UniformPath uniformPath) throws StorageException {
		return getTokenElement(uniformPath.toString());
	}

	/** As {@link #getTokenElement(UniformPath)} but type-safe. */
	public TokenElementInfo getTokenElementByPath(UniformPath uniformPath) throws StorageException {
		// Reads by UniformPath.toString(), the same key format as getTokenElement(UniformPath).
		return delegate.getValue(uniformPath.toString());
	}

	/**
	 * Retrieves multiple {@link TokenElementInfo}s with reference equality by uniform path.
	 *
	 * @param uniformPaths the keys to retrieve the index values for. Do not pass {@link
	 *                     UniformPath}s here, as their order might change when repositories are reloaded!
	 */
	public List<TokenElementInfo> getTokenElements(List<String> uniformPaths) throws StorageException {
		return delegate.getValues(uniformPaths);
	}

	/**
	 * Retrieves multiple {@link TokenElementInfo}s for the given {@link UniformPath}s.
	 *
	 * @see #getTokenElements(List)
	 */
	public List<TokenElementInfo> getTokenElementsForPaths(List<UniformPath> uniformPaths) throws StorageException {
		// Paths become strings before lookup so the result order follows the given list, not
		// UniformPath ordering.
		return getTokenElements(CollectionUtils.map(uniformPaths, UniformPath::toString));
	}

	/**
	 * Retrieves multiple {@link TokenElementInfo}s with reference equality by uniform path.
	 *
	 * @param uniformPaths   the keys to retrieve the index values for. Do not pass {@link UniformPath}s
	 *                       here, as their order might change when repositories are reloaded!
	 * @param forceExistence if this is true, it is ensured that all of the given elements for the
	 *                       corresponding keys exist (paths must be strings to ensure correct order!)
	 */
	public List<TokenElementInfo> getTokenElements(List<String> uniformPaths, boolean forceExistence)
			throws StorageException {
		// With forceExistence set, the delegate guarantees an entry for each key; the result stays
		// aligned by position with uniformPaths.
		return delegate.getValues(uniformPaths, forceExistence);
	}

	/**
	 * Returns all uniform paths (for which {@link TokenElementInfo} instances are stored). They are
	 * returned as is as JS needs the information. We don't uses UniformPaths here, as their order
	 * might change through Repository reloading and thus, it would lead to problems when combining
	 * information for pairs of repositories.
	 */
	public List<String> getAllUniformPaths() throws StorageException {
		return delegate.getAllKeys();
	}

	/**
	 * Returns all stored uniform paths starting with the given prefix string at once. (PERFORMANCE)
	 */
	public List<String> getUniformPathsStartingWith(String pathPrefix) throws StorageException {
		// A single prefix scan on the store, cheaper than loading all keys and filtering them.
		return delegate.getKeysStartingWith(pathPrefix);
	}

	/**
	 * Returns all uniform paths contained in the index, given a list of uniform paths that are looked
	 * for (PERFORMANCE)
	 */
	public Set<String> getContainedUniformPaths(List<String> uniformPaths) throws StorageException {
		return delegate.getContainedKeys(uniformPaths);
	}

	/**
	 * Delete the stored token elements for the given paths
	 */
	public void removeTokenElements(Collection<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}

	/**
	 * Delete the stored token element for the given path
	 */
	public void removeTokenElement(String uniformPath) throws StorageException {
		delegate.removeValue(uniformPath);
	}

	/**
	 * same as {@link #removeTokenElement(String)} but type-safe
	 */
	public void removeTokenElement(UniformPath uniformPath) throws StorageException {
		// Unlike the other UniformPath overloads, this one builds the key with
		// toStringAsMigrationFrontier() rather than toString(), so it only removes the entry
		// written by setTokenElement if both methods produce the same string for that path.
		delegate.removeValue(uniformPath.toStringAsMigrationFrontier());
	}

	/**
	 * Sets the given {@link TokenElementInfo} instances by uniform path. This method does not
	 * guarantee any consistency, e.g. all associated files of {@link TokenElementInfo} belong to an
	 * equal commit.
	 */
	public void setTokenElements(PairList<String, TokenElementInfo> uniformPathsAndTokenElement)
			throws StorageException {
		// Every element is checked before any value is written, so one bad element leaves the
		// whole batch unwritten instead of half-applied.
		for (TokenElementInfo tokenElementInfo : uniformPathsAndTokenElement.getSecondList()) {
			CodeScopeDetail.verifyCodeScopeDetail(tokenElementInfo);
		}
		delegate.setValues(uniformPathsAndTokenElement);
	}

	/**
	 * Returns a sorted list of all pairs of uniform paths and token elements stored in the index.
	 */
	public PairList<String, TokenElementInfo> getAllTokenElements() throws StorageException {
		return delegate.getAllEntries();
	}

	/**
	 * Returns a sorted list of all pairs of uniform paths and tokens that start with a path prefix.
	 * All entries that *start* with the uniformPathPrefix are returned.
	 */
	public PairList<String, TokenElementInfo> getEntriesByPathPrefix(String pathPrefix) throws StorageException {
		return delegate.getEntriesStartingWith(pathPrefix);
	}

	/**
	 * Returns a sorted list of all pairs of uniform paths and tokens that start with at least one path prefix.
	 * All entries that *start* with the uniformPathPrefix are returned.
	 */
	public PairList<String, TokenElementInfo> getEntriesByPathPrefix(
			List<String> pathPrefixes) throws StorageException {
		return delegate.getEntriesStartingWith(pathPrefixes);
	}

	/**
	 * Returns all elements requested
	 */
	public Map<String, TokenElementInfo> getTokenElementsByUniformPath(
			Collection<String> uniformPaths) throws StorageException {
		return delegate.getValuesByKeys(uniformPaths);
	}

	/**
	 * Removes all token element information.
	 */
	public void removeAllTokenElements() throws StorageException {
		delegate.removeAllEntries();
	}

}
