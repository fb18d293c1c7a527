/*
 * Holds the release-contract attributes of an ABAP object: a sub-object name and type, a
 * compatibility contract, a release state and two usage flags. Jackson builds instances through
 * the annotated constructor and writes them back through the field annotations, both keyed by the
 * same property constants. AbapFileMetadata keeps one as its optional releaseContract value.
 * Instances are mutable, so the setters can fill in an empty contract step by step.
 */
package com.melnevo.index.metadata.abap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A class for release contracts of an ABAP program.
*/
@IndexValueClass
public class ReleaseContract implements Serializable {

	/**
	 * Java serialization checks this value, so changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Each constant names both a field's JSON key and the matching constructor parameter, so
	 * renaming one changes both sides and stops older JSON from mapping.
	 */
	public static final String SUB_OBJECT_NAME_PROPERTY = "subObjectName";
	public static final String SUB_OBJECT_TYPE_PROPERTY = "subObjectType";
	public static final String COMPATIBILITY_CONTRACT_PROPERTY = "compatibilityContract";
	public static final String RELEASE_STATE_PROPERTY = "releaseState";
	public static final String USE_IN_KEY_USER_APPS_PROPERTY = "useInKeyUserApps";
	public static final String USE_IN_SAP_CLOUD_PLATFORM_PROPERTY = "useInSapCloudPlatform";

	@JsonProperty(SUB_OBJECT_NAME_PROPERTY)
	private String subObjectName;

	@JsonProperty(SUB_OBJECT_TYPE_PROPERTY)
	private String subObjectType;

	/**
	 * Nothing maps a null here to ECompatibilityContract.UNKNOWN; the value stays null until it is
	 * set.
	 */
	@JsonProperty(COMPATIBILITY_CONTRACT_PROPERTY)
	private ECompatibilityContract compatibilityContract;

	/**
	 * Like compatibilityContract, this stays null rather than EReleaseState.UNKNOWN_STATE when it
	 * is not given.
	 */
	@JsonProperty(RELEASE_STATE_PROPERTY)
	private EReleaseState releaseState;

	@JsonProperty(USE_IN_KEY_USER_APPS_PROPERTY)
	private boolean useInKeyUserApps;

	@JsonProperty(USE_IN_SAP_CLOUD_PLATFORM_PROPERTY)
	private boolean useInSapCloudPlatform;

	/**
	 * With Jackson's defaults, a key missing from the JSON arrives as null for the object
	 * parameters and false for the two booleans.
	 */
	@JsonCreator
	public ReleaseContract(@JsonProperty(SUB_OBJECT_NAME_PROPERTY) String subObjectName,
			@JsonProperty(SUB_OBJECT_TYPE_PROPERTY) String subObjectType,
			@JsonProperty(COMPATIBILITY_CONTRACT_PROPERTY) ECompatibilityContract compatibilityContract,
			@JsonProperty(RELEASE_STATE_PROPERTY) EReleaseState releaseState,
			@JsonProperty(USE_IN_KEY_USER_APPS_PROPERTY) boolean useInKeyUserApps,
			@JsonProperty(USE_IN_SAP_CLOUD_PLATFORM_PROPERTY) boolean useInSapCloudPlatform) {
		this.subObjectName = subObjectName;
		this.subObjectType = subObjectType;
		this.compatibilityContract = compatibilityContract;
		this.releaseState = releaseState;
		this.useInKeyUserApps = useInKeyUserApps;
		this.useInSapCloudPlatform = useInSapCloudPlatform;
	}

	/**
	 * Return an empty ReleaseContract object, so that we can always work with this type, instead of null
	 */
	public static ReleaseContract getEmptyContract() {
		// The four reference fields are null, so callers of the getters still receive null.
		return new ReleaseContract(null, null, null, null, false, false);
	}

	public void setSubObjectName(String subObjectName) {
		this.subObjectName = subObjectName;
	}

	public void setSubObjectType(String subObjectType) {
		this.subObjectType = subObjectType;
	}

	public void setCompatibilityContract(ECompatibilityContract compatibilityContract) {
		this.compatibilityContract = compatibilityContract;
	}

	public void setReleaseState(EReleaseState releaseState) {
		this.releaseState = releaseState;
	}

	public void setUseInKeyUserApps(boolean useInKeyUserApps) {
		this.useInKeyUserApps = useInKeyUserApps;
	}

	public void setUseInSapCloudPlatform(boolean useInSapCloudPlatform) {
		this.useInSapCloudPlatform = useInSapCloudPlatform;
	}

	public String getSubObjectName() {
		return subObjectName;
	}

	public String getSubObjectType() {
		return subObjectType;
	}

	public ECompatibilityContract getCompatibilityContract() {
		return compatibilityContract;
	}

	public EReleaseState getReleaseState() {
		return releaseState;
	}

	public boolean isUseInKeyUserApps() {
		return useInKeyUserApps;
	}

	public boolean isUseInSapCloudPlatform() {
		return useInSapCloudPlatform;
	}

}
