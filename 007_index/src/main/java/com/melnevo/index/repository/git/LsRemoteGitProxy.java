package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;

/** Proxies the access to an {@link LsRemoteCommand}. */
public class LsRemoteGitProxy implements AutoCloseable {

	private final String repositoryIdentifier;
	/**
	 * If this flag is set to true, we will actually open a local repository that serves as a hollow wrapper around the
	 * JGit ls-remote command instance. Otherwise, the remote repository is accessed directly.
	 */
	private final boolean createDummyRepo;
	private File dummyPath;
	private Git git;

	/**
	 * @param repositoryIdentifier
	 *            A unique identifier used to store the local repository without creating conflicts with other local
	 *            repository instances
	 */
	public LsRemoteGitProxy(String repositoryIdentifier, boolean createLocalDummy) {
		this.repositoryIdentifier = repositoryIdentifier;
		createDummyRepo = createLocalDummy;
	}

	/** Creates a {@link LsRemoteCommand} */
	public LsRemoteCommand lsRemote() throws GitAPIException, IOException {
		if (createDummyRepo) {
			return lsRemoteWithDummyRepo();
		} else {
			return Git.lsRemoteRepository();
		}
	}

	private LsRemoteCommand lsRemoteWithDummyRepo() throws GitAPIException, IOException {
		// The dummy repository is created once per proxy and reused by later calls.
		if (git == null) {
			// The random suffix keeps repeated proxies for the same identifier from sharing a
			// directory.
			String dummyName = repositoryIdentifier + UUID.randomUUID();
			dummyPath = new File(FileSystemUtils.concatenatePaths(FileSystemUtils.getTmpDir().getCanonicalPath(),
					dummyName));

			Files.createDirectories(dummyPath.toPath());
			git = Git.init().setDirectory(dummyPath).call();
		}
		return git.lsRemote();
	}

	@Override
	public void close() throws Exception {
		// Only the directory is deleted; the Git instance opened on it is not closed here.
		if (createDummyRepo && dummyPath != null) {
			FileSystemUtils.deleteRecursively(dummyPath);
		}
	}
}
