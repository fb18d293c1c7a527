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
 * {@link GitRepositoryConnection} for ABAP systems that filters out files
 * definition files for SAP delivered object types (tables, domains, ...). These
 * files must not be imported as they cause the ABAP Extractor to fail.
 */
public class AbapGitRepositoryConnection extends GitRepositoryConnection {

	public AbapGitRepositoryConnection(RepositoryConnectorBaseParameterStep baseParameters,
			GitRepositoryConnectorParameterStep gitParameters, URI repositoryUri, String userName, String password,
			GitPrivateKeyOption privateKeyOption, ICancelable cancelable) throws RepositoryException {
		super(baseParameters, gitParameters, new GitCredentials(userName, password, repositoryUri, privateKeyOption),
				cancelable);
	}

	@Override
	public boolean isIncluded(String path) {
		// SAP-delivered DDIC files are excluded even when the base rules would include them.
		return super.isIncluded(path) && !isDdicFileFromSAP(path);
	}

	@Override
	public boolean isAbapConnection() {
		return true;
	}

	@Override
	public boolean requiresFileSystemAccessValidation() {
		// This connection needs no file system access validation, unlike the base connection.
		return false;
	}

	/**
	 * Returns whether the file is a DDIC definition file whose name starts with a
	 * letter other than Y or Z, i.e. lies outside the customer namespace.
	 */
	public static boolean isDdicFileFromSAP(String filePath) {
		if (!filePath.endsWith(".abap_ddic")) {
			return false;
		}
		// Only the first character of the whole path is checked. For example, "zmytab.abap_ddic"
		// gives 'Z', which is kept, while "mara.abap_ddic" gives 'M', which is filtered out. A
		// leading digit or other non-letter is never treated as an SAP file.
		char firstChar = Character.toUpperCase(filePath.charAt(0));
		return Character.isLetter(firstChar) && firstChar != 'Y' && firstChar != 'Z';
	}
}
