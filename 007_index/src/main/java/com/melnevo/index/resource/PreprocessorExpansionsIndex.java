/*
 * Keeps the preprocessor token replacements recorded for each file, keyed by uniform path, in a
 * branched, compressed ValueIndex over the given store. A write stores the whole list for one
 * path. Reads accept either a UniformPath or a plain string, and both go through the string
 * overload, so they share one key form and the same empty-list handling.
 */
package com.melnevo.index.resource;

import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Index for storing preprocessor expansions data */
@Index(name = PreprocessorExpansionsIndex.INDEX_NAME,
		options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class PreprocessorExpansionsIndex implements IProjectIndex {

	public static final String INDEX_NAME = "preprocessor-expansions";

	// The value type is the concrete ArrayList rather than List, so the setter also takes an
	// ArrayList.
	private final ValueIndex<ArrayList<PreprocessorTokenReplacement>> delegateIndex;

	public PreprocessorExpansionsIndex(IStore store) {
		delegateIndex = ValueIndex.forSerializable(store);
	}

	/** Register preprocessor expansions for a given path */
	public void setExpansionsForUniformPath(String uniformPath,
			ArrayList<PreprocessorTokenReplacement> preprocessorTokenReplacements) throws StorageException {
		delegateIndex.setValue(uniformPath, preprocessorTokenReplacements);
	}

	public List<PreprocessorTokenReplacement> getExpansionsForUniformPath(UniformPath uniformPath)
			throws StorageException {
		// Uses toString so that this overload looks up the same key as a plain string path.
		return getExpansionsForUniformPath(uniformPath.toString());
	}

	public List<PreprocessorTokenReplacement> getExpansionsForUniformPath(String uniformPath) throws StorageException {
		// emptyIfNull turns a null result into an empty list, so a path that never had expansions
		// set yields an empty list instead of null.
		return CollectionUtils.emptyIfNull(delegateIndex.getValue(uniformPath));
	}
}
