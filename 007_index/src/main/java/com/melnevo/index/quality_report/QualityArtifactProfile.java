/*
 * Describes the comparison settings of a quality artifact: a threshold profile name, a baseline
 * and an end point in time, and a default project and branch path. Each point in time is a
 * QualityArtifactPointInTime, which pairs an EQualityArtifactBaselineType with a timestamp and an
 * optional name. All classes here are immutable value objects whose equals and hashCode cover
 * every field. They are stored through Jackson and Java serialization, with the property-name
 * constants as JSON keys.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This file stores baseline related parameters for a QualityArtifact
 */
@IndexValueClass(containedInBackup = true)
public class QualityArtifactProfile implements Serializable {

	/**
	 * Changing this value makes previously Java-serialized profiles fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	// Attributes
	private static final String PROPERTY_THRESHOLD_PROFILE = "thresholdProfileName";
	private static final String PROPERTY_TYPED_BASELINE = "baselineWithType";
	private static final String PROPERTY_TYPED_END = "endWithType";
	private static final String PROPERTY_DEFAULT_SETTING = "defaultProjectSetting";

	@JsonProperty(PROPERTY_THRESHOLD_PROFILE)
	private final String thresholdProfileName;

	@JsonProperty(PROPERTY_TYPED_BASELINE)
	private final QualityArtifactPointInTime baselineWithType;

	@JsonProperty(PROPERTY_TYPED_END)
	private final QualityArtifactPointInTime endWithType;

	@JsonProperty(PROPERTY_DEFAULT_SETTING)
	private final ProjectBranchPath defaultProjectSetting;

	@JsonCreator
	public QualityArtifactProfile(
			@JsonProperty(PROPERTY_THRESHOLD_PROFILE) String thresholdProfileName,
			@JsonProperty(PROPERTY_TYPED_BASELINE) QualityArtifactPointInTime baselineWithType,
			@JsonProperty(PROPERTY_TYPED_END) QualityArtifactPointInTime endWithType,
			@JsonProperty(PROPERTY_DEFAULT_SETTING) ProjectBranchPath defaultProjectSetting) {
		this.thresholdProfileName = thresholdProfileName;
		this.baselineWithType = baselineWithType;
		this.endWithType = endWithType;
		this.defaultProjectSetting = defaultProjectSetting;
	}

	public String getThresholdProfileName() {
		return this.thresholdProfileName;
	}

	public QualityArtifactPointInTime getBaselineWithType() {
		return this.baselineWithType;
	}

	public QualityArtifactPointInTime getEndWithType() {
		return this.endWithType;
	}

	public ProjectBranchPath getDefaultProjectSetting() {
		return this.defaultProjectSetting;
	}

	@Override
	public int hashCode() {
		// Covers the same four fields as equals, so equal profiles share a hash; the nested points
		// in time contribute through their own hashCode.
		return Objects.hash(thresholdProfileName, baselineWithType, endWithType, defaultProjectSetting);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof QualityArtifactProfile)) {
			return false;
		}

		QualityArtifactProfile other = (QualityArtifactProfile) obj;

		// Objects.equals accepts null on either side, so profiles whose corresponding fields are
		// both null still compare equal.
		return Objects.equals(this.thresholdProfileName, other.thresholdProfileName)
				&& Objects.equals(this.baselineWithType, other.baselineWithType)
				&& Objects.equals(this.endWithType, other.endWithType)
				&& Objects.equals(this.defaultProjectSetting, other.defaultProjectSetting);
	}

	/** defines the way a baseline revision will be calculated */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum EQualityArtifactBaselineType {
		/**
		 * Both Jackson's default enum handling and Java serialization store constants by name, so
		 * renaming a constant breaks stored values, while reordering does not.
		 */
		REVISION,
		BASELINE,
		TIMESTAMP,
		GIT_TAG
	}

	/** Provides the type of the baseline revision and the respective value as timestamp or name */
	@IndexValueClass(containedInBackup = true)
	public static class QualityArtifactPointInTime implements Serializable {

		private static final long serialVersionUID = 1L;

		// attributes
		private static final String PROPERTY_TYPE = "type";
		private static final String PROPERTY_TIMESTAMP = "timestamp";
		private static final String PROPERTY_NAME = "name";

		@JsonProperty(PROPERTY_TYPE)
		private final EQualityArtifactBaselineType type;

		/**
		 * A primitive long, so unlike name it can never be null.
		 */
		@JsonProperty(PROPERTY_TIMESTAMP)
		private final long timestamp;

		@JsonProperty(PROPERTY_NAME)
		private final @Nullable String name;

		@JsonCreator
		public QualityArtifactPointInTime(
				@JsonProperty(PROPERTY_TYPE) EQualityArtifactBaselineType type,
				@JsonProperty(PROPERTY_TIMESTAMP) long timestamp,
				@JsonProperty(PROPERTY_NAME) String name) {
			this.type = type;
			this.timestamp = timestamp;
			this.name = name;
		}

		public EQualityArtifactBaselineType getType() {
			return type;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public @Nullable String getName() {
			return name;
		}

		@Override
		public int hashCode() {
			// Hashes the same three fields that equals compares; Objects.hash boxes the long
			// timestamp.
			return Objects.hash(type, timestamp, name);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof QualityArtifactPointInTime)) {
				return false;
			}

			QualityArtifactPointInTime other = (QualityArtifactPointInTime) obj;

			// Objects.equals boxes both long timestamps and compares them by value, so equal
			// timestamps match.
			return Objects.equals(this.type, other.type)
					&& Objects.equals(this.timestamp, other.timestamp)
					&& Objects.equals(this.name, other.name);
		}
	}
}
