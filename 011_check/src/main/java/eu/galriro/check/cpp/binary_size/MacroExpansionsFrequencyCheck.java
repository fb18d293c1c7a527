package eu.galriro.check.cpp.binary_size;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This check flags macro definitions that are expanded frequently and create large code expansions.
 * 
 * The analysis considers the user-defined values for minimum number of expansions (5 by default) and minimum average
 * expansion size (20 tokens by default).
 */
@Check(id = "cqse-macro-expansions-frequent-size", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.C, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE }, phases = MacroExpansionsOriginPhase.class)
public class MacroExpansionsFrequencyCheck extends CheckImplementationBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final int MAX_SHOWN_MACRO_USAGE_FILES = 5;

	@CheckOption(name = "Minimum number of expansions", description = "The number of times a macro definition must at least be used/expanded to be considered by the check")
	private int minNumberOfExpansions = 5;

	@CheckOption(name = "Minimum expansion size", description = "The minimum average size of the expansion (counted in tokens) to be considered by the check")
	private int minAverageExpansionSize = 20;

	@Override
	public void execute() throws CheckException {
		// The phase result is inverted, keyed by definition path (getValue), so this yields every
		// expansion in any file whose macro is defined in the current file.
		List<MacroExpansionsOriginPhase.MacroExpansionOriginAndSizeExtractable> expansionsUsingDefinitionsInCurrentFile = context
				.accessPhaseInvertedResult(MacroExpansionsOriginPhase.class).apply(context.getUniformPath());
		// Expansions are keyed by zero-based definition line; each key stands for one macro
		// definition in this file.
		Map<Integer, List<MacroExpansionsOriginPhase.MacroExpansionOriginAndSizeExtractable>> expansionsByDefinitionLine = groupExpansionsByDefinitionLine(
				expansionsUsingDefinitionsInCurrentFile);

		for (Map.Entry<Integer, List<MacroExpansionsOriginPhase.MacroExpansionOriginAndSizeExtractable>> expansionsFromDefinition : expansionsByDefinitionLine
				.entrySet()) {
			List<MacroExpansionsOriginPhase.MacroExpansionOriginAndSizeExtractable> expansions = expansionsFromDefinition
					.getValue();
			// Increment line number by one because the line number is zero-based.
			int definitionLineNumber = expansionsFromDefinition.getKey() + 1;
			checkExpansionsFromDefinitionInLineNumber(expansions, definitionLineNumber);
		}
	}

	/**
	 * Suggest a finding for this macro definition, if it is considered a problem.
	 */
	private void checkExpansionsFromDefinitionInLineNumber(
			List<MacroExpansionsOriginPhase.MacroExpansionOriginAndSizeExtractable> expansions,
			int definitionLineNumber)
			throws CheckException {
		int numberOfExpansions = expansions.size();
		// Integer division truncates: sizes 20, 20 and 21 average to 20. The list is never empty
		// here, because every group holds at least one expansion.
		int averageExpansionsSize = expansions.stream().map(m -> m.getAdditionalInformation().expansionTokenSize())
				.reduce(0, Integer::sum) / numberOfExpansions;
		// Both thresholds are inclusive minimums; with the defaults, exactly 5 expansions
		// averaging exactly 20 tokens are still reported.
		if (numberOfExpansions < minNumberOfExpansions || averageExpansionsSize < minAverageExpansionSize) {
			return;
		}

		// All expansions in a group share one definition, so the first expansion's name stands for
		// all of them.
		String macroName = expansions.get(0).getAdditionalInformation().macroName();

		// The token lookup expects the one-based line and converts it back to zero-based itself.
		Optional<IToken> macroDefinitionToken = findMacroDefinitionTokenInLine(
				context.getTokens(ECodeViewOption.FILTERED), definitionLineNumber);
		// A line whose first token is not a directive cannot be the definition, so no finding is
		// placed on an unrelated line.
		if (macroDefinitionToken.isEmpty() || macroDefinitionToken.get().getType() != ETokenType.PREPROCESSOR_DIRECTIVE) {
			LOGGER.error("Could not find macro definition of `{}` at line {}, ignoring this finding.", macroName,
					definitionLineNumber);
			return;
		}

		if (macroDefinitionCantBeConvertedToFunction(macroDefinitionToken.get())) {
			// Ignore macros whose definition contains structs, enums, classes or further '#'.
			return;
		}

		String findingMessage = "Macro " + MarkupUtils.formatAsSourceCode(macroName) + " is expanded "
				+ numberOfExpansions + " times with " + averageExpansionsSize + " tokens (average expansion size)";

		FindingPropertyList findingProperties = new FindingPropertyList();
		List<String> filesWithExpansions = collectExpansionPathSamples(expansions);

		// At most MAX_SHOWN_MACRO_USAGE_FILES distinct paths are listed, sorted, one per line.
		findingProperties.addProperty("Macro usage paths", String.join("\n", filesWithExpansions));
		findingProperties.addProperty("Number of invocations", numberOfExpansions);
		findingProperties.addProperty("Average expansion size", averageExpansionsSize);
		// Truncating division as for the size: operation counts 3 and 4 give an average of 3.
		int averageOperationsCount = expansions.stream().map(m -> m.getAdditionalInformation().operationsCount())
				.reduce(0, Integer::sum) / numberOfExpansions;
		findingProperties.addProperty("Average operations count", averageOperationsCount);

		// Each sampled usage file becomes a file-level secondary location with no line.
		List<ElementLocation> secondaryLocations = CollectionUtils.map(filesWithExpansions, ElementLocation::new);

		buildFinding(findingMessage,
				buildLocation().forLine(definitionLineNumber, ECodeViewOption.ETextViewOption.FILTERED_CONTENT))
						.addFindingProperties(findingProperties).addSecondaryLocations(secondaryLocations)
						.createAndStore();
	}

	/** Returns whether the macro definition can't be converted to a function. */
	private static boolean macroDefinitionCantBeConvertedToFunction(IToken macroDefinitionToken) {

		String tokenText = macroDefinitionToken.getText();
		// Whitespace is normalized so keywords split by tabs or newlines still match " struct "
		// and similar. The greedy pattern removes everything from the first to the last double
		// quote, so '#' or keywords inside string literals do not count.
		tokenText = tokenText.replaceAll("\\s", " ").replaceAll("\".*\"", "");
		// The leading '#' of the directive itself is removed; any '#' left afterwards
		// (stringizing, token pasting) rejects the macro.
		tokenText = StringUtils.stripPrefix(tokenText.stripLeading(), "#");
		if (tokenText.contains(" struct ") || tokenText.contains(" enum ") || tokenText.contains(" class ")) {
			return true;
		}
		if (tokenText.contains("#")) {
			return true;
		}
		return false;
	}

	/**
	 * Extracts the token of the macro definition starting in the given line number as a {@link Optional}, because if
	 * this line does not contain a macro definition, an empty {@link Optional} gets returned.
	 */
	private static Optional<IToken> findMacroDefinitionTokenInLine(List<IToken> tokens,
			int macroDefinitionLineNumber) {
		int zeroBasedMacroDefinitionLineNumber = macroDefinitionLineNumber - 1;
		int leftSearchBoundary = 0;
		int rightSearchBoundary = tokens.size() - 1;
		int matchingIndex = -1;
		// Do a binary search for the macro definition token start.
		while (leftSearchBoundary <= rightSearchBoundary) {
			// The tokens must be sorted by line number; otherwise the binary search can miss the
			// line.
			int currentIndex = (leftSearchBoundary + rightSearchBoundary) / 2;
			if (tokens.get(currentIndex).getLineNumber() < zeroBasedMacroDefinitionLineNumber) {
				leftSearchBoundary = currentIndex + 1;
			} else if (tokens.get(currentIndex).getLineNumber() <= zeroBasedMacroDefinitionLineNumber) {
				matchingIndex = currentIndex;
				break;
			} else {
				rightSearchBoundary = currentIndex - 1;
			}
		}

		if (matchingIndex == -1) {
			return Optional.empty();
		}
		// The binary search may hit any token of the line, so scan back to the first token in that line.
		while (matchingIndex > 0
				&& tokens.get(matchingIndex - 1).getLineNumber() == zeroBasedMacroDefinitionLineNumber) {
			matchingIndex--;
		}
		return Optional.of(tokens.get(matchingIndex));
	}

	/** Returns up to {@link #MAX_SHOWN_MACRO_USAGE_FILES} sample paths. */
	private static @NonNull List<String> collectExpansionPathSamples(
			List<MacroExpansionsOriginPhase.MacroExpansionOriginAndSizeExtractable> expansions) {
		Set<String> filesWithExpansions = new HashSet<>();
		for (MacroExpansionsOriginPhase.MacroExpansionOriginAndSizeExtractable expansion : expansions) {
			// The size check runs before the add, so the set never grows beyond the limit.
			// Duplicate paths do not count toward it.
			if (filesWithExpansions.size() >= MAX_SHOWN_MACRO_USAGE_FILES) {
				break;
			}
			filesWithExpansions.add(expansion.getAdditionalInformation().expansionLocationUniformPath());
		}
		// Sorting makes the sample order stable, because HashSet iteration order is not.
		return CollectionUtils.sort(filesWithExpansions);
	}

	/**
	 * Arranges the macro expansions from the current file by groups of macro expansions that are from the same macro
	 * definitions.
	 */
	private static @NonNull Map<Integer, List<MacroExpansionsOriginPhase.MacroExpansionOriginAndSizeExtractable>> groupExpansionsByDefinitionLine(
			List<MacroExpansionsOriginPhase.MacroExpansionOriginAndSizeExtractable> expansionsUsingDefinitionsInCurrentFile) {
		Map<Integer, List<MacroExpansionsOriginPhase.MacroExpansionOriginAndSizeExtractable>> expansionsByDefinitionLine = new HashMap<>();
		for (MacroExpansionsOriginPhase.MacroExpansionOriginAndSizeExtractable expansion : expansionsUsingDefinitionsInCurrentFile) {
			int definitionLineNumber = expansion.getAdditionalInformation().macroDefinitionLineNumber();
			// Lists keep the order in which expansions are reported by the phase.
			if (!expansionsByDefinitionLine.containsKey(definitionLineNumber)) {
				expansionsByDefinitionLine.put(definitionLineNumber, new ArrayList<>());
			}
			expansionsByDefinitionLine.get(definitionLineNumber).add(expansion);
		}
		return expansionsByDefinitionLine;
	}
}
