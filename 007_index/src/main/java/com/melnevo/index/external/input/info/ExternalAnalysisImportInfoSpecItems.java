/*
 * Holds spec items under a given uniform path together with a connector id, which goes to the
 * issues base class, and turns both into an ExternalAnalysisResultSpecItems on request.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultSpecItems;
import com.melnevo.wia.SpecItem;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Represents spec items attached to additional uniform path. */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoSpecItems extends ExternalAnalysisImportInfoIssuesBase<SpecItem> {

	private static final long serialVersionUID = 1L;
	/**
	 * The JSON key is hyphenated, unlike the camel-case keys of the other infos, and stored JSON
	 * must use this exact key to be read back.
	 */
	private static final String SPEC_ITEMS_PROPERTY = "spec-items";

	@JsonProperty(SPEC_ITEMS_PROPERTY)
	private final List<SpecItem> specItems;

	@JsonCreator
	public ExternalAnalysisImportInfoSpecItems(
			@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(SPEC_ITEMS_PROPERTY) List<SpecItem> specItems,
			@JsonProperty("connectorId") String connectorId) {
		super(uniformPath, connectorId);
		this.specItems = specItems;
	}

	@Override
	public List<SpecItem> getData() {
		// getData hands out a read-only view, while createAnalysisResult receives the list itself
		// along with the inherited connectorId.
		return CollectionUtils.asUnmodifiable(specItems);
	}

	@Override
	public ExternalAnalysisResultSpecItems createAnalysisResult() {
		return new ExternalAnalysisResultSpecItems(specItems, connectorId);
	}
}
