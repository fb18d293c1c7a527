/*
 * Holds the spec items imported for one uniform path and connector, read and written through
 * Jackson, and turns them into an ExternalAnalysisResultSpecItems on request. The constructor
 * passes path and connector to the base class and keeps the list here; equals and hashCode both
 * build on that base-class state plus the list.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultSpecItems;
import com.melnevo.wia.SpecItem;

import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Info used to store the analysis result of an actual spec items file. */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoSpecItems
		extends ExternalAnalysisImportInfoIssuesBase<ExternalAnalysisImportInfoSpecItems, SpecItem> {

	/** {@link SerializationUID}. */
	private static final long serialVersionUID = 1;

	/**
	 * Shared by the field annotation and the creator parameter, so reading and writing use the
	 * same JSON key.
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
		// Callers get the list through CollectionUtils.asUnmodifiable, whereas
		// createAnalysisResult passes the stored list itself.
		return CollectionUtils.asUnmodifiable(specItems);
	}

	@Override
	public ExternalAnalysisResultSpecItems createAnalysisResult() {
		return new ExternalAnalysisResultSpecItems(specItems, connectorId);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.SPEC_ITEMS;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// The pattern match rejects null and foreign types before the base-class comparison;
		// hashCode mixes the same two parts, keeping both methods consistent.
		return o instanceof ExternalAnalysisImportInfoSpecItems that && (super.equals(that) && Objects.equals(specItems, that.specItems));
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), specItems);
	}
}
