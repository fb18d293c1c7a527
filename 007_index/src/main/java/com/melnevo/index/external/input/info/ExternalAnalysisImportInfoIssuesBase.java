/*
 * Generic base for issue import infos that adds the connector id field on top of the common
 * uniform path handling. Subclasses provide the issue list and its analysis result.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssue;

import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores issues as files of the index.
 */
@IndexValueClass(containedInBackup = true)
public abstract class ExternalAnalysisImportInfoIssuesBase<ImportType extends MelnevoIssue>
		extends ExternalAnalysisImportInfo<List<ImportType>> {

	private static final long serialVersionUID = 1L;

	/**
	 * Public, so that subclass creators can bind their connector id parameter to the same JSON
	 * name as the field.
	 */
	public static final String CONNECTOR_ID_PROPERTY = "connectorId";

	/** Identifies the connector these issues belong to. */
	@JsonProperty(CONNECTOR_ID_PROPERTY)
	protected final String connectorId;

	/**
	 * The uniform path is checked and interned by the superclass. The connector id is stored
	 * without a check.
	 */
	protected ExternalAnalysisImportInfoIssuesBase(String uniformPath, String connectorId) {
		super(uniformPath);
		this.connectorId = connectorId;
	}

	public String getConnectorId() {
		return connectorId;
	}

}
