package com.melnevo.index.metadata.abap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.ICounterSetMetricValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * ABAP versions corresponding to the annotation exported in the
 * R3TR PROG:programm. R3TR FUGR:*.FUGR:program
 * and R3TR CLAS:*.CS:node/CS:source
 */
@ExportToTypeScript
@IndexValueClass
public enum EAbapLanguageVersion implements ICounterSetMetricValue {

	/** Used for unforeseen annotation values, to avoid <code>null</code> */
	UNKNOWN('~', "Unknown"),

	/**
	 * Obsolete ABAP
	 * <p>
	 * Legacy program, no explicit version specified programs and includes. Programs and includes with ABAP language version obsolete ABAP (SPACE) are not subjected to any checks and do not undergo a release contract check when used in higher ABAP language versions in the package.
	 */
	OBSOLETE_ABAP(' ', "Obsolete"),

	/**
	 * The entries' order defines the order of UI_METRIC_VALUE_NAMES and the lookup order in
	 * getLanguageVersionFromId.
	 */
	STANDARD_ABAP('X', "Standard"),

	/**
	 * ABAP for Key Users
	 * <p>
	 * Please note that for enhancement points and enhancement spots of the ABAP language version "ABAP for key
	 * users", the "Development object can be used in key user apps" property must also be set to "X".
	 */
	ABAP_FOR_KEY_USERS('2', "Key Users"),

	/**
	 * Static ABAP with Restricted Object Use
	 * <p>
	 * You can set this value for subroutine pools, function modules and includes of function pools, class pools and
	 * interface pools. All other ABAP files will produce the error message 'Invalid value for language version
	 * specified.' during a source check. You cannot change a local object of ABAP language version obsolete ABAP to
	 * static ABAP with restricted object use.
	 */
	STATIC_ABAP_WITH_RESTRICTED_OBJECT_USE('3', "Static ABAP (Restricted)"),

	/**
	 * Each versionId must be unique; the lookup returns the first match in declaration order.
	 */
	STANDARD_ABAP_WITH_RESTRICTED_OBJECT_USE('4', "Standard ABAP (Restricted)"),
	
	/**
	 * ABAP for cloud development
	 */
	ABAP_FOR_CLOUD_DEVELOPMENT('5', "Cloud");
	
	/**
	 * These names link the field annotations to the creator parameters for JSON.
	 */
	private static final String VERSION_ID_PROPERTY = "versionId";
	private static final String HUMAN_READABLE_NAME_PROPERTY = "humanReadableName";
	
	@JsonProperty(VERSION_ID_PROPERTY)
	private final char versionId;

	@JsonProperty(HUMAN_READABLE_NAME_PROPERTY)
	private final String humanReadableName;

	/**
	 * Ensures that we do not need to create a list on every
	 * call to {@link #allUiMetricValueNames} which needs to
	 * be called for every single metric.
	 */
	private static final List<String> UI_METRIC_VALUE_NAMES = Arrays.stream(EAbapLanguageVersion.values())
			.map(EAbapLanguageVersion::toUiMetricValueName).toList();

	/**
	 * Java always uses the declared constants; this annotation only tells Jackson how the two
	 * properties map.
	 */
	@JsonCreator
	EAbapLanguageVersion(@JsonProperty(VERSION_ID_PROPERTY) char versionId,
						 @JsonProperty(HUMAN_READABLE_NAME_PROPERTY) String humanReadableName) {
        this.versionId = versionId;
        this.humanReadableName = humanReadableName;
    }

	/**
	 * Extracts a language version from an ABAP version annotation within an ABAP program
	 * or include.
	 *
	 * @param versionId Char annotation value corresponding to one of this enum's entries
	 * @return Corresponding ABAP language version, or {@link #UNKNOWN} if no fitting version is found
	 */
	public static EAbapLanguageVersion getLanguageVersionFromId(char versionId) {
		// UNKNOWN is not skipped, so the id '~' maps to UNKNOWN the same way an unmatched id falls
		// back to it. Example: '5' gives ABAP_FOR_CLOUD_DEVELOPMENT, 'Z' gives UNKNOWN.
		for (EAbapLanguageVersion languageVersion : EAbapLanguageVersion.values()) {
			if (languageVersion.versionId == versionId) {
				return languageVersion;
			}
		}
		return UNKNOWN;
	}

	public char getVersionId() {
		return versionId;
	}

	/**
	 * Converts an ABAP language version into a {@link CounterSet} metric.
	 * <code>null</code> is counted as {@link EAbapLanguageVersion#UNKNOWN}.
	 *
	 * @param langVersion the language version to convert
	 * @return metric marking this instance
	 */
	public static CounterSet<EAbapLanguageVersion> toMetric(EAbapLanguageVersion langVersion) {
		// Null and UNKNOWN both count as UNKNOWN, so a metric never holds null.
		if (langVersion == null || langVersion == UNKNOWN) {
			return new CounterSet<>(UNKNOWN, 1);
		}
		return new CounterSet<>(langVersion, 1);
	}

	@Override
	public String toUiMetricValueName() {
		return this.humanReadableName;
	}

	@Override
	public Collection<String> allUiMetricValueNames() {
		// Returns the shared list built once; toList() makes it unmodifiable, so callers cannot
		// change it.
		return UI_METRIC_VALUE_NAMES;
	}

}
