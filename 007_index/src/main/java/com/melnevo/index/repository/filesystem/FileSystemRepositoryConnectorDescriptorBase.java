/*
 * Holds the configuration shared by file system connectors, centred on the user-set input
 * directory. validate checks that directory before use, setCommonParameters hands it to the
 * analysis trigger as the step parameter that FileSystemRepositoryConnector reads into its base
 * directory, and getRepositoryUri turns it into a file URI. The branch name defaults to "default",
 * and revision validation and the preselected-branch check both return false.
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.FileSystemAccessOption;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** A {@link ConnectorDescriptorBase} to specify a file system repository. */
public abstract class FileSystemRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase {

	/** Default branch name if the file system has none or it's unknown. */
	public static final String DEFAULT_BRANCH_NAME = "default";

	/** The input directory parameter. */
	@ConfigExposed(name = INPUT_DIRECTORY_OPTION, description = "The directory containing the code.")
	protected String inputDir;

	/** Name for the input directory option. */
	public static final String INPUT_DIRECTORY_OPTION = "Input directory";

	protected FileSystemRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
		super(connectorType, DEFAULT_BRANCH_NAME);
	}

	@Override
	protected void setCommonParameters(TriggerBuilder analysisTriggerBuilder, ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// The check runs before the parameter is set, so an empty directory never reaches the
		// trigger; the parameter name must equal the connector's @StepParameter name for the value
		// to arrive.
		checkNotEmpty(inputDir, INPUT_DIRECTORY_OPTION);
		analysisTriggerBuilder.setTriggerParameter(FileSystemRepositoryConnector.INPUT_DIRECTORY_PARAMETER, inputDir);
		super.setCommonParameters(analysisTriggerBuilder, triggerCreator);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Checks run in order: empty value, server access rule, existence as a directory, then
		// read permission; the first failure ends validation.
		super.validate();
		if (StringUtils.isEmpty(inputDir)) {
			throw new ConnectorValidationException("Please enter an input directory path!");
		}

		try {
			// The access rule is read from the global server option index, and a StorageException
			// from opening it is reported as a validation failure.
			ServerOptionIndex serverOptionIndex = getContext().getGlobalStorageSystem()
					.openGlobalIndex(ServerOptionIndex.class);
			FileSystemAccessOption option = FileSystemAccessOption.getOption(serverOptionIndex);
			option.validateConnectorAccess(Paths.get(inputDir));
		} catch (StorageException e) {
			throw new ConnectorValidationException(e);
		}

		File directory = new File(inputDir);
		// isDirectory is false both for a missing path and for a regular file, so either case gets
		// this message.
		if (!directory.isDirectory()) {
			throw new ConnectorValidationException("Directory does not exist: " + inputDir);
		}
		if (!directory.canRead()) {
			throw new ConnectorValidationException("Cannot read from directory: " + inputDir);
		}
	}

	@Override
	protected boolean validateRevision(String revision) {
		// Revisions are not validated for file system repositories.
		return false;
	}

	@Override
	protected URI getRepositoryUri() {
		// File.toURI resolves a relative path against the working directory, e.g. an existing
		// directory "/data/src" gives "file:/data/src/".
		return new File(inputDir).toURI();
	}

	@Override
	protected boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(
			String preselectedUIBranchBeforeTransform) {
		return false;
	}
}
