/*
 * Binds Jira server info JSON and converts its deploymentType, which may be null, to an instance
 * type through EJiraInstanceType.fromType.
 */
package com.melnevo.index.issues.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.jira.synchronization.EJiraInstanceType;

import org.jspecify.annotations.Nullable;

public record JiraServerInfo(@JsonProperty("deploymentType") @Nullable String deploymentType) {

	public EJiraInstanceType getDeploymentType() {
		return EJiraInstanceType.fromType(deploymentType);
	}

}
