/*
 * Builds file system connections from the fields it holds: the input directory, a dynamically
 * accessed branching layer for the cache index, and the server option index opened read-only. Each
 * createConnection call captures the current time in milliseconds, which becomes the revision that
 * connection writes.
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.base.RepositoryConnectorBase;

import java.io.File;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** {@link IRepositoryConnector} for a file system path. */
public class FileSystemRepositoryConnector extends RepositoryConnectorBase<FileSystemRepositoryConnection> {

	/** The base directory parameter. */
	public static final String INPUT_DIRECTORY_PARAMETER = "input-directory";

	/** The base directory. */
	@StepParameter(INPUT_DIRECTORY_PARAMETER)
	private File baseDirectory;

	/** The read/write access to the timestamp indexes. */
	@BranchingLayerAccess.Dynamic(FileSystemCacheIndex.class)
	protected IBranchingLayer fileSystemCacheBranchingLayer;

	/**
	 * Read-only access; it is handed to each connection so the paths of new files can be checked
	 * against the server's file system access option.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@Override
	protected FileSystemRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable,
															  IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		// Captured once per connection. The connection reuses this value for its revision name,
		// change set and commit message, so all three match.
		long timestamp = DateTimeUtils.millisNow();
		return new FileSystemRepositoryConnection(getBaseParameters(), baseDirectory, timestamp,
				fileSystemCacheBranchingLayer, serverOptionIndex);
	}
}
