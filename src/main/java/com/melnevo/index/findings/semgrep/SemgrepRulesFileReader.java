package com.melnevo.index.findings.semgrep;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.utils.YamlUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Reads Semgrep rule files (YAML with a list of rules under <code>rules</code>), as far as Melnevo uses them: the id,
 * message and languages of each rule and the short description, CWE and OWASP categories of its metadata.
 */
public final class SemgrepRulesFileReader {

	private SemgrepRulesFileReader() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses the content of the rule file with the given path.
	 *
	 * @throws IOException
	 *             if the content is empty or no valid rule file (the parse error is logged)
	 */
	public static SemgrepRulesFile readFileContent(Path path, String content) throws IOException {
		SemgrepRulesFile rulesFile = YamlUtils.readFileContent(path.toString(), content, SemgrepRulesFile.class);
		if (rulesFile == null) {
			throw new IOException("Could not parse Semgrep rule file " + path);
		}
		return rulesFile;
	}

	/**
	 * Reads the rule file with the given path and returns its first rule.
	 *
	 * @throws IOException
	 *             if the file cannot be read, is no valid rule file or has no rule
	 */
	public static SemgrepRule getFirstRuleFromFileContent(Path path) throws IOException {
		List<SemgrepRule> rules = readFileContent(path, FileSystemUtils.readFile(path, StandardCharsets.UTF_8))
				.getRules();
		if (rules == null || rules.isEmpty()) {
			throw new IOException("Semgrep rule file " + path + " has no rule");
		}
		return rules.getFirst();
	}

	/** The content of a rule file. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SemgrepRulesFile {

		@JsonProperty("rules")
		private @Nullable List<SemgrepRule> rules;

		/** Returns the rules of the file, <code>null</code> if the file has no <code>rules</code> entry. */
		public @Nullable List<SemgrepRule> getRules() {
			return rules;
		}
	}

	/** A rule of a rule file. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SemgrepRule {

		@JsonProperty("id")
		private String id = "";

		@JsonProperty("message")
		private String message = "";

		@JsonProperty("languages")
		@JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
		private List<String> languages = new ArrayList<>();

		@JsonProperty("metadata")
		private SemgrepRuleMetadata metadata = new SemgrepRuleMetadata();

		/** Returns the id of the rule. */
		public String getId() {
			return id;
		}

		/** Returns the message the rule reports. */
		public String getMessage() {
			return message;
		}

		/** Returns the Semgrep names of the languages the rule applies to. */
		public List<String> getLanguages() {
			return languages;
		}

		/** Returns the metadata of the rule; empty if the rule has none. */
		public SemgrepRuleMetadata getMetadata() {
			return metadata;
		}
	}

	/** The metadata of a rule. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SemgrepRuleMetadata {

		@JsonProperty("shortDescription")
		private String shortDescription = "";

		@JsonProperty("cwe")
		private String cwe = "";

		@JsonProperty("owasp")
		@JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
		private @Nullable List<String> owasp;

		/** Returns the short description, empty if there is none. */
		public String getShortDescription() {
			return shortDescription;
		}

		/** Returns the CWE category, e.g. <code>CWE-89</code>, empty if there is none. */
		public String getCwe() {
			return cwe;
		}

		/** Returns the OWASP categories, <code>null</code> if there are none. */
		public @Nullable List<String> getOwasp() {
			return owasp;
		}
	}
}
