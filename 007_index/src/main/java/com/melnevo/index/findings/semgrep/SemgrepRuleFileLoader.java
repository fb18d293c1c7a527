/*
 * Builds, once per class load, a map from Semgrep rule id to the rule file that declares it, by
 * walking the rule directory of the check descriptions. SemgrepAnalysisStep looks rule files up
 * through getRuleFilePath when assembling rule sets. buildGitlabUrlForRuleId turns the same stored
 * file path into a link under a fixed web prefix.
 */
package com.melnevo.index.findings.semgrep;

import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Loads the Semgrep rule files from the check descriptions and maps each rule id
 * to its rule file.
 */
public class SemgrepRuleFileLoader {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Created eagerly, so the directory scan runs during class initialization and is never
	 * repeated.
	 */
	private static final SemgrepRuleFileLoader INSTANCE = new SemgrepRuleFileLoader();

	private static final String URL_PREFIX_FOR_GITLAB_SAST_SEMGREP_RULES = "https://gitlab.com/gitlab-org/security-products/sast-rules/-/blob/v2.7.0/";

	private final Map<String, Path> ruleFileMap = new HashMap<>();

	/**
	 * An IOException during the scan is logged and leaves the map with whatever was registered so
	 * far, so later lookups for the rest simply find nothing.
	 */
	private SemgrepRuleFileLoader() {
		try {
			scanRulesDirectory();
		} catch (IOException e) {
			LOGGER.error("Could not load Semgrep Rule Files", e);
		}
	}

	/**
	 * Scans the {@code semgrep/gitlab-sast-rules} directory of the check
	 * descriptions recursively for {@code .yml} rule files and registers each file
	 * under the first rule id it declares.
	 */
	private void scanRulesDirectory() throws IOException {
		Optional<Path> rulesDirectory = CheckDescriptionLoader
				.getDirectoryInCheckDescriptions("semgrep/gitlab-sast-rules");
		if (rulesDirectory.isEmpty()) {
			LOGGER.error("Did not find any semgrep rules");
			return;
		}

		for (Path file : Files.walk(rulesDirectory.get()).toList()) {
			if (!file.getFileName().toString().endsWith(".yml")) {
				continue;
			}

			List<String> lines = FileSystemUtils.readLinesUTF8(file);
			String id = "";
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				// Only the first id line counts: a line  - id: "abc" yields abc after trimming,
				// tab replacement and quote removal. A file with no id line is still stored under
				// the initial id, and when two files declare the same id, the one walked later
				// replaces the earlier.
				if (line.trim().startsWith("- id:")) {
					int start = line.indexOf("- id:") + "- id:".length();
					id = StringUtils.removeDoubleQuotes(line.substring(start).trim().replace("\t", " "));
					break;
				}
			}
			ruleFileMap.put(id, file);
		}
	}

	/**
	 * A miss is logged as an error and returned as empty, and
	 * buildRuleSetForSelectedChecksAndLanguages then skips that check.
	 */
	public static Optional<Path> getRuleFilePath(String ruleId) {
		Path resource = INSTANCE.ruleFileMap.get(ruleId);
		if (resource == null) {
			LOGGER.error("Could not find Semgrep rule for ID " + ruleId);
		}
		return Optional.ofNullable(resource);
	}

	public static Optional<URL> buildGitlabUrlForRuleId(String ruleId) {
		Path path = INSTANCE.ruleFileMap.get(ruleId);
		if (path == null) {
			return Optional.empty();
		}

		// Separators are normalized first so Windows paths match the marker. The part after the
		// first /gitlab-sast-rules/ is appended to the fixed prefix, so
		// .../gitlab-sast-rules/python/a.yml becomes the prefix followed by python/a.yml.
		String pathString = FileSystemUtils.normalizeSeparators(path.toString());
		if (!pathString.contains("/gitlab-sast-rules/")) {
			return Optional.empty();
		}

		pathString = pathString.substring(pathString.indexOf("/gitlab-sast-rules/") + "/gitlab-sast-rules/".length());
		pathString = URL_PREFIX_FOR_GITLAB_SAST_SEMGREP_RULES + pathString;

		try {
			return Optional.of(new URL(pathString));
		} catch (MalformedURLException e) {
			LOGGER.error("Did not specify a protocol in URL " + pathString +
					". Continuing without link to Semgrep rule definition.", e);
			return Optional.empty();
		}
	}

}
