package com.melnevo.index.resource.code_links;

import com.melnevo.index.resource.FormattedTokenElementInfo;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * A class which constructs some kind of links from parts of one elements code
 * to other elements or parts of them. A {@link FormattedTokenElementInfo} for
 * the element needs to be provided.
 * <p>
 * <b>IMPLEMENTATION NOTE:</b> Implementations can determine themselves whether
 * to use all or a subset of the provided information.
 */
public interface ICodeLinkProvider {

	/** Registers links for an element */
	public void registerLinks(FormattedTokenElementInfo targetInfo, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccessOption) throws StorageException;

}
