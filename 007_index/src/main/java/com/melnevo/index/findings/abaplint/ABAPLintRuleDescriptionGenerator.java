/*
 * Generates a Markdown description for each abaplint rule that has no description file yet in a
 * directory. It fetches the rule's page from the abaplint rules website with jsoup and turns its
 * Description, Extended Information and Examples sections into Markdown. generateDescriptions must
 * run first: it downloads the Clean ABAP style guide into the static cachedCleanAbapStyleGuide
 * field, which the constructor requires to be set. It then compares the requested rule names with
 * the existing files, can delete files for rules that were not requested, and runs one generator
 * per missing rule. If a rule page links to a style guide section, that section is copied in
 * before a footer that credits both sources.
 */
package com.melnevo.index.findings.abaplint;

import com.melnevo.index.findings.UpdaterUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;

/**
 * Creates rule descriptions of abaplint rules from the official website at
 * https://rules.abaplint.org/.
 */
public class ABAPLintRuleDescriptionGenerator {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String ABAP_LINT_RULES_BASE_URL = "https://rules.abaplint.org/";

	private static final String CLEAN_ABAP_STYLE_GUIDE_REPOSITORY_URL = "https://github.com/SAP/styleguides/blob/main/clean-abap/";
	private static final String CLEAN_ABAP_STYLE_GUIDE_URL = CLEAN_ABAP_STYLE_GUIDE_REPOSITORY_URL + "CleanABAP.md";
	private static final String CLEAN_ABAP_STYLE_GUIDE_DOWNLOAD_URL = "https://raw.githubusercontent.com/SAP/styleguides/main/clean-abap/CleanABAP.md";
	private static final String CLEAN_ABAP_DESCRIPTION_SECTION_HEADER = "Clean ABAP Code Style Guide";

	/**
	 * In DOTALL mode this captures from the first "* Bad example" up to the last backtick followed
	 * by a comma in the script text, because ".+" is greedy.
	 */
	private static final Pattern EXAMPLES_SECTION_PATTERN = Pattern.compile("(?s)`(?<examples>\\* Bad example.+)`,");

	/**
	 * Matches the quoted "> [Clean ABAP]" reference line up to and including its newline, so only
	 * the text after it is kept.
	 */
	private static final Pattern CLEAN_ABAP_SECTION_REFERENCE_AFTER_HEADER_PATTERN = Pattern
			.compile("> \\[Clean ABAP].*\n");
	/**
	 * Captures the link text and target of an inline Markdown link; neither part may contain a
	 * closing bracket or closing parenthesis.
	 */
	private static final Pattern MARKDOWN_LINK_PATTERN = Pattern.compile("\\[(?<header>[^]]*)]\\((?<link>[^)]*)\\)");

	private static final String BAD_EXAMPLE_RAW_HEADER = "* Bad example";
	private static final String GOOD_EXAMPLE_RAW_HEADER = "* Good example";

	private static final Pattern WHITESPACE_CHARACTER_PATTERN = Pattern.compile("\\s");

	/**
	 * Holds the whole style guide text, shared by all instances and reread by every
	 * extractCleanAbapGuideline call; tests can assign it directly instead of downloading.
	 */
	@VisibleForTesting
	protected static String cachedCleanAbapStyleGuide = null;

	private final String ruleName;
	private final Path destinationDirectory;

	@VisibleForTesting
	ABAPLintRuleDescriptionGenerator(String ruleName, Path destinationDirectory) {
		// Fails with NullPointerException before any work if the guide was never loaded, since the
		// later regex matching against it would otherwise fail mid-generation.
		Objects.requireNonNull(cachedCleanAbapStyleGuide);

		this.destinationDirectory = destinationDirectory;
		this.ruleName = ruleName;
	}

	/** @param ruleNames names of the ABAPLint rules */
	static void generateDescriptions(Collection<String> ruleNames, Path ruleDescriptionsDirectoryPath,
			boolean deleteSuperfluousDescriptions) throws IOException {
		// The download runs before the directory check, so a download failure surfaces as
		// IOException even when the directory is also invalid.
		downloadAndCacheCleanAbapStyleGuide();
		File ruleDescriptionsDirectory = ruleDescriptionsDirectoryPath.toFile();
		if (!ruleDescriptionsDirectory.exists() || !ruleDescriptionsDirectory.isDirectory()) {
			throw new IllegalArgumentException(ruleDescriptionsDirectory.getAbsolutePath() + " is not a valid directory!");
		}

		Set<String> rulesWithNoDescription = getRulesWithNoDescription(ruleDescriptionsDirectoryPath, ruleNames,
				deleteSuperfluousDescriptions);

		LOGGER.info("Generating rule descriptions for '{}'", rulesWithNoDescription);
		for (String ruleWithNoDescription : rulesWithNoDescription) {
			new ABAPLintRuleDescriptionGenerator(ruleWithNoDescription, ruleDescriptionsDirectoryPath).generate();
		}
	}

	/** @return a set with the rules that currently have no description. */
	private static Set<String> getRulesWithNoDescription(Path ruleDescriptionsDirectoryPath, Collection<String> ruleNames,
			boolean deleteSuperfluousDescriptions) throws IOException {
		Set<String> rulesWithNoDescription = new HashSet<>();
		Set<Path> superfluousRules = new HashSet<>();
		categorizeRules(ruleDescriptionsDirectoryPath, ruleNames, rulesWithNoDescription, superfluousRules);

		if (deleteSuperfluousDescriptions) {
			superfluousRules.forEach(ABAPLintRuleDescriptionGenerator::deleteRuleDescription);
		}

		return rulesWithNoDescription;
	}

	private static void categorizeRules(Path ruleDescriptionsDirectoryPath, Collection<String> ruleNames,
			Set<String> rulesWithNoDescription, Set<Path> superfluousRules) throws IOException {
		// Every requested name starts out as missing; each existing file then removes its own rule
		// name, so only names without a file remain.
		rulesWithNoDescription.addAll(ruleNames);

		try (Stream<Path> ruleDescriptionFilePaths = Files.list(ruleDescriptionsDirectoryPath)) {
			ruleDescriptionFilePaths.forEach(
					ruleDescriptionFile -> categorizeRule(ruleDescriptionFile, rulesWithNoDescription, superfluousRules));
		}
	}

	private static void categorizeRule(Path ruleDescriptionFile, Set<String> rulesWithNoDescription,
			Set<Path> superfluousRules) {
		String fileName = ruleDescriptionFile.getFileName().toString();
		// Ignore LICENSE file
		if (fileName.equals("LICENSE")) {
			return;
		}
		// The rule name is the file name up to its first dot; for example "indentation.md" gives
		// "indentation" and "a.b.md" gives "a".
		String ruleNameFromFile = fileName.substring(0, fileName.indexOf('.'));
		// remove returns false when the name was not requested or an earlier file already claimed
		// it, so that file counts as superfluous; for example, with both "x.md" and "x.txt"
		// present, whichever is listed second is marked.
		boolean isDescriptionSuperfluous = !rulesWithNoDescription.remove(ruleNameFromFile);
		if (isDescriptionSuperfluous) {
			superfluousRules.add(ruleDescriptionFile);
		}
	}

	private static void deleteRuleDescription(Path ruleDescriptionFile) {
		try {
			// A failed deletion is only logged, so the remaining deletions and the generation
			// still run.
			Files.delete(ruleDescriptionFile);
		} catch (IOException e) {
			LOGGER.error("Unable to delete superfluous rule description", e);
		}
	}

	private void generate() throws IOException {
		Connection connection = Jsoup.connect(getRuleDescriptionUrl());
		// This performs an HTTP GET and parses the HTML; any failure throws IOException, which
		// ends the loop in generateDescriptions and skips the rules not yet generated.
		Document description = connection.get();
		String ruleDescriptionContent = generateRuleDescriptionFromDocument(description);
		Path filePath = destinationDirectory.resolve(ruleName + ".md");
		// Would throw if the file already exists
		Files.writeString(filePath, ruleDescriptionContent, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
	}

	@VisibleForTesting
	String generateRuleDescriptionFromDocument(Document description) {
		String ruleDescription = "";
		ruleDescription += extractDescriptionSection(description);
		ruleDescription += extractExtendedInformationSection(description);
		ruleDescription += extractExamplesSection(description);

		boolean includesCleanAbapGuideline = false;
		// Only the first link into the style guide is used. Its anchor id runs from just after "#"
		// to the next whitespace or the end of the text; for example "CleanABAP.md#prefer-x see"
		// gives "prefer-x".
		int cleanAbapLinkIndex = ruleDescription.indexOf(CLEAN_ABAP_STYLE_GUIDE_URL + "#");
		if (cleanAbapLinkIndex != -1) {
			String restOfLink = ruleDescription.substring(cleanAbapLinkIndex + CLEAN_ABAP_STYLE_GUIDE_URL.length() + 1);
			Matcher matcher = WHITESPACE_CHARACTER_PATTERN.matcher(restOfLink);
			String cleanAbapGuidelineHeaderId;
			if (!matcher.find()) {
				cleanAbapGuidelineHeaderId = restOfLink;
			} else {
				cleanAbapGuidelineHeaderId = restOfLink.substring(0, matcher.start());
			}

			String cleanAbapRuleGuideline = extractCleanAbapGuideline(cleanAbapGuidelineHeaderId);
			ruleDescription += cleanAbapRuleGuideline;
			// The footer credit is added only when a section was really found; lookup failures
			// return an empty string.
			includesCleanAbapGuideline = !cleanAbapRuleGuideline.isEmpty();
		}

		ruleDescription += createFooter(includesCleanAbapGuideline);
		return ruleDescription;
	}

	private String extractCleanAbapGuideline(String headerId) {
		// The table of contents of the guide maps the anchor id to the header text, which is
		// needed to find the section itself.
		Matcher referenceInTableOfContentsMatcher = Pattern
				.compile("\\[(?<header>[^]]*)]\\(#" + Pattern.quote(headerId) + "\\)")
				.matcher(cachedCleanAbapStyleGuide);
		if (!referenceInTableOfContentsMatcher.find()) {
			LOGGER.error("Rule '{}': Could not find reference to section in Clean ABAP style guide", ruleName);
			return "";
		}
		String actualHeader = referenceInTableOfContentsMatcher.group("header");

		// Matches a header line of any level; the section starts right after the matched header
		// text, so the rest of that line is included.
		Matcher sectionHeaderMatcher = Pattern.compile("\n#+ " + Pattern.quote(actualHeader))
				.matcher(cachedCleanAbapStyleGuide);
		if (!sectionHeaderMatcher.find()) {
			LOGGER.error("Rule '{}': Could not find section with header '{}' in Clean ABAP style guide", ruleName, actualHeader);
			return "";
		}
		int ruleStyleGuideStartIndex = sectionHeaderMatcher.end();
		// The section ends at the next line starting with '#', that is at any following header
		// whatever its level, so subsections are left out.
		int ruleStyleGuideEndIndex = cachedCleanAbapStyleGuide.indexOf("\n#", ruleStyleGuideStartIndex);
		// The last section of the style guide runs until the end of the document
		if (ruleStyleGuideEndIndex == -1) {
			ruleStyleGuideEndIndex = cachedCleanAbapStyleGuide.length();
		}
		String ruleStyleGuide = cachedCleanAbapStyleGuide.substring(ruleStyleGuideStartIndex, ruleStyleGuideEndIndex);
		ruleStyleGuide = sanitizeCleanAbapRuleStyleGuideMarkdown(ruleStyleGuide);

		// For example, a body "Use X." becomes "# Clean ABAP Code Style Guide\nUse X.\n\n".
		return "# %s\n%s\n\n".formatted(CLEAN_ABAP_DESCRIPTION_SECTION_HEADER, ruleStyleGuide);
	}

	private String sanitizeCleanAbapRuleStyleGuideMarkdown(String ruleStyleGuide) {
		return fixBrokenCleanAbapLinks(removeCleanAbapSectionReferenceAfterHeader(ruleStyleGuide));
	}

	private String removeCleanAbapSectionReferenceAfterHeader(String ruleStyleGuide) {
		String result = ruleStyleGuide;
		Matcher sectionReferenceInRuleGuidelineMatcher = CLEAN_ABAP_SECTION_REFERENCE_AFTER_HEADER_PATTERN
				.matcher(result);
		if (sectionReferenceInRuleGuidelineMatcher.find()) {
			// Everything up to and including the reference line is dropped and the remainder is
			// stripped, so any text before the reference is lost as well.
			result = result.substring(sectionReferenceInRuleGuidelineMatcher.end()).strip();
		} else {
			LOGGER.warn(
					"Rule '{}': Could not remove Markdown section reference in guideline. Please check the section for Clean ABAP " +
							"style guide",
					ruleName);
		}
		return result;
	}

	private static String fixBrokenCleanAbapLinks(String ruleStyleGuide) {
		// A link "#anchor" gets the guide URL in front, a link "other.md" gets the repository URL
		// in front, and links starting with "http" stay unchanged.
		return MARKDOWN_LINK_PATTERN.matcher(ruleStyleGuide).replaceAll(matchResult -> {
			String header = matchResult.group(1);
			String link = matchResult.group(2);
			if (link.startsWith("#")) {
				link = CLEAN_ABAP_STYLE_GUIDE_URL + link;
			} else if (!link.startsWith("http")) {
				link = CLEAN_ABAP_STYLE_GUIDE_REPOSITORY_URL + link;
			}

			return "[%s](%s)".formatted(header, link);
		});
	}

	private static void downloadAndCacheCleanAbapStyleGuide() throws IOException {
		cachedCleanAbapStyleGuide = UpdaterUtils
				.downloadContentFromUrl(CLEAN_ABAP_STYLE_GUIDE_DOWNLOAD_URL, true);
	}

	private String extractDescriptionSection(Document description) {
		return extractSimpleHeaderContentSection("Description", description);
	}

	private String extractExtendedInformationSection(Document description) {
		return extractSimpleHeaderContentSection("Extended Information", description);
	}

	private String createFooter(boolean includeCleanAbapReference) {
		// The rule page link is always added; the style guide credit line only when a guideline
		// section was included.
		String footer = "---\n" + "For more information visit the [official ABAPLint rule documentation](%s) <br>\n"
				.formatted(getRuleDescriptionUrl());
		if (includeCleanAbapReference) {
			footer += "The contents within section `%s` were copied from the [official SAP Code Style Guides repository](https://github.com/SAP/styleguides/).\n"
					.formatted(CLEAN_ABAP_DESCRIPTION_SECTION_HEADER);
		}

		return footer;
	}

	private String extractExamplesSection(Document description) {
		// jsoup's :contains checks text case-insensitively, so this picks the first h2 whose text
		// contains "Examples".
		Element examplesHeaderElement = description.body().select("h2:contains(Examples)").first();
		if (examplesHeaderElement == null) {
			return "";
		}

		// The example code elements are not HTML but Javascript
		Element examplesContentElement = examplesHeaderElement.nextElementSiblings().select("script").first();
		if (examplesContentElement == null) {
			LOGGER.error("Rule '{}': Code examples are missing", ruleName);
			return "";
		}

		// For a script element, html() returns its raw source, which the pattern then searches.
		Matcher exampleMatcher = EXAMPLES_SECTION_PATTERN.matcher(examplesContentElement.html());
		if (!exampleMatcher.find()) {
			LOGGER.error("Rule '{}': Code examples do not match expected format", ruleName);
			return "";
		}

		return extractExamplesSection(exampleMatcher.group("examples"));
	}

	@VisibleForTesting
	static String extractExamplesSection(String examples) {
		// Only the first occurrence of each marker is used.
		int indexOfBadExampleHeader = examples.indexOf(BAD_EXAMPLE_RAW_HEADER);
		int indexOfGoodExampleHeader = examples.indexOf(GOOD_EXAMPLE_RAW_HEADER);

		String badExample;
		String goodExample;
		if (indexOfBadExampleHeader == -1 && indexOfGoodExampleHeader == -1) {
			throw new IllegalArgumentException("Rule '{}': Examples must at least include bad example");
		} else if (indexOfGoodExampleHeader == -1) {
			// With no good example marker, the bad example runs to the end of the captured text.
			badExample = examples.substring(indexOfBadExampleHeader + BAD_EXAMPLE_RAW_HEADER.length());
			goodExample = null;
		} else {
			badExample = examples.substring(indexOfBadExampleHeader + BAD_EXAMPLE_RAW_HEADER.length(),
					indexOfGoodExampleHeader);
			goodExample = examples.substring(indexOfGoodExampleHeader + GOOD_EXAMPLE_RAW_HEADER.length());
		}

		// A missing good example formats to an empty string, so the output is "# Examples\n"
		// followed by the bad block and "\n\n".
		return "# Examples\n" + "%s\n%s\n".formatted(formatCodeExample("Bad example", badExample),
				formatCodeExample("Good example", goodExample));
	}

	private static String formatCodeExample(String header, @Nullable String codeExample) {
		if (codeExample == null) {
			return "";
		}

		// For example, header "Bad example" and code "  x = 1. " produce "**Bad example**"
		// followed by an abap fenced block that contains "x = 1.".
		return "**%s**\n```abap\n%s\n```\n".formatted(header, codeExample.strip());
	}

	private String extractSimpleHeaderContentSection(String sectionHeader, Document description) {
		// The header text goes into the selector unescaped, and only the first matching h2 is
		// used; without one the whole section is omitted.
		Element sectionHeaderElement = description.body().select("h2:contains(" + sectionHeader + ")").first();
		if (sectionHeaderElement == null) {
			return "";
		}

		// Only the element directly after the header is used, and only if it is a paragraph;
		// otherwise the header is still written, with empty content.
		Element sectionContentElement = sectionHeaderElement.nextElementSibling();
		String sectionContent;
		if (sectionContentElement == null || !sectionContentElement.tag().equals(Tag.valueOf("p"))) {
			LOGGER.warn("Rule '{}': {} is missing", ruleName, sectionHeader);
			sectionContent = "";
		} else {
			// wholeText joins the text of all descendants, whitespace included, before it is
			// stripped.
			sectionContent = sectionContentElement.wholeText().strip();
		}

		return "# %s\n%s\n\n".formatted(sectionHeader, sectionContent);
	}

	private String getRuleDescriptionUrl() {
		// For example, rule "indentation" maps to the base URL followed by "indentation".
		return ABAP_LINT_RULES_BASE_URL + ruleName;
	}

}
