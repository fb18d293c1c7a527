/*
 * Concrete page type whose values deserialize as pull requests, giving Jackson a non-generic class
 * to target.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination;

import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;

public class BitbucketCloudPaginatedPullRequest
		extends BitbucketCloudPaginatedObject<BitbucketCloudPullRequest> {
}
