package com.melnevo.index.findings.code_inspector;

import com.melnevo.index.configuration.tools.CodeInspectorConfiguration;
import com.melnevo.index.findings.IntegratedToolUpdateUtils;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Regenerates the Code Inspector check-mappings file from the bundled sci_messages*.csv files,
 * keeping existing mappings and adding new ones.
 */
public class CheckMappingsUpdater {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The path to the tools directory. Relative from the projects root */
	private static final String TOOLS_FOLDER = "server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/";

	/**
	 * The path to the check mapping file relative from the projects root. This file should be used as the input file which
	 * will be updated and also the output file in which the updated mappings will be written.
	 */
	private static final String CODE_INSPECTOR_MAPPINGS_TSV =
			"server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/code-inspector/check-mappings.tsv";

	private static final Pattern CODE_INSPECTOR_MESSAGE_FILES_PATTERN =
			Pattern.compile(".*/code-inspector/sci_messages.*\\.csv");

	public static void main(String[] args) throws IOException, URISyntaxException {
		// Writes back into the source tree path, so this must be run with the repository root as
		// working directory.
		saveCheckMappings(Path.of(CODE_INSPECTOR_MAPPINGS_TSV), true);
	}

	/**
	 * Finds all sci_messages*.csv files, parses them, and updates the check mappings file
	 * (check-mappings.tsv).
	 *
	 * @param outputCheckMappingsFile The file where the updated check mappings will be saved.
	 * @param printReadableNameDifferences If true, the method will print the differences between the existing
	 *                                     readable check names and the check names generated from the sci_messages.csv
	 *                                     files.
	 */
	@VisibleForTesting
	static void saveCheckMappings(Path outputCheckMappingsFile, boolean printReadableNameDifferences)
			throws IOException, URISyntaxException {
		// Only files matching the message pattern are used, so check-mappings.tsv in the same
		// folder is never parsed as a rules file.
		List<Resource> rulesResources = ResourceUtils.listResources(CodeInspectorConfiguration.class, "code-inspector")
				.stream()
				.filter(r -> {
					// Separators are normalized first because the pattern expects forward slashes,
					// which would otherwise fail on Windows paths.
					String absolutePath = FileSystemUtils.normalizeSeparators(r.getAbsolutePath());
					return CODE_INSPECTOR_MESSAGE_FILES_PATTERN.matcher(absolutePath).matches();
				})
				.toList();

		// Without any message file there is nothing to merge, so the mappings file is left
		// untouched instead of being rewritten.
		if (rulesResources.isEmpty()) {
			LOGGER.error("No sci_messages*.csv files found in {}", TOOLS_FOLDER + "code-inspector");
			return;
		}

		Resource checkMappingsResource =
				Resource.of(CodeInspectorConfiguration.class, "code-inspector/check-mappings.tsv");
		// Existing mappings are read first so their hand-maintained fields survive; rule files
		// only add entries for unknown rule IDs.
		Map<String, CheckMapping> checkMappings = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(
				checkMappingsResource,
				true,
				true
		);

		// A failing file is logged and skipped, so the remaining files still contribute and the
		// output is still written.
		for (Resource ruleResource : rulesResources) {
			try {
				parseRulesAndPutInRulesMap(ruleResource, checkMappings, printReadableNameDifferences);
			} catch (IOException e) {
				LOGGER.error("Could not parse sci_messages*.csv file paths. {}", e.getMessage());
			}
		}

		// The whole merged map is written, so entries absent from every message file are kept.
		CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(outputCheckMappingsFile, checkMappings.values());
	}

	private static void parseRulesAndPutInRulesMap(
			Resource ruleResource,
			Map<String, CheckMapping> checkMappings,
			boolean printReadableNameDifferences
	) throws IOException {
		// The first line is treated as a header and skipped by starting the loop at index 1.
		String[] lines = StringUtils.splitLines(ruleResource.getContent());

		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];

			// Splitting on every semicolon assumes no quoted field contains one; columns 9 and 10
			// must exist or the line throws an index error.
			String[] columns = line.split(";");

			String ruleId = unquote(columns[9]);
			String readableName = unquote(columns[10]);
			if (!readableName.isBlank()) {
				// The space separates the name from the ID; a blank name yields just "(ID)".
				readableName += " ";
			}
			readableName += "(" + ruleId + ")";
			// Collapses runs of spaces, e.g. "Avoid  goto (R1)" becomes "Avoid goto (R1)".
			readableName = readableName.replaceAll(" +", " ");
			readableName = IntegratedToolUpdateUtils.makeMarkdownUnambiguous(readableName);

			if (checkMappings.containsKey(ruleId)) {
				CheckMapping oldCheckMapping = checkMappings.get(ruleId);
				// Differing names are only reported; the existing mapping is never overwritten
				// here.
				if (!oldCheckMapping.getReadableCheckName().equals(readableName) && printReadableNameDifferences) {
					System.out.println("Readable name difference for rule " + ruleId + ":\n" +
							"\t" + oldCheckMapping.getReadableCheckName() + "\n" +
							"\t" + readableName);
				}
			} else {
				CheckMapping newCheckMapping =
						new CheckMapping(ruleId, readableName, "TODO", "TODO", null, null, null, false);
				checkMappings.put(ruleId, newCheckMapping);
			}
		}
	}

	/** Removes the opening and closing double quote and replaces each doubled double quote with a single one. */
	private static String unquote(String s) {
		// Example: "\"say \"\"hi\"\"\"" becomes "say \"hi\"".
		return StringUtils.stripSuffix(StringUtils.stripPrefix(s, "\""), "\"").replaceAll("\"\"", "\"");
	}

}
