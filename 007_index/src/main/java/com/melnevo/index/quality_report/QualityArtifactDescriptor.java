/*
 * Holds the two parts that describe a quality artifact, its metadata and its profile, as an
 * immutable pair that both Jackson and Java serialization can store.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a quality artifact's metadata and profile
 */
@IndexValueClass(containedInBackup = true)
public class QualityArtifactDescriptor implements Serializable {

	/**
	 * Changing this value makes previously Java-serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Protected, so subclasses and classes in this package can reuse the same JSON keys.
	 */
	protected static final String METAINFO_PROPERTY_NAME = "metaInfo";
	protected static final String REPORT_PROFILE_PROPERTY_NAME = "qualityArtifactProfile";
    
	@JsonProperty(METAINFO_PROPERTY_NAME)
	private final QualityArtifactMetaInfo metaInfo;

	@JsonProperty(REPORT_PROFILE_PROPERTY_NAME)
	private final QualityArtifactProfile qualityArtifactProfile;

	@JsonCreator
	public QualityArtifactDescriptor(
			@JsonProperty(METAINFO_PROPERTY_NAME) QualityArtifactMetaInfo metaInfo,
			@JsonProperty(REPORT_PROFILE_PROPERTY_NAME) QualityArtifactProfile qualityArtifactProfile) {
		this.metaInfo = metaInfo;
		this.qualityArtifactProfile = qualityArtifactProfile;
	}

	public QualityArtifactMetaInfo getMetaInfo() {
		return metaInfo;
	}
    
	
	public QualityArtifactProfile getQualityArtifactProfile() {
		return qualityArtifactProfile;
	}

}
