package com.melnevo.index.issues.jira.synchronization;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The kind of a Jira instance, which decides the REST API used to fetch issues: Jira Cloud, or a Jira Server or Data
 * Center instance run on premise.
 */
public enum EJiraInstanceType {

	/** Jira Server or Jira Data Center. */
	ON_PREMISE,

	/** Jira Cloud. */
	CLOUD;

	/** The deployment type Jira Cloud reports in its server info. */
	private static final String CLOUD_DEPLOYMENT_TYPE = "Cloud";

	/**
	 * Returns the instance type of the deployment type a Jira instance reports in its server info ("Cloud", "Server"
	 * or "DataCenter", ignoring case). Instances that report none are older Jira Server versions, so they and all
	 * types other than "Cloud" are {@link #ON_PREMISE}.
	 */
	public static EJiraInstanceType fromType(@Nullable String deploymentType) {
		if (deploymentType != null && CLOUD_DEPLOYMENT_TYPE.equalsIgnoreCase(deploymentType.trim())) {
			return CLOUD;
		}
		return ON_PREMISE;
	}
}
