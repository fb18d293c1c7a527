/*
 * Builds and runs sapgenpse seclogin processes against one security directory, and packs each
 * run's return code, standard output and error output into an ExecutionResult. createCredentials
 * picks cmd.exe or bash by platform and chains one seclogin call per PSE file with &&, so the
 * chain stops at the first failing call. The other operations start sapgenpse directly with
 * seclogin plus an optional -O user. Every variant uses the security directory as working
 * directory, and the shell variants also pass it as SECUDIR.
 */
package com.melnevo.index.repository.sap.abapsystem.importer.snc;

import com.melnevo.index.findings.clangtidy.ProcessWrapper;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.system.SystemUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Holds all the information needed to execute the sapgenpse executable and runs it. */
public class SapgenpseRunner implements ISapgenpseRunner {

	/**
	 * Example: path /opt/sap/sapgenpse and file a.pse give "/opt/sap/sapgenpse seclogin -p a.pse";
	 * the second format appends -O and the user.
	 */
	private static final String SAPGENPSE_SECLOGIN_COMMAND_FORMAT = "%s seclogin -p %s";
	private static final String SAPGENPSE_SECLOGIN_WITH_USER_COMMAND_FORMAT = "%s seclogin -p %s -O %s";

	private final String securityDirectory;
	private final String sapgenpseExecutablePath;
	/**
	 * Null or empty means no -O argument is added to any command built here.
	 */
	private final String osCredentialsUser;

	/**
	 * @param securityDirectory a folder that contains the PSE files, will be used also as working directory
	 * @param sapgenpseExecutablePath the absolute path to the sapgenpse executable,
	 *            must already be validated with {@link SncUtils#validateSapgenpseExecutablePath}
	 * @param osCredentialsUser an operating system user, null or empty if not given.
	 */
	public SapgenpseRunner(String securityDirectory, String sapgenpseExecutablePath, String osCredentialsUser) {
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
		// pseFiles must be non-empty, because List.getFirst throws NoSuchElementException on an
		// empty list; each later file becomes its own argument starting with " && ".
		processWrapper.addArgument(getSecloginCommand(sapgenpseExecutablePath, pseFiles.getFirst(),
				osCredentialsUser));
		for (int i = 1; i < pseFiles.size(); i++) {
			processWrapper
					.addArgument(" && " + getSecloginCommand(sapgenpseExecutablePath, pseFiles.get(i), osCredentialsUser));
		}
		return processWrapper;
	}

	private static String getSecloginCommand(String pathToSapgenpse, String pseFile, String operatingSystemUser) {
		if (operatingSystemUser == null || operatingSystemUser.isEmpty()) {
			return SAPGENPSE_SECLOGIN_COMMAND_FORMAT.formatted(pathToSapgenpse, pseFile);
		} else {
			return SAPGENPSE_SECLOGIN_WITH_USER_COMMAND_FORMAT.formatted(pathToSapgenpse, pseFile, operatingSystemUser);
		}
	}

	@VisibleForTesting
	ProcessWrapper getProcessRunnerForUnix(List<String> pseFiles) {
		File securityDirFile = new File(securityDirectory);
		ProcessWrapper processWrapper = new ProcessWrapper("bash", Map.of("SECUDIR", securityDirFile.getAbsolutePath()));
		processWrapper.setWorkingDirectory(securityDirFile);
		processWrapper.addArgument("-c");
		// bash -c treats only the next argument as the script, so the whole && chain is joined
		// into one string. Example with a.pse, b.pse and no user: "<path> seclogin -p a.pse &&
		// <path> seclogin -p b.pse".
		StringBuilder stringBuilder = new StringBuilder(getSecloginCommand(sapgenpseExecutablePath, pseFiles.getFirst(),
				osCredentialsUser));
		for (int i = 1; i < pseFiles.size(); i++) {
			stringBuilder
					.append(" && ")
					.append(getSecloginCommand(sapgenpseExecutablePath, pseFiles.get(i), osCredentialsUser));
		}
		processWrapper.addArgument(stringBuilder.toString());
		return processWrapper;
	}

	private static ExecutionResult getResultFromProcessWrapper(ProcessWrapper processWrapper) {
		StringBuffer output = new StringBuffer();
		StringBuffer errorsAndWarnings = new StringBuffer();
		// The consumers are installed before runWithTimeout starts the process, and each line is
		// stored with a trailing newline, so a non-empty result ends in a newline.
		processWrapper.setOutputConsumer(line -> output.append(line).append("\n"));
		processWrapper.setErrorConsumer(line -> errorsAndWarnings.append(line).append("\n"));
		// The returned code becomes returnCode; SncCredentialsManager treats only 0 as success.
		int returnCode = processWrapper.runWithTimeout(1);
		return new ExecutionResult(returnCode, output.toString(), errorsAndWarnings.toString());
	}

	@Override
	public ExecutionResult createCredentials(List<String> sortedPseFiles) {
		ProcessWrapper processWrapper;
		if (SystemUtils.isWindows()) {
			processWrapper = getProcessRunnerForWindows(sortedPseFiles);
		} else {
			processWrapper = getProcessRunnerForUnix(sortedPseFiles);
		}
		return getResultFromProcessWrapper(processWrapper);
	}

	/**
	 * Starts sapgenpse with no shell and no SECUDIR entry, so only the working directory points at
	 * the security directory; -O comes right after seclogin, and callers append their own flags
	 * after it.
	 */
	private ProcessWrapper getProcessWrapperWithBaseArguments() {
		ProcessWrapper processWrapper = new ProcessWrapper(sapgenpseExecutablePath);
		processWrapper.setWorkingDirectory(new File(securityDirectory));
		processWrapper.addArgument("seclogin");
		if (osCredentialsUser != null && !osCredentialsUser.isEmpty()) {
			processWrapper.addArgument("-O");
			processWrapper.addArgument(osCredentialsUser);
		}
		return processWrapper;
	}

	@Override
	public ExecutionResult viewCredentials() {
		ProcessWrapper processWrapper = getProcessWrapperWithBaseArguments();
		processWrapper.addArgument("-l");
		return getResultFromProcessWrapper(processWrapper);
	}

	@Override
	public ExecutionResult addPseIntoCredentials(String pseFile) {
		ProcessWrapper processWrapper = getProcessWrapperWithBaseArguments();
		processWrapper.addArgument("-p");
		processWrapper.addArgument(pseFile);
		return getResultFromProcessWrapper(processWrapper);
	}

	@Override
	public ExecutionResult removePseFromCredentials(String pseFile) {
		ProcessWrapper processWrapper = getProcessWrapperWithBaseArguments();
		// Yields "sapgenpse seclogin [-O user] -d -p file".
		processWrapper.addArgument("-d");
		processWrapper.addArgument("-p");
		processWrapper.addArgument(pseFile);
		return getResultFromProcessWrapper(processWrapper);
	}
}
