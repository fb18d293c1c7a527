/*
 * Concrete page type whose values deserialize as pull request comments, giving Jackson a
 * non-generic class to target.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination;

import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequestComment;

public class BitbucketCloudPaginatedPullRequestComment
		extends BitbucketCloudPaginatedObject<BitbucketCloudPullRequestComment> {
}
