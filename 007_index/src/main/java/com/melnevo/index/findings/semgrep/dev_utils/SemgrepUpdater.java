/*
 * Regenerates the semgrep check-mappings TSV from the rule YAML files, as a developer tool started
 * through main. Existing mappings are read first so each known rule keeps its category, group,
 * default enablement and comments. Every regular file under the rules directory is walked; each
 * .yml file goes through processRuleFile, which records OWASP and CWE guideline lines, checks the
 * rule's languages, counts its ID and returns one TSV line, while other files are only reported.
 * The lines are sorted, written with a header and read back to check the format. Most checks only
 * print a message; an unknown rule language throws and stops the run.
 */
package com.melnevo.index.findings.semgrep.dev_utils;

import com.melnevo.index.configuration.tools.SemgrepConfiguration;
import com.melnevo.index.findings.semgrep.SemgrepRulesFileReader;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Parse all semgrep rules and update the mapping file.
 */
public class SemgrepUpdater {

	/**
	 * Joined with each rule file's path relative to the rules directory to fill the Upstream URL
	 * column.
	 */
	private static final String GITLAB_LINK_PREFIX = "https://gitlab.com/gitlab-org/security-products/sast-rules/-/blob/main/";
	private static final PrintStream OUT = System.out;
	/**
	 * Both paths are relative, so they resolve against the working directory the tool is started
	 * from.
	 */
	private static final Path RULES_DIRECTORY = Path.of("server/com.melnevo.index/check-descriptions/semgrep" +
			"/gitlab-sast-rules");
	private static final Path CHECK_MAPPINGS_TSV = Path.of("server/com.melnevo.index/src/main/resources/com/melnevo" +
			"/index/configuration/tools/semgrep/check-mappings.tsv");

	/** Run to update the rules mapping TSV file */
	public static void main(String[] args) throws IOException {
		// Read the old mappings, needed for preserving existing Category and Group values
		Map<String, CheckMapping> oldMappings =
				CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(CHECK_MAPPINGS_TSV.toFile(), true, true);

		List<Path> ruleFiles;
		// Each rule ID is counted once per parsed file; duplicates are only reported after all
		// files are processed.
		CounterSet<String> ruleIdsUsages = new CounterSet<>();
		// Keys are the guideline names Owasp2021 and CWE, each mapped to tab-separated lines.
		// Because it is a HashMap, the order in which they are printed is not fixed.
		Map<String, List<String>> guidelineMappings = new HashMap<>();
		try (Stream<Path> stream = Files.walk(RULES_DIRECTORY)) {
			ruleFiles = stream
					.filter(Files::isRegularFile).toList();
		}
		List<String> targetFileLines = new ArrayList<>();
		// The column order here must match the field order built in getCheckMappingsFileLine.
		String header = "ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL";
		List<String> ignoredFiles = new ArrayList<>();
		for (Path path : ruleFiles) {
			// Only the .yml suffix is processed, so a .yaml file ends up in the ignored list.
			if (path.toString().endsWith(".yml")) {
				targetFileLines.add(processRuleFile(path, ruleIdsUsages, RULES_DIRECTORY, guidelineMappings, oldMappings));
			} else {
				ignoredFiles.add(path.toString());
			}
		}

		printIgnoredFileNames(ignoredFiles);
		printGuidelineMappings(guidelineMappings);

		StringBuilder output = new StringBuilder(header);
		output.append("\n");

		// sort the lines to avoid random ordering depending on file system
		for (String line : CollectionUtils.sort(targetFileLines)) {
			output.append(line).append("\n");
		}

		// This check only prints, so the file is still written when an ID appears more than once.
		checkEachRuleIdUsedOnlyOnce(ruleIdsUsages);
		writeCheckMappingsFileAndValidateFileFormat(CHECK_MAPPINGS_TSV, output);
	}

	private static void printGuidelineMappings(Map<String, List<String>> guidelineMappings) {
		// The output can be copied to the guideline mappings TSV files
		for (Map.Entry<String, List<String>> guidelineMapping : guidelineMappings.entrySet()) {
			OUT.println("Guideline Mapping for " + guidelineMapping.getKey());
			for (String line : guidelineMapping.getValue()) {
				OUT.println(line);
			}
			OUT.println();
		}
	}

	private static void printIgnoredFileNames(List<String> ignoredFiles) {
		// LICENSE.txt files are only counted, while every other ignored file is listed by path.
		OUT.println("Ignored " + ignoredFiles.stream().filter(it -> it.endsWith("LICENSE.txt")).count() + " LICENSE.txt files");
		for (String path : ignoredFiles.stream().filter(it -> !it.endsWith("LICENSE.txt")).toList()) {
			OUT.println("Ignoring " + path);
		}
		OUT.println();
	}

	private static void writeCheckMappingsFileAndValidateFileFormat(Path target, StringBuilder output) throws IOException {
		FileSystemUtils.writeFile(target, output.toString(), StandardCharsets.UTF_8);

		// parse written file again to validate that the format is still valid
		Map<String, CheckMapping> mapping = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(target.toFile());
		OUT.println(mapping.size() + " rules written");
	}

	private static String processRuleFile(Path path, CounterSet<String> ruleIdsUsages,
										  Path rulesDir, Map<String, List<String>> guidelineMappings,
										  Map<String, CheckMapping> oldMappings) throws IOException {
		List<SemgrepRulesFileReader.SemgrepRule> rules =
				SemgrepRulesFileReader.readFileContent(path, FileSystemUtils.readFile(path, StandardCharsets.UTF_8)).getRules();
		// The empty string returned for a file without rules is still added to the output lines.
		if (rules == null) {
			OUT.println("File has no rule. We need one rule per file: " + path);
			return "";
		} else if (rules.size() > 1) {
			OUT.println("File has more than one rule. We assume there is only one rule per file: " + path);
		}

		SemgrepRulesFileReader.SemgrepRule parsedRule = rules.getFirst();
		updateGuidelineMapping(guidelineMappings, parsedRule);
		Set<ELanguage> languages = getLanguagesForRule(parsedRule);
		validateIdDeterminesLanguages(parsedRule.getId(), languages);
		validateCAlwaysHasCpp(parsedRule.getId(), languages);
		ruleIdsUsages.inc(parsedRule.getId());
		return getCheckMappingsFileLine(path, rulesDir, parsedRule, oldMappings.get(parsedRule.getId()));
	}

	private static void updateGuidelineMapping(Map<String, List<String>> guidelineMappings,
											   SemgrepRulesFileReader.SemgrepRule parsedRule) {
		// A null OWASP list is handled inside extractOwasp2021id, which returns empty for it.
		Optional<String> owasp2021id = extractOwasp2021id(parsedRule.getMetadata().getOwasp());
		if (owasp2021id.isPresent()) {
			guidelineMappings.putIfAbsent("Owasp2021", new ArrayList<>());
			guidelineMappings.get("Owasp2021").add(parsedRule.getId() + "\t" + owasp2021id.get() + "\tsemgrep");
		}

		String cwe = parsedRule.getMetadata().getCwe();
		// An empty CWE string means the rule has no CWE guideline line.
		if (!cwe.isEmpty()) {
			guidelineMappings.putIfAbsent("CWE", new ArrayList<>());
			guidelineMappings.get("CWE").add(parsedRule.getId() + "\t" + cwe + "\tsemgrep");
		}
	}

	private static Set<ELanguage> getLanguagesForRule(SemgrepRulesFileReader.SemgrepRule parsedRule) {
		// Languages that map to empty, such as typescript, are dropped, and the set merges
		// repeats. For example, javascript and typescript give just JAVASCRIPT.
		return parsedRule.getLanguages().stream()
				.map(ruleLanguage -> determineELanguage(ruleLanguage, parsedRule.getId()))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toSet());
	}

	private static String getCheckMappingsFileLine(Path path, Path rulesDir,
												   SemgrepRulesFileReader.SemgrepRule parsedRule, CheckMapping oldMapping) {
		String shortDescription = parsedRule.getMetadata().getShortDescription();
		if (shortDescription.isEmpty()) {
			shortDescription = parsedRule.getId();
		}
		// Appends the rule's languages, sorted by readable name and joined with ", " inside
		// parentheses. If the rule has no short description, its ID is used instead.
		shortDescription += " (" +
				getLanguagesForRule(parsedRule).stream()
						.map(ELanguage::getReadableName)
						.sorted()
						.collect(Collectors.joining(", ")) + ")";
		// Files.walk returns paths that start with rulesDir, so cutting its length plus one
		// separator leaves the relative part. Backslashes are then turned into slashes for the
		// URL.
		String pathSuffix = path.toString().substring(rulesDir.toString().length() + 1);
		String gitlabLink = GITLAB_LINK_PREFIX + pathSuffix.replace("\\",
				"/");
		if (oldMapping != null) {
			// take over old information
			return parsedRule.getId() + "\t" + shortDescription + "\t" + oldMapping.category + "\t"
					+ oldMapping.group + "\t" + (oldMapping.defaultEnablement != null ? oldMapping.defaultEnablement :
					"IGNORED") + "\t" + oldMapping.comments + "\t" + gitlabLink;
		}
		return parsedRule.getId() + "\t" + shortDescription + "\t" + "TODO_CATEGORY" + "\t"
				+ "TODO_GROUP" + "\t" + "YELLOW" + "\t\t" + gitlabLink;
	}

	private static Optional<String> extractOwasp2021id(List<String> owasp) {
		if (owasp == null) {
			return Optional.empty();
		}
		for (String owaspLine : owasp) {
			if (owaspLine.contains(":2021-")) { // e.g., A03:2021-injection
				// For example, A03:2021-injection gives A03, then A3, returning OWASP:A3. Only the
				// first line that contains :2021- is used.
				String owaspId = owaspLine.substring(0, owaspLine.indexOf(":2021-"));
				owaspId = owaspId.replace("A0", "A");
				return Optional.of("OWASP:" + owaspId);
			}
		}
		return Optional.empty();
	}

	/**
	 * Maps a language name of a Semgrep rule to the canonical ELanguage
	 */
	private static Optional<ELanguage> determineELanguage(String languageName, String id) {
		// Any language name not listed here throws, and that ends the whole run.
		return switch (languageName) {
			case "typescript" -> Optional.empty();
			case "javascript" -> Optional.of(ELanguage.JAVASCRIPT);
			case "c" -> Optional.of(ELanguage.C);
			case "cpp" -> Optional.of(ELanguage.CPP);
			case "java" -> Optional.of(ELanguage.JAVA);
			case "python" -> Optional.of(ELanguage.PYTHON);
			case "csharp" -> Optional.of(ELanguage.CS);
			case "swift" -> Optional.of(ELanguage.SWIFT);
			case "go" -> Optional.of(ELanguage.GO);
			case "kotlin" -> Optional.of(ELanguage.KOTLIN);
			case "generic" -> {
				// generic is accepted for these two IDs only.
				if ("rules_lgpl_oc_other_rule-ios-self-signed-ssl".equals(id) ||
						"rules_lgpl_oc_other_rule-ios-webview-ignore-ssl".equals(id)) {
					// Only these generic rules are expected; they are mapped to Objective-C
					yield Optional.of(ELanguage.OBJECTIVE_C);
				}
				throw new IllegalStateException("Unexpected language: " + languageName + " in " + id);
			}
			default -> throw new IllegalStateException("Unexpected language: " + languageName + " in " + id);
		};
	}

	/**
	 * Makes sure that in case one of C and C++ is specified, the other one is too.
	 */
	private static void validateCAlwaysHasCpp(String id, Set<ELanguage> ruleFileLanguages) {
		// Prints when exactly one of C and C++ is present; for example, a set of {C} prints, while
		// {C, CPP} or neither stays silent.
		if ((ruleFileLanguages.contains(ELanguage.C) || ruleFileLanguages.contains(ELanguage.CPP)) &&
				!(ruleFileLanguages.contains(ELanguage.C) && ruleFileLanguages.contains(ELanguage.CPP))) {
			OUT.println("Assumption violated. Rule " + id + " contains only one of C and C++");
		}
	}

	/**
	 * Checks that the languages can be determined from the Gitlab Rule ID
	 */
	private static void validateIdDeterminesLanguages(String id, Set<ELanguage> ruleFileLanguages) {
		Set<ELanguage> ruleIdLanguages = SemgrepConfiguration.determineLanguagesFromGitlabSastRuleId(id);
		// Set equality means a language that is missing from either side, or extra on either side,
		// triggers the message.
		if (!ruleIdLanguages.equals(ruleFileLanguages)) {
			OUT.println("Assumption violated. Can't determine Languages from Rule ID " + id);
		}
	}

	/**
	 * Checks that each rule ID is used by only one rule
	 */
	private static void checkEachRuleIdUsedOnlyOnce(CounterSet<String> ruleIdsUsages) {
		// Keys come in descending count order, so the first count below 2 ends the loop; for
		// example, counts a:3 and b:1 print a, then stop at b.
		for (String id : ruleIdsUsages.getKeysByValueDescending()) {
			if (ruleIdsUsages.getValue(id) < 2) {
				break;
			}
			OUT.println("ID " + id + " is used by multiple rules. Our integration does not support that.");
		}
	}
}
