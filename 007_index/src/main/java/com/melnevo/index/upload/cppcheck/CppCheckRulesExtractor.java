/*
 * Builds a JSON rule catalogue from cppcheck's error list. The XML comes from a given file or from
 * running cppcheck, and is parsed into CppcheckResults. Its errors are sorted by severity, then
 * id, and each becomes a Rule whose severity comes from the DEFAULT_ENABLEMENTS table. Each rule's
 * verbose description goes to its own markdown file and is cleared in the Rule before the list is
 * written as pretty-printed JSON. Any failure prints a message and ends the process.
 */
package com.melnevo.index.upload.cppcheck;

import com.melnevo.core.utils.XmlSerializationUtils;
import com.melnevo.index.configuration.tools.Rule;
import com.melnevo.index.upload.cppcheck.data.CppcheckError;
import com.melnevo.index.upload.cppcheck.data.CppcheckResults;
import com.melnevo.index.upload.cppcheck.data.ECppcheckSeverity;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Extracts the rules supported by Cppcheck from its error list XML and writes them as JSON.
 */
public class CppCheckRulesExtractor {

	/**
	 * Makes cppcheck print every check it knows, as XML format version 2, to standard output.
	 */
	private static final String[] CPPCHECK_COMMAND_WITH_ARGUMENTS = { "cppcheck", "--errorlist", "--xml-version=2" };

	/** Default enablement settings for different severities */
	private static final Map<ECppcheckSeverity, EFindingEnablement> DEFAULT_ENABLEMENTS = new HashMap<>();

	static {
		// createRule calls toString on the value looked up here, so each ECppcheckSeverity
		// constant needs an entry.
		DEFAULT_ENABLEMENTS.put(ECppcheckSeverity.ERROR, EFindingEnablement.RED);
		DEFAULT_ENABLEMENTS.put(ECppcheckSeverity.WARNING, EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENTS.put(ECppcheckSeverity.STYLE, EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENTS.put(ECppcheckSeverity.PERFORMANCE, EFindingEnablement.OFF);
		DEFAULT_ENABLEMENTS.put(ECppcheckSeverity.PORTABILITY, EFindingEnablement.OFF);
		DEFAULT_ENABLEMENTS.put(ECppcheckSeverity.INFORMATION, EFindingEnablement.OFF);
		DEFAULT_ENABLEMENTS.put(ECppcheckSeverity.UNKNOWN, EFindingEnablement.OFF);
	}

	/**
	 * Creates a {@code rules.json} file with the rules that cppcheck supports, which we translate into SolmeRio
	 * {@link com.melnevo.index.configuration.tools.Rule}s. It will also store the descriptions to a corresponding location.
	 */
	public static void main(String... arguments) {
		// One argument is the output file, and cppcheck is then run; two arguments are the input
		// XML and the output file. exitWithError never returns, so bad input does not reach the
		// code below.
		if (arguments.length > 2 || arguments.length <= 0) {
			exitWithError("Tool expects an optional input XML file and an output file as parameters.");
		}

		File inputFile = null;
		File outputFile;
		// Detect if input and output files were both provided, or only the output.
		if (arguments.length == 2) {
			inputFile = new File(arguments[0]);
			outputFile = new File(arguments[1]);
		} else {
			outputFile = new File(arguments[0]);
		}

		// An existing output file is never overwritten.
		if (outputFile.exists()) {
			exitWithError("Output file already exists.");
		}

		try {
			extractRulesJSON(inputFile, outputFile);
		} catch (SolmeRioException e) {
			exitWithError(e.toString());
		}
	}

	/**
	 * Exits with the given error message.
	 */
	private static void exitWithError(String message) {
		// Exit status 1 marks any failure of the tool.
		System.err.println(message);
		System.exit(1);
	}

	/**
	 * Extracts the rules and writes them to a JSON file.
	 */
	private static void extractRulesJSON(File inputFile, File outputFile) throws SolmeRioException {
		String errorListXML;
		// A null input file means no XML file was given on the command line.
		if (inputFile != null) {
			try {
				errorListXML = FileSystemUtils.readFileUTF8(inputFile);
			} catch (IOException e) {
				throw new SolmeRioException("Error when reading file.", e);
			}
		} else {
			errorListXML = readFromCppcheckCommand();
		}

		List<Rule> rules = extractRules(errorListXML);
		try {
			for (Rule rule : rules) {
				String description = rule.description;

				// The description is moved out of the JSON. With output /tmp/rules.json and id
				// nullPointer, it lands in /tmp/check-descriptions/cppcheck/nullPointer.md. The
				// markdown files are written before the JSON, so a later failure can leave them
				// without a rules file.
				rule.description = "";

				FileSystemUtils.writeFileUTF8(outputFile.getAbsoluteFile().getParentFile().toPath()
						.resolve("check-descriptions/cppcheck/" + rule.id + ".md"), description);
			}
			String prettyPrintedJson = JsonUtils.serializeToJSONPrettyPrinted(rules);

			FileSystemUtils.writeFileUTF8(outputFile, prettyPrintedJson);
		} catch (IOException | SolmeRioException e) {
			throw new SolmeRioException("Error when writing JSON.", e);
		}
	}

	/**
	 * Calls cppcheck as a console call to read the error list XML.
	 */
	private static String readFromCppcheckCommand() throws SolmeRioException {
		try {
			ProcessUtils.ExecutionResult executionResult = ProcessUtils.execute(
					new ProcessBuilder(CPPCHECK_COMMAND_WITH_ARGUMENTS), null, 5, true);
			// A run that times out or is interrupted fails before its return code is checked.
			if (executionResult.terminatedByTimeoutOrInterruption()) {
				throw new SolmeRioException("Console command took too long. Destroying process forcibly.");
			}

			if (executionResult.getReturnCode() != 0) {
				// On a non-zero exit, cppcheck's stderr goes into the message to help diagnosis.
				throw new SolmeRioException("Error when executing cppcheck on console.\nOutput:\n" + executionResult.getStderr());
			}

			return executionResult.getStdout();
		} catch (IOException e) {
			throw new SolmeRioException("Error when executing cppcheck on console.", e);
		}
	}

	/**
	 * Extracts the rules from the errorlist XML.
	 */
	private static List<Rule> extractRules(String errorListXML) throws SolmeRioException {
		try {
			CppcheckResults results = XmlSerializationUtils.deserializeFromXML(errorListXML, CppcheckResults.class);
			// Sorts in place using CppcheckError.compareTo: enum order first (ERROR before
			// WARNING), then id. A WARNING with id "z" therefore comes before a STYLE with id "a".
			Collections.sort(results.getErrors());

			return results.getErrors().stream().map(CppCheckRulesExtractor::createRule).collect(Collectors.toList());
		} catch (IOException e) {
			throw new SolmeRioException("Error when parsing XML.", e);
		}
	}

	/**
	 * Creates a new Rule.
	 */
	private static Rule createRule(CppcheckError error) {
		Rule result = new Rule();
		EFindingEnablement enablement = DEFAULT_ENABLEMENTS.get(error.getSeverity());

		result.id = error.getId();
		result.message = error.getMessage();
		result.description = error.getVerboseMessage();
		result.severity = enablement.toString();
		// UNKNOWN severity has a null group name, so such rules get a null category.
		result.category = error.getSeverity().getAnalysisGroupName();

		return result;
	}

}
