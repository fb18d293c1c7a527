package com.melnevo.index.repository;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Finds a {@link CommitDescriptor} by its stored revision. */
public interface IRevisionResolver {

	/**
	 * Returns the {@link CommitDescriptor} associated with the given revision used in the stored
	 * {@link IRepositoryLogEntry}s. If no such commit exists, an empty optional is returned.
	 */
	Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) throws StorageException;

}
