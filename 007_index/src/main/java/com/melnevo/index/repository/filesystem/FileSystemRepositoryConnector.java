package com.melnevo.index.repository.filesystem;

import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.base.RepositoryConnectorBase;

import java.io.File;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * A {@link RepositoryConnectorBase} for the file system.
 */
public class FileSystemRepositoryConnector extends RepositoryConnectorBase<FileSystemRepositoryConnection> {

	/** Name of the step parameter for the input directory. */
	public static final String INPUT_DIRECTORY_PARAMETER = "input-directory";

	/** @see #INPUT_DIRECTORY_PARAMETER */
	@StepParameter(INPUT_DIRECTORY_PARAMETER)
	private File baseDirectory;

	/** The file-system cache branching layer. */
	@BranchingLayerAccess(value = FileSystemCacheIndex.class, indexName = "fs-cache")
	protected IBranchingLayer fileSystemCacheBranchingLayer;

	/**
	 * Only read here, to be passed on to every connection this connector creates.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/**
	 * Stays false unless init is called before a connection is created.
	 */
	private boolean hiddenElementConnector;

	/**
	 * Initializes a filesystem repository connector.
	 *
	 * @param hiddenElementConnector Whether this connector is a hidden element connector.
	 */
	public void init(boolean hiddenElementConnector) {
		this.hiddenElementConnector = hiddenElementConnector;
	}

	@Override
	protected FileSystemRepositoryConnection createConnection(IProfilingMonitor profilingMonitor,
			ICancelable cancelable) throws RepositoryException {
		// The connection gets the wall-clock time at creation, so each new connection carries a
		// fresh timestamp.
		long timestamp = DateTimeUtils.millisNow();
		return new FileSystemRepositoryConnection(getBaseParameters(), baseDirectory, timestamp,
				fileSystemCacheBranchingLayer, hiddenElementConnector, serverOptionIndex);
	}
}
