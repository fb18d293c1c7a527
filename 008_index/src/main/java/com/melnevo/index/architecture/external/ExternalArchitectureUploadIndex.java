/*
 * Stores one ArchitectureUploadInfo per commit, keyed by branch and timestamp through the compact
 * commit descriptor serializer, and offers reads, writes and deletes by commit. The static
 * valueRetriever opens this index together with the architecture commit tree, so commit tree nodes
 * can be resolved to the uploads stored here.
 */
package com.melnevo.index.architecture.external;

import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.index.ICommitDescriptorSerializer;
import com.melnevo.index.external.ExternalUploadIndexValueRetriever;
import com.melnevo.index.external.IExternalUploadIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NullMarked;

/**
 * Index to manage {@link ArchitectureUploadInfo}s via {@link CommitDescriptor} keys.
 */
@Index(name = ExternalArchitectureUploadIndex.INDEX_NAME, options = {EStorageOption.BACKUP, EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK, EStorageOption.COMMIT_ISOLATED}, valueClasses = ArchitectureUploadInfo.class)
@NullMarked
public class ExternalArchitectureUploadIndex implements IExternalUploadIndex<ArchitectureUploadInfo> {

	/** Name of this index. */
	public static final String INDEX_NAME = "external-architecture-uploads";

	/** Delegate to handle the actual storage. */
	private final SimpleCrudIndex<CommitDescriptor, ArchitectureUploadInfo> architectureIndex;

	/** Constructor */
	public ExternalArchitectureUploadIndex(IStore store) {
		// Keys are written in the compact branch-and-timestamp form. The cast to the raw
		// ISerializer type lets it be passed as the key serializer whatever its declared type
		// parameter.
		architectureIndex = new SimpleCrudIndex<>(store, (ISerializer) ICommitDescriptorSerializer.BranchTimestamp.COMPACT,
				ISerializer.forSerializable());
	}

	/**
	 * Returns a new {@link ExternalUploadIndexValueRetriever} that can be used to get the value for a commit tree
	 * node.
	 */
	public static ExternalUploadIndexValueRetriever<ArchitectureUploadInfo> valueRetriever(ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Both indexes are opened from the given storage system. The commit tree is the one named
		// by the change retriever, so nodes written there map to commits stored here.
		ExternalArchitectureUploadIndex externalArchitectureUploadIndex = projectStorageSystem.openProjectIndex(ExternalArchitectureUploadIndex.class, null);
		CommitTreeIndex commitTreeIndex = projectStorageSystem.openProjectIndex(CommitTreeIndex.class, ExternalArchitectureUploadChangeRetriever.COMMIT_TREE_INDEX_NAME, null);
		return externalArchitectureUploadIndex.valueRetriever(commitTreeIndex);
	}

	@Override
	public Set<CommitDescriptor> getCommits() throws StorageException {
		// The keys are copied into a new HashSet, so changes to the returned set do not reach the
		// index.
		return new HashSet<>(architectureIndex.getKeys());
	}

	@Override
	public Optional<ArchitectureUploadInfo> tryGetExternalUpload(CommitDescriptor commit) throws StorageException {
		// Looks up the exact commit; an empty Optional means no upload is stored for that branch
		// and timestamp.
		return architectureIndex.get(commit);
	}

	public void deleteExternalUploads(Collection<CommitDescriptor> commits) throws
			StorageException {
		// Removes the uploads of all given commits in one call.
		architectureIndex.remove(commits);
	}

	public void setExternalUpload(CommitDescriptor commit, ArchitectureUploadInfo value) throws
			StorageException {
		architectureIndex.put(commit, value);
	}

	public void setExternalUploads(PairList<CommitDescriptor, ArchitectureUploadInfo> values) throws
			StorageException {
		// Stores all pairs in one call, as the batch form of setExternalUpload.
		architectureIndex.put(values);
	}
}
