/*
 * Holds the input directory setting shared by file system connector descriptors, checks it, and
 * passes it to the triggers as the connector's input directory parameter. Validation runs in a
 * fixed order: base checks, a non-empty path, the server's file system access option, then
 * existence as a directory and readability. Every revision string is rejected, and the default
 * branch name is fixed to "default".
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.FileSystemAccessOption;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

public abstract class FileSystemRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase {

    public static final String DEFAULT_BRANCH_NAME = "default";

    @ConfigExposed(name = "Input directory", description = "The directory containing the code.", required = true)
    protected String inputDir;

    /** The input directory option. */
    public static final String INPUT_DIRECTORY_OPTION = "Input directory";

    protected FileSystemRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
        super(connectorType, DEFAULT_BRANCH_NAME);
    }

    @Override
    protected void setConnectorParameters(TriggerBuilder triggerBuilder,
                                          ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
        // Fails configuration for an empty directory before any trigger parameter is set.
        checkNotEmpty(inputDir, INPUT_DIRECTORY_OPTION);
        // The key must match the step parameter name on FileSystemRepositoryConnector, which reads
        // this value into its base directory.
        triggerBuilder.setTriggerParameter(FileSystemRepositoryConnector.INPUT_DIRECTORY_PARAMETER, inputDir);
        super.setConnectorParameters(triggerBuilder, triggerCreator);
    }

    @Override
    public void validate() throws ConnectorValidationException {
        super.validate();
        if (StringUtils.isEmpty(inputDir)) {
            throw new ConnectorValidationException("Please enter an input directory path!");
        }
        // Access is checked against the server option before the disk is touched, so a path
        // outside the permitted locations is rejected even if it exists.
        try {
            ServerOptionIndex serverOptionIndex = getContext().getGlobalStorageSystem()
                    .openGlobalIndex(ServerOptionIndex.class);
            FileSystemAccessOption.getOption(serverOptionIndex).validateConnectorAccess(Paths.get(inputDir));
        } catch (StorageException e) {
            throw new ConnectorValidationException(e);
        }

        // A path naming a regular file fails the directory check; an existing but unreadable
        // directory passes it and then fails the readability check.
        File file = new File(inputDir);
        if (!file.isDirectory()) {
            throw new ConnectorValidationException("Directory does not exist: " + inputDir);
        }
        if (!file.canRead()) {
            throw new ConnectorValidationException("Cannot read from directory: " + inputDir);
        }
    }

    @Override
    protected boolean validateRevision(String revision) {
        // Every revision string is reported as invalid for this connector type.
        return false;
    }

    @Override
    protected URI getRepositoryUri() {
        // A relative input path is resolved against the process's working directory when File
        // builds the URI.
        return new File(inputDir).toURI();
    }

    @Override
    protected boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(
            String preselectedUIBranchBeforeTransform) {
        return false;
    }
}
