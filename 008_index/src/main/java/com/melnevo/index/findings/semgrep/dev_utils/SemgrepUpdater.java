/*
 * Regenerates the Semgrep check-mappings TSV from a local directory of Semgrep rule YAML files.
 * For rule IDs the existing TSV already lists, it carries over category, group, default
 * enablement, comments and targets. main reads the old mappings first, walks the rules directory
 * and turns each .yml file into one tab-separated line via processRuleFile. Ignored files, OWASP
 * and CWE guideline lines and assumption violations are printed to standard output. The lines are
 * sorted, the file is overwritten, and the written file is read back to count its entries. An
 * unknown language name throws and stops the run before anything is written; other validation
 * problems are only printed.
 */
package com.melnevo.index.findings.semgrep.dev_utils;

import com.melnevo.index.configuration.tools.SemgrepConfiguration;
import com.melnevo.index.findings.IntegratedToolUpdateUtils;
import com.melnevo.index.findings.semgrep.SemgrepRulesFileReader;

import eu.galriro.check.framework.core.ECheckTarget;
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
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Developer Utility to create the check-mappings.tsv file from the Semgrep rule list.  Requires an updated SAST rules
 * dir in the paths specified below
 */
public class SemgrepUpdater {

	/**
	 * Joined with each rule file's path relative to the rules directory to form the Upstream URL
	 * column.
	 */
	private static final String GITLAB_LINK_PREFIX = "https://gitlab.com/gitlab-org/security-products/sast-rules/-/blob/main/";
	private static final PrintStream OUT = System.out;
	/**
	 * Relative paths resolve against the working directory, so the tool must run from the
	 * directory that contains "server".
	 */
	private static final Path RULES_DIRECTORY = Path.of(
			"server/com.melnevo.index/check-descriptions/semgrep/gitlab-sast-rules");
	private static final Path CHECK_MAPPINGS_TSV = Path.of(
			"server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/semgrep" +
					"/check-mappings.tsv");

	public static void main(String[] args) throws IOException {
		// Read before the TSV is overwritten: keyed by rule ID, these entries supply the
		// hand-maintained columns for rules that already exist.
		Map<String, CheckMapping> oldMappings =
				CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(CHECK_MAPPINGS_TSV, true, true);

		// Counts how often each rule ID occurs across all rule files; duplicates are reported only
		// after every file is processed.
		CounterSet<String> ruleIdsUsages = new CounterSet<>();
		// Guideline name ("Owasp2021" or "CWE") to lines of "ruleId, guideline id, semgrep"
		// separated by tabs; these are printed, not written to the TSV.
		Map<String, List<String>> guidelineMappings = new HashMap<>();

		// Collect all rule files
		List<Path> ruleFiles;
		// Files.walk descends recursively and holds the directory open, so the stream is closed by
		// try-with-resources.
		try (Stream<Path> stream = Files.walk(RULES_DIRECTORY)) {
			ruleFiles = stream.filter(Files::isRegularFile).toList();
		}

		List<String> targetFileLines = new ArrayList<>();
		List<String> ignoredFiles = new ArrayList<>();
		// Each .yml file contributes exactly one output line, even an empty one; every other
		// regular file is only recorded as ignored.
		for (Path path : ruleFiles) {
			// Apparently, some modules in the rules repo have no rule files but only their license. We ignore
			// them
			if (path.toString().endsWith(".yml")) {
				targetFileLines.add(processRuleFile(path, ruleIdsUsages, RULES_DIRECTORY, guidelineMappings,
						oldMappings));
			} else {
				ignoredFiles.add(path.toString());
			}
		}

		printIgnoredFileNames(ignoredFiles);

		printGuidelineMappings(guidelineMappings);

		// Lines built from old mappings append the Target field only for restricted targets, so
		// they may have one field fewer than the header.
		String header =
				"ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream " + "URL" +
						"\tTarget";

		StringBuilder output = new StringBuilder(header);
		output.append("\n");
		//we sort the lines, to increase determinism of the output
		for (String line : CollectionUtils.sort(targetFileLines)) {
			output.append(line).append("\n");
		}

		// Runs after all files so the counts are complete; it prints and does not stop the write.
		checkEachRuleIdUsedOnlyOnce(ruleIdsUsages);

		writeCheckMappingsFileAndValidateFileFormat(CHECK_MAPPINGS_TSV, output);
	}

	private static void printGuidelineMappings(Map<String, List<String>> guidelineMappings) {
		for (Map.Entry<String, List<String>> guidelineMapping : guidelineMappings.entrySet()) {
			OUT.println("Guideline Mapping for " + guidelineMapping.getKey());
			for (String line : guidelineMapping.getValue()) {
				OUT.println(line);
			}
			OUT.println();
		}
	}

	private static void printIgnoredFileNames(List<String> ignoredFiles) {
		// LICENSE.txt files are only counted; any other ignored file is named individually.
		OUT.println("Ignored " + ignoredFiles.stream().filter(f -> f.endsWith("LICENSE.txt")).count() + " " +
				"LICENSE" +
				".txt files");

		for (String path : ignoredFiles.stream().filter(f -> !f.endsWith("LICENSE.txt")).toList()) {
			OUT.println("Ignoring " + path);
		}
		OUT.println();
	}

	private static void writeCheckMappingsFileAndValidateFileFormat(Path target, StringBuilder output) throws IOException {
		//we overwrite previous content
		FileSystemUtils.writeFile(target, output.toString(), StandardCharsets.UTF_8);

		// Reads the freshly written file back with the same TSV reader used for the old mappings
		// and reports how many entries it yields.
		Map<String, CheckMapping> mapping = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(target);
		OUT.println(mapping.size() + " rules written");
	}

	private static String processRuleFile(Path path, CounterSet<String> ruleIdsUsages, Path rulesDir, Map<String,
			List<String>> guidelineMappings, Map<String, CheckMapping> oldMappings)
			throws IOException {
		// The reader receives both the path and the UTF-8 contents of the file.
		List<SemgrepRulesFileReader.SemgrepRule> rules =
				SemgrepRulesFileReader.readFileContent(path, FileSystemUtils.readFile(path, StandardCharsets.UTF_8)).getRules();
		// A file without a rules list is reported and yields an empty string, which is still added
		// as an output line.
		if (rules == null) {
			OUT.println("File has no rule. We need one rule per file: " + path);
			return "";
		}
		// Only the first rule is used; any further rules in the same file are dropped after this
		// message.
		if (rules.size() > 1) {
			OUT.println("File has more than one rule. We assume there is only one rule per " +
					"file: " + path);
		}
		SemgrepRulesFileReader.SemgrepRule parsedRule = rules.getFirst();
		updateGuidelineMapping(guidelineMappings, parsedRule);
		Set<ELanguage> languages = getLanguagesForRule(parsedRule);
		// Both checks only print on a mismatch; processing of the rule continues.
		validateIdDeterminesLanguages(parsedRule.getId(), languages);
		validateCAlwaysHasCpp(parsedRule.getId(), languages);
		ruleIdsUsages.inc(parsedRule.getId());
		// A rule ID absent from the old TSV gives null here, which selects the placeholder line.
		return getCheckMappingsFileLine(path, rulesDir, parsedRule, oldMappings.get(parsedRule.getId()));
	}

	private static void updateGuidelineMapping(Map<String, List<String>> guidelineMappings,
											   SemgrepRulesFileReader.SemgrepRule parsedRule) {
		Optional<String> owasp2021id = extractOwasp2021id(parsedRule.getMetadata().getOwasp());
		if (owasp2021id.isPresent()) {
			guidelineMappings.putIfAbsent("Owasp2021", new ArrayList<>());
			guidelineMappings.get("Owasp2021")
					.add(parsedRule.getId() + "\t" + owasp2021id.get() + "\tsemgrep");
		}
		// An empty CWE value means no CWE line is recorded for this rule.
		String cwe = parsedRule.getMetadata().getCwe();
		if (!cwe.isEmpty()) {
			guidelineMappings.putIfAbsent("CWE", new ArrayList<>());
			guidelineMappings.get("CWE").add(parsedRule.getId() + "\t" + cwe + "\tsemgrep");
		}
	}

	private static Set<ELanguage> getLanguagesForRule(SemgrepRulesFileReader.SemgrepRule parsedRule) {
		// Languages mapped to empty, currently only typescript, are dropped, so a typescript-only
		// rule yields an empty set.
		return parsedRule.getLanguages().stream()
				.map(f -> determineELanguage(f, parsedRule.getId()))
				.filter(Optional::isPresent)
				.map(Optional::get).collect(Collectors.toSet());
	}

	private static String getCheckMappingsFileLine(Path path, Path rulesDir, SemgrepRulesFileReader.SemgrepRule parsedRule, CheckMapping oldMapping) {
		String shortDescription = parsedRule.getMetadata().getShortDescription();
		// An empty short description falls back to the rule ID.
		if(shortDescription.isEmpty()) {
			shortDescription = parsedRule.getId();
		}
		// Readable language names are sorted and comma-joined in parentheses, e.g. description "D"
		// with names "B" and "A" gives "D (A, B)".
		String shortDescriptionAndLanguage =
				shortDescription + " (" +
						getLanguagesForRule(parsedRule).stream()
								.map(ELanguage::getReadableName)
								.sorted().collect(Collectors.joining(", "))
						+ ")";
		shortDescriptionAndLanguage = IntegratedToolUpdateUtils.makeMarkdownUnambiguous(shortDescriptionAndLanguage);
		// Strips the rules directory and one separator, e.g. directory "r" and path "r/go/x.yml"
		// give "go/x.yml"; backslashes from Windows paths then become slashes.
		String pathSuffix = path.toString().substring(rulesDir.toString().length() + 1);
		String gitlabLink = GITLAB_LINK_PREFIX + pathSuffix.replace("\\", "/");
		if (oldMapping != null) {
			String checkTargets = "";
			// The Target field is omitted when the old targets are empty or include every
			// ECheckTarget value.
			if (!oldMapping.checkTargets.isEmpty() && !oldMapping.checkTargets.equals(Set.of(ECheckTarget.values()))) {
				checkTargets =
						"\t" + StringUtils.concat(oldMapping.checkTargets, ",");
			}
			return parsedRule.getId() +
					"\t" + shortDescriptionAndLanguage +
					"\t" + oldMapping.category +
					"\t" + oldMapping.group +
					"\t" + (oldMapping.getEffectiveDefaultEnablement() != null ?
					oldMapping.getEffectiveDefaultEnablement() : "IGNORED") +
					"\t" + oldMapping.comments +
					"\t" + gitlabLink +
					checkTargets;
		}
		// we append TODO to categories which did not have an entry yet.
		return parsedRule.getId() +
				"\t" + shortDescriptionAndLanguage +
				"\tTODO_CATEGORY" +
				"\tTODO_GROUP" +
				"\t" + "YELLOW" +
				"\t" +
				"" +
				"\t" + gitlabLink +
				"\tTODO_TARGET";

	}


	/*
	We assume the id can be extracted from rule metadata owasp refs as below
		owasp:
		- A01:2021-Broken Access Control (A01)
		-> OWASP:A1
		 */
	private static Optional<String> extractOwasp2021id(List<String> owasp) {
		// A null list means the rule has no OWASP metadata.
		if(owasp == null) {
			return Optional.empty();
		}
		for (String owaspLine : owasp) {
			// The first entry containing ":2021-" wins, e.g. "A01:2021-Broken Access Control
			// (A01)" gives "A01", then "A1", then "OWASP:A1"; "A10" has no "A0" and stays "A10".
			if (owaspLine.contains(":2021-")) {
				String owaspId = owaspLine.substring(0, owaspLine.indexOf(":2021-"));
				owaspId = owaspId.replace("A0","A");
				return Optional.of("OWASP:"+owaspId);
			}
		}
		return Optional.empty();
	}

	private static Optional<ELanguage> determineELanguage(String languageName, String id) {
		ELanguage language;
		// Names must match exactly in lower case; any name not listed falls to the default and
		// throws.
		switch (languageName) {
			case "c" -> language = ELanguage.C;
			// Gitlab Semgrep Rules store languages in lower case
			case "cpp" -> language = ELanguage.CPP;
			case "csharp" -> language = ELanguage.CS;
			case "generic" -> {
				// Only these two known rules may use the generic tag; they are Objective-C rules
				if (!"rules_lgpl_oc_other_rule-ios-self-signed-ssl".equals(id) &&
						!"rules_lgpl_oc_other_rule-ios-webview-ignore-ssl".equals(id)) {
					// Any other rule using generic throws, which aborts main before the TSV is
					// written.
					throw new IllegalStateException("Unexpected language: " + languageName + " in " + id);
				}
				language = ELanguage.OBJECTIVE_C;
			}
			case "go" -> language = ELanguage.GO;
			case "java" -> language = ELanguage.JAVA;
			case "javascript" -> language = ELanguage.JAVASCRIPT;
			case "kotlin" -> language = ELanguage.KOTLIN;
			case "python" -> language = ELanguage.PYTHON;
			case "swift" -> language = ELanguage.SWIFT;
			//typescript is in ELanguage, but is for now a no-op
			case "typescript" -> language = null;
			default -> throw new IllegalStateException("Unexpected language: " + languageName + " in " + id);
		}
		return Optional.ofNullable(language);
	}

	// the semgrep rules contain the languages c and cpp, which totally implies each other in our framework -> assert this assumption to be right
	private static void validateCAlwaysHasCpp(String id,
			Set<ELanguage> ruleFileLanguages) {
		// a xor b
		if ((ruleFileLanguages.contains(ELanguage.C) || ruleFileLanguages.contains(ELanguage.CPP)) &&
				!(ruleFileLanguages.contains(ELanguage.C) && ruleFileLanguages.contains(ELanguage.CPP))) {
			// Reached when exactly one of C and C++ is present.
			OUT.println("Assumption violated. Rule " + id + " contains only " +
					"one of C" +
					" and C++");
		}
	}

	private static void validateIdDeterminesLanguages(String id,
			Set<ELanguage> ruleFileLanguages) {
		// Languages derived from the rule ID must equal those declared in the file; a mismatch is
		// only printed.
		Set<ELanguage> ruleIdLanguages = SemgrepConfiguration.determineLanguagesFromGitlabSastRuleId(id);
		// We assume that the languages declared in the file match the ones determined per
		// rule id
		if (!ruleIdLanguages.equals(ruleFileLanguages)) {
			OUT.println("Assumption violated. Can't determine Languages from Rule ID" + " " + id);
		}
	}

	private static void checkEachRuleIdUsedOnlyOnce(CounterSet<String> ruleIdsUsages) {
		// Keys arrive by descending count, so the loop stops at the first count below 2 and every
		// printed ID occurs at least twice.
		for (String id : ruleIdsUsages.getKeysByValueDescending()) {
			if (ruleIdsUsages.getValue(id) < 2) {
				break;
			}
			OUT.println("ID " + id + " is used by multiple rules. Our integration " +
					"does not support that.");
		}
	}


}
