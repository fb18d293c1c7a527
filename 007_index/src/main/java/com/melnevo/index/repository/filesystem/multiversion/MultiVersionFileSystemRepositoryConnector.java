/*
 * Creates the connection for a multi-version file system import from two configured inputs. The
 * first is the input-directory step parameter, used as the base directory; the second is the
 * server option index, declared for read-only access.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.base.RepositoryConnectorBase;

import java.io.File;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Connector for multi-version filesystem imports.
 */
public class MultiVersionFileSystemRepositoryConnector
        extends RepositoryConnectorBase<MultiVersionFileSystemRepositoryConnection> {

    /**
     * The version directory.
     */
    @StepParameter("input-directory") private File baseDirectory;

    /**
     * Server option index.
     */
    @GlobalIndexAccess(EIndexAccessMode.READ_ONLY) private ServerOptionIndex serverOptionIndex;

    @Override
    protected MultiVersionFileSystemRepositoryConnection createConnection(
            IProfilingMonitor profilingMonitor,
            ICancelable cancelable
    ) throws RepositoryException {
        // All directory scanning and commit grouping happens in the connection constructor, so a
        // bad base path surfaces here as a RepositoryException.
        return new MultiVersionFileSystemRepositoryConnection(getBaseParameters(), baseDirectory, serverOptionIndex);
    }
}
