package com.melnevo.index.repository.sap.abapsystem.snc;

import com.melnevo.index.findings.clangtidy.ProcessWrapper;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.system.SystemUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Runs sapgenpse with certain arguments in the working directory.
 */
public class SapgenpseRunner implements ISapgenpseRunner {

	// seclogin -p <pse-file> -O <pse-owner>
	private static final String SAPGENPSE_SECLOGIN_COMMAND_FORMAT = "%s seclogin -p %s";
	/**
	 * Formatted into a single shell command string, so paths that contain spaces are not quoted
	 * here.
	 */
	private static final String SAPGENPSE_SECLOGIN_WITH_USER_COMMAND_FORMAT = "%s seclogin -p %s -O %s";
	private final String securityDirectory;
	private final String sapgenpseExecutablePath;
	private final String osCredentialsUser;

	/**
	 * @param securityDirectory      Working directory for the scripts. It should contain the credentials file and all PSE
	 *                               files.
	 * @param sapgenpseExecutablePath Path to the sapgenpse, it is supposed to exist.
	 * @param osCredentialsUser     OS user passed to sapgenpse via "-O". If it is null or empty, the option is
	 *                               omitted.
	 */
	public SapgenpseRunner(String securityDirectory, String sapgenpseExecutablePath,
						   String osCredentialsUser) {
		this.securityDirectory = securityDirectory;
		this.sapgenpseExecutablePath = sapgenpseExecutablePath;
		this.osCredentialsUser = osCredentialsUser;
	}

	@VisibleForTesting
	ProcessWrapper getProcessRunnerForWindows(List<String> pseFiles) {
		File securityDirFile = new File(securityDirectory);
		ProcessWrapper processWrapper = new ProcessWrapper("cmd.exe",
				Map.of("SECUDIR", securityDirFile.getAbsolutePath()));
		processWrapper.setWorkingDirectory(securityDirFile);
		processWrapper.addArgument("/c");

		// getFirst throws on an empty list, so callers must pass at least one PSE file.
		processWrapper.addArgument(getSecloginCommand(sapgenpseExecutablePath, pseFiles.getFirst(), osCredentialsUser));
		for (int i = 1; i < pseFiles.size(); i++) {
			// Each later call is a separate argument that starts with " && ", and cmd.exe joins it
			// to the command line; a failing seclogin stops the chain.
			processWrapper.addArgument(" && " + getSecloginCommand(sapgenpseExecutablePath, pseFiles.get(i), osCredentialsUser));
		}
		return processWrapper;
	}

	private static String getSecloginCommand(String pathToSapgenpse, String pseFile, String operatingSystemUser) {
		if (operatingSystemUser != null && !operatingSystemUser.isEmpty()) {
			return SAPGENPSE_SECLOGIN_WITH_USER_COMMAND_FORMAT.formatted(pathToSapgenpse, pseFile, operatingSystemUser);
		} else {
			return SAPGENPSE_SECLOGIN_COMMAND_FORMAT.formatted(pathToSapgenpse, pseFile);
		}
	}

	@VisibleForTesting
	ProcessWrapper getProcessRunnerForUnix(List<String> pseFiles) {
		File securityDirFile = new File(securityDirectory);
		ProcessWrapper processWrapper = new ProcessWrapper("bash",
				Map.of("SECUDIR", securityDirFile.getAbsolutePath()));
		processWrapper.setWorkingDirectory(securityDirFile);

		// Use '-c' option to run all commands successively in order in the same shell.
		processWrapper.addArgument("-c");
		// For bash -c the whole chain has to be a single argument, unlike on Windows, where each
		// part is a separate argument.
		StringBuilder stringBuilder = new StringBuilder(
				getSecloginCommand(sapgenpseExecutablePath, pseFiles.getFirst(), osCredentialsUser));
		for (int i = 1; i < pseFiles.size(); i++) {
			stringBuilder.append(" && ").
					append(getSecloginCommand(sapgenpseExecutablePath, pseFiles.get(i), osCredentialsUser));
		}
		processWrapper.addArgument(stringBuilder.toString());
		return processWrapper;
	}

	/**
	 * Executes the given process wrapper.
	 *
	 * @return An execution result from the process wrapper.
	 */
	private static ExecutionResult getResultFromProcessWrapper(ProcessWrapper processWrapper) {
		final StringBuffer output = new StringBuffer();
		final StringBuffer errorsAndWarnings = new StringBuffer();
		processWrapper.setOutputConsumer(line -> output.append(line).append("\n"));
		processWrapper.setErrorConsumer(line -> errorsAndWarnings.append(line).append("\n"));
		// Every sapgenpse call, including a whole creation chain, shares this one timeout value.
		final int returnCode = processWrapper.runWithTimeout(1);
		return new ExecutionResult(returnCode, output.toString(), errorsAndWarnings.toString());
	}

	/**
	 * Executes sapgenpse seclogin for all given PSE files and the newly created credentials file.
	 */
	@Override
	public ExecutionResult createCredentials(List<String> sortedPseFiles) {
		final ProcessWrapper processWrapper;
		if (SystemUtils.isWindows()) {
			// One seclogin call per PSE file, chained via cmd.exe /c
			processWrapper = getProcessRunnerForWindows(sortedPseFiles);
		} else {
			// Here, using -c option and `&&` allow to run the chain of commands at once
			processWrapper = getProcessRunnerForUnix(sortedPseFiles);
		}
		return getResultFromProcessWrapper(processWrapper);
	}

	/**
	 * @return {@link ProcessWrapper} with added `sapgenpse seclogin` command.
	 */
	private ProcessWrapper getProcessWrapperWithBaseArguments() {
		// A direct run with separate arguments, so no shell is involved and no SECUDIR is set
		// here, unlike the chained creation.
		ProcessWrapper processWrapper = new ProcessWrapper(sapgenpseExecutablePath);
		processWrapper.setWorkingDirectory(new File(securityDirectory));
		processWrapper.addArgument("seclogin");
		if (osCredentialsUser != null && !osCredentialsUser.isEmpty()) {
			processWrapper.addArgument("-O");
			processWrapper.addArgument(osCredentialsUser);
		}
		return processWrapper;
	}

	/**
	 * Lists everything that is in the current credentials file.
	 */
	@Override
	public ExecutionResult viewCredentials() {
		ProcessWrapper processWrapper = getProcessWrapperWithBaseArguments();
		processWrapper.addArgument("-l");
		return getResultFromProcessWrapper(processWrapper);
	}

	/**
	 * Adds the given PSE file into the credentials.
	 */
	@Override
	public ExecutionResult addPseIntoCredentials(String pseFile) {
		ProcessWrapper processWrapper = getProcessWrapperWithBaseArguments();
		processWrapper.addArgument("-p");
		processWrapper.addArgument(pseFile);
		return getResultFromProcessWrapper(processWrapper);
	}

	/**
	 * Removes the given PSE file from the credentials.
	 */
	@Override
	public ISapgenpseRunner.ExecutionResult removePseFromCredentials(String pseFile) {
		ProcessWrapper processWrapper = getProcessWrapperWithBaseArguments();
		processWrapper.addArgument("-d");
		processWrapper.addArgument("-p");
		processWrapper.addArgument(pseFile);
		return getResultFromProcessWrapper(processWrapper);
	}
}
