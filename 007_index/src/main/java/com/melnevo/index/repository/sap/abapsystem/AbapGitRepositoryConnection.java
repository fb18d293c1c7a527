package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.git.GitCredentials;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;

import java.net.URI;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Custom implementation for abap git repositories, to allow us to filter out DDIC-Objects
 */
public class AbapGitRepositoryConnection extends GitRepositoryConnection {

	/** Constructor. */
	public AbapGitRepositoryConnection(RepositoryConnectorBaseParameterStep base,
									   GitRepositoryConnectorParameterStep params,
									   URI gitUri, String userName, String password,
									   GitPrivateKeyOption privateKey, ICancelable cancelable) throws RepositoryException {
		super(base, params, new GitCredentials(userName, password, gitUri, privateKey), cancelable);
	}

	/**
	 * Filters out DDIC-Objects from SAPs repository
	 */
	@Override
	public boolean isIncluded(String path) {
		// A path must pass the regular Git include rules and must not be an SAP-owned DDIC object.
		return super.isIncluded(path) && !isDdicFileFromSAP(path);
	}

	/**
	 * Checks whether the file is a DDIC object, created by SAP or not.
	 * Is a file from SAP if following conditions are true:
	 * - it starts with a single alphabetic character
	 * - the character is not 'Y' or 'Z'
	 * - the file ends with .abap_ddic
	 */
	/* package */
	static boolean isDdicFileFromSAP(String filePath) {
		// Only DDIC files are candidates, so any other extension is always kept.
		if (!filePath.endsWith(".abap_ddic")) {
			return false;
		}
		// The first character is upper-cased, so "y" and "z" are treated like "Y" and "Z". An
		// empty path never reaches this point, because it cannot end with the suffix.
		char firstChar = Character.toUpperCase(filePath.charAt(0));
		// Customer objects start with Y or Z. Any other leading letter counts as SAP-owned, while
		// a digit or a symbol such as "/" does not, for example "/ABC/X.abap_ddic" is kept.
		return Character.isLetter(firstChar) && firstChar != 'Y' && firstChar != 'Z';
	}
}
