package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Stores usage data of a Melnevo instance, serialized to JSON.
 */
public class UsageData {

	@JsonProperty("instanceId")
	private final String instanceId;

	@JsonProperty("licenseId")
	private final String licenseId;

	@JsonProperty("version")
	private final String version;

	/** Placeholder that is replaced by the actual check sum after serialization. */
	@JsonProperty("checkSum")
	private final String checkSum = "##CHECKSUM-PLACEHOLDER##";

	/**
	 * Optional sections stay null unless the matching reporting option is enabled and collection
	 * succeeds.
	 */
	@JsonProperty("users")
	private UserCounts users;

	@JsonProperty("developers")
	private UserCounts developers;

	@JsonProperty("projects")
	private ProjectConfigurationOverview projects;

	@JsonProperty("systemInformation")
	private SystemInformation systemInformation;

	@JsonProperty("features")
	private FeatureUsageCounts features;

	@JsonProperty("errors")
	private ErrorStatistics errors;

	@JsonProperty("userAgents")
	private Map<String, Integer> userAgents;

	@JsonProperty("sapVersions")
	private SapVersionCounts sapVersions;

	/**
	 * Constructor.
	 */
	public UsageData(String instanceId, String licenseId, String version) {
		this.instanceId = instanceId;
		this.licenseId = licenseId;
		this.version = version;
	}

	/** Sets the user count information on this instance. */
	public void setUsers(UserCounts users) {
		this.users = users;
	}

	/** Sets the developer count information on this instance. */
	public void setDevelopers(UserCounts developers) {
		this.developers = developers;
	}

	/** Sets the project configuration information on this instance. */
	public void setProjects(ProjectConfigurationOverview projects) {
		this.projects = projects;
	}

	/** Sets the system information on this instance. */
	public void setSystemInformation(SystemInformation systemInformation) {
		this.systemInformation = systemInformation;
	}

	/** Sets the feature usage information on this instance. */
	public void setFeatures(FeatureUsageCounts features) {
		this.features = features;
	}

	/** Sets the error information on this instance. */
	public void setErrors(ErrorStatistics errors) {
		this.errors = errors;
	}

	/** Sets the user agent information on this instance. */
	public void setUserAgentInformation(Map<String, Integer> userAgents) {
		this.userAgents = userAgents;
	}

	/** Sets the SAP version information on this instance. */
	public void setSapVersions(SapVersionCounts sapVersions) {
		this.sapVersions = sapVersions;
	}
}
