/*
 * Minimal JGit Repository used for replay. It is built on an in-memory repository builder and
 * treats create as a no-op. Ref lookups are answered by a fresh RefDatabaseMock, and every other
 * overridden operation throws NotImplementedException.
 */
package com.melnevo.index.repository.git.debug_dump.replay;

import java.io.IOException;

import org.apache.commons.lang3.NotImplementedException;
import org.eclipse.jgit.attributes.AttributesNodeProvider;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.ReflogReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;

/**
 * Mock implementation for {@link Repository}.
 *
 * This class throws a {@link NotImplementedException} exception for methods that will not be needed.
 */
public class RepositoryMock extends Repository {

	public RepositoryMock() {
		// Repository's constructor requires a builder, so a default in-memory builder is passed
		// with no options set.
		super(new InMemoryRepository.Builder());
	}

	@Override
	public void create(boolean bare) throws IOException {
		// Nothing to do for the mock
	}

	@Override
	public String getIdentifier() {
		throw new NotImplementedException();
	}

	@Override
	public ObjectDatabase getObjectDatabase() {
		throw new NotImplementedException();
	}

	@Override
	public RefDatabase getRefDatabase() {
		// A new RefDatabaseMock is returned on each call, so callers share no ref state; its peel
		// accepts only refs that are already peeled.
		return new RefDatabaseMock();
	}

	@Override
	public StoredConfig getConfig() {
		throw new NotImplementedException();
	}

	@Override
	public AttributesNodeProvider createAttributesNodeProvider() {
		throw new NotImplementedException();
	}

	@Override
	public void scanForRepoChanges() {
		throw new NotImplementedException();
	}

	@Override
	public void notifyIndexChanged(boolean internal) {
		throw new NotImplementedException();
	}

	@Override
	public ReflogReader getReflogReader(String refName){
		throw new NotImplementedException();
	}
}
