package com.melnevo.index.migration.v123_compile_commands;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Stored form of the result holding spec items at storage version 123.
 */
public class V123ExternalAnalysisResultSpecItems extends V123ExternalAnalysisResultIssueLikeBase<V123SpecItem> {

	private static final long serialVersionUID = 1L;

	/** The spec items. */
	private final List<V123SpecItem> specItems;

	/** Constructor. */
	public V123ExternalAnalysisResultSpecItems(List<V123SpecItem> specItems, String connectorId) {
		super(connectorId);
		this.specItems = specItems;
	}

	/** {@inheritDoc} */
	@Override
	public List<V123SpecItem> getData() {
		return CollectionUtils.asUnmodifiable(specItems);
	}
}
