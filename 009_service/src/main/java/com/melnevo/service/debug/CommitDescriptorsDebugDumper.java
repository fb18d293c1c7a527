/*
 * A debug dumper registered under the name commit-descriptors. It reads every commit from the
 * project's commit descriptor index and hands the list to DebugCommitDescriptorDumpService for
 * formatting into the output writer.
 */
package com.melnevo.service.debug;

import com.melnevo.core.debug.DebugDumperBase;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Dumps all known commit descriptors. */
public class CommitDescriptorsDebugDumper extends DebugDumperBase {

	/** Constructor. */
	public CommitDescriptorsDebugDumper() {
		super("commit-descriptors", true);
	}

	@Override
	public void dump(IndexLayer indexLayer, InternalProjectId projectId,
			PrintWriter out) throws StorageException, IOException {
		// The index is opened with a null history option, and getAllCommits returns the full list,
		// which is formatted in one call.
		List<ParentedCommitDescriptor> commits = indexLayer
				.openProjectStorageSystem(projectId)
				.openProjectIndex(CommitDescriptorIndex.class, null)
				.getAllCommits();
		DebugCommitDescriptorDumpService.dumpCommits(commits, out);
	}

}
