package com.melnevo.index.findings.eslint;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.melnevo.index.findings.UpdaterUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.string.StringUtils;

/** Helper program which create the ESLint descriptions from their source repositories. */
public class EsLintRulesExtractor extends CommandLineBase<Exception> {

	private static final String MD_FILE_ENDING = ".md";

	private static final Pattern DEFAULT_ENABLEMENT_PATTERN = Pattern.compile("(?m).+ This rule .+ in the .+config.+");

	private static final Pattern VERSION_WARNING_PATTERN = Pattern.compile(
			"(?s)> 🛑 This file is source code, not the primary documentation location!.*?(\\R.*?){3}");

	private static final Pattern DO_NOT_EDIT_COMMENT_PATTERN = Pattern.compile("(?s)<!--.*?DO NOT EDIT.*?-->");

	private static final File ES_LINT_ROOT_DIRECTORY = new File(
			"server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/eslint/");
	private static final File ES_LINT_CHECK_MAPPINGS_FILE = new File(ES_LINT_ROOT_DIRECTORY, "check-mappings.tsv");
	private static final File ES_LINT_DESCRIPTIONS_DIRECTORY = new File(
			"server/com.melnevo.index/check-descriptions/eslint");
	private static final File ES_LINT_TOOLS_DIRECTORY = new File("server/com.melnevo.index/tools/eslint");

	/** The package.json from which the versions of ESLint and its plugins are read. */
	private static final File ES_LINT_PACKAGE_JSON = new File(ES_LINT_TOOLS_DIRECTORY, "package.json");

	private static final Pattern MD_LINK_PATTERN = Pattern.compile("\\[([^\\\\\\]]+)]\\(([^,)]+)\\)(?!;)");

	private static final Pattern YAML_HEADER_PATTERN = Pattern.compile("---(?<yamlHeader>.*?)---(?<markdown>.*)",
			Pattern.DOTALL);

	private static final Pattern DEFAULT_CONFIG_PATTERN = Pattern.compile(
			"\n#+? (?:Default|Custom) Config\n.+?```json.*?\n.+?```\n\\s*<br>\n",
			Pattern.DOTALL);

	private static final Pattern AUTO_FIX_PATTERN = Pattern.compile(
			"🔧 This rule is automatically fixable by the [`--fix` CLI option](https://eslint.org/docs/latest" +
					"/user-guide/command-line-interface#--fix).",
			Pattern.LITERAL);

	/** Match the section header on the first line (if any and if it exists) */
	private static final Pattern FIRST_LINE_SECTION_HEADER = Pattern.compile("^# (.+?)\n");

	/** Main method. */
	public static void main(String[] args) throws Exception {
		execute(EsLintRulesExtractor::new, args);
	}

	@Override
	public void run() throws Exception {
		ParsedPackageJson parsedVersions = parseVersions();

		extractEsLintSecurityRules(parsedVersions.esLintSecurityVersion);
		extractEsLintRules(parsedVersions.esLintVersion);
		extractEsLintTypescriptRules(parsedVersions.esLintTypescriptVersion);
		extractEsLintReactRules(parsedVersions.esLintReactVersion);
		extractEsLintJsxA11yRules(parsedVersions.esLintJsxA11yVersion);
		extractEsLintAngularRules(parsedVersions.esLintAngularVersion);
		extractEsLintAngularTemplateRules(parsedVersions.esLintAngularTemplateVersion);
	}

	private record ParsedPackageJson(String esLintVersion, String esLintTypescriptVersion, String esLintReactVersion,
									 String esLintJsxA11yVersion,
									 String esLintAngularVersion, String esLintAngularTemplateVersion,
									 String esLintSecurityVersion) {

	}

	private static ParsedPackageJson parseVersions() throws IOException {
		JsonNode packageJson = JsonUtils.getObjectMapper().readTree(ES_LINT_PACKAGE_JSON);
		JsonNode dependencies = packageJson.get("dependencies");

		String esLintVersion = patchDependencyVersion(dependencies.get("eslint").asText());
		String esLintTypescriptVersion =
				patchDependencyVersion(dependencies.get("@typescript-eslint/eslint-plugin").asText());
		String esLintReactVersion = patchDependencyVersion(dependencies.get("eslint-plugin-react").asText());
		String esLintJsxA11yVersion = patchDependencyVersion(dependencies.get("eslint-plugin-jsx-a11y").asText());
		String esLintAngularVersion = patchDependencyVersion(dependencies.get("@angular-eslint/eslint-plugin").asText());
		String esLintAngularTemplateVersion = patchDependencyVersion(dependencies.get("@angular-eslint" +
				"/eslint-plugin-template").asText());
		String esLintSecurityVersion =
				patchDependencyVersion(dependencies.get("eslint-plugin-security").asText());

		return new ParsedPackageJson(esLintVersion, esLintTypescriptVersion, esLintReactVersion, esLintJsxA11yVersion,
				esLintAngularVersion, esLintAngularTemplateVersion, esLintSecurityVersion);
	}

	private static String patchDependencyVersion(String version) {
		return StringUtils.stripPrefix(version, "^");
	}

	private void extractEsLintRules(String version) throws IOException {
		printInfo("Extracting ESLint rules for: " + version);
		extractEsLintLikeRules(version, "https://github.com/eslint/eslint.git", "docs/src/rules/",
				"",
				"eslint", resolvePagesLink("https://eslint.org/docs/rules/"));
	}

	private void extractEsLintTypescriptRules(String esLintTypescriptVersion) throws IOException {
		printInfo("Extracting ESLint Typescript rules for: " + esLintTypescriptVersion);
		extractEsLintLikeRules(esLintTypescriptVersion, "https://github.com/typescript-eslint/typescript-eslint.git"
				, "packages/eslint-plugin/docs/rules", "@typescript-eslint/", "@typescript-eslint",
				resolvePagesLink("https://typescript-eslint.io/rules/"));
	}

	private void extractEsLintReactRules(String esLintReactVersion) throws IOException {
		printInfo("Extracting ESLint React rules for: " + esLintReactVersion);
		extractEsLintLikeRules(esLintReactVersion, "https://github.com/yannickcr/eslint-plugin-react.git",
				"docs/rules", "react/", "eslint-plugin-react",
				resolveGithubSourceLink(
						"https://github.com/jsx-eslint/eslint-plugin-react/blob/master/docs/rules/"));
	}

	private void extractEsLintJsxA11yRules(String esLintJsxA11yVersion) throws IOException {
		printInfo("Extracting ESLint JSX A11y rules for: " + esLintJsxA11yVersion);
		extractEsLintLikeRules(esLintJsxA11yVersion,
				"https://github.com/jsx-eslint/eslint-plugin-jsx-a11y.git", "docs/rules", "jsx-a11y/",
				"eslint-plugin-jsx-a11y",
				resolveGithubSourceLink(
						"https://github.com/jsx-eslint/eslint-plugin-jsx-a11y/blob/main/docs/rules/"));
	}

	private void extractEsLintAngularRules(String esLintAngularVersion) throws IOException {
		printInfo("Extracting ESLint Angular rules for: " + esLintAngularVersion);
		extractEsLintLikeRules(esLintAngularVersion, "https://github.com/angular-eslint/angular-eslint.git",
				"packages/eslint-plugin/docs/rules",
				"@angular-eslint/", "@angular-eslint",
				resolveGithubSourceLink(
						"https://github.com/angular-eslint/angular-eslint/blob/main/packages/eslint-plugin/docs/rules" +
								"/"));
	}

	private void extractEsLintAngularTemplateRules(String esLintAngularTemplateVersion) throws IOException {
		printInfo("Extracting ESLint Angular rules for: " + esLintAngularTemplateVersion);
		extractEsLintLikeRules(esLintAngularTemplateVersion,
				"https://github.com/angular-eslint/angular-eslint.git", "packages/eslint-plugin-template/docs/rules",
				"@angular-eslint/template/",
				"@angular-eslint/template",
				resolveGithubSourceLink(
						"https" +
								"://github.com/angular-eslint/angular-eslint/tree/main/packages/eslint-plugin-template" +
								"/docs" +
								"/rules/"));
	}

	private void extractEsLintSecurityRules(String version) throws IOException {
		printInfo("Extracting eslint-plugin-security rules for: " + version);
		extractEsLintLikeRules(version,
				"https://github.com/eslint-community/eslint-plugin-security.git", "docs/rules", "security/",
				"eslint-plugin-security",
				resolveGithubSourceLink(
						"https://github.com/eslint-community/eslint-plugin-security/blob/main/docs/rules/"));
	}

	private void extractEsLintLikeRules(String version, String repoUrl, String rulesDir, String ruleNamePrefix,
										String targetDir,
										MarkdownLinkResolver markdownLinkResolver) throws IOException {
		List<String> checkMappings = FileSystemUtils.readLinesUTF8(ES_LINT_CHECK_MAPPINGS_FILE);

		Path targetDirPath = Paths.get(FileSystemUtils.TEMP_DIR_PATH,
				getClass().getSimpleName(), targetDir);

		File esLintGitDirectory = UpdaterUtils.cloneOrUpdateRepository(repoUrl, targetDirPath, "v" + version);
		File rulesDirectory = new File(esLintGitDirectory, rulesDir);

		for (File ruleFile : Objects.requireNonNull(rulesDirectory.listFiles((ignored, name) -> name.endsWith(MD_FILE_ENDING) && !name.equalsIgnoreCase("readme.md")))) {
			processEsLintLikeRule(ruleFile, checkMappings, ruleNamePrefix, targetDir, markdownLinkResolver);
		}

		// patch the check mappings file
		checkMappings.subList(1, checkMappings.size()).sort(Comparator.naturalOrder());
		FileSystemUtils.writeLines(ES_LINT_CHECK_MAPPINGS_FILE, checkMappings, StandardCharsets.UTF_8);
	}

	private static void processEsLintLikeRule(File ruleFile, List<String> checkMappings, String ruleNamePrefix,
											  String targetDir,
											  MarkdownLinkResolver markdownLinkResolver) throws IOException {
		String ruleName = ruleNamePrefix + StringUtils.stripSuffix(ruleFile.getName(), MD_FILE_ENDING);
		printInfo("Processing rule: " + ruleName);

		String patchedRule =
				patchEsLintRuleDescription(ruleName, FileSystemUtils.readFileUTF8(ruleFile), markdownLinkResolver);

		FileSystemUtils.writeFileUTF8(new File(new File(ES_LINT_DESCRIPTIONS_DIRECTORY, targetDir),
				ruleFile.getName()), patchedRule);

		if (checkMappings.stream().noneMatch(mapping -> mapping.startsWith(ruleName + "\t"))) {
			checkMappings.add(ruleName + "\t\tTODO\tTODO\tIGNORED");
		}
	}

	/**
	 * Some ESLint rules have a yaml header which we use to integrate further reading, parse
	 * it as this class
	 */
	private static class ESLintYamlHeader {

		/** Further reading / references */
		@JsonProperty("further_reading")
		private List<String> furtherReading = CollectionUtils.emptyList();

		@JsonProperty("description")
		private String description;

		private static ESLintYamlHeader extractYamlHeader(String input) {
			ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			try {
				return mapper.readValue(input, ESLintYamlHeader.class);
			} catch (JsonProcessingException e) {
				throw new RuntimeException("Failed to parse yaml:\n%s".formatted(input), e);
			}
		}
	}

	@FunctionalInterface
	private interface MarkdownLinkResolver {
		/**
		 * Given the rule name and the link markdown target , construct the resolved absolute path.
		 */
		String resolveLink(String ruleName, String fileName);
	}

	/**
	 * @param markdownLinkResolver - function that takes in the rule name and the markdown link destination, that resolves that link
	 */
	private static String patchEsLintRuleDescription(String ruleName, String rule,
													 MarkdownLinkResolver markdownLinkResolver) {
		ESLintYamlHeader yamlHeader;

		Matcher yamlHeaderMatcher = YAML_HEADER_PATTERN.matcher(rule);
		if (yamlHeaderMatcher.matches()) {
			yamlHeader = ESLintYamlHeader.extractYamlHeader(yamlHeaderMatcher.group("yamlHeader"));
			rule = yamlHeaderMatcher.group("markdown");
		} else {
			yamlHeader = new ESLintYamlHeader();
		}

		if (yamlHeader.description != null) {
			rule = yamlHeader.description + rule;
		}

		rule = rule.replace("<!-- end auto-generated rule header -->", "");
		rule = DO_NOT_EDIT_COMMENT_PATTERN.matcher(rule).replaceAll("");
		rule = VERSION_WARNING_PATTERN.matcher(rule).replaceAll("");
		rule = DEFAULT_ENABLEMENT_PATTERN.matcher(rule).replaceAll("");
		rule = AUTO_FIX_PATTERN.matcher(rule).replaceAll("");
		rule = DEFAULT_CONFIG_PATTERN.matcher(rule).replaceAll("");
		rule = rule.replaceAll("(:::.*\\n\\n?)", "");
		for (String section : List.of("## Rule Options", "### Options", "## Options", "## How to Use")) {
			rule = removeMarkdownSection(rule, section);
		}
		rule = replaceLinksToFiles(markdownLinkResolver, rule);
		// remove blank lines and <br> tags
		rule = rule.trim();
		rule = StringUtils.strip(rule, "<br>").trim();
		rule = removeToplevelHeader(ruleName, rule);
		rule += yamlHeader.furtherReading.stream().map(furtherReadingEntry -> "\n- " + furtherReadingEntry).collect(Collectors.joining(""
				, "\n\n## References\n", ""));
		rule += "\n";
		return rule;
	}

	/**
	 * Some descriptions (at least these from angular) add a section header at the top. We intentionally set the first
	 * heading to this, so we can remove it
	 */
	private static @NonNull String removeToplevelHeader(@NonNull String ruleName, @NonNull String rule) {
		Matcher matcher = FIRST_LINE_SECTION_HEADER.matcher(rule);
		if (!matcher.find()) {
			// No section header detected
			return rule;
		}
		String content = matcher.group(1);
		String tmpRule = matcher.replaceFirst("").trim();
		if (content.equalsIgnoreCase("`" + ruleName + "`") || content.equalsIgnoreCase(ruleName)) {
			// => replace heading completely (e.g. # rule-id or # `rule-id`)
			return tmpRule;
		}
		// => Keeping the removed heading (e.g. `# <rule-id> (`<rule-id>`)` (some angular ESLint rules use this style))
		return matcher.replaceFirst(content.replace(" (`" + ruleName + "`)", ".")).trim();
	}

	/**
	 * Replace all links in the description using the `markdownLinkResolver`.
	 *
	 * @param markdownLinkResolver a function which creates the full path to the destination of the link.
	 * @param rule                 the rule description in which the links are replaced
	 */
	private static String replaceLinksToFiles(MarkdownLinkResolver markdownLinkResolver, String rule) {
		Matcher matcher = MD_LINK_PATTERN.matcher(rule);
		return matcher.replaceAll(
				match -> replaceMatchingMarkdownLinks(markdownLinkResolver, match));
	}

	private static MarkdownLinkResolver resolvePagesLink(String baseUri) {
		return (rule, fileName) -> {
			// URI should not be used with file endings
			fileName = fileName.replace(MD_FILE_ENDING, "");
			if (fileName.startsWith("#") ||
					fileName.startsWith("/README")) {
				// do not link to files we do not provide and don't have a proper URI
				return '"' + rule + '"';
			}
			// => Generate a working link
			URI href = URI.create(baseUri).resolve(fileName);
			return '[' + rule + "](" + href + ")";
		};
	}

	private static MarkdownLinkResolver resolveGithubSourceLink(String baseUri) {
		return (rule, fileName) -> {
			if (fileName.startsWith("#") ||
					fileName.startsWith("/README")) {
				// do not link to files we do not provide and don't have a proper URI
				return '"' + rule + '"';
			}
			// => Generate a working link
			URI href = URI.create(baseUri).resolve(fileName);
			return '[' + rule + "](" + href + ")";
		};
	}

	private static String replaceMatchingMarkdownLinks(MarkdownLinkResolver markdownLinkResolver,
													   MatchResult match) {
		if (match.group(2).contains("http")) {
			// ignore links to proper websites
			return match.group();
		}

		String ruleName = match.group(1);
		String fileName = match.group(2);
		return markdownLinkResolver.resolveLink(ruleName, fileName);
	}

	/**
	 * @param sectionToRemove the title - use hashtag to indicate the section level (e.g. '### Implicit Peculiarities')
	 */
	private static String removeMarkdownSection(String markdown, String sectionToRemove) {
		int headingLevel = (int) sectionToRemove.chars().takeWhile(c -> c == '#').count();

		int index = markdown.indexOf("\n" + sectionToRemove);
		if (index >= 0) {
			// Assuming everything following the respective section is a subheading (and will hence be removed), find
			// the next header that is not a subheader
			int endIndex = markdown.indexOf("\n" + StringUtils.repeat("#", headingLevel) + " ", index + 1);
			if (endIndex >= 0) {
				markdown = markdown.substring(0, index) + markdown.substring(endIndex);
			} else {
				markdown = markdown.substring(0, index);
			}
		}
		return markdown;
	}

}
