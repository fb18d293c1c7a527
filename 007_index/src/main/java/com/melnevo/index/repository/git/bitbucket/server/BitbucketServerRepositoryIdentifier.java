package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

/**
 * A owner/reponame pair that identifies a BitBucket Server repository uniquely. Owner and repository name are
 * stored in lower case.
 */
public class BitbucketServerRepositoryIdentifier extends PlatformRepositoryIdentifier {

	/** Constructor */
	public BitbucketServerRepositoryIdentifier(String owner, String repo) {
		// Lower-casing makes identifiers that differ only in case equal, e.g. "ABC"/"Tool" and
		// "abc"/"tool"; a null owner or repo throws here.
		super(owner.toLowerCase(), repo.toLowerCase());
	}

	/**
	 * Creates a {@link BitbucketServerRepositoryIdentifier} from the given
	 * {@link PlatformRepositoryIdentifier}.
	 *
	 * @param repositoryIdentifier the base identifier
	 */
	public BitbucketServerRepositoryIdentifier(PlatformRepositoryIdentifier repositoryIdentifier) {
		this(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo());
	}

	/** Creates an instance from a repository name. */
	public static BitbucketServerRepositoryIdentifier fromRepositoryName(String repositoryName) {
		return new BitbucketServerRepositoryIdentifier(PlatformRepositoryIdentifier.fromRepositoryName(repositoryName));
	}

}
