package com.melnevo.index.findings.sonarlint;

import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Base class for {@link SonarLintFindingsSynchronizer} that synchronizes the findings by path. */
public abstract class SonarLintFindingsSynchronizerBase extends FindingsSynchronizingAnalyzingStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Regexes removed from every message. The first strips an unresolved-type suffix, the second a
	 * source-level hint.
	 */
	private static final UnmodifiableList<String> FINDING_MESSAGE_ARTIFACTS_TO_REMOVE = CollectionUtils.asUnmodifiable(
		Arrays.asList(
			Pattern.quote(" to \"org.sonar.java.resolve.Symbols$UnknownType") + ".*",
			"\\(sonar\\.java\\.source not set\\. Assuming \\d+ or greater\\.\\)"
		)
	);

	@VisibleForTesting
	public static final String FINDING_PARTITION = "sonarlint";

	/**
	 * Caches {@link LineOffsetConverter} instances for each path in order to speed up conversion which can be a
	 * costly operation if done repeatedly.
	 */
	private final Map<String, LineOffsetConverter> convertersByPath = new HashMap<>();

	/** Synchronizes findings */
	protected void synchronizeFindings(CodeScopeAware<ListMap<String, IndexFinding>> findingsByPathPerCodeScope) throws StorageException {
		// Finding types not enabled in the analysis profile are dropped and counted per code
		// scope.
		CodeScopeAware<CounterSet<String>> droppedFindingTypes = synchronizeFindingsForTokenElementIndexDelta(findingsByPathPerCodeScope, FINDING_PARTITION);
		// Only scopes with at least one dropped type are reported.
		List<CodeScopeName> codeScopeNamesWithDroppedFindings =
			droppedFindingTypes.getCodeScopeNames().stream().filter(codeScopeName -> !droppedFindingTypes.getValue(codeScopeName).isEmpty()).toList();
		if (!codeScopeNamesWithDroppedFindings.isEmpty()) {
			LOGGER.error("Had findings for following finding types which are not activated in the analysis profile. " +
				"This indicates inconsistencies between finding creation and the finding schema:\n" + codeScopeNamesWithDroppedFindings.stream()
				.map(codeScopeName -> "\tcode scope '" + codeScopeName + "':" + droppedFindingTypes.getValue(codeScopeName))
				.collect(Collectors.joining("\n")));
		}
	}

	/**
	 * Converts the {@link SonarLintFinding} into {@link IndexFinding} to be saved in the index. Line numbers are
	 * converted into raw offsets based on the contents of the given elements.
	 */
	protected ListMap<String, IndexFinding> toIndexFindings(ListMap<String, SonarLintFinding> findingsByPath,
															Map<String, BasicTokenElementInfo> elementsByPath) {
		ListMap<String, IndexFinding> result = new ListMap<>();
		for (Map.Entry<String, List<SonarLintFinding>> entry : findingsByPath.entrySet()) {
			String path = entry.getKey();
			result.addAll(path, CollectionUtils.map(entry.getValue(), finding -> createIndexFinding(finding, path,
				elementsByPath)));
		}
		return result;
	}

	/**
	 * Creates a new {@link IndexFinding} from the given {@link SonarLintFinding}, converting the line numbers to
	 * offsets and using the check id mapped to the sonar rule key. The guideline mapping for the check and the
	 * element's language is set on the finding.
	 */
	private IndexFinding createIndexFinding(SonarLintFinding sonarLintFinding, String path,
											Map<String, BasicTokenElementInfo> elementsByPath) {
		ElementLocation location;
		// Without a start line the finding is attached to the whole file and needs no element
		// text.
		if (sonarLintFinding.getStartLine() == null) {
			location = new ElementLocation(path);
		} else {
			// A located finding needs the element's text to compute offsets, so a missing element
			// is an error.
			if (!elementsByPath.containsKey(path) || elementsByPath.get(path) == null) {
				throw new IllegalArgumentException("Elements for path '" + path + "' not found.");
			}
			LineOffsetConverter converter =
				convertersByPath.computeIfAbsent(path, p -> new LineOffsetConverter(elementsByPath.get(p).getText()));
			// The raw offset is the line start plus the column. For example, line start 120 plus
			// column 4 gives 124.
			int rawStartOffset = converter.getOffset(sonarLintFinding.getStartLine());
			if (sonarLintFinding.getStartLineOffset() != null) {
				rawStartOffset += sonarLintFinding.getStartLineOffset();
			}
			// Assumes an end line exists whenever a start line does.
			int rawEndOffset = converter.getOffset(sonarLintFinding.getEndLine());
			if (sonarLintFinding.getEndLineOffset() != null) {
				rawEndOffset += sonarLintFinding.getEndLineOffset();
			}

			location = new TextRegionLocation(path, rawStartOffset, rawEndOffset, sonarLintFinding.getStartLine(),
				sonarLintFinding.getEndLine());
		}
		String checkId =
			SonarLintMessageManager.getInstance().getCheckMappingBySonarRuleKey(sonarLintFinding.getRuleKey()).checkId;
		IndexFinding finding = new IndexFinding(checkId, FINDING_PARTITION,
			adaptMessageAndEscapeMarkdown(sonarLintFinding.getMessage()), location);
		// Unlike the location branch, this lookup is not guarded, so it also needs an element for
		// file-level findings.
		ELanguage language = elementsByPath.get(path).getLanguage();
		IndexFindingUtils.setGuidelineMapping(finding, checkId, language);
		return finding;
	}

	/** Some of the SonarLint findings contain information which is not relevant to the user. */
	@VisibleForTesting
	public static String adaptMessageAndEscapeMarkdown(String message) {
		for (String findingMessageArtifact : FINDING_MESSAGE_ARTIFACTS_TO_REMOVE) {
			message = message.replaceAll(findingMessageArtifact, "");
		}

		// Matches identifiers made of word characters, '+', '.', backslash and '_', such as
		// java.util.List.
		String identifierPattern = "([\\w+.\\\\_]+)";
		// Escaping comes before the backticks are added, so the backticks themselves stay
		// unescaped.
		message = StringUtils.escapeMarkdownChars(message)
			// Replace some typical java class names with inline code mark-up.
			.replaceAll("\"" + identifierPattern + "\"", "`$1`")
			.replaceAll("\u201C" + identifierPattern + "\u201D", "`$1`").replaceAll("\u201D" + identifierPattern + "\u201D",
				"`$1`").trim();
		message = unescapeLiteralExpressions(message);

		// Only one trailing period is stripped, after trimming.
		return StringUtils.stripSuffix(message, ".");
	}

	/**
	 * Markdown escaping breaks inline code formatting so this method unescapes all escaped characters contained in
	 * inline code.
	 */
	private static String unescapeLiteralExpressions(String message) {
		// Inline code spans cannot contain whitespace, so quoted text with spaces stays escaped.
		Matcher matcher = Pattern.compile("`[^\\s]+`").matcher(message);
		while (matcher.find()) {
			// Replaces every occurrence of the span's text in the message, not just the match
			// position.
			message = message.replace(matcher.group(), StringUtils.unescapeMarkdownChars(matcher.group()));
		}
		return message;
	}

}
