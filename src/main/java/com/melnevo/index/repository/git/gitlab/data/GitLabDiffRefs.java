package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The commits that the diff of a GitLab merge request version is made of: the merge base of source and target
 * branch, the commit the diff starts from (the head of the target branch) and the head of the source branch. A
 * position of a diff note names all three.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitLabDiffRefs {

	@JsonProperty("base_sha")
	private final String baseSha;

	@JsonProperty("start_sha")
	private final String startSha;

	@JsonProperty("head_sha")
	private final String headSha;

	@JsonCreator
	public GitLabDiffRefs(@JsonProperty("base_sha") String baseSha, @JsonProperty("start_sha") String startSha,
			@JsonProperty("head_sha") String headSha) {
		this.baseSha = baseSha;
		this.startSha = startSha;
		this.headSha = headSha;
	}

	/** The SHA of the merge base of source and target branch. */
	public String getBaseSha() {
		return baseSha;
	}

	/** The SHA of the commit of the target branch that the diff starts from. */
	public String getStartSha() {
		return startSha;
	}

	/** The SHA of the head commit of the source branch. */
	public String getHeadSha() {
		return headSha;
	}
}
