/*
 * Connects the indexer to a local git repository that holds exported ABAP code for one SAP
 * connection. createConnection derives the git directory from the connection identifier and the
 * server option index, and stops unless that directory and its .git subfolder both exist. It then
 * builds an AbapGitRepositoryConnection on the URI from getRepositoryUri. Configuration and
 * storage failures are rethrown as RepositoryException.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.base.RepositoryConnectorBase;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;

import java.io.File;
import java.net.URI;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/** Indexer plugin that retrieves repositories from ABAP systems *
 * using the Melnevo ABAP code export */
public class AbapRepositoryConnector extends RepositoryConnectorBase<AbapGitRepositoryConnection> {

	public static final String SAP_CONNECTION_IDENTIFIER_PARAMETER = "sap-connection-identifier";

	/**
	 * Filled in as a parameter object; it supplies the server option index used for the path
	 * lookup and the git settings handed to the connection.
	 */
	@StepParameterObject
	private final GitRepositoryConnectorParameterStep gitParameters = new GitRepositoryConnectorParameterStep();

	/**
	 * Optional, so it stays null unless configured, and it is passed unchanged to the path lookup.
	 */
	@StepParameter(value = SAP_CONNECTION_IDENTIFIER_PARAMETER, optional = true)
	protected String sapConnectionIdentifier = null;

	@Override
	public AbapGitRepositoryConnection createConnection(IProfilingMonitor profilingMonitor,
														ICancelable cancelable) throws RepositoryException {
		// Empty credentials and no private key are handed to the connection, because the
		// repository is addressed by a local directory path.
		String userName = "";
		String password = "";
		GitPrivateKeyOption privateKeyOption = null;

		try {
			File expectedGitDir = new File(AbapRepositoryConnectorDescriptor.getGitDirPath(sapConnectionIdentifier,
					gitParameters.getServerOptionIndex()));
			// Both checks are needed, so a plain folder without a .git subfolder fails here
			// instead of becoming a connection.
			if (!expectedGitDir.exists() || !new File(expectedGitDir, ".git").exists()) {
				throw new RepositoryException("There is no git repository at the expected location " + expectedGitDir
						+ ". " + "If you are updating the Melnevo Server, you need to copy/link the "
						+ "sap.abap.system directory from the previous Melnevo to keep those commits. If you set up a "
						+ "new instance, the next invocation of the SAP synchronization should create the git repository "
						+ "and make this error disappear.");
			}

			// Derived from the same identifier and option index as the checked directory, so the
			// URI points at the repository just verified.
			URI repositoryUri = getRepositoryUri(sapConnectionIdentifier, gitParameters.getServerOptionIndex());
			return new AbapGitRepositoryConnection(getBaseParameters(), gitParameters, repositoryUri,
					userName, password, privateKeyOption, cancelable);
		} catch (ProjectConfigurationException | StorageException e) {
			// Both checked exceptions from the path lookup are wrapped, so callers only handle
			// RepositoryException.
			throw new RepositoryException(e);
		}
	}

	/** Returns the resulting repository URI for the SAP system identifier and the server's option index. */
	public static URI getRepositoryUri(String sapConnectionIdentifier, ServerOptionIndex optionIndex) throws ProjectConfigurationException {
		try {
			// The directory path is turned into a string and adjusted into a URI by the git
			// connector, and a StorageException from the lookup is rethrown as
			// ProjectConfigurationException.
			String combinedPath = AbapRepositoryConnectorDescriptor.getGitDirPath(sapConnectionIdentifier, optionIndex)
					.toString();
			return GitRepositoryConnector.adjustGitUrlAndConvertToUri(combinedPath);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
	}
}
