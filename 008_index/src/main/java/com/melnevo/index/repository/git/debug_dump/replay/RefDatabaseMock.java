package com.melnevo.index.repository.git.debug_dump.replay;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.RefRename;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.ReflogReader;

/**
 * Mock implementation for {@link RefDatabase}.
 *
 * This class throws a {@link NotImplementedException} exception for methods that will not be needed.
 */
public class RefDatabaseMock extends RefDatabase {

	/**
	 * Replay needs no backing storage, so create and close do nothing.
	 */
	@Override
	public void create() throws IOException {
		// Nothing to do for the mock
	}

	@Override
	public void close() {
		// Nothing to do for the mock
	}

	/**
	 * Name conflict checks are not supported during replay.
	 */
	@Override
	public boolean isNameConflicting(String name) {
		throw new NotImplementedException();
	}

	@Override
	public RefUpdate newUpdate(String name, boolean detach) {
		throw new NotImplementedException();
	}

	@Override
	public RefRename newRename(String fromName, String toName) {
		throw new NotImplementedException();
	}

	@Override
	public Ref exactRef(String name) {
		throw new NotImplementedException();
	}

	@Override
	public Ref peel(Ref ref) {
		// Peeling is only an identity check here; callers must pass refs that are already peeled,
		// otherwise the assertion fails.
		CCSMAssert.isTrue(ref.isPeeled(), "Assuming that ref is already peeled!");
		return ref;
	}

	@Override
	public ReflogReader getReflogReader(Ref ref) throws IOException {
		throw new NotImplementedException();
	}

	@Override
	public Map<String, Ref> getRefs(String prefix) {
		// Listing refs is not supported; replay must not enumerate refs.
		throw new NotImplementedException();
	}

	@Override
	public List<Ref> getAdditionalRefs() {
		throw new NotImplementedException();
	}
}
