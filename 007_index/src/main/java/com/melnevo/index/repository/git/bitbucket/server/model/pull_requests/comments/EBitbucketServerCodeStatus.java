/*
 * Lists the review statuses and wraps each one's name into a status body.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments;

public enum EBitbucketServerCodeStatus {
	APPROVED, NEEDS_WORK, UNAPPROVED;

	public BitbucketServerCodeStatus getStatus() {
		return new BitbucketServerCodeStatus(name());
	}

}
