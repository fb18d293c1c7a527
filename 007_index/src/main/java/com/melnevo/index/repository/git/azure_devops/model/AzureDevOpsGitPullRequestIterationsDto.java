/*
 * Reads only the count field of a response; a missing count leaves zero.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AzureDevOpsGitPullRequestIterationsDto {
	@JsonProperty("count")
	private int count;

	public int getCount() {
		return count;
	}
}
