package com.melnevo.index.resource;

import com.melnevo.index.resource.element_details.CodeScopeDetail;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * An index storing {@link BasicTokenElementInfo}s by their uniform path.
 */
@Index(name = BasicTokenElementIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
         EStorageOption.BRANCHED})
public class BasicTokenElementIndex implements IProjectIndex {

	// Name under which this index is registered through the Index annotation; changing it points
	// the index at different stored data.
	public static final String INDEX_NAME = "basic-token-elements";

	private final ValueIndex<BasicTokenElementInfo> delegate;

	/** Constructor. */
	public BasicTokenElementIndex(IStore store) {
		// Values go through Java serialization, so changes to BasicTokenElementInfo must stay
		// serialization compatible with stored entries.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the token element for the given path or null if the path does not exist. */
	public @Nullable BasicTokenElementInfo getTokenElement(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/**
	 * Returns all {@link BasicTokenElementInfo}s with the given paths in the given order. uniformPaths that do not
	 * exist return null.
	 */
	public List<@Nullable BasicTokenElementInfo> getTokenElements(List<String> uniformPaths) throws StorageException {
		// The result is parallel to the input, one slot per path, with null where a path has no
		// entry.
		return delegate.getValues(uniformPaths);
	}

	/**
	 * Same as {@link #getTokenElements(List)} but for {@link UniformPath}s. Conversion is done using
	 * {@link UniformPathCompatibilityUtil#asUniformPathStrings(List)}.
	 */
	public List<@Nullable BasicTokenElementInfo> getTokenElementsFor(List<UniformPath> uniformPaths)
			throws StorageException {
		// Paths are turned into their string form first, so keys match those written by the string
		// based setters.
		return delegate.getValues(UniformPathCompatibilityUtil.asUniformPathStrings(uniformPaths));
	}

	/** Sets the given {@link BasicTokenElementInfo}s in this index. */
	public void setTokenElements(Collection<BasicTokenElementInfo> tokenElementInfos) throws StorageException {
		// Each element is keyed by its own uniform path; when two elements share a path, the later
		// one decides what is stored.
		var tokenElementValues = new PairList<String, BasicTokenElementInfo>();
		for (BasicTokenElementInfo tokenElementInfo : tokenElementInfos) {
			String uniformPath = tokenElementInfo.getUniformPath();
			tokenElementValues.add(uniformPath, tokenElementInfo);
			// Verification runs inside the loop before anything is written, so a failing element
			// stops the whole batch and nothing reaches the store.
			CodeScopeDetail.verifyCodeScopeDetail(tokenElementInfo);
		}
		delegate.setValues(tokenElementValues);
	}

	/** Sets the given {@link BasicTokenElementInfo} in this index. */
	public void setTokenElement(BasicTokenElementInfo tokenElementInfo) throws StorageException {
		String uniformPath = tokenElementInfo.getUniformPath();
		// Verification comes before the write, so an element that fails it is never stored.
		CodeScopeDetail.verifyCodeScopeDetail(tokenElementInfo);
		delegate.setValue(uniformPath, tokenElementInfo);
	}

	/** Removes the given uniformPaths from this index. */
	public void removeTokenElements(Collection<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}

	/**
	 * Bulk-search for uniformPaths and returns the subset that are keys of elements in this index.
	 */
	public Set<String> getContainedUniformPaths(List<String> uniformPaths) throws StorageException {
		// Only paths that are present come back; the result has no order and carries no
		// duplicates.
		return delegate.getContainedKeys(uniformPaths);
	}

	/**
	 * Get the elements for the given uniformPaths as a map. the order of the uniformPaths does not matter for this
	 * bulk query.
	 */
	public Map<String, BasicTokenElementInfo> getTokenElementsByPath(Collection<String> uniformPaths)
			throws StorageException {
		return delegate.getValuesByKeys(uniformPaths);
	}

	/**
	 * Retrieves all paths in this index in an undefined order. Should be used sparingly, e.g. only to get a path or to
	 * check properties of the set of paths
	 */
	public List<String> getAllUniformPaths() throws StorageException {
		// This loads every key of the index, so its cost grows with the size of the project.
		return delegate.getAllKeys();
	}

	/**
	 * Get all uniformPaths starting with the given {@link String}.
	 */
	public List<String> getUniformPathsStartingWith(String uniformPathPrefix) throws StorageException {
		// This is a plain string prefix match, so a prefix such as "src/a" also matches "src/ab/x"
		// unless it ends with a separator.
		return delegate.getKeysStartingWith(uniformPathPrefix);
	}

	/** Return a {@link PairList} of all {@link BasicTokenElementInfo}s in this index. */
	public PairList<String, BasicTokenElementInfo> getAllTokenElements() throws StorageException {
		return delegate.getAllEntries();
	}
}
