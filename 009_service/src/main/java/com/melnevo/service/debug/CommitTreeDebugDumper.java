/*
 * A debug dumper registered under the name commit-tree. It opens the project's storage system and
 * delegates all output to DebugCommitTreeDumpService.generateDump, passing false and null for its
 * remaining options.
 */
package com.melnevo.service.debug;

import com.melnevo.core.debug.DebugDumperBase;
import com.melnevo.core.index.IndexLayer;

import java.io.IOException;
import java.io.PrintWriter;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Dumps the entire commit tree */
public class CommitTreeDebugDumper extends DebugDumperBase {

	/** Constructor */
	public CommitTreeDebugDumper() {
		super("commit-tree", true);
	}

	@Override
	public void dump(IndexLayer indexLayer, InternalProjectId projectId, PrintWriter out)
			throws StorageException, IOException {
		DebugCommitTreeDumpService.generateDump(indexLayer.openProjectStorageSystem(projectId), false, out, null);
	}

}
