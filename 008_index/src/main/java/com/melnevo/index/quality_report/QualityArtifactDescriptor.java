package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Data class holding the generic attributes of a {@link QualityArtifactWithMetaInfo}. */
@IndexValueClass(containedInBackup = true)
public class QualityArtifactDescriptor implements QualityArtifactWithMetaInfo {

	/** Explicit version id */
	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Property name shared by the field, the creator parameter and subclass creators; renaming it
	 * changes the stored JSON key and old data no longer binds.
	 */
	protected static final String METAINFO_PROPERTY_NAME = "metaInfo";

	/**
	 * Same rule as the meta info key: subclasses reuse this name in their own creators, so it must
	 * match the field annotation.
	 */
	protected static final String REPORT_PROFILE_PROPERTY_NAME = "qualityArtifactProfile";

	/** Unique id and meta information describing the report */
	@JsonProperty(METAINFO_PROPERTY_NAME)
	private final QualityArtifactMetaInfo metaInfo;

	/** Profile containing information describing what this artifact is intended to cover. */
	@JsonProperty(REPORT_PROFILE_PROPERTY_NAME)
	private final QualityArtifactProfile qualityArtifactProfile;

	/**
	 * Jackson builds instances through this constructor because the fields are final; both values
	 * are stored as passed, with no null check.
	 */
	@JsonCreator
	public QualityArtifactDescriptor(@JsonProperty(METAINFO_PROPERTY_NAME) QualityArtifactMetaInfo metaInfo, @JsonProperty(REPORT_PROFILE_PROPERTY_NAME) QualityArtifactProfile qualityArtifactProfile) {
		this.metaInfo = metaInfo;
		this.qualityArtifactProfile = qualityArtifactProfile;
	}

	/** {@inheritDoc} */
	@Override
	public QualityArtifactMetaInfo getMetaInfo() {
		return metaInfo;
	}

	/** Returns the profile of the quality artifact. */
	public QualityArtifactProfile getQualityArtifactProfile() {
		return qualityArtifactProfile;
	}

}
