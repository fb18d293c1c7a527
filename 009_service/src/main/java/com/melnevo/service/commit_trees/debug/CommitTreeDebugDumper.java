/*
 * Registers a debug dumper named "commit-tree" that writes each commit tree in a project's store
 * as text, by delegating to DebugCommitTreeDumpService.generateDump.
 */
package com.melnevo.service.commit_trees.debug;

import com.melnevo.core.debug.DebugDumperBase;
import com.melnevo.core.index.IndexLayer;

import java.io.IOException;
import java.io.PrintWriter;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Dumps all commit trees in the project store using textual representation.
 */
public class CommitTreeDebugDumper extends DebugDumperBase {

	/** Constructor */
	public CommitTreeDebugDumper() {
		super("commit-tree", true);
	}

	@Override
	public void dump(IndexLayer indexLayer, InternalProjectId projectId, PrintWriter writer)
			throws StorageException, IOException {
		// Passing false selects plain text over xdot. The null repository id skips the store-name
		// filter, so every tree is dumped under a header naming its store.
		DebugCommitTreeDumpService.generateDump(indexLayer.openProjectStorageSystem(projectId), false, writer, null);
	}
}
