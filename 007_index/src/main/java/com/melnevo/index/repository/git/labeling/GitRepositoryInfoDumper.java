/*
 * Command-line tool that reads a Git repository info store from the file named by the
 * git-info-store option and prints each commit name with its branch name. The file is imported
 * into an in-memory store, and the lines are ordered by branch name.
 */
package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;
import org.solmerio.lib.commons.options.OptionHandler;

/**
 * Simple logging command-line tool to print Git repository cache information to standard output.
 * In particular, this prints all commit SHA1s and the respective branch names, sorted by branch name.
 */
public class GitRepositoryInfoDumper extends CommandLineBase<StorageException> {

	public static class GitInfoStoreOptions {

		private Path gitInfoStore = null;

		@Option(longName = "git-info-store", description = "sets the path to the git repository info store (extracted from Melnevo backup)")
		public void setGitInfoStorePath(String path) {
			gitInfoStore = Path.of(path);
			// Checks at option-parsing time that the file exists, so getGitInfoIndex only opens a
			// path that existed when the option was set.
			CCSMAssert.isTrue(Files.exists(gitInfoStore), () -> "Git info store does not exist: " + gitInfoStore);
		}

		/** @return an index based on the gitInfoStore path associated with this object. */
		public GitRepositoryInfoIndex getGitInfoIndex() throws StorageException {
			// With no path set, the result is an index over an empty in-memory store.
			if (gitInfoStore == null) {
				return new GitRepositoryInfoIndex(new InMemoryStore());
			}

			IStore store = new InMemoryStore();
			try (DataInputStream dis = new DataInputStream(Files.newInputStream(gitInfoStore))) {
				StorageUtils.importStore(store, dis);
			} catch (IOException e) {
				// Read failures are rethrown as StorageException, the only checked exception that
				// run and main declare.
				throw new StorageException(e.getMessage(), e);
			}
			return new GitRepositoryInfoIndex(new CompressingStore(store));
		}
	}

	@OptionHandler
	private final GitInfoStoreOptions gitInfoStoreOptions = new GitInfoStoreOptions();

	@Override
	protected void run() throws StorageException {
		// run checks the field directly because getGitInfoIndex would silently return an empty
		// index when no path is set.
		if (gitInfoStoreOptions.gitInfoStore == null) {
			printError("Store is missing!");
			printUsageAndExit();
		}

		GitRepositoryInfoIndex gitInfoIndex = gitInfoStoreOptions.getGitInfoIndex();
		Map<String, String> branches = gitInfoIndex.getBranchNamesByCommitName();
		// Entries are sorted by value, the branch name, and printed branch first, so commit abc on
		// branch main prints as "main abc".
		branches.entrySet().stream()
				.sorted(Map.Entry.comparingByValue())
				.forEach(entry -> printInfo(entry.getValue() + " " + entry.getKey()));
	}

	/** Calls {@link #run()}. */
	public static void main(String[] args) throws StorageException {
		LoggingUtils.initLogger();
		execute(GitRepositoryInfoDumper::new, args);
	}

}
