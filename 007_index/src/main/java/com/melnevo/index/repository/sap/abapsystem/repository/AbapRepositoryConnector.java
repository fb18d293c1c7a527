/*
 * Opens connections to the local git repository kept for one SAP connection. The SAP connection
 * identifier and the git step parameters are bound from configuration. createConnection resolves
 * the directory from them, checks that a git repository is there and wraps it in an ABAP git
 * connection. The static URI helper is also used by other retrievers.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.base.RepositoryConnectorBase;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapGitRepositoryConnection;

import java.io.File;
import java.net.URI;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * {@link IRepositoryConnector} implementation for ABAP projects.
 */
public class AbapRepositoryConnector extends RepositoryConnectorBase<AbapGitRepositoryConnection> {

	/** Parameter-name for the {@link #sapConnectionIdentifier}. */
	public static final String SAP_CONNECTION_IDENTIFIER_PARAMETER = "sap-connection-identifier";

	/** Parameter object for git connection. */
	@StepParameterObject
	private final GitRepositoryConnectorParameterStep gitParameters =
			GitRepositoryConnectorParameterStep.builder(new GitRepositoryConnectorParameterStep())
					.withConnectorType(ERepositoryConnector.ABAP_GIT).build();

	/** Identifier of the SAP connection whose git repository is used. */
	@StepParameter(value = SAP_CONNECTION_IDENTIFIER_PARAMETER, optional = true)
	protected String sapConnectionIdentifier = null;

	/** {@inheritDoc} */
	@Override
	public AbapGitRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable,
			IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		// No credentials are passed on; the repository is opened from a local directory.
		String userName = "";
		String password = "";
		GitPrivateKeyOption privateKeyOption = null;

		try {
			// Built from the URI returned for the SAP connection; the File constructor that takes
			// a URI expects an absolute file URI.
			File expectedGitDir = new File(
					AbapRepositoryConnectorDescriptor.getGitDirPath(sapConnectionIdentifier, gitParameters.getServerOptionIndex()));
			// Both the directory and its .git subdirectory must exist. Otherwise the message says
			// to copy the old data directory when updating, or to wait for the next SAP
			// synchronization on a new instance.
			if (!expectedGitDir.exists() || !new File(expectedGitDir, ".git").exists()) {
				throw new RepositoryException(
						"There is no git repository at the expected location " + expectedGitDir + ". If you are updating the Melnevo Server," +
								" you need to copy/link the sap.abap.system directory from the previous Melnevo to keep those commits." +
								" If you set up a new instance, the next invocation of the SAP synchronization should create the git repository" +
								" and make this error disappear.");
			}

			// The URI is resolved a second time through the static helper, which adjusts the path
			// into a git URL before conversion, unlike the raw directory checked above.
			URI repositoryUri = getRepositoryUri(sapConnectionIdentifier, gitParameters.getServerOptionIndex());
			return new AbapGitRepositoryConnection(getBaseParameters(), gitParameters, repositoryUri, userName, password,
					privateKeyOption, cancelable);
		} catch (ProjectConfigurationException | StorageException e) {
			// Configuration and storage failures both surface as a repository exception, the only
			// checked type this method declares.
			throw new RepositoryException(e);
		}
	}

	/**
	 * Resolves the git directory of the SAP connection and adjusts it into a git URI; storage
	 * failures are rethrown as configuration exceptions.
	 */
	public static URI getRepositoryUri(String sapConnectionIdentifier, ServerOptionIndex optionIndex) throws ProjectConfigurationException {

		try {
			String combinedPath = AbapRepositoryConnectorDescriptor.getGitDirPath(sapConnectionIdentifier, optionIndex)
					.toString();
			return GitRepositoryConnector.adjustGitUrlAndConvertToUri(combinedPath);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
	}
}
