/*
 * Rebuilds a JGit Ref from a RefDump with fixed answers: it is never symbolic, is its own leaf,
 * has no storage, and counts as peeled only when it has no target.
 */
package com.melnevo.index.repository.git.debug_dump.replay;

import com.melnevo.index.repository.git.debug_dump.dump.RefDump;

import java.util.Optional;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;

public class RefMock implements Ref {
	private final String name;
	private final ObjectId objectId;
	private final ObjectId peeledObjectId;
	private final RefMock target;

	public RefMock(RefDump refDump) {
		this.name = refDump.name;
		// fromString needs a full hexadecimal object id; the peeled id stays null when the dump
		// has none.
		this.objectId = ObjectId.fromString(refDump.objectId);
		this.peeledObjectId = Optional.ofNullable(refDump.peeledObjectId)
				.map(ObjectId::fromString)
				.orElse(null);
		// Target dumps are converted recursively, so a chain of dumped targets becomes a chain of
		// RefMocks.
		this.target = Optional.ofNullable(refDump.target)
				.map(RefMock::new)
				.orElse(null);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isSymbolic() {
		return false;
	}

	@Override
	public Ref getLeaf() {
		return this;
	}

	@Override
	public Ref getTarget() {
		// Without a target, the ref returns itself.
		return Optional.ofNullable(target)
				.map(Ref.class::cast)
				.orElse(this);
	}

	@Override
	public ObjectId getObjectId() {
		return objectId;
	}

	@Override
	public ObjectId getPeeledObjectId() {
		return peeledObjectId;
	}

	@Override
	public boolean isPeeled() {
		return target == null;
	}

	@Override
	public Storage getStorage() {
		return null;
	}
}
