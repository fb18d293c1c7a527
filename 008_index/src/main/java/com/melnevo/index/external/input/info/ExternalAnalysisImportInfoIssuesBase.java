package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssue;

import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * Base class for {@link MelnevoIssue} objects that are imported as part of an external analysis.
 * To get the benefits of the sealed class hierarchy and the bound on {@link MelnevoIssue}, a separate abstract base
 * class is necessary that then needs to be extended by two final children
 * Parts of the sealed class definition will not be used but are enforced by the language specification.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public abstract sealed class ExternalAnalysisImportInfoIssuesBase<SELF
		extends ExternalAnalysisImportInfoIssuesBase<SELF, ImportType>, ImportType extends MelnevoIssue>
		extends
		ExternalAnalysisImportInfo<List<ImportType>> permits ExternalAnalysisImportInfoIssues, ExternalAnalysisImportInfoSpecItems {

	private static final long serialVersionUID = 1L;

	/**
	 * Required string parameter for classes that should be deserialized as an
	 * {@link ExternalAnalysisImportInfoIssuesBase} object including the {@link MelnevoIssue} elements.
	 */
	public static final String CONNECTOR_ID_PROPERTY = "connectorId";

	/**
	 * The connector id that produced these issues.
	 */
	@JsonProperty(CONNECTOR_ID_PROPERTY)
	protected final String connectorId;

	/**
	 * The connector id is not checked for null here.
	 */
	protected ExternalAnalysisImportInfoIssuesBase(String uniformPath, String connectorId) {
		super(uniformPath);
		// Kept here so both issue subclasses share one definition of the connector id and its JSON
		// name.
		this.connectorId = connectorId;
	}

	@Override
	public boolean equals(Object o) {
		// Matches any subclass of this base, so it relies on the subclasses to check their own
		// concrete type.
		return o instanceof ExternalAnalysisImportInfoIssuesBase<?, ?> that
				&& super.equals(that) && Objects.equals(connectorId, that.connectorId);
	}

	@Override
	public int hashCode() {
		// Adds the connector id to the base hash, keeping hashCode consistent with equals.
		return Objects.hash(super.hashCode(), connectorId);
	}
}
