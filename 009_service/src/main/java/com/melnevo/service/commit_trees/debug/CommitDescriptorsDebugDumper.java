/*
 * Registers a debug dumper named "commit-descriptors" that writes every commit descriptor of a
 * project's store together with its parents. It reuses the plain-text format of
 * DebugCommitDescriptorDumpService.dumpCommits. The store is opened through the index layer from
 * the given project id rather than from a request.
 */
package com.melnevo.service.commit_trees.debug;

import com.melnevo.core.debug.DebugDumperBase;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Dumps all commit descriptors in the project store, including the tree edges, using textual
 * representation.
 */
public class CommitDescriptorsDebugDumper extends DebugDumperBase {

	/** Constructor */
	public CommitDescriptorsDebugDumper() {
		super("commit-descriptors", true);
	}

	@Override
	public void dump(IndexLayer indexLayer, InternalProjectId projectId, PrintWriter writer)
			throws StorageException, IOException {
		// dumpCommits sorts the list first, so the output follows the descriptors' natural order
		// and not the index order. Each commit is printed on a line, followed by its parents
		// indented by four spaces.
		List<ParentedCommitDescriptor> commits = indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(CommitDescriptorIndex.class, null)
				.getAllCommits();
		DebugCommitDescriptorDumpService.dumpCommits(commits, writer);
	}
}
