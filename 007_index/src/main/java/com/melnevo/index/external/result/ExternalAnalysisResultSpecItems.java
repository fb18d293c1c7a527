/*
 * Holds spec items read from external analysis input together with the connector id, which is
 * passed on to the base class.
 */
package com.melnevo.index.external.result;

import com.melnevo.wia.SpecItem;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Represents SpecItems read from the external analysis input. */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResultSpecItems extends ExternalAnalysisResultIssueLikeBase<SpecItem> {

	private static final long serialVersionUID = 1L;

	private final List<SpecItem> specItems;

	public ExternalAnalysisResultSpecItems(List<SpecItem> specItems, String connectorId) {
		super(connectorId);
		// The list is stored as passed, without a copy, and is only wrapped as unmodifiable when
		// getData is called.
		this.specItems = specItems;
	}

	@Override
	public List<SpecItem> getData() {
		return CollectionUtils.asUnmodifiable(specItems);
	}
}
