package com.melnevo.index.metadata.abap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.metadata.IFileMetadata;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Metadata for ABAP files.
 */
@IndexValueClass
public class AbapFileMetadata implements IFileMetadata {

	/**
	 * These property names are shared by the field annotations and the creator parameters, so
	 * renaming one changes the JSON key on both sides and breaks reading of previously stored
	 * data.
	 */
	private static final long serialVersionUID = 1L;

	private static final String FILE_PATH_PROPERTY = "filePath";
	public static final String ORIGINATING_SYSTEM_PROPERTY = "originatingSystem";
	public static final String CREATION_DATE_PROPERTY = "creationDate";
	public static final String LAST_UPDATE_DATE_TIME_PROPERTY = "lastUpdateDateTime";
	public static final String PROGRAM_TYPE_PROPERTY = "programType";
	public static final String AUTHORIZATION_GROUP_PROPERTY = "authorizationGroup";
	public static final String IS_RFC_ENABLED_PROPERTY = "isRfcEnabled";
	public static final String IS_GENERATED_CODE_PROPERTY = "isGeneratedCode";
	public static final String LANGUAGE_VERSION_PROPERTY = "languageVersion";
	public static final String RELEASE_CONTRACT_PROPERTY = "releaseContract";

	/**
	 * The path is final and has no setter; all other fields can be changed after construction.
	 */
	@JsonProperty(FILE_PATH_PROPERTY)
	private final String filePath;

	/** The system the file was originating from */
	@JsonProperty(ORIGINATING_SYSTEM_PROPERTY)
	@Nullable
	private String originatingSystem;

	/**
	 * Dates are plain longs, so a missing JSON value reads as 0, not null.
	 */
	@JsonProperty(CREATION_DATE_PROPERTY)
	private long creationDate;

	@JsonProperty(LAST_UPDATE_DATE_TIME_PROPERTY)
	private long lastUpdateDateTime;

	@JsonProperty(PROGRAM_TYPE_PROPERTY)
	@Nullable
	private EAbapProgramType programType;

	@JsonProperty(AUTHORIZATION_GROUP_PROPERTY)
	@Nullable
	private String authorizationGroup;

	@JsonProperty(IS_RFC_ENABLED_PROPERTY)
	private boolean rfcIsEnabled;

	@JsonProperty(IS_GENERATED_CODE_PROPERTY)
	private boolean codeIsGenerated;

	@JsonProperty(LANGUAGE_VERSION_PROPERTY)
	@Nullable
	private EAbapLanguageVersion languageVersion;

	@JsonProperty(RELEASE_CONTRACT_PROPERTY)
	@Nullable
	private ReleaseContract releaseContract;

	@JsonCreator
	public AbapFileMetadata(@JsonProperty(FILE_PATH_PROPERTY) String filePath,
							@JsonProperty(CREATION_DATE_PROPERTY) long creationDate,
							@JsonProperty(LAST_UPDATE_DATE_TIME_PROPERTY) long lastUpdateDateTime,
							@JsonProperty(ORIGINATING_SYSTEM_PROPERTY) @Nullable String originatingSystem,
							@JsonProperty(PROGRAM_TYPE_PROPERTY) @Nullable EAbapProgramType programType,
							@JsonProperty(AUTHORIZATION_GROUP_PROPERTY) @Nullable String authorizationGroup,
							@JsonProperty(LANGUAGE_VERSION_PROPERTY) @Nullable EAbapLanguageVersion languageVersion,
							@JsonProperty(RELEASE_CONTRACT_PROPERTY) @Nullable ReleaseContract releaseContract,
							@JsonProperty(IS_RFC_ENABLED_PROPERTY) boolean rfcIsEnabled,
							@JsonProperty(IS_GENERATED_CODE_PROPERTY) boolean codeIsGenerated) {
		this.filePath = filePath;
		this.creationDate = creationDate;
		this.lastUpdateDateTime = lastUpdateDateTime;
		this.originatingSystem = originatingSystem;
		this.programType = programType;
		this.authorizationGroup = authorizationGroup;
		this.languageVersion = languageVersion;
		this.releaseContract = releaseContract;
		this.rfcIsEnabled = rfcIsEnabled;
		this.codeIsGenerated = codeIsGenerated;
	}

	/**
	 * Only six values become metrics; filePath, releaseContract and the two flags are not
	 * exported. The add order fixes the metric order.
	 */
	@Override
	public PairList<String, Serializable> getMetrics() {
		PairList<String, Serializable> metrics = new PairList<>();
		metrics.add(CREATION_DATE_PROPERTY, creationDate);
		metrics.add(LAST_UPDATE_DATE_TIME_PROPERTY, lastUpdateDateTime);
		// Null string values become an empty CounterSet rather than being left out, so every key
		// is always present.
		metrics.add(ORIGINATING_SYSTEM_PROPERTY, toMetric(originatingSystem));
		// A null program type is counted as NOT_ASSIGNED and a null language version as UNKNOWN by
		// the enum helpers.
		metrics.add(PROGRAM_TYPE_PROPERTY, EAbapProgramType.toMetric(programType));
		metrics.add(LANGUAGE_VERSION_PROPERTY, EAbapLanguageVersion.toMetric(languageVersion));
		metrics.add(AUTHORIZATION_GROUP_PROPERTY, toMetric(authorizationGroup));
		return metrics;
	}

	/** Converts a string metric value into a CounterSet metric. */
	private CounterSet<String> toMetric(@Nullable String value) {
		// An empty string is not null and is counted as a value of its own.
		if (value == null) {
			return CounterSet.empty();
		}
		return new CounterSet<>(value, 1);
	}

	/**
	 * Returns the path to the ABAP file.
	 */
	public String getFilePath() {
		return filePath;
	}

	/** The system the file was originating from */
	public String getOriginatingSystem() {
		// May return null although the type is not marked nullable, as can the other getters of
		// nullable fields.
		return originatingSystem;
	}

	/** Returns the creation date of the program. */
	public long getCreationDate() {
		return creationDate;
	}

	/** Returns the last update time stamp of the program. */
	public long getLastUpdateDateTime() {
		return lastUpdateDateTime;
	}

	/** Set the originatingSystem of this ABAP program */
	public void setOriginatingSystem(String originatingSystem) {
		this.originatingSystem = originatingSystem;
	}

	/** Set the last update time stamp of this ABAP program */
	public void setLastUpdateDateTime(long lastUpdateDateTime) {
		this.lastUpdateDateTime = lastUpdateDateTime;
	}

	/** Set the creation date of this ABAP program */
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	/** Returns true if the abap program is RFC enabled. */
	public boolean isRfcEnabled() {
		return rfcIsEnabled;
	}

	/** Set whether the program can be called via remote function call */
	public void setRfcEnabled(boolean rfcIsEnabled) {
		this.rfcIsEnabled = rfcIsEnabled;
	}

	/** Set the type of the ABAP program */
	public void setProgramType(EAbapProgramType programType) {
		this.programType = programType;
	}

	/** Sets the ABAP language version of a program */
	public void setLanguageVersion(EAbapLanguageVersion languageVersion) {
		this.languageVersion = languageVersion;
	}

	/** Sets the authorization group of a program */
	public void setAuthorizationGroup(String authorizationGroup) {
		this.authorizationGroup = authorizationGroup;
	}

	/** Set the release contract for a program. */
	public void setReleaseContract(ReleaseContract releaseContract) {
		this.releaseContract = releaseContract;
	}

	/**
	 * Sets if the code was generated.
	 */
	public void setCodeIsGenerated(boolean codeIsGenerated) {
		this.codeIsGenerated = codeIsGenerated;
	}

	/** Returns the type of an ABAP program. */
	public EAbapProgramType getProgramType() {
		return programType;
	}

	/** Gets the ABAP language version of a program */
	public EAbapLanguageVersion getLanguageVersion() {
		return languageVersion;
	}

	/** Return the authorization group of a program */
	public String getAuthorizationGroup() {
		return authorizationGroup;
	}

	/** Gets the release contract for a program. */
	public ReleaseContract getReleaseContract() {
		return releaseContract;
	}

	/**
	 * Returns whether the code was automatically generated.
	 */
	public boolean isCodeGenerated() {
		return codeIsGenerated;
	}
}
