package com.melnevo.index.repository.sap.abapsystem.importer;

import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.git.GitCredentials;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;

import java.net.URI;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * A Git repository connection for ABAP repositories, which excludes dictionary files (<code>.abap_ddic</code>)
 * delivered by SAP.
 */
public class AbapGitRepositoryConnection extends GitRepositoryConnection {

	/** Constructor. */
	public AbapGitRepositoryConnection(RepositoryConnectorBaseParameterStep baseParameters,
			GitRepositoryConnectorParameterStep gitParameters,
			URI repositoryUri, String userName, String password, GitPrivateKeyOption sshKey,
			ICancelable cancelable) throws RepositoryException {
		// Username, password and SSH key are bundled together with the URI into one credentials
		// object for the Git base class.
		super(baseParameters, gitParameters, new GitCredentials(userName, password, repositoryUri, sshKey),
				cancelable);
	}

	/** Excludes dictionary files delivered by SAP in addition to the standard exclusions. */
	@Override
	public boolean isIncluded(String path) {
		// A path is kept only if the base class includes it and it is not an SAP delivered
		// dictionary file.
		return super.isIncluded(path) && !isDdicFileFromSAP(path);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isAbapConnection() {
		return true; // this is an ABAP repository connection
	}

	/**
	 * Returns true if a concerned file is a dictionary file delivered from the SAP system, i.e. it starts with a letter
	 * other than Y or Z and is therefore not a customer managed file.
	 */
	public static boolean isDdicFileFromSAP(String filePath) {
		// Only .abap_ddic files are considered; every other file type is never treated as SAP
		// delivered.
		if (!filePath.endsWith(".abap_ddic")) {
			return false;
		}
		// Case is ignored, so "y..." and "z..." count as customer files. The path must not be
		// empty, or charAt(0) throws.
		char firstChar = Character.toUpperCase(filePath.charAt(0));
		// A non letter first character, for example "/NS/TABLE.abap_ddic", is not treated as SAP
		// delivered. Example: "MARA.abap_ddic" is excluded, "ZTABLE.abap_ddic" is kept.
		return Character.isLetter(firstChar) && firstChar != 'Y' && firstChar != 'Z';
	}
}
