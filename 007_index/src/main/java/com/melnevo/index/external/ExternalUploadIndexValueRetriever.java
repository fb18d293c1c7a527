package com.melnevo.index.external;

import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTreeNode;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NullMarked;

/**
 * Utility class to retrieve values from an {@link IExternalUploadIndex}.
 * <p>
 * Sensible defaults and boilerplate avoidance for the not-most-convenient
 * interface of {@link IExternalUploadIndex}.
 */
@NullMarked
public class ExternalUploadIndexValueRetriever<VALUE> {

	private final IExternalUploadIndex<VALUE> uploadIndex;
	private final SupplierWithException<CommitTree, StorageException> commitTree;

	/**
	 * Internal constructor. Use {@link IExternalUploadIndex#valueRetriever(CommitTreeIndex)} instead.
	 */
	ExternalUploadIndexValueRetriever(IExternalUploadIndex<VALUE> uploadIndex, CommitTreeIndex commitTreeIndex) {
		this.uploadIndex = Objects.requireNonNull(uploadIndex, "uploadIndex");
		// Loads the commit tree lazily at most once per retriever, so repeated lookups reuse one
		// snapshot and later tree changes are not seen by this instance.
		commitTree = SupplierWithException.memoize(Objects.requireNonNull(commitTreeIndex, "commitTreeIndex")::loadTree);
	}

	/**
	 * Returns the original commit associated with the given analysis commit. Empty, if the original commit no longer
	 * exists in the commit tree.
	 *
	 * @param analysisCommit such as the one found on a {@link ICodeLocation}.
	 */
	public Optional<CommitDescriptor> getOriginalCommit(CommitDescriptor analysisCommit) throws StorageException {
		// Analysis commits carry an adjusted timestamp, so the node is found by branch plus that
		// timestamp and then mapped back to the commit with its original timestamp. If no node
		// matches, the result is empty rather than an error.
		return Optional.ofNullable(commitTree.get().getNodeByBranchAndAdjustedTimestamp(
							   analysisCommit.getBranchName(), analysisCommit.getTimestamp()))
				.map(ICommitTreeNode::getCommitDescriptorWithOriginalTimestamp);
	}

	/**
	 * Returns the data for the given commit as it is stored in the {@link IExternalUploadIndex}. Empty, if no data is
	 * stored for this commit.
	 * <p>
	 * All code must refer to the original commit of the upload. Calling this method with an analysis commit that
	 * differs from the upload commit is always a code smell. However, this is automatically ensured in other methods
	 * that can be called with an analysis commit.
	 */
	private Optional<VALUE> getForExternalUploadCommit(CommitDescriptor externalUploadCommit) throws StorageException {
		// Upload data is keyed by the original upload commit, so callers here must pass that
		// commit and never an analysis commit.
		return uploadIndex.tryGetExternalUpload(externalUploadCommit);
	}

	/**
	 * Returns the data for the commit referred to by the given node. Assumes correct mapping of commit descriptors
	 * to nodes in the commit tree, i.e. that {@link CommitTree#getNodeByCommitDescriptor(CommitDescriptor)} returns
	 * this node when called with the node's commit descriptor.
	 */
	public Optional<VALUE> getForCommitTreeNode(ICommitTreeNode node) throws StorageException {
		// Uses the original timestamp because upload data is stored under the upload commit, not
		// the adjusted analysis commit.
		return getForExternalUploadCommit(node.getCommitDescriptorWithOriginalTimestamp());
	}

	/**
	 * Returns the data for the commit associated with the given analysis commit. Returns empty both if the original
	 * commit is unknown and if no data is stored for the original commit.
	 */
	public Optional<VALUE> getForAnalysisCommit(CommitDescriptor analysisCommit) throws StorageException {
		Optional<CommitDescriptor> originalCommit = getOriginalCommit(analysisCommit);
		// An unknown original commit and a missing upload both give empty, so callers cannot tell
		// the two cases apart.
		if (originalCommit.isEmpty()) {
			return Optional.empty();
		}
		return getForExternalUploadCommit(originalCommit.get());
	}
}
