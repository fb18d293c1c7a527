package com.melnevo.index.repository.sap.abapsystem.importer.snc;

import java.util.List;

/**
 * Represents sapgenpse which is a command line tool to manage SAP Secure Network Communications (SNC) Personal Security
 * Environment (PSE) and the Credentials file.
 * <p>
 * An implementation of this interface could call the executable sapgenpse with command-line arguments.
 */
public interface ISapgenpseRunner {

	/**
	 * The result of an execution of the sapgenpse executable.
	 * 
	 * @param returnCode the return code of the executed process
	 * @param output an optional (can be empty) text which is mapped from the <code>InputStream</code> of the Process.
	 * @param errorsAndWarnings an optional (can be empty) text which is mapped from the <code>ErrorStream</code> of the
	 *            Process. This can contain the list of PSE files which have been added to the Credentials file, info
	 *            messages, or warnings about PSE files which could not be added to the Credentials file.
	 */
	record ExecutionResult(int returnCode, String output, String errorsAndWarnings) {
	}

	/**
	 * Creates the Credentials file in the security directory by executing the following command:
	 * <p>
	 * {@code sapgenpse seclogin -p pse_file1 [ -O operating_system_user ] && ... && sapgenpse seclogin -p pse_fileN
	 * [ -O operating_system_user ] }
	 * <p>
	 * That means all the given PSE files will be added to the Credentials file.
	 * <p>
	 * To overwrite an existing Credentials file, the old file has to be renamed (backed up) before calling this method,
	 * because sapgenpse uses the existing Credentials file when adding PSE files with the <code>-O
	 * operating_system_user</code> argument.
	 * 
	 * @param sortedPseFiles an ordered list of PSE file names (e.g. [pse_file1.pse, pse_file2.pse, ...]).
	 * @return the result of executing the process. A return code != 0 means that not all PSE files could be added to the
	 *         Credentials file.
	 */
	ExecutionResult createCredentials(List<String> sortedPseFiles);

	/**
	 * Lists the content of the Credentials file by executing the following command:
	 * <p>
	 * {@code sapgenpse seclogin -l}
	 */
	ExecutionResult viewCredentials();

	/**
	 * Adds a PSE file into the Credentials file by executing the following command:
	 * <p>
	 * {@code sapgenpse seclogin -p pse_file1}
	 * 
	 * @param pseFile The PSE file to be added.
	 * @return the result of executing the process. A status code != 0 indicates that sapgenpse has failed to add the
	 *         PSE file to the Credentials file.
	 */
	ExecutionResult addPseIntoCredentials(String pseFile);

	/**
	 * Removes a PSE file from the Credentials file by executing the following command:
	 * <p>
	 * {@code sapgenpse seclogin -d -p pse_file1}
	 * 
	 * @param pseFile The PSE file to be removed.
	 * @return the result of executing the process. A status code != 0 indicates that sapgenpse has failed to remove the
	 *         PSE file from the Credentials file.
	 */
	ExecutionResult removePseFromCredentials(String pseFile);
}
