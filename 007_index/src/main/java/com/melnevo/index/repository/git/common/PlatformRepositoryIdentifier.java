package com.melnevo.index.repository.git.common;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * An identifier for platform repositories, consisting of owner and repository name.
 */
public class PlatformRepositoryIdentifier {
	private final String owner;
	private final String repo;

	public PlatformRepositoryIdentifier(String owner, String repo) {
		this.owner = owner;
		this.repo = repo;
	}

	/** Creates a {@link PlatformRepositoryIdentifier} from The full repository name, in the form {@code [^/]+/[^/]+}. */
	public static PlatformRepositoryIdentifier fromRepositoryName(String repositoryName) {
		// Unlike splitRepositoryName, this splits on every slash, so "a/b/c" fails the assertion
		// instead of keeping "b/c" as the repository.
		String[] parts = repositoryName.split("/");
		CCSMAssert.isTrue(parts.length == 2, () -> "Invalid repository name '" + repositoryName + "': not in the form '[^/]+/[^/]+'.");
		return new PlatformRepositoryIdentifier(parts[0], parts[1]);
	}

	/** The combined name of the repository, in the form {@code [^/]+/[^/]+}.  */
	public String asRepositoryName() {
		return owner + "/" + repo;
	}

	public String getOwner() {
		return owner;
	}

	public String getRepo() {
		return repo;
	}
}
