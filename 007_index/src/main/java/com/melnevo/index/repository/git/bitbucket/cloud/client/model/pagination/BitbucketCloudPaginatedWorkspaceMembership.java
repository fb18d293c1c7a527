/*
 * Concrete page type whose values deserialize as workspace memberships, giving Jackson a
 * non-generic target class.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination;

import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspaceMembership;

public class BitbucketCloudPaginatedWorkspaceMembership
		extends BitbucketCloudPaginatedObject<BitbucketCloudWorkspaceMembership> {
}
