/*
 * Concrete page type whose values deserialize as repositories, giving Jackson a non-generic target
 * class.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination;

import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;

public class BitbucketCloudPaginatedRepository extends BitbucketCloudPaginatedObject<BitbucketCloudRepository> {
}
